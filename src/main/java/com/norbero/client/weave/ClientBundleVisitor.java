/*
 * Callback used on each registered bundle; returning false ends the walk.
 */
package com.norbero.client.weave;

import org.osgi.framework.Bundle;

public interface ClientBundleVisitor {
	boolean visit(Bundle bundle);
}
