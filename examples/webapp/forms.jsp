<%@ page contentType="text/html" %>
<%-- Rule-provider example: a page with no protections. The form has neither autocomplete="off" nor an action
     (it posts to itself); the page sets no Cache-Control or X-Frame-Options and has no frame breaker. --%>
<html>
<body>
<h1>Login</h1>
<form method="post">
  <input name="user"><input type="password" name="password"><input type="submit">
</form>
</body>
</html>
