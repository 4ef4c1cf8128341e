package com.norbero.client.weave;

import com.norbero.server.script.init.ProvisioningException;

/**
 * Interface used to register a new provider of client initialization scripts.
 */
public interface IProviderService {
	
	/**
	 * Register this object as a provider to the interface
	 * 
	 * @param id The unique id for this provider unregistration purposes
	 * @param provider The provider to register
	 * @throws ProvisioningException
	 */
    public void registerProvider (String id, IScriptInitializer provider) throws ProvisioningException;

    /**
     * Unregister a provider using the id that it was registered with.
     * 
     * @param id The identifier that the provider was registered with 
     */
    public void unregister (String id);
}
