/*
 * Waits until the first getConfig call to create the real provider from the extension element's
 * "class" attribute, then forwards each lookup to it.
 */
package com.norbero.client.weave;

import com.norbero.server.script.init.IClientProvider;
import com.norbero.server.script.init.ProvisioningException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class ClientProviderWrapper implements IClientProvider {

	private IConfigurationElement element;
	private IClientProvider delegate;
	
	public ClientProviderWrapper(IConfigurationElement element) {
		this.element = element;
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one delegate. A CoreException
	 * becomes a ProvisioningException and leaves delegate null, so the next call tries again.
	 */
	private synchronized void initializeDelegate() throws ProvisioningException {
		if (delegate == null) {
			try {
				delegate = (IClientProvider)element.createExecutableExtension("class");
			} catch (CoreException e) {
				throw new ProvisioningException(e);
			}
		}
		
	}
	
	@Override
	public Object getConfig(String alias) throws ProvisioningException {
		initializeDelegate();
		return delegate.getConfig(alias);
	}

}
