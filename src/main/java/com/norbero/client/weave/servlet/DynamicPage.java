/*
 * Serves the dynamic client script as JavaScript. When the weave.script.debug property is true, it
 * rebuilds the full script on every request and sends a one-second cache lifetime with no ETag.
 * Otherwise it compares If-None-Match with a weak ETag built from the Activator's dynamic script
 * CRC and answers 304 with no body on a match. On a miss it sends a one-second cache lifetime in
 * debug mode, or minifies the script and allows 30 days of caching.
 */
package com.norbero.client.weave.servlet;

import com.norbero.client.jsmin.JSMinService;
import com.norbero.client.weave.Activator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicPage extends BaseHttpServlet
{
	private static final long serialVersionUID = 630808110947216915L;
	
	private static final Logger LOG = LoggerFactory.getLogger(DynamicPage.class);
	
	@Override
	protected void doGet(
			final HttpServletRequest request, 
			final HttpServletResponse response) throws ServletException, IOException
	{
		final long start = System.currentTimeMillis();
		String script;
		if (isFullDebug())
		{
			//include everything
			//don't use cache
			script = Activator.getDefault().getDynamicScript(true, true);
			setCacheExpireDate(response, 1);
		}
		else 
		{
			//check debug status
			final boolean isDebug = isDebug(request);

			//check the crc of the dynamic script
			final long crc = Activator.getDefault().getDynamicScriptCrc(false);
			final String etag = request.getHeader("If-None-Match");
			if (etag != null && etag.equals("W/\"" + Long.toHexString(crc) + "\""))
			{
				LOG.debug("Dynamic script hasn't changed");
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				// Returning here skips writeOutput, so the 304 carries no body.
				return;
			}
			else
			{
				script = Activator.getDefault().getDynamicScript(false, isDebug);
				if (isDebug)
				{
					setCacheExpireDate(response, 1);
				}
				else
				{
					final JSMinService jsMinService = Activator.getDefault().getJSMinService();
					if (jsMinService != null)
					{
						long s1 = System.currentTimeMillis();
						script = jsMinService.minify(script);
						LOG.debug("{}ms to minify dynamic script", (System.currentTimeMillis() - s1));
					}
					// 30 * 24 * 60 * 60 = 2,592,000 seconds, which is 30 days.
					setCacheExpireDate(response, 30 * 24 * 60 * 60);
				}
				response.addHeader("ETag", "W/\"" + Long.toHexString(crc) + "\"");
			}
		}
		writeOutput(request, response, script, MIMETYPE_JAVASCRIPT_WITH_ENCODING);
		LOG.debug("Time taken to write dynamic script: {}ms", (System.currentTimeMillis() - start));
	}

	@Override
	protected boolean isDebug(final HttpServletRequest request)
	{
		final String url = request.getRequestURI();
		// This matches "debug" anywhere in the URI, so /app/mydebugger/dynamic.js counts as debug,
		// unlike the base check for "/debug/".
		return url.contains("debug");
	}	
}
