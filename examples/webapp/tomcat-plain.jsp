<%-- Writes constant text only: nothing here may be reported, whatever an earlier request left in the writer. --%>
<%@ page contentType="text/html" %>
<p>Hello world</p>
