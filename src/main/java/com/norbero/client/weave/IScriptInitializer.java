package com.norbero.client.weave;

import com.norbero.server.script.init.ProvisioningException;

/**
 * Interface used internally to decouple interface from implementation.
 */
public interface IScriptInitializer {
    /**
     * Returns script text for client initialisation.
     */
    public String provideScript() throws ProvisioningException;
}
