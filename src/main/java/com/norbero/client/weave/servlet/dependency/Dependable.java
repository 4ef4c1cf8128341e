package com.norbero.client.weave.servlet.dependency;

import java.util.Set;

/**
 * Interface to help track dependencies amongst objects.
 */
public interface Dependable<T> {

    /**
     * This method is invoked when the object's dependencies have been updated.
     *
     * @param dependentObjects A Set of the objects taking part in the update.
     */
    public void dependencyUpdate(Set<T> dependentObjects);
}
