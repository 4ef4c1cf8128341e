/*
 * Runs the whole host as a child process through run.sh, on a free port, with its data and watched
 * folders under target/it. It feeds the host by writing configuration and bundle files into the
 * watched folder, then checks results over HTTP and on the host's console. The static fields are
 * shared by all tests: the process, its standard input, the console text collected by a reader
 * thread, the watched folder and the port. Tests run in name order, so the bundle stop and start
 * of job21 comes after every other check. Because deployment happens in the background, steps that
 * follow a change poll with waitFor.
 */
package com.norbero.client.weave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.norbero.test.TestProviders;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of the plug-in, run the way a user runs them: the host started by run.sh, client
 * configurations and client bundles dropped in the watched folder, answers read over HTTP and from
 * the console.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HostIT {

    private static Process host;
    private static OutputStream console;
    /**
     * A StringBuffer because the reader thread appends while test threads read. Its methods are
     * synchronized.
     */
    private static final StringBuffer consoleOutput = new StringBuffer();
    private static Path watch;
    private static int port;

    @BeforeClass
    public static void startHost() throws Exception {
        Path dir = Paths.get("target", "it").toAbsolutePath();
        // Clears the previous run's folders, so no old configuration or bundle is picked up. This
        // also lets bundle move its jar into place without replacing anything.
        deleteTree(dir);
        watch = Files.createDirectories(dir.resolve("deploy"));
        Path icons = Files.createDirectories(dir.resolve("data/icons"));
        // star.png and star.gif should be served as custom icons. notes.txt is there to prove that
        // other file types get 404 (job14).
        Files.write(icons.resolve("star.png"), "PNG".getBytes(StandardCharsets.UTF_8));
        Files.write(icons.resolve("star.gif"), "GIF".getBytes(StandardCharsets.UTF_8));
        Files.write(icons.resolve("notes.txt"), "TXT".getBytes(StandardCharsets.UTF_8));
        // Binding port 0 lets the system pick a free port. The socket is closed so the host can
        // take that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Standard error is merged into standard output, so a single thread drains all console
        // output. Without draining, the child could block on a full pipe.
        ProcessBuilder builder = new ProcessBuilder("bash", "run.sh").redirectErrorStream(true);
        builder.environment().put("WEAVE_PORT", Integer.toString(port));
        builder.environment().put("WEAVE_DATA", dir.resolve("data").toString());
        builder.environment().put("WEAVE_WATCH", watch.toString());
        host = builder.start();
        // The host's standard input, where command types console commands.
        console = host.getOutputStream();
        Thread reader = new Thread(() -> {
            try (InputStream in = host.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n = in.read(buf); n != -1; n = in.read(buf)) {
                    consoleOutput.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                consoleOutput.append(e);
            }
        });
        // A daemon thread, so it never keeps the test JVM alive after the host ends.
        reader.setDaemon(true);
        reader.start();

        // Client "main" lets alice and bob in. Its label is a resource key resolved in job20. Its
        // scripts mix a plain path, a reference to snippet "lib" and a bob-only entry. Its layers
        // reference snippet "base" with an own opacity, and its tools carry ACLs both as a string
        // and as an object (job19).
        configure("main", "config", "{'id':'main','title':'Main client','theme':'blue','acl':{'id':'alice,bob'},'label':'%greeting',"
                + "'script':['lib/a.js',{'ref':'lib'},{'content':'lib/bob.js','acl':{'id':'bob'}}],'layers':{'ref':'base','opacity':0.5},"
                + "'tools':[{'name':'all'},{'name':'admin','acl':'alice'},{'name':'bob','acl':{'id':'bob'}}]}");
        configure("lib", "script", "{'id':'lib','content':'lib/c.js'}");
        configure("base", "layers", "{'id':'base','name':'Base layer','opacity':1}");
        // "secret" is alice-only, turns debug on and names an app script. "off" is disabled,
        // "lib18" is the target of the library scripts in job18, and the two resources entries
        // give French and default texts.
        configure("secret", "config", "{'id':'secret','title':'Secret','acl':{'id':'alice'},'jsfile':'myapp.js','debug':true}");
        configure("off", "config", "{'id':'off','enable':false}");
        configure("lib18", "config", "{'id':'lib18','acl':{'id':'alice'}}");
        configure("fr", "resources", "{'lang':'fr','resource':[{'id':'greeting','content':'Bonjour'}]}");
        configure("default", "resources", "{'greeting':'Hello','farewell':'Goodbye'}");
        // Bundle a requires bundle b. job08 checks that b's script comes before a's, and that b's
        // comment-ending last line survives in debug output.
        bundle("test.client.b", "",
                "client/js/lib/b.js", "var fromB = 1;\n// end of b");
        // a.js has a trailing comma for jsvalidate to flag (job15). myapp.js holds a ${title}
        // placeholder that job06 expects filled with "Secret".
        bundle("test.client.a", "Require-Bundle: test.client.b\n",
                "client/js/lib/a.js", "var fromA = [1, 2,];\n",
                "client/js/core/a-core.js", "var coreA = 2;",
                "client/css/lib/a.css", ".fromA {  color : red ; }",
                "client/themes/blue/blue.css", ".blue { color: blue; }",
                "client/resources/img/x.png", "IMG",
                "client/js/apps/myapp.js", "Weave.myApp = '${title}';");
        // Carries the activator and extension classes of com.norbero.test, which bundle copies in,
        // plus a plugin.xml that plugs them and four scripts into the host's extension points.
        bundle("test.providers", "Bundle-Activator: com.norbero.test.TestProviders$Starter\n"
                + "Import-Package: com.norbero.client.weave,com.norbero.server.script.init,org.json,org.osgi.framework\n",
                "plugin.xml", PROVIDERS_PLUGIN,
                "scripts/late.js", "var late = 1;",
                "scripts/early.js", "var early = 1;",
                "scripts/event.js", "var event = 1;",
                "scripts/other.js", "var other = 1;");
        // Tests start only once the service provider shows up in core.js, alice can open the
        // secret page, and the snippet reference in main has resolved to lib/c.js.
        waitFor(() -> get("/core/main/core.js", "").body().contains("fromService")
                && get("/secret.html", "alice").statusCode() == 200 && get("/main.html", "alice").body().contains("lib/c.js"));
    }

    /**
     * Registers an init script initializer, a client provider, an init provider and a filter. It
     * also declares four scripts: late.js for lib18 at level 200, early.js with no application at
     * level 100, a lifecycle script for lib18, and one for another application. job18 expects
     * early before late, the reverse of their declared order.
     */
    private static final String PROVIDERS_PLUGIN = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?eclipse version=\"3.4\"?>\n<plugin>\n"
            + "<extension point=\"com.norbero.html.client.initscript\"><script_initializer id=\"test.extension\" class=\"com.norbero.test.TestProviders$Initializer\"/></extension>\n"
            + "<extension point=\"com.norbero.server.script.init.client\"><client class=\"com.norbero.test.TestProviders$ClientProvider\"/></extension>\n"
            + "<extension point=\"com.norbero.server.script.init.provider\"><provider class=\"com.norbero.test.TestProviders$InitProvider\"/></extension>\n"
            + "<extension point=\"com.norbero.server.script.init.filter\"><filter class=\"com.norbero.test.TestProviders$InitFilter\"/></extension>\n"
            + "<extension point=\"com.norbero.html.client.configuration\">\n"
            + "<action file=\"scripts/late.js\" application=\"lib18\" startLevel=\"200\"/>\n"
            + "<action file=\"scripts/early.js\" startLevel=\"100\"/>\n"
            + "<lifecycleEvent file=\"scripts/event.js\" application=\"lib18\"/>\n"
            + "<action file=\"scripts/other.js\" application=\"someone-else\"/>\n"
            + "</extension>\n</plugin>\n";

    @AfterClass
    public static void stopHost() throws Exception {
        // Asks the host to stop, allows up to a minute, and then kills it.
        host.destroy();
        if (!host.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)) {
            host.destroyForcibly();
        }
    }

    // ---- helpers

    private static void configure(String name, String type, String json) throws IOException {
        // Lines of key=value, one per key. Single quotes become double quotes, so the Java
        // literals need no escaping. A JSON text can therefore hold no single quote of its own.
        String text = "type=" + type + "\njson=" + json.replace('\'', '"') + "\n";
        // job02 deletes a configuration by this same file name.
        Path file = watch.resolve("com.norbero.html.client-" + name + ".cfg");
        // The file is written under a temporary name and then moved, so the watched folder never
        // holds a half-written .cfg. REPLACE_EXISTING lets the same name be configured again, as
        // job02 does.
        Files.write(watch.resolve(name + ".tmp"), text.getBytes(StandardCharsets.UTF_8));
        Files.move(watch.resolve(name + ".tmp"), file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** A client bundle: its extra manifest headers, then pairs of entry name and content. */
    private static void bundle(String name, String headers, String... entries) throws IOException {
        // Each extra header must end with its own newline for the manifest text to parse.
        String manifest = "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: " + name
                + ";singleton:=true\nBundle-Version: 1.0.0\n" + headers;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes, new Manifest(new java.io.ByteArrayInputStream(manifest.getBytes(StandardCharsets.UTF_8))))) {
            // entries alternate name and content, so an odd count fails on the last name.
            for (int i = 0; i < entries.length; i += 2) {
                jar.putNextEntry(new JarEntry(entries[i]));
                jar.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
            if (name.equals("test.providers")) {
                // Copies every file of the test classes' com/norbero/test output folder,
                // nested-class files included, so that the activator and the extension classes
                // load from this bundle.
                File classes = new File(TestProviders.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "com/norbero/test");
                for (File file : classes.listFiles()) {
                    jar.putNextEntry(new JarEntry("com/norbero/test/" + file.getName()));
                    jar.write(Files.readAllBytes(file.toPath()));
                }
            }
        }
        Files.write(watch.resolve(name + ".tmp"), bytes.toByteArray());
        // The move has no replace option, so each bundle name can be written only once per run.
        Files.move(watch.resolve(name + ".tmp"), watch.resolve(name + ".jar"));
    }

    /** GET as the named user (anonymous for ""), following redirects with a fresh session. */
    private static HttpResponse<String> get(String path, String user, String... headers) {
        try {
            // Every user authenticates with the same password, "secret". The extra headers come as
            // name/value pairs.
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
            if (!user.isEmpty()) {
                request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":secret").getBytes(StandardCharsets.UTF_8)));
            }
            for (int i = 0; i < headers.length; i += 2) {
                request.header(headers[i], headers[i + 1]);
            }
            // A new client and cookie store on each call means no session carries over between
            // requests. Following redirects makes uri() the final page, which job03 and job04
            // check for login and index redirects.
            HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            // Wrapped unchecked so the call works inside waitFor lambdas. There, a refused
            // connection while the host starts counts as "not yet".
            throw new IllegalStateException(e);
        }
    }

    private static String etag(HttpResponse<?> response) {
        // Falls back to "none" when there is no ETag, so an If-None-Match built from it cannot
        // match.
        return response.headers().firstValue("ETag").orElse("none");
    }

    /** The init objects of an alias, by name. */
    private static JSONObject init(String alias, String user, String... headers) {
        // The body is a JSON array of {name, value} objects. It is keyed here by name, and a
        // repeated name keeps its last value.
        JSONArray objects = new JSONArray(get("/init/" + alias + "/init.js", user, headers).body());
        JSONObject byName = new JSONObject();
        for (int i = 0; i < objects.length(); i++) {
            byName.put(objects.getJSONObject(i).getString("name"), objects.getJSONObject(i).get("value"));
        }
        return byName;
    }

    private static String command(String line, String endMarker) throws IOException {
        // Marks where the output stood before the command. Both the marker search and the returned
        // text then cover only what this command printed.
        int start = consoleOutput.length();
        console.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        console.flush();
        waitFor(() -> consoleOutput.indexOf(endMarker, start) >= 0);
        return consoleOutput.substring(start);
    }

    /** Waits for something the host does in the background; fails after about two minutes. */
    private static void waitFor(BooleanSupplier condition) {
        // 600 tries, 200 ms apart, make about 120 seconds. A runtime exception from the condition
        // counts as not ready, not as a failure.
        for (int i = 0; i < 600; i++) {
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException notYet) {
                // the host is still starting
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Includes the whole console in the failure, to show what the host was doing.
        throw new AssertionError("timed out; console:\n" + consoleOutput);
    }

    private static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (java.util.stream.Stream<Path> paths = Files.walk(dir)) {
                // Sorting in reverse puts each child before its parent, so each folder is already
                // empty when it is deleted.
                paths.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    // ---- the jobs of PROJECT.md; job 1 restarts the plug-in, so it runs last as job21

    @Test
    public void job02ConfigurationsComeAndGo() throws IOException {
        // Waits on the .htm form and then checks the .html form, so both suffixes serve the same
        // page.
        configure("job2", "config", "{'id':'job2','title':'Job two','acl':{'id':'alice'}}");
        waitFor(() -> get("/job2.htm", "alice").statusCode() == 200);
        assertTrue(get("/job2.html", "alice").body().contains("<title>Job two</title>"));
        // the same configuration moved to another id: the page moves with it
        configure("job2", "config", "{'id':'job2b','title':'Job two b'}");
        waitFor(() -> get("/job2b.html", "alice").statusCode() == 200);
        assertEquals(404, get("/job2.html", "alice").statusCode());
        Files.delete(watch.resolve("com.norbero.html.client-job2.cfg"));
        waitFor(() -> get("/job2b.html", "alice").statusCode() == 404);
        assertEquals(404, get("/job2b.htm", "alice").statusCode());
    }

    @Test
    public void job03ClientPage() {
        HttpResponse<String> page = get("/main.html", "bob");
        // No redirect happens for bob, who is on main's ACL. The two script tags appear in array
        // order, with the snippet reference expanded in place.
        assertEquals("/main.html", page.uri().getPath());
        String html = page.body();
        assertTrue(html, html.contains("<script type=\"text/javascript\" src=\"lib/a.js\"></script>\n<script type=\"text/javascript\" src=\"lib/c.js\"></script>"));
        assertTrue(html, html.contains("src=\"lib/bob.js\""));
        // The bob-only script entry is dropped for alice.
        assertFalse(get("/main.html", "alice").body().contains("lib/bob.js"));
        assertTrue(html, html.contains("src=\"core/main/core.js\""));
        // The theme link carries a hex hash that must equal the weak ETag of that theme file. The
        // style hash may be negative. Any file name under /styles returns the same sheet and ETag.
        Matcher theme = Pattern.compile("href=\"themes/blue-([0-9a-f]+)\\.css\"").matcher(html);
        assertTrue(html, theme.find());
        assertEquals("W/\"" + theme.group(1) + "\"", etag(get("/themes/blue-" + theme.group(1) + ".css", "")));
        Matcher style = Pattern.compile("href=\"styles/(-?[0-9a-f]+)\\.css\"").matcher(html);
        assertTrue(html, style.find());
        assertEquals("W/\"" + style.group(1) + "\"", etag(get("/styles/x.css", "")));

        // A disabled client answers with a message page. An anonymous user is sent to login, and a
        // user missing from the ACL (bob on secret) is sent to the index.
        assertTrue(get("/off.html", "alice").body().contains("No client is available for off."));
        assertEquals("/login.html", get("/main.html", "").uri().getPath());
        assertEquals("/index.html", get("/secret.html", "bob").uri().getPath());
    }

    @Test
    public void job04StartPage() {
        String list = get("/", "alice").body();
        // alice's list shows main before secret and leaves out the disabled client.
        assertTrue(list, list.matches("(?s).*href=\"main.html\">Main client</a>.*href=\"secret.html\">Secret</a>.*"));
        assertFalse(list, list.contains("off.html"));
        HttpResponse<String> forwarded = get("/index.html", "bob");
        assertEquals("/index.html", forwarded.uri().getPath());
        // bob may open only main, and /index.html serves main's page at that same path.
        assertTrue(forwarded.body().contains("<title>Main client</title>"));
        // A user with no client gets the message page, an anonymous user goes to login, and an
        // unknown path gives 404.
        assertTrue(get("/", "carol").body().contains("No client is available for for user carol."));
        assertEquals("/login.html", get("/", "").uri().getPath());
        assertEquals(404, get("/elsewhere", "alice").statusCode());
    }

    @Test
    public void job05CoreScript() {
        HttpResponse<String> core = get("/core/main/core.js", "bob");
        // Non-debug core.js holds the user and a static-script reference but no header comment.
        // Sending its ETag back yields 304.
        assertTrue(core.body(), core.body().contains("user:\"bob\"") && core.body().contains("\"static-script/"));
        assertFalse(core.body(), core.body().contains("// Weave client"));
        assertEquals(304, get("/core/main/core.js", "bob", "If-None-Match", etag(core)).statusCode());
        String debug = get("/core/secret/core.js", "alice").body();
        // The debug client's core.js lists the separate unminified scripts instead.
        assertTrue(debug, debug.contains("// Weave client") && debug.contains("'static-script/v2-5-0/content/weave.js', 'dynamic-script/debug.js'"));
    }

    @Test
    public void job06AppScript() {
        // Any file name under /app/main gives main's app script, which loads main's init objects.
        assertTrue(get("/app/main/x.js", "").body().contains("Weave.loadInit(\"init/main/init.js\""));
        // The debug app script of secret is myapp.js with ${title} filled from the configuration.
        assertEquals("Weave.myApp = 'Secret';", get("/app/secret/debug.js", "").body().trim());
    }

    @Test
    public void job07StaticScript() {
        // x.js is the minified form, debug.js is the concatenation with source comments, and a
        // versioned path gives one file unchanged.
        String minified = get("/static-script/x.js", "").body();
        assertTrue(minified, minified.contains("Weave.error=function"));
        assertTrue(get("/static-script/debug.js", "").body().contains("// source: /templates/js/static/v2-5-0/content/weave.js"));
        assertTrue(get("/static-script/v2-5-0/content/weave.js", "").body().contains("Weave.error = function (message)"));
    }

    @Test
    public void job08DynamicScript() {
        String script = get("/dynamic-script/x.js", "").body();
        // The minified dynamic script puts b before a, as Require-Bundle orders them, then a's
        // core script, with the trailing comma and spaces removed.
        assertTrue(script, script.matches("(?s).*var fromB=1;var fromA=\\[1,2\\];var coreA=2;.*"));
        String debug = get("/dynamic-script/debug.js", "").body();
        // In debug form each bundle script is wrapped in try with a CRLF after the opening brace.
        // The last line keeps the newline the reader added.
        assertTrue(debug, debug.contains("try {\r\nvar fromA = [1, 2,];\n} catch(_dbgex) {"));
        assertTrue(debug, debug.contains("try {\r\nvar fromB = 1;\n// end of b\n} catch(_dbgex) {"));
    }

    @Test
    public void job09Stylesheet() {
        HttpResponse<String> style = get("/styles/x.css", "");
        assertTrue(style.body(), style.body().contains(".fromA{color:red}"));
        // Minified rules include a.css and a rule generated for the custom star icon, pointing at
        // its PNG.
        assertTrue(style.body(), style.body().contains(".icon-star{background-image:url(custom/resources/icons/star.png)!important}"));
        assertEquals(304, get("/styles/x.css", "", "If-None-Match", etag(style)).statusCode());
    }

    @Test
    public void job10Theme() {
        // The theme name comes from the path. The part after "-" does not matter, and an unknown
        // theme gives 404.
        assertEquals(".blue{color:blue}", get("/themes/blue-x.css", "").body());
        assertEquals(404, get("/themes/green-x.css", "").statusCode());
    }

    @Test
    public void job11InitObjects() {
        JSONObject objects = init("main", "bob");
        // The layers snippet is resolved inside the init object. The default resources supply keys
        // that French lacks.
        assertEquals("Base layer", objects.getJSONObject("client.config.main").getJSONObject("layers").getString("name"));
        assertEquals("Goodbye", objects.getJSONObject("i18n.resources").getString("farewell"));
    }

    @Test
    public void job12ProjectionDefinitions() {
        assertTrue(get("/proj/EPSG4326.js", "").body().startsWith("Proj4js.defs['EPSG:4326'] = '+title=WGS 84 +proj=longlat"));
        // An unknown code still answers, with an empty definition.
        assertEquals("Proj4js.defs['EPSG:1'] = ''", get("/proj/EPSG1.js", "").body());
    }

    @Test
    public void job13ClientResources() {
        // Client resources are reachable under three path prefixes.
        for (String prefix : new String[] {"/resources", "/styles/resources", "/themes/resources"}) {
            assertEquals("IMG", get(prefix + "/img/x.png", "").body());
        }
        assertEquals(404, get("/resources/img/none.png", "").statusCode());
    }

    @Test
    public void job14CustomIcons() {
        for (String prefix : new String[] {"/custom", "/client/custom", "/styles/custom"}) {
            assertEquals("PNG", get(prefix + "/resources/icons/star.png", "").body());
            assertEquals("GIF", get(prefix + "/resources/icons/star.gif", "").body());
        }
        // Only image types are served from the icons folder.
        assertEquals(404, get("/custom/resources/icons/notes.txt", "").statusCode());
        // The debug sheet carries a "* html" rule pointing at the GIF icon.
        assertTrue(get("/styles/debug.css", "").body().contains("* html .icon-star { background-image:url(custom/resources/icons/star.gif) ! important }"));
    }

    @Test
    public void job15ValidateCommand() throws IOException {
        // jsvalidate reports the trailing comma in a.js with the bundle entry URL and the source
        // line. The "static" argument switches it to the static scripts.
        String report = command("jsvalidate", "Finished validating scripts");
        assertTrue(report, report.contains("Failure in bundleentry://") && report.contains("var fromA = [1, 2,];"));
        assertTrue(command("jsvalidate static", "Finished validating scripts").contains("Validating static scripts"));
    }

    @Test
    public void job16InitScriptProviders() {
        String core = get("/core/secret/core.js", "alice").body();
        // Both the extension initializer and the registered service contribute to core.js.
        assertTrue(core, core.contains("Weave.fromExtension = true;") && core.contains("Weave.fromService = true;"));
    }

    @Test
    public void job17ProvidersAndFilters() {
        get("/init/none/init.js", "");
        // The "ext" configuration comes from the provider and passes the filter. The extension and
        // service add their own init objects.
        JSONObject objects = init("ext", "");
        assertEquals(1, objects.getJSONObject("client.config.ext").getInt("askedForNone"));
        assertEquals("provider", objects.getJSONObject("client.config.ext").getString("from"));
        assertTrue(objects.getJSONObject("client.config.ext").getBoolean("filtered"));
        assertEquals("extension", objects.getJSONObject("test.extension").getString("from"));
        assertEquals("service", objects.getJSONObject("test.service").getString("from"));
    }

    @Test
    public void job18LibraryScripts() {
        String app = get("/app/lib18/debug.js", "").body();
        // For lib18, early.js precedes late.js, each followed by a blank line. Every group opens
        // with a comment giving a newest-modified number of at least 1, and other.js is absent.
        assertTrue(app, app.matches("(?s).*\n// action scripts, newest modified [1-9][0-9]*\nvar early = 1;\n\nvar late = 1;\n\n"
                + "// lifecycleEvent scripts, newest modified [1-9][0-9]*\nvar event = 1;\n\nWeave.loadInit.*"));
        // late.js is limited to lib18, so main's app script lacks it.
        assertFalse(get("/app/main/debug.js", "").body().contains("late"));
    }

    @Test
    public void job19AclFiltering() {
        // A tool's ACL given as a plain string works like one given as an object with an id.
        assertEquals("[{\"name\":\"all\"},{\"name\":\"admin\"}]", init("main", "alice").getJSONObject("client.config.main").getJSONArray("tools").toString());
        assertEquals("[{\"name\":\"all\"},{\"name\":\"bob\"}]", init("main", "bob").getJSONObject("client.config.main").getJSONArray("tools").toString());
        // carol is not on the client's own ACL: nothing of its config reaches her
        JSONObject denied = init("main", "carol").getJSONObject("client.config.main");
        // carol is left out of main's own ACL, so the config object reaching her has neither id
        // nor tools.
        assertFalse(denied.toString(), denied.has("id") || denied.has("tools"));
    }

    @Test
    public void job20Internationalisation() {
        // With Accept-Language fr, the %greeting label resolves to the French text. An unsupported
        // language falls back to the default resources.
        JSONObject french = init("main", "alice", "Accept-Language", "fr");
        assertEquals("Bonjour", french.getJSONObject("client.config.main").getString("label"));
        assertEquals("Bonjour", french.getJSONObject("i18n.resources").getString("greeting"));
        assertEquals("Hello", init("main", "alice", "Accept-Language", "de").getJSONObject("client.config.main").getString("label"));
    }

    @Test
    public void job21BundleStopAndStartAgain() throws IOException {
        // Waits for the console prompt after each command. Stopping the bundle must remove both
        // pages and resources before it is started again.
        command("equinox:stop com.norbero.html.client", "g! ");
        waitFor(() -> get("/main.html", "bob").statusCode() == 404 && get("/resources/img/x.png", "").statusCode() == 404);
        command("equinox:start com.norbero.html.client", "g! ");
        waitFor(() -> get("/main.html", "bob").statusCode() == 200);
        assertNotEquals(404, get("/resources/img/x.png", "").statusCode());
    }
}
