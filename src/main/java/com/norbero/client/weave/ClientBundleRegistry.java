/*
 * Keeps a list of bundles, locked on the list itself, and passes itself to a ClientBundleListener
 * as that listener's registry. open and close only start and stop the listener. register and
 * unregister change the list, and visit walks a copy of it.
 */
package com.norbero.client.weave;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class ClientBundleRegistry implements ClientBundleListener.BundleRegistry {

	private final List<Bundle> bundleRegistry;
	private final ClientBundleListener listener;
	
	public ClientBundleRegistry(BundleContext context) {
		this.bundleRegistry = new ArrayList<Bundle>();
		this.listener = new ClientBundleListener(context, this);
	}
	
	public void open() {
		listener.open();
	}
	
	public void close() {
		listener.close();
	}
	
	public void visit(ClientBundleVisitor visitor) {
		Collection<Bundle> copy;
		synchronized(bundleRegistry) {
			// The list is copied under the lock and walked outside it, so visitors run without
			// holding the lock and concurrent register or unregister calls cannot change the
			// loop's list.
			copy = Collections.unmodifiableCollection(new ArrayList<Bundle>(bundleRegistry));
		}
		for (Bundle b : copy) {
			if (!visitor.visit(b)) break;
		}
	}
	
	public void register(Bundle bundle) {
		synchronized(bundleRegistry) {
			bundleRegistry.add(bundle);
		}		
	}

	public void unregister(Bundle bundle) {
		synchronized(bundleRegistry) {
			bundleRegistry.remove(bundle);
		}
	}
}
