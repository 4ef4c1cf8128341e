/*
 * Finds the first bundle entry with a given file name at or below a given folder. It records that
 * entry and returns false from visit once found.
 */
package com.norbero.client.weave;

import java.net.URL;
import java.util.Enumeration;

import org.osgi.framework.Bundle;

class ResourceVisitor implements ClientBundleVisitor {

	private URL resource = null;
	private String start;
	private String end;

	public ResourceVisitor (String start, String end) {
		this.start = start;
		this.end = end;
	}
	
	public URL getResource () {
		return resource;
	}
	
	@Override
	public boolean visit(Bundle bundle) {
		
		if (resource == null) {
			// The true flag also searches subfolders, so a deeper file with the same name can
			// match.
			Enumeration<URL> e = bundle.findEntries(start, end, true);
			if (e != null && e.hasMoreElements()) {
				resource = e.nextElement();
				return false;
			}
		}
		
		return true;
	}

}
