/*
 * Defers loading of a contributed IInitFilter. The class named by the extension element's "class"
 * attribute is created on the first filter call, and every call is passed on to it.
 */
package com.norbero.client.weave;

import com.norbero.server.script.init.IInitFilter;
import com.norbero.server.script.init.ProvisioningException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class InitFilterWrapper implements IInitFilter {

	private IConfigurationElement element;
	private IInitFilter delegate;

	public InitFilterWrapper(IConfigurationElement element) {
		this.element = element;
	}
	
    private synchronized void initializeDelegate() throws ProvisioningException {
        // The check is synchronized so concurrent first calls build a single delegate. After a
        // failed creation the delegate stays null and the next call tries again.
        if (delegate == null) {
            try {
				delegate = (IInitFilter) element.createExecutableExtension("class");
			} catch (CoreException e) {
				throw new ProvisioningException(e);
			}
        }
    }

	@Override
	public Object filter(String id, Object object)
			throws ProvisioningException {
        initializeDelegate();
        return delegate.filter(id, object);
	}
}
