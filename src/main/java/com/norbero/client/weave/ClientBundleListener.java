package com.norbero.client.weave;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * This class tracks and reports on bundles exposing /client content. 
 */
public class ClientBundleListener implements BundleListener {
    
    private final BundleContext context;
    private final BundleRegistry bundleRegistry;
    
    /**
     * Constructor.
     * 
     * @param context the bundle context.
     * @param bundleRegistry the registry to notify.
     */
    public ClientBundleListener(BundleContext context, BundleRegistry bundleRegistry) {
        this.context = context;
        this.bundleRegistry = bundleRegistry;
    }

    /**
     * Our bundle listener interface - if it has a /client entry then it's an
     * HTML client bundle.
     * 
     * {@inheritDoc}
     */
    public void bundleChanged(BundleEvent event) {
        // Only STARTED and STOPPED events are handled. Installs, updates and resolves do not reach
        // the registry.
        switch (event.getType()) {
            case BundleEvent.STARTED: {
                this.register(event.getBundle());
                break;
            }
            case BundleEvent.STOPPED: {
                this.unregister(event.getBundle());
                break;
            }
        }
    }
    
    /**
     * Register the bundle if it has /client content.
     * 
     * @param bundle the bundle to register.
     */
    public void register(Bundle bundle) {
        // getEntryPaths returns null when the bundle has no entries under /client, so such bundles
        // never reach the registry.
        if ((bundle.getEntryPaths("/client") != null)) {
            bundleRegistry.register(bundle);
        }
    }
    
    /**
     * Unregister the bundle if it has /client content.
     * 
     * @param bundle the bundle to unregister.
     */
    public void unregister(Bundle bundle) {
        if ((bundle.getEntryPaths("/client") != null)) {
            bundleRegistry.unregister(bundle);
        }
    }
    
    /**
     * Open the listener - register to receive events and enumerate existing bundles.
     *
     */
    public void open() {
        // The listener is added before existing bundles are enumerated, so a bundle starting in
        // between is not missed. The registry may then see the same bundle registered twice.
        context.addBundleListener(this);
        for (Bundle bundle: context.getBundles()) {
            // check the bundle is starting or active, if so register it
            if ((bundle.getState() & (Bundle.STARTING | Bundle.ACTIVE)) !=0) {
                this.register(bundle);
            }
        }
    }
    
    /**
     * Close the listener - unregister for events
     *
     */
    public void close() {
        // Bundles already reported are not unregistered on close.
        context.removeBundleListener(this);
    }

    /**
     * Interface to allow reporting of /client bundles as the come and go. 
     */
    public interface BundleRegistry {
        
        /**
         * Notify the registry of a new bundle with /client content.
         * 
         * @param bundle the newly registered bundle.
         */
        public void register(Bundle bundle);

        /**
         * Notify the registry of a bundle with /client content being removed.
         * 
         * @param bundle the newly unregister bundle.
         */
        public void unregister(Bundle bundle);
        
    }
}
