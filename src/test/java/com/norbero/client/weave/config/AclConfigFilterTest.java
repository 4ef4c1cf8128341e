/*
 * Checks that AclConfigFilter drops each object or array item whose "acl" the user fails, and
 * strips the "acl" key from the items it keeps. An "acl" string names a user directly, while an
 * "acl" object goes to the factory field, which splits its "id" on commas.
 */
package com.norbero.client.weave.config;

import static org.junit.Assert.assertTrue;

import com.norbero.server.acl.IAclFactory;
import com.norbero.server.user.User;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** ACL filtering of a client configuration: removed items, allowed items and ACL forms. */
public class AclConfigFilterTest {

    // an ACL {"id": "a,b"} allows the users a and b
    private final IAclFactory aclFactory = acl -> Arrays.asList(acl.optString("id").split(","))::contains;

    @Before
    public void setUp() {
        JSONPropertyHandler.register();
    }

    /**
     * similar compares without regard to key order; the assertion message prints the actual
     * result.
     */
    private void assertFiltered(String expected, String user, String config) {
        JSONObject filtered = new AclConfigFilter(aclFactory, new User(user, Locale.ENGLISH)).filter(new JSONObject(config));
        assertTrue(filtered.toString(), new JSONObject(expected).similar(filtered));
    }

    @Test
    public void itemsTheUserMayNotSeeAreRemovedAndAllowedItemsLoseOnlyTheirAcl() {
        String config = "{\"id\":\"main\",\"x\":{\"acl\":\"alice\",\"v\":1},\"y\":{\"acl\":{\"id\":\"bob,carol\"},\"v\":2},"
                + "\"script\":[\"a.js\",{\"acl\":\"bob\",\"content\":\"b.js\"},{\"acl\":\"alice\",\"content\":\"c.js\"}]}";

        // For alice, x (acl "alice") stays, while y (bob,carol) and b.js go; a.js has no acl and
        // stays for every user here.
        assertFiltered("{\"id\":\"main\",\"x\":{\"v\":1},\"script\":[\"a.js\",{\"content\":\"c.js\"}]}", "alice", config);
        assertFiltered("{\"id\":\"main\",\"y\":{\"v\":2},\"script\":[\"a.js\",{\"content\":\"b.js\"}]}", "bob", config);
        // A null name makes the anonymous user, who fails each ACL, so only a.js remains.
        assertFiltered("{\"id\":\"main\",\"script\":[\"a.js\"]}", null, config);
    }

    @Test
    public void anAclOfAnotherTypeRemovesItsItem() {
        // A number as acl is neither a name nor an object, so x is removed.
        assertFiltered("{\"id\":\"main\"}", "alice", "{\"id\":\"main\",\"x\":{\"acl\":5,\"v\":1}}");
    }
}
