<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>yCrash</title></head>
<body>
<h1>yCrash</h1>
<p>Diagnoses JVM applications from the GC logs, thread dumps, heap dumps and system metrics that agents send.</p>
</body>
</html>
