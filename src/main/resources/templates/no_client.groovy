<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>No client</title>
</head>
<body>
<h1>No client</h1>
<p>No client is available for ${alias}.</p>
</body>
</html>
