/*
 * Publishes the png and gif files of one directory over each tracked OSGi HttpService and
 * describes them for the client. open starts a ServiceTracker that registers the directory under
 * three URL aliases on each HttpService that appears. close shuts the tracker down, which
 * unregisters them. getCrc and getCssRules each read the directory afresh, giving a change marker
 * and CSS rules that point icon classes at the served files.
 */
package com.norbero.client.weave;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves custom icons from a directory.
 */
class IconServer {

	private static final Logger LOG = LoggerFactory.getLogger(IconServer.class);
	private final BundleContext context;
	private final File dir;
	/**
	 * Null before open and after close, so a second close does nothing.
	 */
	private ServiceTracker iconTracker;

	public IconServer (BundleContext context, File dir) {
		this.context = context;
		this.dir = dir;
	}
	
	public void open() {
		serveIcons (context, dir);
	}

	public void close() {
		unserveIcons ();
	}
	
	public long getCrc() {
		// A one-element array lets the anonymous filter update the running value.
		final long[] crc = new long[]{0};
		// the filter is only used to walk the file names; nothing is accepted
		 dir.list(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				if (name.endsWith(".png") || name.endsWith(".gif")) {
					// XOR of the name hashes does not depend on listing order, and adding then
					// removing a file restores the earlier value. File contents do not affect it.
					crc[0] ^= name.hashCode();
				}
				return false;
			}
		});
		 
		 return crc[0];
	}
	
	public List<String> getCssRules() {
		
		List<String> rules = new ArrayList<String>();
		List<String> gifs = new ArrayList<String>();
		final List<String> pngs = new ArrayList<String>();
		
		// the filter is only used to collect the file names; nothing is accepted
		dir.list(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				
				if (name.endsWith(".png")) {
					pngs.add(name);
				} else if (name.endsWith(".gif")) {
					gifs.add(name);
				}
				
				return false;
			}
		});
		
		// Each png gives an ".icon-name" rule. A gif with the same base name is taken off the gif
		// list and gives a "* html" rule instead of a plain one. The base name stops at the first
		// dot: "save.png" gives "save", and "a.b.png" gives "a" and pairs with "a.gif".
		while (pngs.size() > 0) {
			String png = pngs.remove(0);
			int idx = png.indexOf('.');
			String name = png.substring(0, idx);
			String gif = name + ".gif";
			
			rules.add(String.format(".icon-%s { background-image:url(custom/resources/icons/%s) ! important}", name, png));
			
			if (gifs.contains(gif)) {
				gifs.remove(gif);
				rules.add(String.format("* html .icon-%s { background-image:url(custom/resources/icons/%s) ! important }", name, gif));
			}
		}
		
		// Gifs left here had no png partner, so each gets the plain rule.
		while (gifs.size() > 0) {
			String gif = gifs.remove(0);
			int idx = gif.indexOf('.');
			String name = gif.substring(0, idx);
			rules.add(String.format(".icon-%s { background-image:url(custom/resources/icons/%s) ! important}", name, gif));
		}
		
		return rules;
	}
	
	/**
	 * Serves only png and gif regular files that sit directly in dir.
	 */
	private static class IconHttpContext implements HttpContext {

		private final File dir;

		public IconHttpContext (File dir) {
			this.dir = dir;
		}

		@Override
		public String getMimeType(String name) {
			// Null leaves the choice of MIME type to the HttpService.
			return null;
		}

		@Override
		public URL getResource(String path) {

			File file = new File(dir, path);
			// Together, the extension check, the regular-file check and the parent check answer
			// only for image files directly inside dir. Any other path returns null, which the
			// HttpService treats as not found.
			if ((path.endsWith(".png") || path.endsWith(".gif")) && file.isFile() && file.getAbsoluteFile().getParentFile().equals(dir)) {
				try {
					return file.toURL();
				} catch (MalformedURLException e) {
					LOG.warn("Unable to load icon resource {} from {}", path, file.getAbsolutePath());
				}
			}

			return null;
		}

		@Override
		public boolean handleSecurity(HttpServletRequest request,
				HttpServletResponse response) throws IOException {
			// Returning true lets every request proceed with no further checks.
			return true;
		}

	}

	private void serveIcons(final BundleContext context, final File dir) {
		iconTracker = new ServiceTracker (context, HttpService.class.getName(), new ServiceTrackerCustomizer() {

			@Override
			public Object addingService(ServiceReference ref) {
				
				HttpService http = (HttpService) context.getService(ref);
				
				// Counts finished registrations so the catch block undoes exactly those. If the
				// third alias fails, registered is 2 and both earlier aliases are removed.
				int registered = 0;
				try {
					HttpContext httpContext = new IconHttpContext (dir);
					// The same icons under three prefixes; these aliases must match the unregister
					// calls in removedService.
					// (the context serves only png and gif files)
					http.registerResources("/custom/resources/icons", "", httpContext);
					registered++;
					http.registerResources("/client/custom/resources/icons", "", httpContext);
					registered++;
					http.registerResources("/styles/custom/resources/icons", "", httpContext);

					// The HttpService becomes the tracked object handed back to removedService.
					return http;
					
				} catch (NamespaceException nex) {
					LOG.error("Unable to register custom icons provider", nex);
					// Returning null means the tracker does not keep this service, so
					// removedService is never called for it: what was registered goes here.
					if (registered > 1) http.unregister("/client/custom/resources/icons");
					if (registered > 0) http.unregister("/custom/resources/icons");
					// Balances the getService call, since this service will not be tracked.
					context.ungetService(ref);
					return null;
				}
			}

			@Override
			public void modifiedService(ServiceReference ref, Object svc) {
			}

			@Override
			public void removedService(ServiceReference ref, Object svc) {
				((HttpService)svc).unregister("/styles/custom/resources/icons");
				((HttpService)svc).unregister("/client/custom/resources/icons");
				((HttpService)svc).unregister("/custom/resources/icons");
				// Releases the reference taken by getService in addingService.
				context.ungetService(ref);
			}
			
		});
		iconTracker.open();
	}
	
	private void unserveIcons () {
		if (iconTracker != null) {
			// Closing the tracker calls removedService for each service it tracks, which removes
			// all three aliases.
			iconTracker.close();
			iconTracker = null;
		}
	}
}
