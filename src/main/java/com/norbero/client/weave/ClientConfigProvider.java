/*
 * Resolves a config alias by passing it to the default Activator's getConfigElement.
 */
package com.norbero.client.weave;

import com.norbero.server.script.init.IClientProvider;
import com.norbero.server.script.init.ProvisioningException;

public class ClientConfigProvider implements IClientProvider {
	@Override
	public Object getConfig(String alias) throws ProvisioningException {
		return Activator.getDefault().getConfigElement(alias);
	}
}
