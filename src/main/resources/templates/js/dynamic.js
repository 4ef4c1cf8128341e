// Weave dynamic script: the client bundles' scripts follow, folder by folder
var Weave = window.Weave || {};
