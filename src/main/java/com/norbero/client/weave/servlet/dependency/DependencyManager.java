package com.norbero.client.weave.servlet.dependency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * This class can be used to create a dependency graph and from this graph
 * determine the relative order for dependencies. It also provides a way to
 * update dependent objects when an object they are dependent on is updated.
 */
public class DependencyManager<T> {

    /**
     * A table that maps object to their node in a dependency graph
     */
    private final Map<Object, DependencyNode<T>> objectToNodeTable = new HashMap<Object, DependencyNode<T>>();

    /**
     * Method used to add one item as a dependency of another item. The first
     * argument is an object that is dependent on the second argument. The
     * first argument must be Dependable since it will be asked to
     * dependencyUpdate(Set) when its dependency has been updated.
     *
     * @param dependentObject The object that is dependent on the dependency
     * @param dependency The dependency that dependentObject depends on.
     */
    public void addDependency(Dependable<T> dependentObject, T dependency) throws CircularException {
        // The public form always checks for cycles and undoes the new edge before throwing.
        this.addDependency(dependentObject, dependency, true);
    }

    /**
     * This private version of addDependency allows the caller to specify
     * whether to check for circular dependencies for each invocation or not.
     *
     * @param dependentObject The object that is dependent on the "dependency"
     * @param dependency The object that "dependentObject" is dependent on.
     * @param checkForCircularDependencies Check for circular dependencies
     */
    @SuppressWarnings("unchecked")
    private void addDependency(Dependable<T> dependentObject, T dependency, boolean checkForCircularDependencies) throws CircularException {
        DependencyNode<T> dependencyNode;
        DependencyNode<T> dependentObjectNode;

        // Null arguments are ignored silently, with no node created.
        if (dependentObject == null || dependency == null) {
            return;
        }

        dependentObjectNode = objectToNodeTable.get(dependentObject);

        // If the object is not in the graph of dependencies, add it
        if (dependentObjectNode == null) {
            // Nodes are keyed by the object itself. The same instance used as a dependent and as a
            // dependency therefore shares one node.
            dependentObjectNode = new DependencyNode<T>((T) dependentObject);
            this.objectToNodeTable.put(dependentObject, dependentObjectNode);
        }

        dependencyNode = this.objectToNodeTable.get(dependency);

        // If the object is not in the graph of dependencies, add it
        if (dependencyNode == null) {
            dependencyNode = new DependencyNode<T>(dependency);
            this.objectToNodeTable.put(dependency, dependencyNode);
        }

        // The contains checks keep each edge unique in both lists.
        if (!dependentObjectNode.dependencies.contains(dependencyNode)) {
            dependentObjectNode.dependencies.add(dependencyNode);
        }

        if (!dependencyNode.dependentObjects.contains(dependentObjectNode)) {
            dependencyNode.dependentObjects.add(dependentObjectNode);
        }

        if (checkForCircularDependencies) {
            // The search walks dependents upward from the dependency. The new edge made
            // dependentObject one of them, so any cycle through that edge is found.
            if (this.existsCircularDependency(dependency)) {
                //Remove the last dependency
                this.removeDependency(dependentObject, dependency);
                throw new CircularException();
            }
        }
    }

    /**
     * Private version of addDependency
     *
     * @param dependentObjectNode The dependent object but as a Node
     * @param dependency The dependency object that the dependentObject
     * depends on
     */
    private void addDependency(DependencyNode<T> dependentObjectNode, T dependency) {
        // Unlike the public form, this adds both edges without a duplicate check or a cycle check.
        // A repeated item in the input gives a repeated edge.
        DependencyNode<T> dependencyNode = this.objectToNodeTable.get(dependency);

        // If the object is not in the graph of dependencies, add it
        if (dependencyNode == null) {
            dependencyNode = new DependencyNode<T>(dependency);
            this.objectToNodeTable.put(dependency, dependencyNode);
        }

        dependencyNode.dependentObjects.add(dependentObjectNode);
        dependentObjectNode.dependencies.add(dependencyNode);
    }

    /**
     * This method can be used to remove a dependency between two objects.
     * Afterwards the dependent object won't get a dependencyUpdate when this
     * dependency is changed.
     *
     * @param dependentObject The object that is no longer dependent on
     * "dependency".
     * @param dependency Object that "dependentObject" was once dependent on
     */
    public void removeDependency(Dependable<T> dependentObject, T dependency) {
        DependencyNode<T> dependentObjectNode;
        DependencyNode<T> dependencyNode;

        //If either of them are unregistered do nothing
        if (dependentObject == null || this.objectToNodeTable.get(dependentObject) == null) {
            return;
        }
        if (dependency == null || this.objectToNodeTable.get(dependency) == null) {
            return;
        }

        dependentObjectNode = this.objectToNodeTable.get(dependentObject);
        dependencyNode = this.objectToNodeTable.get(dependency);

        dependentObjectNode.dependencies.remove(dependencyNode);
        dependencyNode.dependentObjects.remove(dependentObjectNode);

        // A node left with no edges in either direction is dropped from the table.
        if (dependentObjectNode.dependencies.size() == 0 && dependentObjectNode.dependentObjects.size() == 0) {
            this.objectToNodeTable.remove(dependentObject);
        }

        if (dependencyNode.dependencies.size() == 0 && dependencyNode.dependentObjects.size() == 0) {
            this.objectToNodeTable.remove(dependency);
        }
    }

    /**
     * This private version of removeDependency allows the caller to pass in
     * instances of the nodes (rather than the objects themselves).
     */
    private void removeDependency(DependencyNode<T> dependentObjectNode, DependencyNode<T> dependencyNode) {
        // Unlike the public form, this never prunes the table, so edgeless nodes stay registered.
        dependentObjectNode.dependencies.remove(dependencyNode);
        dependencyNode.dependentObjects.remove(dependentObjectNode);
    }

    /**
     * This method can be used to remove all dependencies on an object.
     *
     * @param dependentObject The object that still exists but will no longer be
     * dependent on anything.
     */
    public void removeAllDependencies(Dependable<T> dependentObject) {
        DependencyNode<T> dependentObjectNode, dependencyNode;

        //If the dependentObject isn't in the dependency graph, do nothing
        if ((dependentObjectNode = this.objectToNodeTable.get(dependentObject)) == null) {
            return;
        }

        //Remove all of the dependencies
        while (dependentObjectNode.dependencies.size() > 0) {
            dependencyNode = dependentObjectNode.dependencies.get(0);
            this.removeDependency(dependentObjectNode, dependencyNode);
        }
    }

    /**
     * This method will remove a dependency altogether, such that it no longer
     * has any dependentObject's and none of those objects are dependent on it.
     *
     * @param object The object to remove from the dependency graph
     */
    public void remove(T object) {
        DependencyNode<T> objectNode;

        //If the dependentObject isn't in the dependency graph, do nothing
        if ((objectNode = this.objectToNodeTable.get(object)) == null) {
            return;
        }

        //Remove all of the dependencies
        while (objectNode.dependencies.size() > 0) {
            removeDependency(objectNode, objectNode.dependencies.get(0));
        }

        //Remove the objects dependent on this
        while (objectNode.dependentObjects.size() > 0) {
            removeDependency(objectNode.dependentObjects.get(0), objectNode);
        }

        // and the object itself
        this.objectToNodeTable.remove(object);
    }

    /**
     * Set a dependent object's dependencies to be the items in the passed
     * collection. All existing dependencies for the dependentObject will be
     * removed first.
     *
     * @param dependentObject The object that is dependent on the dependencies
     * in the collection.
     * @param dependencies A collection of objects. The dependentObject will be
     * dependent on each of these objects.
     */
    public void setDependencies(Dependable<T> dependentObject, Collection<T> dependencies) throws CircularException {
        // dependencies must not be null.
        this.setDependencies(dependentObject, dependencies.iterator());
    }

    /**
     * Overloaded version of the method with the same name which takes an
     * iterator instead of a collection.
     */
    @SuppressWarnings("unchecked")
    private void setDependencies(Dependable<T> dependentObject, Iterator<T> dependencies) throws CircularException {
        DependencyNode<T> dependentObjectNode = this.objectToNodeTable.get(dependentObject);

        //If the dependentObject isn't in the dependency graph, add it
        if (dependentObjectNode == null) {
            dependentObjectNode = new DependencyNode<T>((T) dependentObject);
            this.objectToNodeTable.put(dependentObject, dependentObjectNode);
        }

        // Copied before clearing so the previous edges can be restored if the new set forms a
        // cycle.
        Collection<DependencyNode<T>> oldDependencies = new ArrayList<DependencyNode<T>>(dependentObjectNode.dependencies);
        this.removeAllDependencies(dependentObject);

        //Add each dependency now.
        while (dependencies.hasNext()) {
            this.addDependency(dependentObjectNode, dependencies.next());
        }

        // Checked once, after all the new edges are in, starting from the dependent object and
        // walking its dependents.
        if (this.existsCircularDependency(dependentObject)) {
            //Remove the dependencies
            this.removeAllDependencies(dependentObject);
            //Add the oldDependencies
            for (Iterator<DependencyNode<T>> iter = oldDependencies.iterator(); iter.hasNext();) {
                // Restored edges are not re-checked. Nodes created for the rejected dependencies
                // stay in the table.
                this.addDependency(dependentObjectNode, iter.next().data);
            }

            throw new CircularException();
        }
    }

    /**
     * Method used to determine if the object has any objects dependent on it.
     */
    public boolean hasDependentObjects(T dependency) {
        // Unknown objects report false.
        DependencyNode<T> node = this.objectToNodeTable.get(dependency);

        if (node != null) {
            if (node.dependentObjects.size() > 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * This method will index all of the dependencies for all of the objects
     * connected to <CODE>currentDependableNode</CODE> so that when one of these
     * object's dependencies change, we know the appropriate order to update the
     * dependent objects so this is consistent with their dependency
     * relationship.
     *
     * @param currentDependableNode The object currently being examined
     * @param encountered All of the different dependent objects for this object
     * @param level A measure of how far away this dependent object is from the
     * primary dependable object
     */
    private void getDependentObjects(DependencyNode<T> currentDependableNode, Map<DependencyNode<T>, PriorityPointer<T>> encountered, int level) {
        // Priority is the longest path from the start node, so an object reached by several paths
        // sorts after all of them. With A<-B<-C and A<-C, C gets 2, not 1. There is no visited
        // set, so an object may be walked repeatedly. This relies on the graph having no cycle.
        if (encountered.containsKey(currentDependableNode)) {
            if (level > encountered.get(currentDependableNode).priority) {
                encountered.get(currentDependableNode).priority = level;
            }
        } else {
            encountered.put(currentDependableNode, new PriorityPointer<T>(currentDependableNode.data, level));
        }

        Iterator<DependencyNode<T>> dependentNodes = currentDependableNode.dependentObjects.iterator();

        while (dependentNodes.hasNext()) {
            this.getDependentObjects(dependentNodes.next(), encountered, level + 1);
        }
    }

    /**
     * Method used to sort an array of PriorityPointer's by priority.
     *
     * @param array The array of PriorityPointer's to sort.
     */
    private void sort(PriorityPointer<T>[] array) {
        // An empty or single-element array returns at once.
        this.sort(array, 0, array.length - 1);
    }

    /**
     * Quicksort algorithm used to sort an array of PriorityPointer's by
     * ascending priority
     *
     * @param array The array to sort
     * @param start The start index to begin sorting
     * @param end The end index to sort
     */
    private void sort(PriorityPointer<T>[] array, int start, int end) {
        if (start >= end) {
            return;
        }
        // The middle element is the pivot and is parked at the end while the rest is partitioned.
        // Elements of equal priority end up in no fixed order.
        int pivotIndex = (start + end) >> 1;
        PriorityPointer<T> pivot = array[pivotIndex];
        double pivotPriority = pivot.priority;
        array[pivotIndex] = array[end];
        array[end] = pivot;
        PriorityPointer<T> temp = null;
        int left = start;
        int right = end - 1;
        while (left <= right) {
            while (left <= right && array[left].priority <= pivotPriority) {
                left++;
            }

            while (right >= left && array[right].priority >= pivotPriority) {
                right--;
            }
            if (left < right) {
                temp = array[left];
                array[left] = array[right];
                array[right] = temp;
            }
        }
        // left is the first slot holding a priority above the pivot, so swapping the pivot there
        // fixes its final place.
        temp = array[left];
        array[left] = array[end];
        array[end] = temp;

        sort(array, start, left - 1);
        sort(array, left + 1, end);
    }

    /**
     * This method can be used to determine if there is a circular dependency
     * with the passed object.
     *
     * @param obj The object to start at to go up in it's dependency tree and
     * determine if there is a circular dependency.
     */
    public boolean existsCircularDependency(Object obj) {
        if (!this.objectToNodeTable.containsKey(obj)) {
            return false;
        }

        // Unknown objects report no cycle.
        return existsCircularDependency(this.objectToNodeTable.get(obj), new HashSet<DependencyNode<T>>());
    }

    /**
     * Private function to determine if there are any circular dependencies
     * within the objects dependencies. This function is called recursively.
     */
    private boolean existsCircularDependency(DependencyNode<T> node, Set<DependencyNode<T>> encountered) {
        // encountered holds only the current path, since nodes are removed on backtracking.
        // Reaching a node twice through separate branches, as in a diamond, is not a cycle.
        if (encountered.contains(node)) {
            return true;
        }

        encountered.add(node);
        Iterator<DependencyNode<T>> nextNodes = node.dependentObjects.iterator();

        while (nextNodes.hasNext()) {
            if (existsCircularDependency(nextNodes.next(), encountered)) {
                return true;
            }
        }
        encountered.remove(node);

        return false;
    }

    /**
     * Used to sort a set of objects by their dependency order.
     *
     * @param objects A collection of objects that need to be sorted according
     * to their dependencies. Only objects in the input will be returned.
     * @return A list with all of the objects ordered such as if an object "A"
     * is a dependency of "B", "A" preceeds "B".
     */
    public List<T> sortByDependency(Collection<T> objects) {
        // Kahn's algorithm over the whole graph, with in-degree meaning the number of
        // dependencies. Only members of objects are emitted. Nodes on a cycle never reach zero and
        // are left out.
        List<T> sortedObjects = new ArrayList<T>();

        Queue<DependencyNode<T>> queue = new LinkedList<DependencyNode<T>>();

        //Key used to decorate the nodes
        Object INDEGREE = new Object();

        //Identify the different in-degrees
        //Find the start nodes which have an inDegree of 0 and place them in the queue
        Iterator<DependencyNode<T>> nodesEnum = objectToNodeTable.values().iterator();
        while (nodesEnum.hasNext()) {
            DependencyNode<T> node = nodesEnum.next();
            node.decorations.put(INDEGREE, new Integer(node.dependencies.size()));
            if (node.dependencies.size() == 0) {
                queue.add(node);
                if (objects.contains(node.data)) {
                    sortedObjects.add(node.data);
                }
            }
        }

        //Keep popping out nodes from the queue
        while (queue.size() > 0) {
            DependencyNode<T> currNode = queue.remove();

            Iterator<DependencyNode<T>> nextNodes = currNode.dependentObjects.iterator();
            while (nextNodes.hasNext()) {
                DependencyNode<T> nextNode = nextNodes.next();
                // Decremented by replacing the entry, because the map holds immutable Integers.
                int indegree = nextNode.decorations.remove(INDEGREE).intValue();
                nextNode.decorations.put(INDEGREE, new Integer(--indegree));
                // A node is queued only when its last dependency has been processed, so each node
                // is queued at most once.
                if (indegree == 0) {
                    queue.add(nextNode);
                    if (objects.contains(nextNode.data)) {
                        sortedObjects.add(nextNode.data);
                    }
                }
            }
        }

        //Clear out the indegree's from the table
        nodesEnum = objectToNodeTable.values().iterator();
        while (nodesEnum.hasNext()) {
            nodesEnum.next().decorations.remove(INDEGREE);
        }

        // Objects with no node in the graph are appended after the sorted ones, in the input's
        // iteration order.
        Iterator<T> objectsEnum = objects.iterator();
        while (objectsEnum.hasNext()) {
            T obj = objectsEnum.next();

            //Identify the objects which dont have a dependency in the table
            //And at the end just add them
            if (objectToNodeTable.get(obj) == null) {
                sortedObjects.add(obj);
            }
        }

        return sortedObjects;
    }

    /**
     * Notifies every object that depends, directly or indirectly, on the
     * given dependency, in the order of their dependencies.
     *
     * @param dependency The object that has been updated
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public synchronized void updateDependentObjects(T dependency) {

        if (!(this.objectToNodeTable.containsKey(dependency))) {
            return;
        }

        DependencyNode<T> dependencyNode = this.objectToNodeTable.get(dependency);
        //Identify the dependencies, and their priorities
        Map<DependencyNode<T>, PriorityPointer<T>> objects = new HashMap<DependencyNode<T>, PriorityPointer<T>>();
        // The updated dependency itself is entered at level 0.
        this.getDependentObjects(dependencyNode, objects, 0);

        //Transform the Map which of the PriorityPointers to a sorted array
        Iterator<PriorityPointer<T>> objectsEnum = objects.values().iterator();
        // Sized from the map, so the iterator yields exactly this many entries.
        PriorityPointer<T>[] array = new PriorityPointer[objects.size()];
        Set<T> updatingObjectsDictionary = new HashSet<T>();

        for (int i = 0; i < array.length; i++) {
            PriorityPointer<T> curr = objectsEnum.next();
            array[i] = curr;
            updatingObjectsDictionary.add(curr.data);
        }
        // After the ascending sort, the start node is the only entry at level 0 and sits at index
        // 0, so notification starts at 1. Every listener receives the same set, which includes the
        // dependency itself.
        this.sort(array);

        //Now iterate from the smallest to the largest, dont inclue index 0
        //Since that contains the dependency
        for (int i = 1; i < array.length; i++) {
            ((Dependable) array[i].data).dependencyUpdate(updatingObjectsDictionary);
        }
    }

    /**
     * Notifies every object that depends, directly or indirectly, on any of
     * the given dependencies, in the order of their dependencies.
     *
     * @param dependencies The newly added/modified objects which have a
     * dependency graph
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public synchronized void updateDependentObjects(T[] dependencies) {
        //DependencyNode<T> is used as a wrapper to handle the multiple objects
        DependencyNode<T> dependencyNode = new DependencyNode<T>((T) new Object());

        // The wrapper node is never put in the table. It only links the passed items at level 1 so
        // a single traversal covers them all. Nulls and unregistered items are skipped.
        for (int i = 0; i < dependencies.length; i++) {
            if (dependencies[i] == null || !(this.objectToNodeTable.containsKey(dependencies[i]))) {
                continue;
            }

            //Add the node as a dependent of the wrapper
            dependencyNode.dependentObjects.add(this.objectToNodeTable.get(dependencies[i]));
        }

        //Identify the dependencies, and their priorities
        Map<DependencyNode<T>, PriorityPointer<T>> objects = new HashMap<DependencyNode<T>, PriorityPointer<T>>();
        this.getDependentObjects(dependencyNode, objects, 0);

        //Transform the Map which of the PriorityPointers to a sorted array
        Iterator<PriorityPointer<T>> objectsEnum = objects.values().iterator();
        // This set first holds PriorityPointers, which compare by identity, and later their data.
        Set<Object> updatingObjectsDictionary = new HashSet<Object>();
        PriorityPointer<T> curr;

        while (objectsEnum.hasNext()) {
            // Level 0 is the wrapper and level 1 the passed items. A passed item that also depends
            // on another passed item reaches level 2 and is notified. For example, passing A and B
            // where B depends on A notifies B.
            if ((curr = objectsEnum.next()).priority > 1) {
                updatingObjectsDictionary.add(curr);
            }
        }

        //Convert the PriorityPointer into an array
        PriorityPointer<T>[] array = new PriorityPointer[updatingObjectsDictionary.size()];
        Iterator<Object> updatingObjectsEnum = updatingObjectsDictionary.iterator();
        for (int i = 0; i < array.length; i++) {
            array[i] = (PriorityPointer<T>) updatingObjectsEnum.next();
        }

        //Flip these from the PriorityPointers to the data
        for (int i = 0; i < array.length; i++) {
            // Swaps each pointer for its data. The array keeps the pointers for sorting.
            updatingObjectsDictionary.remove(array[i]);
            updatingObjectsDictionary.add(array[i].data);
        }

        //Add all of the passed in items
        for (int i = 0; i < dependencies.length; i++) {
            // Every non-null passed item goes into the set given to listeners, even if it isn't
            // registered.
            if (dependencies[i] != null) {
                updatingObjectsDictionary.add(dependencies[i]);
            }
        }

        // Ascending priority, so an object is notified after everything it depends on within this
        // update.
        this.sort(array);
        //Now iterate from the smallest to the largest
        for (int i = 0; i < array.length; i++) {
            ((Dependable) array[i].data).dependencyUpdate(updatingObjectsDictionary);
        }
    }

    /**
     * This class is used to encapsulate a dependable object within a class and
     * it is used to maintain the dependency relationship with other objects.
     */
    private static class DependencyNode<T> {

        /**
         * A list of dependencyNode's that "this" depends on
         */
        public List<DependencyNode<T>> dependencies = new ArrayList<DependencyNode<T>>();

        /**
         * A list of dependencyNode's whose "dependencies" include "this" as one
         * of it's objects
         */
        public List<DependencyNode<T>> dependentObjects = new ArrayList<DependencyNode<T>>();

        /**
         * Map that can be used to decorate this object
         */
        public Map<Object, Integer> decorations = new HashMap<Object, Integer>(3);

        /**
         * The object that is described using this Node
         */
        public T data;

        /**
         * Wraps one object in the graph. Both edge lists are kept in step by the add and remove
         * methods.
         */
        public DependencyNode(T data) {
            this.data = data;
        }
    }

    /**
     * Pairs an object with its longest distance from the updated object. It has no equals
     * override, so it is compared by identity.
     */
    private static class PriorityPointer<T> {

        public T data;
        public int priority;

        public PriorityPointer(T data, int priority) {
            this.data = data;
            this.priority = priority;
        }
    }
}
