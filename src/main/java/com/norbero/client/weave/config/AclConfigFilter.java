/*
 * Strips access-controlled entries from a JSON client config for one user. filter finds every node
 * named acl at any depth through JXPath, builds an IAcl from it with the factory and asks the user
 * for access. When access is not granted, the object holding the acl is removed; otherwise only
 * the acl key is dropped so the item stays. The config is changed in place and the same object is
 * returned.
 */
package com.norbero.client.weave.config;

import com.norbero.server.acl.IAcl;
import com.norbero.server.acl.IAclFactory;
import com.norbero.server.user.User;

import java.util.Iterator;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathContextFactory;
import org.apache.commons.jxpath.Pointer;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AclConfigFilter {
  
  private static final Logger LOG = LoggerFactory.getLogger(AclConfigFilter.class);
  
  private final IAclFactory aclFactory;
  private final User user;
  
  public AclConfigFilter(IAclFactory aclFactory, User user) {
    this.user = user;
    this.aclFactory = aclFactory;
  }
  
  public JSONObject filter(JSONObject config) throws JSONException {
    JXPathContext jxcontext = JXPathContextFactory.newInstance().newContext(null, config);
    Iterator<?> acls = jxcontext.iteratePointers("//acl");
    while (acls.hasNext()) {
      // Get access control node
      Pointer acl = (Pointer)acls.next();
      Object aclNode = acl.getNode();
      // We can pass a string as the ACL id
      if (aclNode instanceof String) {
        // A bare string is taken as the ACL id and wrapped as {"id": value}, so the factory
        // receives an object in this case too.
        aclNode = new JSONObject().put("id", aclNode);
      }
      if (aclNode instanceof JSONObject) {
        // Get access control object and check its OK
        IAcl aclObject = aclFactory.createAcl((JSONObject)aclNode);
        // Any result other than Allow removes the item, so denied or unrecognised access hides it.
        if (user.checkAccess(aclObject) != User.Access.Allow) {
          LOG.debug("Removing item from client config at {} because user {} has no access", acl.asPath(), user);
          removeItem(jxcontext, acl);
        } else {
          LOG.debug("Removing ACL entry from client config at {} because user {} has access", acl.asPath(), user);
          removeAcl(jxcontext, acl);
        }
      } else {
        LOG.warn("ACL object is incorrect type, removing client config item at {}", acl.asPath());
        removeItem(jxcontext, acl);
      } 
      // The search restarts after every change because removing nodes alters the tree under the
      // old iterator; each pass removes the acl it handled, so a fresh search finds only the ones
      // left.
      acls = jxcontext.iteratePointers("//acl");
    }
    return config;
  }

  private void removeItem(JXPathContext jxcontext, Pointer acl) throws JSONException {
    JXPathContext relativeContext = jxcontext.getRelativeContext(acl);
    // From the acl node, parent::* is the object that holds the acl key, so the whole config item
    // goes with it.
    relativeContext.removePath("parent::*");
  }

  private void removeAcl(JXPathContext jxcontext, Pointer acl) throws JSONException {
    JXPathContext relativeContext = jxcontext.getRelativeContext(acl);
    Pointer parentPointer = relativeContext.createPath("parent::*");
    Object parent = parentPointer.getNode();
    // Only an object parent can lose its acl key; any other parent raises JSONException, which
    // propagates out of filter.
    if (parent instanceof JSONObject) {
      ((JSONObject)parent).remove("acl");
    } else {
      throw new JSONException("Expected JSONObject recieved " + parent + " for " + parentPointer.asPath());
    }
  }
  
}
