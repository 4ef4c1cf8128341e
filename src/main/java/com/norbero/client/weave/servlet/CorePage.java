/*
 * Serves the core client script for an application alias as JavaScript. It binds the current user,
 * then gathers the version, context path, title, user name, session id, debug flag and script CRCs
 * into a binding, and renders the Activator's core script template with Groovy's
 * SimpleTemplateEngine. A CRC32 of the rendered page forms a weak ETag, and a matching
 * If-None-Match gets a 304 unless the weave.script.debug property is true. Otherwise the page is
 * minified outside debug mode and written with caching disabled. The user is cleared in the
 * finally block on every exit path.
 */
package com.norbero.client.weave.servlet;

import com.norbero.client.jsmin.JSMinService;
import com.norbero.client.weave.Activator;
import com.norbero.client.weave.SourceReader;
import com.norbero.server.user.User;

import groovy.text.SimpleTemplateEngine;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.groovy.control.CompilationFailedException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CorePage extends BaseHttpServlet
{

	private static final long serialVersionUID = 2411513396709011472L;
	private static final Logger LOG = LoggerFactory.getLogger(CorePage.class);

	@Override
	protected void doGet(
			final HttpServletRequest request, 
			final HttpServletResponse response) throws ServletException, IOException
	{
		// The user is stored per thread here, and teardownUser in the finally block clears it, so
		// the 404 and 500 early returns release it too.
		final User user = setupUser(request, response);
		try
		{
			final long start = System.currentTimeMillis();
			// The alias is the second-to-last path segment, so /ctx/app/core.js gives "app".
			final String alias = getAlias(request);
			boolean isDebug = isDebug(alias);
			LOG.debug("Loading core page for application: {}", alias);
			final Map<String, Object> binding = new HashMap<String, Object>();

	    	final JSONObject config = Activator.getDefault().getConfigElement(alias);
			// An alias with no config element gets a 404 before any binding work is done.
			if (config == null)
			{
				// No client has this alias.
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

	    	
			binding.put("weaveVersion", Activator.getDefault().getVersion());
			binding.put("contextPath", getContextPath(request));
			binding.put("request", request);
			binding.put("response", response);
			binding.put("alias", alias);
			
			String title = config.optString("title", Activator.getDefault().getTitle());
			// Single quotes are backslash-escaped, so a title of O'Brien becomes O\'Brien and
			// stays valid inside a single-quoted script string.
			title = title.replace("'", "\\'");
			binding.put("title", title);
			
			String userName = user.getName();
			userName = userName.replace("'", "\\'");
			binding.put("userid", userName);
			
			binding.put("debug", isDebug);
			
			binding.put("serverUrl", "server/request/execute.do");
			
			binding.put("sessionid", request.getSession().getId());
			
			if (isDebug)
			{
				final Collection<String> scripts = Activator.getDefault().getStaticSourceNames();
				binding.put("scripts", scripts);
			}
			
			// In debug mode the literal "debug" is bound instead of a hex CRC.
			String dynamicCrc = isDebug ? "debug" : Long.toHexString(Activator.getDefault().getDynamicScriptCrc(false));
			binding.put("dynamicCrc", dynamicCrc);
			String staticCrc = isDebug ? "debug" : Long.toHexString(Activator.getDefault().getStaticScriptCrc());
			binding.put("staticCrc", staticCrc);
			
			// appCrc also stays "debug" when no app script exists for the alias.
			String appCrc = "debug";
			if (!isDebug)
			{
				SourceReader appSource = Activator.getDefault().getAppScript(alias);
				if (appSource != null)
				{
					appCrc = Long.toHexString(appSource.getCrc());
				}				
			}
			binding.put("appCrc", appCrc);


			// This reads the same system property as isFullDebug. It selects which core script is
			// fetched and also turns off the 304 shortcut below.
			final boolean build = "true".equalsIgnoreCase(System.getProperty("weave.script.debug"));
			final String result = Activator.getDefault().getCoreScript(build);
			
			final SimpleTemplateEngine engine = new SimpleTemplateEngine();
			String page;
			try
			{
				page = engine.createTemplate(result).make(binding).toString();
			}
			catch (CompilationFailedException e)
			{
				e.printStackTrace();
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();				
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			
			//check to see if we have a modified core page
			long crc = calculateCrc(page);
			final String etag = request.getHeader("If-None-Match");
			// The ETag is compared in weak form, so a CRC of 255 must arrive as W/"ff".
			if (!build && etag != null && etag.equals("W/\"" + Long.toHexString(crc) + "\""))
			{
				LOG.debug("Core script hasn't changed");
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			}
			else
			{
				if (!isDebug)
				{
					final JSMinService jsMinService = Activator.getDefault().getJSMinService();
					if (jsMinService != null)
					{
						long s1 = System.currentTimeMillis();
						page = jsMinService.minify(page);
						LOG.debug("{}ms to minify core script", (System.currentTimeMillis() - s1));
					}
				}
				
				//disable caching, but still send the etag so unchanged
				//pages can be answered with a 304
				setCacheExpireDate(response, 0);
				// This sends the same unminified-page CRC that the check above compares against,
				// so a later request with this tag gets a 304.
				response.addHeader("ETag", "W/\"" + Long.toHexString(crc) + "\"");
				writeOutput(request, response, page, MIMETYPE_JAVASCRIPT_WITH_ENCODING);				
			}

			LOG.debug("Time taken to write core template: {}ms", (System.currentTimeMillis() - start));
		}
		finally
		{
			teardownUser(request, response);
		}
	}	
}
