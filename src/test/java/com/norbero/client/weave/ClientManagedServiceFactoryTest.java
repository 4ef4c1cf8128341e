/*
 * Drives a ClientManagedServiceFactory directly through updated and deleted, with dictionaries
 * that hold a type and a JSON string. It then reads back the resolved client configuration by id.
 * In these tests, entries of type "config" are the clients looked up by id. Other types are
 * snippets that a {"ref": id} object pulls in. The cases cover merge precedence, references inside
 * arrays, circular references and deletion.
 */
package com.norbero.client.weave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbero.client.weave.config.JSONPropertyHandler;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.http.HttpService;

/** References between configuration snippets, resolved by the factory's ReferenceFilter. */
public class ClientManagedServiceFactoryTest {

    private ClientManagedServiceFactory factory;

    @Before
    public void setUp() {
        // Registers the org.json handler with JXPath before any configuration reaches the factory,
        // as the program does when it starts.
        JSONPropertyHandler.register();
        // Every call on this HttpService returns null and does nothing, so the factory can be
        // built without a web server.
        HttpService http = (HttpService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpService.class}, (proxy, method, args) -> null);
        factory = new ClientManagedServiceFactory(http, new I18nResourcesManager());
    }

    /**
     * Passes the two keys a configuration carries, "type" and "json", under the given pid.
     */
    private void configure(String pid, String type, String json) throws Exception {
        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        properties.put("type", type);
        properties.put("json", json);
        factory.updated(pid, properties);
    }

    @Test
    public void snippetIsMergedWithOwnEntriesWinningAndNestedReferencesResolved() throws Exception {
        // Trace: snippet "base" gives name Base, opacity 1 and a reference to "dark". The client's
        // own opacity of 0.5 beats the snippet's 1. The nested reference to "dark" becomes
        // {colour: black}. Neither "ref" nor the snippet's "id" is copied into the result.
        configure("s1", "layers", "{\"id\":\"base\",\"name\":\"Base\",\"opacity\":1,\"style\":{\"ref\":\"dark\"}}");
        configure("s2", "style", "{\"id\":\"dark\",\"colour\":\"black\"}");
        configure("c1", "config", "{\"id\":\"main\",\"layers\":{\"ref\":\"base\",\"opacity\":0.5}}");

        JSONObject layers = factory.getConfig("main").getJSONObject("layers");
        assertEquals("Base", layers.getString("name"));
        assertEquals(0.5, layers.getDouble("opacity"), 0);
        assertEquals("black", layers.getJSONObject("style").getString("colour"));
        assertFalse(layers.has("ref"));
        assertFalse(layers.has("id"));
    }

    @Test
    public void contentOnlySnippetFillsReferencesInsideArrays() throws Exception {
        configure("s1", "script", "{\"id\":\"lib\",\"content\":\"lib/c.js\"}");
        // Trace for the array: "lib/a.js" stays as it is, and {"ref":"lib"} becomes
        // {"content":"lib/c.js"}. In the third item the item's own content "own.js" wins over the
        // snippet's.
        configure("c1", "config", "{\"id\":\"main\",\"script\":[\"lib/a.js\",{\"ref\":\"lib\"},{\"ref\":\"lib\",\"content\":\"own.js\"}]}");

        assertTrue(new JSONArray("[\"lib/a.js\",{\"content\":\"lib/c.js\"},{\"content\":\"own.js\"}]")
                .similar(factory.getConfig("main").getJSONArray("script")));
    }

    @Test
    public void circularReferenceMakesTheConfigurationUnavailable() throws Exception {
        // Snippet x refers to y and y refers back to x, so resolving "main" would loop. The
        // factory reports it as unavailable instead.
        configure("s1", "a", "{\"id\":\"x\",\"b\":{\"ref\":\"y\"}}");
        configure("s2", "b", "{\"id\":\"y\",\"a\":{\"ref\":\"x\"}}");
        configure("c1", "config", "{\"id\":\"main\",\"a\":{\"ref\":\"x\"}}");
        assertNull(factory.getConfig("main"));

        // With y gone the cycle breaks. The reference to y that no longer resolves is kept as the
        // plain {"ref":"y"} object.
        factory.deleted("s2");
        assertEquals("y", factory.getConfig("main").getJSONObject("a").getJSONObject("b").getString("ref"));
    }

    @Test
    public void deletingAConfigurationForgetsIt() throws Exception {
        configure("c1", "config", "{\"id\":\"main\",\"debug\":true}");
        // A debug flag in the JSON shows through isDebug. Once the configuration is deleted, the
        // id, its debug flag and its entry in getConfigIds all disappear.
        assertTrue(factory.isDebug("main"));
        factory.deleted("c1");
        assertNull(factory.getConfig("main"));
        assertFalse(factory.isDebug("main"));
        assertTrue(factory.getConfigIds().isEmpty());
    }
}
