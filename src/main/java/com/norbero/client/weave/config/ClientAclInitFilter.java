package com.norbero.client.weave.config;

import com.norbero.server.acl.IAclFactory;
import com.norbero.server.script.init.IInitFilter;
import com.norbero.server.script.init.ProvisioningException;
import com.norbero.server.user.User;
import com.norbero.server.user.UserHolder;

import org.json.JSONException;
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
      } catch (JSONException e) {
        // If filtering fails, the object is returned as it stands rather than failing the request.
        return object;
      }
    } else {
      return object;
    }
  }

}
