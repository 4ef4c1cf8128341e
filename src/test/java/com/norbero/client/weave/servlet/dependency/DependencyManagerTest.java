/*
 * Checks DependencyManager: addDependency(x, y) makes x depend on y, and sortByDependency puts
 * dependencies before their dependents and objects outside the graph after them. A dependency that
 * would close a cycle is refused with CircularException and not kept. remove takes an object and
 * its edges out of the graph.
 */
package com.norbero.client.weave.servlet.dependency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Set;

import org.junit.Test;

/** Ordering by dependency, refused cycles and removal, as DynamicScript uses them. */
public class DependencyManagerTest {

    /**
     * toString gives the name, so sorted lists compare as text; dependencyUpdate does nothing.
     */
    private static class Node implements Dependable<Node> {
        private final String name;

        Node(String name) {
            this.name = name;
        }

        public void dependencyUpdate(Set<Node> dependentObjects) {
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final Node a = new Node("a");
    private final Node b = new Node("b");
    private final Node c = new Node("c");
    private final Node loose = new Node("loose");
    private final DependencyManager<Node> manager = new DependencyManager<Node>();

    @Test
    public void dependenciesComeFirstAndObjectsOutsideTheGraphLast() {
        manager.addDependency(a, b);
        manager.addDependency(b, c);
        assertEquals("[c, b, a, loose]", manager.sortByDependency(Arrays.asList(loose, a, b, c)).toString());
        // Only the objects passed in come back: c is left out even though b depends on it.
        assertEquals("[b, a]", manager.sortByDependency(Arrays.asList(a, b)).toString());
    }

    @Test
    public void aCircularDependencyIsRefusedAndUndone() {
        manager.addDependency(a, b);
        manager.addDependency(b, c);
        try {
            // Making c depend on a would close the cycle a→b→c→a.
            manager.addDependency(c, a);
            fail("circular dependency accepted");
        } catch (CircularException expected) {
            // refused
        }
        // The refused edge is gone, so the earlier order still holds.
        assertFalse(manager.existsCircularDependency(a));
        assertEquals("[c, b, a]", manager.sortByDependency(Arrays.asList(a, b, c)).toString());
    }

    @Test
    public void aRemovedObjectNoLongerOrdersOthers() {
        manager.addDependency(a, b);
        manager.addDependency(c, a);
        manager.remove(b);
        assertFalse(manager.hasDependentObjects(b));
        // c still depends on a after b leaves the graph.
        assertEquals("[a, c]", manager.sortByDependency(Arrays.asList(c, a)).toString());
        // b left the graph, so it comes last like any object outside it
        assertEquals("[a, c, b]", manager.sortByDependency(Arrays.asList(c, b, a)).toString());
    }
}
