/* Stand-in for the maker's server.acl bundle: only what the client plug-in calls. */
package com.norbero.server.acl;

import org.json.JSONObject;

public interface IAclFactory {
    IAcl createAcl(JSONObject acl);
}
