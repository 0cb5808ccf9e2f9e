<%@ page contentType="text/html" %>
<%-- Rule-provider example: the same form with its protections, which the agent must not report: no-cache and
     no-store, X-Frame-Options, autocomplete="off" and an explicit action. --%>
<%
	response.setHeader("Cache-Control", "no-cache, no-store");
	response.setHeader("X-Frame-Options", "DENY");
%>
<html>
<body>
<h1>Login</h1>
<form method="post" action="xss" autocomplete="off">
  <input name="user"><input type="password" name="password"><input type="submit">
</form>
</body>
</html>
