/*
 * Resolves HTTP resource paths by searching the client bundles. The path is split at its last
 * slash into a folder and a file name, the folder is looked up under "/client/resources" in each
 * bundle the client registry visits, and the first match is served.
 */
package com.norbero.client.weave;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HTTP context handler that looks up client resources in the registered client bundles.
 */
class ResourceHttpContext implements HttpContext {

    private static final Logger LOG = LoggerFactory.getLogger(ResourceHttpContext.class);

    public URL getResource (String path) {
    	
    	int idx = path.lastIndexOf("/");
    	// For "/js/app.js", end is "app.js" and start is "/js", so bundles are searched below
    	// "/client/resources/js".
    	String end = path.substring(idx+1);
    	String start = path.substring(0, idx);
		ResourceVisitor visitor = new ResourceVisitor ("/client/resources" + start, end);
		Activator.getDefault().getClientRegistry().visit(visitor);
		
		URL resource = visitor.getResource();
		
		LOG.debug("{} found at {}", path, resource);
		
		// Null means no visited bundle held the file.
		return resource;
    }
    
	@Override
	public String getMimeType(String path) {
		return null;
	}

	@Override
	public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response)	throws IOException {
		return true;
	}

}
