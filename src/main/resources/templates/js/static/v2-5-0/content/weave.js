// Weave static script: what the generated scripts call
var Weave = window.Weave || {};

// Weave.error("Unable to start {0}<br/>{1}", src, ex) reports with the arguments put in place
Weave.error = function (message) {
    var args = arguments;
    var text = String(message).replace(/\{(\d+)\}/g, function (match, index) {
        return String(args[Number(index) + 1]);
    });
    if (window.console) {
        window.console.error(text);
    }
    return text;
};

// Weave.init holds the init objects by name once loadInit has read them
Weave.init = {};

Weave.loadInit = function (url, callback) {
    var request = new XMLHttpRequest();
    request.open('GET', url);
    request.onload = function () {
        var objects = eval('(' + request.responseText + ')');
        for (var i = 0; i < objects.length; i++) {
            Weave.init[objects[i].name] = objects[i].value;
        }
        callback(Weave.init);
    };
    request.onerror = function () {
        Weave.error('Unable to load {0}', url);
    };
    request.send();
};
