<cfapplication name="cfexample" sessionmanagement="yes">
