/* Stand-in for the maker's script.init bundle: only what the client plug-in calls. */
package com.norbero.server.script.init;

public class ProvisioningException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProvisioningException(Throwable cause) {
        super(cause);
    }
}
