<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Reset your password</title></head>
<body>
<h1>Reset your password</h1>
<p>Your reset link is valid.</p>
</body>
</html>
