<%-- Writes the name parameter unencoded (reflected XSS on purpose) through Jasper's pooled JspWriter. --%>
<%@ page contentType="text/html" %>
<p>Hello <%= request.getParameter("name") %></p>
