// Weave client ${weaveVersion}: core script of ${alias}
var Weave = window.Weave || {};
Weave.config = {
    alias: '${alias}',
    title: '${title}',
    user: '${userid}',
    debug: ${debug},
    serverUrl: '${serverUrl}',
    contextPath: '${contextPath}'
};
<% com.norbero.client.weave.Activator.getDefault().getProviders().each { provider -> %>${provider.provideScript()}
<% } %>(function () {
    var scripts = [<% if (debug) { scripts.each { source -> %>'${source}', <% } } else { %>'static-script/${staticCrc}.js', <% } %>'dynamic-script/${dynamicCrc}.js', 'app/${alias}/${appCrc}.js'];
    for (var i = 0; i < scripts.length; i++) {
        document.write('<script type="text/javascript" src="' + scripts[i] + '"></' + 'script>');
    }
})();
