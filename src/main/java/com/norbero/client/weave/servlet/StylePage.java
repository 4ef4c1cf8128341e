/*
 * Serves the core stylesheet over GET, with a weak entity tag built from a checksum the Activator
 * computes for the debug or non-debug variant. A matching If-None-Match header ends the request
 * with 304 before any content is fetched. Otherwise the stylesheet is loaded, minified outside
 * debug mode, given a cache lifetime and written as CSS.
 */
package com.norbero.client.weave.servlet;

import com.norbero.client.weave.Activator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StylePage extends BaseHttpServlet {
	private static final long serialVersionUID = 630808110947216915L;
	private static final Logger LOG = LoggerFactory.getLogger(StylePage.class);

	public StylePage() {
	}

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		long start = System.currentTimeMillis();
		boolean isDebug = isDebug(request);
		// This checksum is the only input to the tag, so the 304 test and the ETag header sent
		// below always agree.
		long crc = Activator.getDefault().getStyleCrc(isDebug);

		// Check if the stylesheet has changed
		String etag = request.getHeader("If-None-Match");
		// Example: crc 255 gives W/"ff"; the header must match exactly, W/ prefix and quotes
		// included.
		if (etag != null && etag.equals("W/\"" + Long.toHexString(crc) + "\"")) {
			LOG.debug("Core style hasn't changed");
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		}

		// The full-debug variant is asked for only when the URI is a debug one and isFullDebug()
		// also holds.
		String content = Activator.getDefault().getStyle(
				isDebug && isFullDebug());

		// Minify
		if (isDebug) {
			setCacheExpireDate(response, 1);
		} else {
			CSSMinifier minifier = new CSSMinifier();
			content = minifier.minifyCSS(content);
			// 30*24*60*60 is 2,592,000, the seconds in 30 days, against one in debug mode.
			setCacheExpireDate(response, 30 * 24 * 60 * 60);
		}

		// Set the entity tag
		response.addHeader("ETag", "W/\"" + Long.toHexString(crc) + "\"");

		writeOutput(request, response, content,
				MIMETYPE_CSS_WITH_ENCODING);

		LOG.debug("Time taken to write stylesheet template: {}ms",
				(System.currentTimeMillis() - start));
	}

	@Override
	protected boolean isDebug(HttpServletRequest request) {
		String url = request.getRequestURI();
		return url.contains("debug");
	}
}
