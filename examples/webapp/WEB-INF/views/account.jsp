<%@ page contentType="text/html" %>
<%-- A view under WEB-INF: the application can forward to it, a browser cannot reach it (not accessible). --%>
<html>
<body>
<p>Account of <%= request.getRemoteUser() %></p>
</body>
</html>
