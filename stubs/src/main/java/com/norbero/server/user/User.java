/* Stand-in for the maker's server.user bundle: only what the client plug-in calls. Sign-in is not
 * rebuilt: a user is a name (none for the anonymous user) and a locale. */
package com.norbero.server.user;

import com.norbero.server.acl.IAcl;
import com.norbero.stubs.Activator;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class User {

    public enum Access { Allow, Deny }

    public enum StorageDurability { Short, Medium, Long }

    private final String name;
    private final Locale locale;
    private final Map<StorageDurability, Storage> storage = new EnumMap<StorageDurability, Storage>(StorageDurability.class);

    public User(String name, Locale locale) {
        this.name = name;
        this.locale = locale;
    }

    public String getName() {
        return isAnonymous() ? "anonymous" : name;
    }

    public Locale getLocale() {
        return locale;
    }

    public boolean isAnonymous() {
        return name == null;
    }

    /** No ACL allows; an ACL allows the users it names and never the anonymous user. */
    public Access checkAccess(IAcl acl, boolean explicit) {
        if (acl == null) {
            return Access.Allow;
        }
        return !isAnonymous() && acl.allows(name) ? Access.Allow : Access.Deny;
    }

    /** An IAcl, or a JSON item's "acl" object, is checked as above; any other item carries no restriction. */
    public Access checkAccess(Object item) {
        JSONObject acl = item instanceof JSONObject ? ((JSONObject) item).optJSONObject("acl") : null;
        if (acl != null) {
            item = new Activator.NameAclFactory().createAcl(acl);
        }
        return item instanceof IAcl ? checkAccess((IAcl) item, true) : Access.Allow;
    }

    /** Kept in memory for the life of this user object. */
    public synchronized Storage getStorage(StorageDurability durability) {
        return storage.computeIfAbsent(durability, d -> new Storage());
    }

    @Override
    public String toString() {
        return getName();
    }
}
