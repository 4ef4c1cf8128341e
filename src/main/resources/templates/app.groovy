// Weave client ${weaveVersion}: app script of ${alias}
<% def tracker = com.norbero.client.weave.config.ClientConfigTracker.getInstance()
['action', 'lifecycleEvent'].each { type -> %>// ${type} scripts, newest modified ${tracker.getLastModified('com.norbero.html.client.configuration', type, alias).time}
<% tracker.getScripts('com.norbero.html.client.configuration', type, alias).each { library -> %>${library.script}
<% } } %>Weave.loadInit('init/${alias}/init.js', function (init) {
    if (Weave.start) {
        Weave.start(init);
    }
});
