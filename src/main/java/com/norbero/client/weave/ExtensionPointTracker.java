/*
 * Keeps the extensions of one registry extension point in step with a Listener, reporting each
 * extension as added once and as removed once. The shared state is an insertion-ordered set of the
 * extensions reported so far. open subscribes to the registry and then reports what is already
 * declared. The registry's added and removed callbacks then update the set, and close unsubscribes
 * and reports the remaining set as removed. Every method that touches the set or the flag is
 * synchronized on the tracker, so callbacks and open/close do not interleave.
 */
package com.norbero.client.weave;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryEventListener;

/**
 * Reports the extensions of one extension point to a listener: those already there when opened,
 * then those the registry adds and removes. Closing reports every tracked extension as removed.
 */
public class ExtensionPointTracker implements IRegistryEventListener {

    public interface Listener {
        void added(IExtension extension);

        void removed(IExtension extension);
    }

    private final IExtensionRegistry registry;
    private final String extensionPointId;
    private final Listener listener;
    /**
     * The set filters duplicates, so an extension that is seen twice is reported once. Its
     * insertion order is the order in which close reports removals.
     */
    private final Set<IExtension> extensions = new LinkedHashSet<IExtension>();
    /**
     * When false, added ignores incoming extensions. It is set before subscribing and cleared
     * before unsubscribing.
     */
    private boolean open;

    public ExtensionPointTracker(IExtensionRegistry registry, String extensionPointId, Listener listener) {
        this.registry = registry;
        this.extensionPointId = extensionPointId;
        this.listener = listener;
    }

    public synchronized void open() {
        if (open) {
            return;
        }
        open = true;
        // The tracker subscribes before it reads the current extensions, so an extension added
        // between the two steps is not missed. If that extension arrives both ways, the set drops
        // the second report.
        registry.addListener(this, extensionPointId);
        IExtensionPoint point = registry.getExtensionPoint(extensionPointId);
        // A null point means the point is not declared yet. Its extensions then arrive only
        // through registry events.
        if (point != null) {
            added(point.getExtensions());
        }
    }

    public synchronized void close() {
        if (!open) {
            return;
        }
        open = false;
        registry.removeListener(this);
        // The copy is taken and the set is cleared before any callback runs. A listener that calls
        // back into the tracker therefore finds it empty and closed.
        List<IExtension> tracked = new ArrayList<IExtension>(extensions);
        extensions.clear();
        for (IExtension extension : tracked) {
            listener.removed(extension);
        }
    }

    /**
     * This is used both by the registry and by open. Nothing is recorded or reported unless the
     * tracker is open.
     */
    public synchronized void added(IExtension[] added) {
        for (IExtension extension : added) {
            if (open && extensions.add(extension)) {
                listener.added(extension);
            }
        }
    }

    /**
     * There is no open check here. After close the set is empty, so late removals report nothing.
     */
    public synchronized void removed(IExtension[] removed) {
        for (IExtension extension : removed) {
            if (extensions.remove(extension)) {
                listener.removed(extension);
            }
        }
    }

    /**
     * Changes to whole extension points are ignored. Only the extensions of the one subscribed
     * point matter.
     */
    public void added(IExtensionPoint[] extensionPoints) {
    }

    public void removed(IExtensionPoint[] extensionPoints) {
    }
}
