<!--- Example page of the ColdFusion stand-in (stubs/coldfusion). --->
<cfset greeting = "Hello">
<html><body><p>Hello from the ColdFusion stand-in</p></body></html>
