package com.norbero.client.weave.servlet;

import com.norbero.client.jsmin.JSMinService;
import com.norbero.client.weave.Activator;
import com.norbero.client.weave.SourceReader;
import com.norbero.server.user.User;

import groovy.text.SimpleTemplateEngine;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.groovy.control.CompilationFailedException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPage extends BaseHttpServlet {
  
  private static final long serialVersionUID = 188847433799906648L;
  private static final Logger LOG = LoggerFactory.getLogger(AppPage.class);

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // The user set up here is always torn down in the finally block below.
    User user = setupUser(request, response);
    try {
      long start = System.currentTimeMillis();
      String alias = getAlias(request);
      boolean isDebug = isDebug(request);
      LOG.debug("Loading app page for application: {}", alias);
      // Add globals into binding
      Map<String, Object> binding = new HashMap<String, Object>();
      JSONObject config = Activator.getDefault().getConfigElement(alias);
      if (config == null) {
        // No client has this alias.
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      }
      binding.put("weaveVersion", Activator.getDefault().getVersion());
      binding.put("contextPath", getContextPath(request));
      binding.put("request", request);
      binding.put("response", response);
      binding.put("alias", alias);
      // Escape backslashes and quotes so the values can't break out of the
      // script string literals they are inserted into by the template
      String title = config.optString("title", Activator.getDefault().getTitle());
      // Backslashes must be doubled before quotes are escaped; otherwise the backslash added
      // before each quote would be doubled too. Example: O'Brien becomes O\'Brien.
      title = title.replace("\\", "\\\\").replace("'", "\\'");
      binding.put("title", title);
      String userName = user.getName();
      userName = userName.replace("\\", "\\\\").replace("'", "\\'");
      binding.put("userid", userName);
      // Use the execute request as the server url
      binding.put("serverUrl", "server/request/execute.do");
      // Get hold of template and run through template engine  
      SourceReader source = Activator.getDefault().getAppScript(alias);
      // Get the template content
      String template = source.getContent();
      // Get hold of the template engine and create template with the defined application
      SimpleTemplateEngine engine = new SimpleTemplateEngine();
      // If the template fails to compile, a server error is sent and nothing is cached.
      String page;
      try {
        page = engine.createTemplate(template).make(binding).toString();
      } catch (CompilationFailedException e) {
        LOG.error("Could not compile app template", e);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        return;
      } catch (ClassNotFoundException e) {
        LOG.error("Could not compile app template", e);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        return;
      }
      // Calculate the CRC of the generated page
      long crc = calculateCrc(page);
      // Check whether the client already has this version
      String etag = request.getHeader("If-None-Match");
      // Matches only the exact weak tag format sent below, W/"<hex crc>".
      if ((etag != null) && (etag.equals("W/\""+Long.toHexString(crc)+"\""))) {
        LOG.debug("App script hasn't changed");
        // Returning early skips minification and the response body.
        response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        return;
      }
          
      if (!isDebug) {
        JSMinService jsMinService = Activator.getDefault().getJSMinService();
        // When no minifier service is available, the page is sent unminified.
        if (jsMinService != null) {
          long minifyStart = System.currentTimeMillis();
          page = jsMinService.minify(page);
          LOG.debug("{}ms to minify app script", (System.currentTimeMillis()-minifyStart));
        }
      }
      // Set the expire date to thirty days from now
      setCacheExpireDate(response, 30*24*60*60);
      // Set the ETag
      response.addHeader("ETag", "W/\""+Long.toHexString(crc)+"\"");
      writeOutput(request, response, page, MIMETYPE_JAVASCRIPT_WITH_ENCODING);
      LOG.debug("Time taken to write app template: {}ms", (System.currentTimeMillis()-start));
    } finally {
      teardownUser(request, response);
    }
  }
  
  @Override
  protected boolean isDebug(HttpServletRequest request) {
    String url = request.getRequestURI();
    // Any request URI containing "debug" counts as debug, which turns off minification.
    return url.contains("debug");
  }

}
