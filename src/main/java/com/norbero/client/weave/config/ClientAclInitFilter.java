package com.norbero.client.weave.config;

import com.norbero.server.acl.IAclFactory;
import com.norbero.server.script.init.IInitFilter;
import com.norbero.server.script.init.ProvisioningException;
import com.norbero.server.user.User;
import com.norbero.server.user.UserHolder;

import org.json.JSONObject;

public class ClientAclInitFilter implements IInitFilter {

  private final IAclFactory aclFactory;

  public ClientAclInitFilter(IAclFactory aclFactory) {
    this.aclFactory = aclFactory;
  }
  
  @Override
  public Object filter(String id, Object object) throws ProvisioningException {
    // Only client config entries held as JSON objects are filtered; everything else passes through
    // untouched.
    if ((id.startsWith("client.config.")) && (object instanceof JSONObject)) {
      try {
        User user = UserHolder.getUser();
        // Without a current user, no ACLs are applied.
        if (user == null) {
          return object;
        }
        AclConfigFilter configFilter = new AclConfigFilter(aclFactory, user);
        return configFilter.filter((JSONObject)object);
      } catch (RuntimeException e) {
        // If filtering fails partway, the object is already half filtered in place, so none of it
        // is returned: the user gets an empty config rather than items the filter never reached.
        return new JSONObject();
      }
    } else {
      return object;
    }
  }

}
