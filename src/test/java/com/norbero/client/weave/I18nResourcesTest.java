/*
 * Checks that I18nResourcesManager merges resource sets so that a country set overrides its
 * language set, which in turn overrides the "neutral" set. It also checks that I18nClientFilter
 * swaps "%key" strings in client configurations for the current user's resources. setUp fills the
 * shared manager before each test. The filter reads the user from the thread-local UserHolder,
 * which tearDown clears so that a user set in one test does not reach the next test on the same
 * thread.
 */
package com.norbero.client.weave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.norbero.server.user.User;
import com.norbero.server.user.UserHolder;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Resource sets per locale, their merge, and %key replacement in client configurations. */
public class I18nResourcesTest {

    private final I18nResourcesManager manager = new I18nResourcesManager();

    @Before
    public void setUp() {
        // Nested objects flatten to dotted keys: menu.file in the assertions comes from
        // "menu":{"file"}.
        manager.add("neutral", new JSONObject("{\"greeting\":\"Hello\",\"menu\":{\"file\":\"File\"}}"));
        // A set's resources may be a single object, as here, or an array, as in en_AU.
        manager.add("en", new JSONObject("{\"lang\":\"en\",\"resource\":{\"id\":\"greeting\",\"content\":\"Hi\"}}"));
        manager.add("en_AU", new JSONObject("{\"lang\":\"en_AU\",\"resource\":[{\"id\":\"greeting\",\"content\":\"G'day\"},"
                + "{\"id\":\"menu.file\",\"content\":\"Folder\"}]}"));
    }

    @After
    public void tearDown() {
        UserHolder.clearUser();
    }

    @Test
    public void specificLocalesOverrideGeneralOnesAndTheNeutralSet() {
        // Copying into a TreeMap fixes the printed key order; en_AU supplies both values itself.
        assertEquals("{greeting=G'day, menu.file=Folder}", new java.util.TreeMap<String, String>(manager.getResources(new Locale("en", "AU"))).toString());
        // en_US has no set of its own, so greeting comes from en and menu.file from neutral.
        assertEquals("{greeting=Hi, menu.file=File}", new java.util.TreeMap<String, String>(manager.getResources(Locale.US)).toString());
        assertEquals("Hello", manager.getResources(Locale.FRENCH).get("greeting"));
        manager.remove("en_AU");
        assertEquals("Hi", manager.getResources(new Locale("en", "AU")).get("greeting"));
    }

    @Test
    public void clientConfigurationStringsNamingAKeyAreReplaced() throws Exception {
        UserHolder.setUser(new User("alice", new Locale("en", "AU")));
        I18nClientFilter filter = new I18nClientFilter(manager);
        JSONObject config = new JSONObject("{\"title\":\"%greeting\",\"tools\":[\"%menu.file\",{\"label\":\"%unknown\"},\"%\"]}");

        filter.filter("client.config.main", config);
        assertEquals("G'day", config.getString("title"));
        // An unknown key and a bare "%" stay as they are, while strings inside arrays are
        // replaced.
        assertEquals("[\"Folder\",{\"label\":\"%unknown\"},\"%\"]", config.getJSONArray("tools").toString());

        JSONObject other = new JSONObject("{\"title\":\"%greeting\"}");
        // An id that does not start with client.config. comes back as the same object, untouched.
        assertSame(other, filter.filter("i18n.resources", other));
        assertEquals("%greeting", other.getString("title"));
    }
}
