<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${title}</title>
<link rel="stylesheet" type="text/css" href="styles/${styleCrc}.css">
<% themes.each { theme -> %><link rel="stylesheet" type="text/css" href="themes/${theme}-${themeCrc}.css">
<% } %><% scripts.each { script -> %><script type="text/javascript" src="${script}"></script>
<% } %><script type="text/javascript" src="core/${alias}/core.js"></script>
</head>
<body class="weave weave-${browser} weave-${os}" data-user="${userid}" data-version="${weaveVersion}" data-debug="${isDebug}">
</body>
</html>
