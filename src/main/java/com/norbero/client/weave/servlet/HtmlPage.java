/*
 * Renders the HTML shell page for one client, picked by the last segment of the request URI. After
 * the session check it sets up the user, records JaMon access counters and loads the client's
 * config. A missing or disabled client gets the no_client template, and a user without access is
 * redirected. Otherwise a Groovy template binding is filled with the title, scripts, theme and CRC
 * values, and the rendered page is written. The overridden setupUser first copies the request
 * parameters into the user's storage, and teardownUser in the finally block runs on every path
 * after setupUser, including redirects and early returns.
 */
package com.norbero.client.weave.servlet;

import com.norbero.client.weave.Activator;
import com.norbero.client.weave.BrowserDetails;
import com.norbero.server.security.RequestSaver;
import com.norbero.server.user.Storage;
import com.norbero.server.user.User;
import com.jamonapi.MonitorFactory;

import groovy.text.SimpleTemplateEngine;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.groovy.control.CompilationFailedException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves Client webpages
 *
 */
public class HtmlPage extends BaseHttpServlet
{
    /** Default serial uid */
    private static final long serialVersionUID = -7356782378844327123L;
    
    private static final Logger LOG = LoggerFactory.getLogger(HtmlPage.class);
    
    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Check the session and redirect if necessary
        if ( sessionCheck(request, response) ) {
         return; // session check has redirected, ignore this request
        }
        
        // Uses the setupUser override below, so the request parameters are already stored before
        // the monitors and access checks use this user.
        User user = setupUser(request, response);
        try {
            long start = System.currentTimeMillis();
            String userAgent = request.getHeader("User-Agent");
            LOG.debug("User Agent: {}", userAgent);
            // Only element 2 of each array returned by BrowserDetails is used, both in the monitor
            // labels and in the binding.
            String browser = BrowserDetails.getBrowser(userAgent)[2];
            String os = BrowserDetails.getOS(userAgent)[2];
            LOG.debug("Browser: {} OS: {}", browser, os);
            String contextPath = getContextPath(request);
            // Uses the getAlias override below, so a request for "/ctx/maps.html" gives the alias
            // "maps".
            String alias = getAlias(request);
            
            // Log access monitors
            MonitorFactory.startPrimary("client."+alias).stop();
            MonitorFactory.startPrimary("client.browser."+browser).stop();
            MonitorFactory.startPrimary("client.os."+os).stop();
            MonitorFactory.startPrimary("user."+user.getName()+".client."+alias).stop();
            MonitorFactory.startPrimary("user."+user.getName()+".browser."+browser).stop();
            MonitorFactory.startPrimary("user."+user.getName()+".os."+os).stop();
            MonitorFactory.startPrimary("user."+user.getName()+"."+getFormattedIP(request)).stop();
            
            // Create binding for html page templates
            Map<String, Object> binding = new HashMap<String, Object>();
            // The same binding map serves the no_client error template and the main template, so
            // only the keys put before the enable check reach the error page.
            binding.put("weaveVersion", Activator.getDefault().getVersion());
            binding.put("contextPath", contextPath);
            binding.put("alias", alias);
            binding.put("request", request);
            binding.put("response", response);
            binding.put("userid", user.getName());
            
            // Check client exists
            JSONObject config = Activator.getDefault().getConfigElement(alias);
            // A missing config and one with "enable": false are both treated as an unknown client;
            // a config without an "enable" key counts as enabled.
            boolean enable = (config == null) ? false : config.optBoolean("enable", true);
            if ( !enable ) {
                // Unknown client - display error page
                String htmlTemplate = "/templates/no_client.groovy";
                writeHtml(request, response, htmlTemplate, binding);
                return;
            }
            
            // Check if this user has access to this client
            if ( !hasAccess(user, config) ) {
                // User does not have access

                if ( user.isAnonymous() ) {
                    // Redirect to login page
                    LOG.debug("Request for client {} denied, user is anonymous, redirecting to login", alias);
                    RequestSaver.saveRequest(request);
                    // Both redirect targets are relative URLs passed through encodeRedirectURL, so
                    // a session id can be added when the container needs one; anonymous users go
                    // to login, logged-in users to the index.
                    String u = response.encodeRedirectURL("login.html");
                    response.sendRedirect(u);
                    return;
                } else {
                    // Already logged in but not been given access - redirect to index
                    LOG.warn("Request for client {} denied, redirecting to index", alias);
                    String u = response.encodeRedirectURL("index.html");
                    response.sendRedirect(u);
                    return;
                }
                
            }
            
            LOG.debug("Loading html page for application: {}", alias);

            // Get the client page title
            String title = config.optString("title", Activator.getDefault().getTitle());
            
            // Get the debug state of weave
            boolean isDebug = isDebug(alias);
            
            // Check if response can be compressed
            boolean canGzip = acceptEncoding("gzip", request);
            // canGzip is only passed to the template here; the template decides what to do with
            // it.
            binding.put("canGzip", canGzip);
            
            // Add remaining items to binding

            binding.put("isDebug", isDebug);
            binding.put("browser", browser);
            binding.put("os", os);
            binding.put("title", title);
            // The server URL is a fixed relative path, resolved by the browser against the page's
            // own location.
            binding.put("serverUrl", "server/request/execute.do");
            
            // Get the client scripts
            List<String> scripts = getScripts(config, user);
            // Scripts keep their config order; entries the user may not see or that carry no
            // content are left out, see addScript.
            binding.put("scripts", scripts);
            
            // Get the client themes
            List<String> themes = new ArrayList<String>();
            // At most one theme is taken from the config; it is wrapped in a list for the
            // template.
            String theme = config.optString("theme", null);
            // themeCrc stays "debug" when there is no theme or debug is on; otherwise it is the
            // lowercase hex of the CRC, so a CRC of 255 gives "ff".
            String themeCrc = "debug";
            if (theme != null) {
                themes.add(theme);
                if (!isDebug) {
                    themeCrc = Long.toHexString( Activator.getDefault().getThemeCrc(theme, false) );
                }
            }
            binding.put("themes", themes);
            binding.put("themeCrc", themeCrc);
            
            // Get the style script crc
            String styleCrc = isDebug ? "debug" : Long.toHexString( Activator.getDefault().getStyleCrc(false) );
            // The style CRC follows the same rule as the theme CRC: "debug" in debug mode,
            // otherwise the hex CRC value.
            binding.put("styleCrc", styleCrc);

            // Create the page and write it to response stream
            BundleContext context = Activator.getDefault().getBundleContext();
            // The page template is read from the bundle's own entries, and a new template engine
            // compiles it again on every request.
            URL htmlpage = context.getBundle().getEntry("/templates/weave-default.groovy");
            String result = readTemplate(htmlpage);
            @SuppressWarnings("deprecation")
            SimpleTemplateEngine engine = new SimpleTemplateEngine();
            // If creating the template throws, a server error is sent instead of the page.
            String page;

            try {
                // make(binding) evaluates the template with each binding key available as a
                // variable.
                page = engine.createTemplate(result).make(binding).toString();
            } catch (CompilationFailedException e) {
                // Both template failures print the stack trace and send a 500 without writing the
                // page; the finally block still tears down the user.
                e.printStackTrace();
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }

            // Expiry 0 is passed for the page, unlike the longer values used for static scripts
            // and projection definitions.
            setCacheExpireDate(response, 0);
            writeOutput(request, response, page, MIMETYPE_HTML_WITH_ENCODING);

            LOG.debug("Time taken to write html template: {}ms", (System.currentTimeMillis() - start));
        } catch (JSONException e) {
            // A JSONException, for example from reading a script array element in getScripts, is
            // only logged; no response is sent here.
            LOG.error("Unable to generate HTML page", e);
        } finally {
            teardownUser(request, response);
        }
    }
    
    /**
     * Get a formatted ip address that can be used to generate network metrics.
     * It replaces the . (dots) with - (dashes)
     */
    private String getFormattedIP(final HttpServletRequest request)
    {
        String ip = request.getRemoteAddr();
        
        return (ip == null || "".equals(ip)) ? "" : ip.replace('.', '-');
    }
    
    /**
     * Get a list of scripts to load for a given config
     * @throws JSONException
     */
    protected List<String> getScripts(final JSONObject config, final User user) throws JSONException
    {
        // "script" may be a JSON array, a single value or absent; when absent the result is an
        // empty list.
        List<String> scripts = new ArrayList<String>();

        Object script = config.opt("script");

        // Each array element goes through addScript in array order, so strings and access-checked
        // objects can be mixed in one array.
        if ( script instanceof JSONArray ) {
            for (int i=0; i<((JSONArray)script).length(); i++) {
                Object s = ((JSONArray)script).get(i);
                addScript(s, user, scripts);
            }
            
            return scripts;
        }
        
        if (script != null) {
            addScript(script, user, scripts);
        }

        return scripts;
    }
    
    private void addScript(final Object script, final User user, final List<String> scripts)
    {
        // Strings are added without any access check; JSONObjects are checked against the user and
        // must carry "content"; values of any other type are skipped without a log entry.
        if (script instanceof String) {
            scripts.add((String)script);
        } else if (script instanceof JSONObject) {
            User.Access access = user.checkAccess(script);
            // Only Access.Deny excludes the script; every other access value lets its content
            // through.
            if ( access == User.Access.Deny ) {
                return; // Access denied
            }
            
            String content = ((JSONObject)script).optString("content", null);
            if (content != null) {
                scripts.add(content);
            }
        }
    }
    
    @Override
    protected String getAlias(final HttpServletRequest request)
    {
        String uri = request.getRequestURI();
        // With no slash in the URI, lastIndexOf gives -1 and the whole URI is used; the cut is at
        // the first dot, so "/app/demo.min.html" gives "demo".
        String lastSegment = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = lastSegment.indexOf('.');
        if (dot == -1) {
            return lastSegment;
        }
        
        return lastSegment.substring(0, dot);
    }
    
    @Override
    protected User setupUser(final HttpServletRequest request, final HttpServletResponse response)
    {
        // Order matters: storage is synced, the "parameters" node is cleared, every request
        // parameter is written, then storage is flushed, so values from an earlier page load do
        // not remain.
        User user = super.setupUser(request, response);
        
        try {
            Storage storage = user.getStorage(User.StorageDurability.Medium);
            storage.sync();
            Storage parameters = storage.node("parameters");
            parameters.clear();
            Enumeration<String> e = request.getParameterNames();
            while (e.hasMoreElements()) {
                String name = e.nextElement();
                // getParameter returns only the first value of a parameter that appears several
                // times.
                String value = request.getParameter(name);
                parameters.put(name, value);
            }
            
            storage.flush();
        } catch (Storage.BackingStoreException e) {
            // On a storage failure the user is still returned and the page is still rendered, only
            // without stored parameters.
            LOG.warn("Unable to access backing store, client startup parameters won't be available"); 
        }
        
        return user;
    }
}
