/*
 * Tracks IProviderService registrations in OSGi and gives each one its own started
 * ProviderManager, keyed by the service reference. Contributed script providers are thus
 * registered with every provider service while it exists. When a service goes away its manager is
 * stopped, and then the service is released.
 */
package com.norbero.client.weave;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * This object is used to track IProviderService instances
 * to be notified when the OSGi service is started and stopped.
 * 
 * After the service state change it starts or stops the provider manager
 * for that service.
 */
@SuppressWarnings("rawtypes")
public class ProviderTracker extends ServiceTracker {

	private BundleContext context;
	private IExtensionRegistry registry;

	private Map<ServiceReference,ProviderManager> providerManagers = new HashMap<ServiceReference,ProviderManager>();

	public ProviderTracker (BundleContext context, PackageAdmin packageAdmin, IExtensionRegistry registry) {
		// A null customizer makes the tracker call the addingService and removedService overrides
		// on this object.
		super(context, IProviderService.class.getName(), null);
		this.context = context;
		this.registry = registry;
	}
	

	@Override
	public synchronized Object addingService(ServiceReference reference) {
		
		// The superclass obtains the service object from the bundle context.
		IProviderService service = (IProviderService) super.addingService(reference);
		
		ProviderManager providerManager = new ProviderManager (service, registry);
		providerManager.start();
		// Both callbacks are synchronized because they update this same map.
		providerManagers.put(reference, providerManager);
		
		return service;
	}

	@Override
	public void modifiedService(ServiceReference reference, Object service) {
	}

	@Override
	public synchronized void removedService(ServiceReference reference, Object service) {
		ProviderManager providerManager = providerManagers.remove(reference);
		// A reference with no manager is tolerated, so a missing entry does not stop the service
		// from being released.
		if (providerManager != null) {
			providerManager.stop();
		}
		
		// Releases the service object obtained in addingService.
		super.removedService(reference, service);
	}


    public String toString()
    {
        StringBuilder retValue = new StringBuilder();
        
        retValue.append("ProviderTracker ( ")
            .append(super.toString()).append("    ")
            .append("context = ").append(context).append("    ")
            .append("registry = ").append(registry).append("    ")
            .append("providerManagers = ").append(providerManagers).append("    ")
            .append(" )");
        
        return retValue.toString();
    }
}
