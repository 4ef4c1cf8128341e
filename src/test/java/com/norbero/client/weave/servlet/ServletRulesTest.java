/*
 * Checks how the weave servlets take names from request paths, how StartPage orders its clients,
 * and how BaseHttpServlet.sessionCheck redirects. Requests, sessions and responses are Fakes
 * proxies that all log to the calls field. The session tests therefore read the last logged call,
 * or clear the list first. sessionCheck returns true when it has answered the request with a
 * redirect or an error, and false when the caller should go on.
 */
package com.norbero.client.weave.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbero.server.user.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.Test;

/** Names taken from request paths, the start page's client order and the session check redirects. */
public class ServletRulesTest {

    private final List<String> calls = new ArrayList<String>();

    /**
     * getParameter returns the value after the first "name=" pair in the query, or null; isNew of
     * every session handed out is fixed by newSession.
     */
    private HttpServletRequest request(String uri, String query, boolean newSession) {
        Map<String, Function<Object[], Object>> answers = new HashMap<String, Function<Object[], Object>>();
        answers.put("getRequestURI", args -> uri);
        answers.put("getQueryString", args -> query);
        answers.put("getParameter", args -> {
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.startsWith(args[0] + "=")) {
                        return pair.substring(pair.indexOf('=') + 1);
                    }
                }
            }
            return null;
        });
        answers.put("getSession", args -> Fakes.fake(HttpSession.class, Collections.singletonMap("isNew", a -> newSession), calls));
        return Fakes.fake(HttpServletRequest.class, answers, calls);
    }

    private HttpServletResponse response(String sessionSuffix) {
        // encodeRedirectURL appends the suffix, as a container does when it rewrites the session
        // id into the URL; an empty suffix leaves the URL as given.
        return Fakes.fake(HttpServletResponse.class, Collections.singletonMap("encodeRedirectURL", args -> args[0] + sessionSuffix), calls);
    }

    @Test
    public void namesComeFromTheRequestPath() {
        // main.v2.html gives the alias main, and a path ending in a slash gives an empty alias.
        assertEquals("main", new HtmlPage().getAlias(request("/weave/main.v2.html", null, false)));
        assertEquals("", new HtmlPage().getAlias(request("/weave/", null, false)));
        // The core alias is the folder before core.js, or empty when there is no folder.
        assertEquals("main", new CorePage().getAlias(request("/core/main/core.js", null, false)));
        assertEquals("", new CorePage().getAlias(request("/core.js", null, false)));
        // blue-1f2e.css gives blue, yet -dark.css keeps its leading hyphen as -dark.
        assertEquals("blue", new ThemePage().getTheme(request("/themes/blue-1f2e.css", null, false)));
        assertEquals("-dark", new ThemePage().getTheme(request("/themes/-dark.css", null, false)));
        assertEquals("EPSG4326", new ProjPage().getCode(request("/proj/EPSG4326.js", null, false)));
    }

    @Test
    public void clientsSortByOrderThenTitleWithUnorderedOnesLast() {
        StartPage page = new StartPage();
        User user = new User("alice", Locale.ENGLISH);
        List<StartPage.Client> clients = new ArrayList<StartPage.Client>();
        String[] configs = {"{'id':'z','title':'Zed','order':2}", "{'id':'b','title':'Beta'}", "{'id':'a','title':'Alpha','order':5}",
            "{'id':'m','title':'Mid','order':2}", "{'id':'n'}"};
        for (String config : configs) {
            JSONObject json = new JSONObject(config.replace('\'', '"'));
            // Client is an inner class, so it is created through the page instance.
            clients.add(page.new Client(json.getString("id"), json, user));
        }
        Collections.sort(clients);

        StringBuilder order = new StringBuilder();
        for (StartPage.Client client : clients) {
            order.append(client.getTitle()).append(client.isSecure() ? "!" : "").append(", ");
        }
        // Ordered clients come first, ascending by order with ties broken by title (Mid before Zed
        // at 2, then Alpha at 5). Unordered ones follow: Beta, then n, which has no title and gets
        // a generated one. None of them is marked secure.
        assertEquals("Mid, Zed, Alpha, Beta, No Title for: n, ", order.toString());
    }

    @Test
    public void aNewSessionIsRedirectedWithTheTimeOfTheCheck() throws Exception {
        BaseHttpServlet servlet = new BaseHttpServlet();
        // A new session with no check is redirected to the same URL with sessionChecked set to the
        // current time.
        assertTrue(servlet.sessionCheck(request("/main.html", "a=1", true), response("")));
        assertTrue(calls.toString(), calls.get(calls.size() - 1).matches("sendRedirect\\[/main.html\\?a=1&sessionChecked=\\d+]"));

        // A check 60 seconds old is stale, so it is redone with a fresh time.
        String stale = "a=1&sessionChecked=" + (System.currentTimeMillis() - 60000);
        assertTrue(servlet.sessionCheck(request("/main.html", stale, true), response("")));
        assertTrue(calls.get(calls.size() - 1).matches("sendRedirect\\[/main.html\\?a=1&sessionChecked=\\d+]"));

        // a check that came straight back without a cookie (a time not yet passed counts as recent):
        // the session id goes into the URL
        String recent = "a=1&sessionChecked=" + (System.currentTimeMillis() + 3600000);
        // The session is still new after a recent check, so sessionChecked is dropped and the
        // redirect goes through encodeRedirectURL, which adds the session id.
        assertTrue(servlet.sessionCheck(request("/main.html", recent, true), response(";jsessionid=s1")));
        assertEquals("sendRedirect[/main.html?a=1;jsessionid=s1]", calls.get(calls.size() - 1));
        calls.clear();
        // With no other parameter and nothing added by encodeRedirectURL, the servlet answers 417
        // instead of redirecting.
        assertTrue(servlet.sessionCheck(request("/main.html", "sessionChecked=" + (System.currentTimeMillis() + 3600000), true), response("")));
        assertTrue(calls.toString(), calls.contains("sendError[417, Unable to create session]"));
        assertFalse(calls.toString(), calls.toString().contains("sendRedirect"));
    }

    @Test
    public void anEstablishedSessionDropsTheCheckFromTheUrl() throws Exception {
        BaseHttpServlet servlet = new BaseHttpServlet();
        // An established session only loses the check parameter; when that was the only parameter,
        // the ? goes too.
        assertTrue(servlet.sessionCheck(request("/main.html", "a=1&sessionChecked=5", false), response("")));
        assertEquals("sendRedirect[/main.html?a=1]", calls.get(calls.size() - 1));
        assertTrue(servlet.sessionCheck(request("/main.html", "sessionChecked=5", false), response("")));
        assertEquals("sendRedirect[/main.html]", calls.get(calls.size() - 1));
        calls.clear();
        // With no check parameter on an established session, nothing is sent and the caller
        // handles the request.
        assertFalse(servlet.sessionCheck(request("/main.html", "a=1", false), response("")));
        assertFalse(calls.toString(), calls.toString().contains("sendRedirect"));
    }
}
