/*
 * Bridges one IProviderService and the extension registry. An ExtensionPointTracker is given this
 * object as its listener for the "com.norbero.html.client.initscript" point. Each extension made
 * of a single "script_initializer" element is registered with the service under that element's
 * "id" attribute, and its removal unregisters the same id. Providers are wrapped so their classes
 * load only when a script is first requested. start and stop open and close the tracker.
 */
package com.norbero.client.weave;

import com.norbero.server.script.init.ProvisioningException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple provider manager that takes an IProviderService instance and registers
 * any contributed providers against that service via the 
 * <tt>com.norbero.html.client.initscript</tt> extension point.
 */
public class ProviderManager implements ExtensionPointTracker.Listener {

	private static final Logger LOG = LoggerFactory.getLogger(ProviderManager.class);

	private static final String PROVIDERS_EXTENSION_POINT = "com.norbero.html.client.initscript";
	private static final String ID = "id";
	private static final String PROVIDER = "script_initializer";

	private IProviderService providerService;
	private ExtensionPointTracker tracker;

	public ProviderManager (IProviderService providerService, IExtensionRegistry registry) {
		this.providerService = providerService;
		tracker = new ExtensionPointTracker (registry, PROVIDERS_EXTENSION_POINT, this);
	}
	
	public void start () {
		tracker.open();
	}
	
	public void stop () {
		tracker.close();
	}

	@Override
	public void added(IExtension extension) {
        IConfigurationElement[] elements = extension.getConfigurationElements();

        // Extensions with no element, several elements or another element name are skipped.
        // removed applies the same test, so it only unregisters what this method would have
        // registered.
        if (elements.length != 1 || !PROVIDER.equals(elements[0].getName())) {
            return;
        }

        IConfigurationElement providerElement = elements[0];
        ProviderWrapper wrapper = new ProviderWrapper(providerElement);
        // getAttribute gives null when the attribute is absent, and that value is passed to the
        // service as is.
        String id = providerElement.getAttribute(ID);

        try {
			providerService.registerProvider(id, wrapper);
		} catch (ProvisioningException e) {
			LOG.error("this should never happen as the init() called is the ProviderWrapper implementation", e);
		}
	}

	@Override
	public void removed(IExtension extension) {
        IConfigurationElement[] elements = extension.getConfigurationElements();
        if (elements.length != 1 || !PROVIDER.equals(elements[0].getName())) {
            return;
        }
        IConfigurationElement providerElement = elements[0];
        String id = providerElement.getAttribute(ID);
        // Unregisters by id alone; the wrapper built in added is not needed here.
        providerService.unregister(id);
	}

	/**
	 * Creates the contributed IScriptInitializer from the element's class attribute on the first
	 * provideScript call. A creation error surfaces as a ProvisioningException from that call, and
	 * a failed creation is retried on the next one.
	 */
	private static class ProviderWrapper implements IScriptInitializer {

		private static final String CLASS = "class";
		private IConfigurationElement element;
		private IScriptInitializer delegate;

		public ProviderWrapper(IConfigurationElement element) {
			this.element = element;
		}
		
        private synchronized void initializeDelegate() throws ProvisioningException {
            if (delegate == null) {
                try {
					delegate = (IScriptInitializer) element.createExecutableExtension(CLASS);
				} catch (CoreException e) {
					throw new ProvisioningException(e);
				}
            }
        }

		public String provideScript() throws ProvisioningException {
            initializeDelegate();
            return delegate.provideScript();
		}

	}
	

    /**
     * Debug description built from the toString output of the superclass, the service and the
     * tracker.
     */
    public String toString()
    {
        StringBuilder retValue = new StringBuilder();
        
        retValue.append("ProviderManager ( ")
            .append(super.toString()).append("    ")
            .append("providerService = ").append(providerService).append("    ")
            .append("tracker = ").append(tracker).append("    ")
            .append(" )");
        
        return retValue.toString();
    }

}
