/*
 * Serves one named theme stylesheet over GET, with the name taken from the last URI segment. The
 * Activator's checksum for that theme is used twice: zero means the theme is missing and gets a
 * 404, and any other value becomes the weak ETag compared with If-None-Match for a 304. Otherwise
 * the theme CSS is fetched, minified outside debug mode, given a cache lifetime and written out.
 */
package com.norbero.client.weave.servlet;

import com.norbero.client.weave.Activator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThemePage extends BaseHttpServlet {
	private static final long serialVersionUID = 1407357065949283372L;
	private static final Logger LOG = LoggerFactory.getLogger(ThemePage.class);

	public ThemePage() {
	}

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		long start = System.currentTimeMillis();
		boolean isDebug = isDebug(request);

		String theme = getTheme(request);
		LOG.debug("Trying to load theme: {}", theme);
		long crc = Activator.getDefault().getThemeCrc(theme, isDebug);

		// Check if the theme exists
		if (crc == 0) {
			LOG.warn("Theme {} isn't available", theme);
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// Check if the theme is unchanged
		String etag = request.getHeader("If-None-Match");
		if (etag != null && etag.equals("W/\"" + Long.toHexString(crc) + "\"")) {
			LOG.debug("Theme {} hasn't changed", theme);
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		}

		String content = Activator.getDefault().getTheme(theme,
				isDebug && isFullDebug());

		// Minify
		if (isDebug) {
			setCacheExpireDate(response, 1);
		} else {
			CSSMinifier minifier = new CSSMinifier();
			content = minifier.minifyCSS(content);
			setCacheExpireDate(response, 30 * 24 * 60 * 60);
		}

		// Set the entity tag
		response.addHeader("ETag", "W/\"" + Long.toHexString(crc) + "\"");

		writeOutput(request, response, content,
				MIMETYPE_CSS_WITH_ENCODING);

		LOG.debug("Time taken to write theme template: {}ms",
				(System.currentTimeMillis() - start));
	}

	/**
	 * Keeps the text after the last '/', cuts it at the first '.', then at the first '-'. Example:
	 * /themes/dark-blue.min.css gives dark-blue.min.css, then dark-blue, then dark. A dot or dash
	 * in first position is kept, since both cuts need idx > 0. A URI ending in '/' gives an empty
	 * name.
	 */
	protected String getTheme(HttpServletRequest request) {
		String uri = request.getRequestURI();
		String lastSegment = uri.substring(uri.lastIndexOf('/') + 1);
		// Remove the format name
		int idx = lastSegment.indexOf('.');
		if (idx > 0) {
			lastSegment = lastSegment.substring(0, idx);
		}
		idx = lastSegment.indexOf("-");
		if (idx > 0) {
			lastSegment = lastSegment.substring(0, idx);
		}
		return lastSegment;
	}

	@Override
	protected boolean isDebug(HttpServletRequest request) {
		String url = request.getRequestURI();
		// Any URI containing "debug" counts, so a theme whose name contains that word is also
		// served in debug mode.
		return url.contains("debug");
	}
}
