<%@ page contentType="text/html" %>
<html>
<body>
<h1>Example</h1>
<p>Served at <%= new java.util.Date() %></p>
<ul>
  <li><a href="sql?name=alice">sql</a></li>
  <li><a href="xss?name=bob">xss</a></li>
  <li><a href="xss-safe?name=bob">xss-safe</a></li>
  <li><a href="cmd?cmd=hello">cmd</a></li>
  <li><a href="file?name=index.jsp">file</a></li>
  <li><a href="safe">safe</a></li>
</ul>
<form action="xss"><input name="name"><input type="submit"></form>
</body>
</html>
