package com.norbero.client.weave.servlet;

import com.norbero.client.weave.Activator;
import com.norbero.server.acl.IAcl;
import com.norbero.server.user.User;
import com.norbero.server.user.UserFactory;
import com.norbero.server.user.UserHolder;
import com.norbero.support.io.UtfReader;

import groovy.text.SimpleTemplateEngine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.codehaus.groovy.control.CompilationFailedException;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base servlet with helpers for writing optionally gzipped responses. It also renders Groovy
 * templates from the bundle, binds the user per request, checks ACLs and runs a redirect-based
 * session check.
 */
public class BaseHttpServlet extends HttpServlet
{
	private static final Logger LOG = LoggerFactory.getLogger(BaseHttpServlet.class);
	
	private static final long serialVersionUID = -3450160064898343497L;
	
	private static DateFormat httpDateFormat = null;
	
	public static final String DEFAULT_ENCODING = "UTF-8";
	
	public static final String MIMETYPE_HTML_WITH_ENCODING = String.format("text/html; charset=%s", DEFAULT_ENCODING);
	public static final String MIMETYPE_JAVASCRIPT_WITH_ENCODING = String.format("application/javascript; charset=%s", DEFAULT_ENCODING);
	public static final String MIMETYPE_CSS_WITH_ENCODING = String.format("text/css; charset=%s", DEFAULT_ENCODING);
	
	void writeOutput(
			final HttpServletRequest request,
			final HttpServletResponse response, 
			final String page) throws IOException 
	{
		writeOutput(request, response, page, MIMETYPE_HTML_WITH_ENCODING);		
	}
	
	void writeOutput(
			final HttpServletRequest request,
			final HttpServletResponse response, 
			final String page, 
			final String contentType) throws IOException 
	{
		writeOutput(request, response, page, contentType, true);		
	}

	/**
	 * Writes the page as UTF-8 bytes. The bytes are gzipped only when compress is true and the
	 * client's Accept-Encoding mentions gzip.
	 */
	void writeOutput(
			final HttpServletRequest request,
			final HttpServletResponse response, 
			final String page, 
			final String contentType, 
			final boolean compress) throws IOException
	{
		final long start = System.currentTimeMillis();
		//GZIP the output if page is compressible
		final byte content[] = page.getBytes(DEFAULT_ENCODING);
		final int total = content.length;

		response.setContentType(contentType);
		
		final ServletOutputStream outputStream = response.getOutputStream();
		
		//check to see whether the client will accept gzip encoding
		final boolean canGzip = compress && acceptEncoding("gzip", request);
		if (canGzip)
		{
			LOG.debug("Client Supports GZip");
			//write the gzip encoding header
			response.setHeader("Content-Encoding", "gzip");
			
			final GZIPOutputStream gz = new GZIPOutputStream(outputStream);
			try 
			{
				gz.write(content);
			} 
			finally 
			{
				// Closing the GZIP stream writes the gzip trailer, so it must happen before the
				// response ends.
				gz.close();
			} 			
		}
		else
		{
			LOG.debug("Client Does Not Support GZip");
			// Content length is set only on the uncompressed path, because the gzipped size is not
			// known until the GZIP stream is closed.
			response.setContentLength(total);
			outputStream.write(content);
		}
		outputStream.flush();
		final long duration = (System.currentTimeMillis() - start);
		// KB per second, e.g. 20480 bytes in 10ms gives 2000 KB/s. A 0ms duration yields Infinity
		// rather than an exception, because the division is done in float.
		final float kps = ((float) total / duration) * 1000 / 1024;
		LOG.debug("Client Script streamed to client, {} bytes in {}ms, {} KB in {}s  ({}KB/s)", new Object[] {total, duration, (float) total / 1024, (float) duration / 1000, kps});
	}

	/**
	 * Renders a template read from this bundle with the given binding and writes it as HTML. If
	 * compilation fails, the error is logged and a server error is sent.
	 */
	protected void writeHtml(
			final HttpServletRequest request,
			final HttpServletResponse response, 
			final String htmlTemplate, 
			final Map<String, Object> binding) throws IOException
	{
		final BundleContext context = Activator.getDefault().getBundleContext();
		final URL htmlpage = context.getBundle().getEntry(htmlTemplate);

		final String result = readTemplate(htmlpage);

		final SimpleTemplateEngine engine = new SimpleTemplateEngine();

		String page;
		try
		{
			page = engine.createTemplate(result).make(binding).toString();
		}
		catch (CompilationFailedException e)
		{
			LOG.error("Unable to compile template", e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		catch (ClassNotFoundException e)
		{
			LOG.error("Unable to compile template", e);				
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		
		writeOutput(request, response, page, MIMETYPE_HTML_WITH_ENCODING);
	}
	
	/**
	 * Check to see whether the client will accept gzip encoding
	 * @param request 
	 * @return
	 */
	protected boolean acceptEncoding(final String type, final HttpServletRequest request)
	{
		final String encoding = request.getHeader("Accept-Encoding");
		// Plain substring match on the header, e.g. "gzip, deflate" matches "gzip". Quality values
		// are not considered.
		if (encoding != null && encoding.indexOf(type) >= 0) 
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Check for debug mode using the source alias whose debug status
	 * we want to check.
	 * 
	 * @param alias - The source alias that is being checked
	 * @return
	 */
	protected boolean isDebug(final String alias)
	{
		boolean result = false;
		// A null alias is never in debug mode.
		if (alias != null)
		{
			result = Activator.getDefault().isDebug(alias);
		}
		return result;
	}
	
	/**
	 * Check to see whether we are running in full debug mode.
	 * This is only enabled if a particular system property has been
	 * set.
	 * @return
	 */
	protected boolean isFullDebug()
	{
		final String debug = System.getProperty("weave.script.debug");
		// Only "true", in any case, enables it. An unset property means off.
		return ("true".equalsIgnoreCase(debug));
	}
	
	/**
	 * Get the context path from the request, or an empty string
	 * if the request doesn't support it.
	 * @param request
	 * @return
	 */
	protected String getContextPath(final HttpServletRequest request)
	{
		// Falls back to the empty string when the request throws UnsupportedOperationException.
		String result = "";
		try
		{
			result = request.getContextPath();
		}
		catch (UnsupportedOperationException e)
		{
		}
		return result;
	}
	
	/**
	 * Setup the current user. This is used to set up a ThreadLocal for 
	 * the servlet, so that the rest of the code can use it easily.
	 * @param request
	 * @param response
	 */
	protected User setupUser(
			final HttpServletRequest request, 
			final HttpServletResponse response)
	{
		// Must be paired with teardownUser in a finally block, as CorePage does, so the user does
		// not stay bound to the thread after the request.
		final User user = UserFactory.createUser(request, response);
		UserHolder.setUser(user);
		return user;
	}

	protected void teardownUser(
			final HttpServletRequest request, 
			final HttpServletResponse response)
	{
		UserHolder.clearUser();
	}

	/**
	 * Returns the second-to-last path segment of the URI. For example, "/ctx/app1/core.js" gives
	 * "app1" and "/core.js" gives the empty string.
	 */
	protected String getAlias(final HttpServletRequest request)
	{
		final String uri = request.getRequestURI();
		final String folder = uri.substring(0, uri.lastIndexOf('/'));

		final int slash = folder.lastIndexOf('/');
		if (slash == -1)
		{
			return folder;
		}
		else
		{
			return folder.substring(slash + 1);
		}
	}
	
	protected String readTemplate(final URL entry) throws IOException
	{
		final StringBuffer scriptBuffer = new StringBuffer();
		//read the template from the URL
		final BufferedReader br = new BufferedReader(new UtfReader(entry.openStream()));
		try
		{
			String line = null;
			while((line = br.readLine()) != null)
			{
				// Line endings are normalised to "\n", and a trailing newline is always added.
				scriptBuffer.append(line + "\n");			
			}
		}
		finally
		{
			br.close();
		}
		return scriptBuffer.toString(); 
	}
	
	/**
	 * Extract the element from the JSON configuration that defines the 
	 * ACL for the item that is provided as an argument to this method.
	 * For a return value of true (indicating access allowed), the user
	 * must have explicit access.
	 * @param user - (non null)
	 * @param config - item we are checking access to
	 * @return
	 */
	protected boolean hasAccess(final User user, final JSONObject config)
	{
		try
		{
			// A missing "id" throws JSONException, which denies access.
			final String id = config.getString("id");

			User.Access access;
			final JSONObject aclConfig = config.optJSONObject("acl");
			if (aclConfig == null)
			{
				LOG.debug("No ACL found for {}", id);
				//no ACL for this application, so get the user to check anyway
				access = user.checkAccess(null, true);
				LOG.debug("ACL access for {} is {}", id, access);
			}
			else
			{
				//check to make sure user has access to this appliction
				final IAcl acl = Activator.getDefault().getAclFactory().createAcl(aclConfig);
				LOG.debug("Found ACL for {}, {}", id, acl);
				//we require explicit allow for source / app access
				access = user.checkAccess(acl, true);
				LOG.debug("ACL access for {} is {}", id, access);
			}
			
			// Only an explicit Allow grants access. Any other result, including null, denies it.
			if (access != User.Access.Allow)
			{
				return false;
			}
			
			return true;
		}
		catch (JSONException e)
		{
			//don't send the invalid config error to the client
			LOG.warn("Invalid ACL specified for config item {}", config.optString("id"));
			return false;
		}
	}

	/**
	 * Utility method for checking whether a session exists and whether it has 
	 * been set up to record user credentials (or similar)
	 * @param request
	 * @param response
	 * @return true if there is an invalid session (ie not created) or the
	 * session check parameter is being removed, and redirects are sent
	 * automatically.
	 * @throws ServletException
	 * @throws IOException
	 */
	protected boolean sessionCheck(
			final HttpServletRequest request, 
			final HttpServletResponse response) throws ServletException, IOException
	{
		//get the session
		final HttpSession session = request.getSession();
		
		// A new session means the client has not sent back a session cookie yet. It is redirected
		// with a sessionChecked timestamp. If it returns within 10 seconds still without a
		// session, the redirect URL is rewritten to carry the session id instead.
		if (session.isNew())
		{
			LOG.debug("Session is new, redirecting back to {} try ensure a session created", request.getRequestURI());

			final String sessionCheck = request.getParameter("sessionChecked");
			if (sessionCheck == null || "".equals(sessionCheck))
			{
				LOG.debug("No session check time provided, sending initial redirect to try and create session with a cookie");
				//don't know last time we checked for session so send initial 
				//redirect back to the URL
				String u = request.getRequestURI() + createSessionQuery(request);
				response.sendRedirect(u);
			}
			else
			{
				try
				{
					final long sessionTime = Long.parseLong(sessionCheck);
					final long diff = System.currentTimeMillis() - sessionTime;
					// The window is 10000 ms. A timestamp in the future gives a negative
					// difference and also takes the URL-rewrite branch.
					if (diff > 10000)
					{
						LOG.debug("Old session check time provided, sending new redirect to try and create a session with a cookie");
						//last try was > 10 seconds ago, send the user back to the server anyway
						final String u = request.getRequestURI() + createSessionQuery(request);
						response.sendRedirect(u);
					}
					else
					{
						LOG.debug("Recent session check time provided, sending url rewrite redirect to create session");
						//yes we just tried, so lets try create a session by encoding the url in the redirect
						String u = request.getRequestURI();
						String query = request.getQueryString();
						if (query != null)
						{
							//sessionChecked is the only parameter, so drop the whole query
							if (query.startsWith("sessionChecked="))
							{
								query = null;
							}
							else
							{
								//strip off sessionChecked, time there may be others params
								final Pattern p = Pattern.compile("(.*)\\&sessionChecked=\\d+");
								final Matcher m = p.matcher(query);
								if (m.matches())
								{
									query = m.group(1);
								}
							}
							if (query != null && query.length() > 0)
							{
								u += "?" + query;
							}
						}
						final String ou = u;
						u = response.encodeRedirectURL(u);
						// An unchanged URL means the container did not add a session id to it.
						if (ou.equals(u))
						{
							final boolean csess = request.isRequestedSessionIdFromCookie();
							final boolean usess = request.isRequestedSessionIdFromURL();
							final boolean vsess = request.isRequestedSessionIdValid();
							
							LOG.warn("Session redirect didn't change URL");
							LOG.warn("Cookie Session: {}, URL Session: {}, Valid Session: {}", new Object[] {csess, usess, vsess});							

							response.sendError(HttpServletResponse.SC_EXPECTATION_FAILED, "Unable to create session");
							return true;
						}
						response.sendRedirect(u);
					}
				}
				catch (NumberFormatException e)
				{
					LOG.debug("Obsolete session check time provided, sending new redirect to try and create a session with a cookie");
					//obsolete time diff, send the user back again
					final String u = request.getRequestURI() + createSessionQuery(request);
					response.sendRedirect(u);
				}
			}
			// Every new-session path has already sent a redirect or error, so callers must stop
			// processing when this returns true.
			return true;
		}
		else
		{
			final String sessionCheck = request.getParameter("sessionChecked");
			if (sessionCheck != null)
			{
				LOG.debug("Session established, removing session check time");
				
				//we have been successful and created a session, 
				//now redirect to ensure bookmarking will stick
				final String q = request.getQueryString();
				if (q != null)
				{
					if (q.startsWith("sessionChecked="))
					{
						//only element
						final String url = request.getRequestURI();
						LOG.debug("Redirecting to {} to remove session checked value", url);
						response.sendRedirect(url);					
						return true;
					}
					
					// Same last-parameter rule as above. group(1) is everything before
					// "&sessionChecked=", and an empty group gives the bare URI.
					final Pattern p = Pattern.compile("(.*)(\\&sessionChecked=\\d+)");
					final Matcher m = p.matcher(q);
					if (m.matches())
					{
						String url = request.getRequestURI();
						final String params = m.group(1);
						if (params.length() > 0)
						{
							url += "?" + params;							
						}
						LOG.debug("Redirecting to {} to remove session checked value", url);
						response.sendRedirect(url);					
						return true;
					}
					else
					{
						LOG.warn("Couldn't locate sessionChecked in {}", q);
					}
				}
				else
				{
					LOG.warn("No query parameters in request");
				}
			}
		}
		
		// false means the caller should go on and serve the request.
		return false;
	}

	/**
	 * Create a session query parameter
	 * 
	 * @param request
	 * @return
	 */
	private String createSessionQuery(final HttpServletRequest request)
	{
		// Puts the current time into sessionChecked. For example, "a=1&sessionChecked=5" becomes
		// "?a=1&sessionChecked=<now>", and no query gives "?sessionChecked=<now>". A query that
		// starts with sessionChecked is replaced whole.
		String query = request.getQueryString();
		if (query == null || query.startsWith("sessionChecked="))
		{
			query = "sessionChecked=" + Long.toString(System.currentTimeMillis());
		}
		else
		{
			final Pattern p = Pattern.compile("(.*)\\&sessionChecked=\\d+");
			final Matcher m = p.matcher(query);
			if (m.matches())
			{
				query = m.group(1);
			}
			query += "&sessionChecked=" + Long.toString(System.currentTimeMillis());
		}
		
		return "?" + query;
	}

	/**
	 * Utility method to set the caching headers in the 
	 * servlet response
	 * 
	 * @param response
	 */
	protected void setCacheExpireDate(
			final HttpServletResponse response, 
			final int seconds)
	{
		if (response != null)
		{
			final Calendar cal = new GregorianCalendar();
			// Expires and max-age describe the same moment, now plus seconds. With 0 the response
			// expires immediately.
			cal.add(Calendar.SECOND, seconds);

			response.setHeader("Cache-Control", "PUBLIC, max-age=" + seconds + ", must-revalidate");
			// The formatter is shared by all request threads, and SimpleDateFormat is not thread-safe.
			synchronized (BaseHttpServlet.class)
			{
				response.setHeader("Expires", getHtmlExpiresDateFormat().format(cal.getTime()));
			}
		}
	}
	
	/**
	 * English day and month names in GMT, the form the HTTP Expires header expects. The formatter
	 * is built once and reused.
	 */
	private DateFormat getHtmlExpiresDateFormat()
	{
		if (httpDateFormat == null)
		{
			final String format = "EEE, dd MMM yyyy HH:mm:ss z";
			httpDateFormat = new SimpleDateFormat(format, Locale.US);
			httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		return httpDateFormat;
	}

	/**
	 * Check for debug mode. We do this by a check on the servlet URL. If the URL contains the
	 * "/debug/" string then we are in "debug" mode..
	 * 
	 * @param request
	 * @return
	 */
	protected boolean isDebug(final HttpServletRequest request)
	{
		final String url = request.getRequestURI();
		return url.contains("/debug/");
	}
	
	/**
	 * CRC32 of the UTF-8 bytes. The value lies in 0 to 2^32-1, so it is never negative as a long.
	 * It is used in hex as the ETag.
	 */
	protected long calculateCrc(final String content) throws IOException
	{
		final CRC32 crc32 = new CRC32();
		final byte bytes[] = content.getBytes(DEFAULT_ENCODING);
		crc32.update(bytes);
		return crc32.getValue();
	}	
}
