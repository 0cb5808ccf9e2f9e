<!--- Example application of the ColdFusion stand-in (stubs/coldfusion), not a real ColdFusion application. --->
<cfapplication name="cfexample" sessionmanagement="yes">
