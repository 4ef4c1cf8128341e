<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Clients</title>
</head>
<body data-user="${userid}" data-version="${weaveVersion}">
<h1>Clients</h1>
<ul>
<% clients.each { client -> %><li class="${client.secure ? 'secure' : 'open'}"><a href="${client.alias}.html">${client.title}</a> ${client.description}</li>
<% } %></ul>
</body>
</html>
