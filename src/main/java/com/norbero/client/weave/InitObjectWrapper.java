/*
 * Defers loading of a contributed IInitProvider. The class in the element's "class" attribute is
 * created on the first populate call, and every populate is then forwarded to that instance.
 */
package com.norbero.client.weave;

import com.norbero.server.script.init.IInitProvider;
import com.norbero.server.script.init.IProviderContext;
import com.norbero.server.script.init.ProvisioningException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class InitObjectWrapper implements IInitProvider {

	private IConfigurationElement element;
	private IInitProvider delegate;

	public InitObjectWrapper(IConfigurationElement element) {
		this.element = element;
	}
	
    private synchronized void initializeDelegate() throws ProvisioningException {
        // Synchronized so only one instance is built under concurrent first calls. A CoreException
        // leaves delegate null, so a later call retries the creation.
        if (delegate == null) {
            try {
				delegate = (IInitProvider) element.createExecutableExtension("class");
			} catch (CoreException e) {
				throw new ProvisioningException(e);
			}
        }
    }

	public void populate(IProviderContext context) throws ProvisioningException {
        initializeDelegate();
        delegate.populate(context);
	}

}
