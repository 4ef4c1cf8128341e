/*
 * Serves the shared static script bundle, choosing the plain version when the request URI contains
 * "debug" and the compressed version otherwise. A weak ETag built from the CRC held by the
 * Activator lets unchanged scripts be answered with 304. setupUser and teardownUser bracket the
 * request, with teardown in finally.
 */
package com.norbero.client.weave.servlet;

import com.norbero.client.weave.Activator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides static scripts
 *
 */
public class StaticPage extends BaseHttpServlet
{
    /** Default serial uid */
    private static final long serialVersionUID = 8389918786818084036L;
    
    private static final Logger LOG = LoggerFactory.getLogger(StaticPage.class);
    
    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        setupUser(request, response);
        try {
            long start = System.currentTimeMillis();
            // Uses the override below, so any URI containing "debug", anywhere in the path,
            // selects the plain script.
            boolean isDebug = isDebug(request);
            
            long crc = Activator.getDefault().getStaticScriptCrc();
            String etag = request.getHeader("If-None-Match");
            // The check runs before a variant is chosen and uses one CRC for both, so a tag
            // obtained from the debug script also matches a request for the compressed one.
            if (etag != null && etag.equals("W/\""+Long.toHexString(crc)+"\"")) {
                LOG.debug("Static script hasn't changed");
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return;
            }
            
            String script;
            if (isDebug) {
                script = Activator.getDefault().getStaticScript();
                // Barely cache the debug version
                setCacheExpireDate(response, 1);
            } else {
                script = Activator.getDefault().getStaticScriptCompressed();
                // 30 * 24 * 60 * 60 is 2592000 seconds.
                setCacheExpireDate(response, 30 * 24 * 60 * 60); // About a month
            }

            // The ETag is added only when the script body is sent; the 304 path sets no new
            // headers here.
            response.addHeader("ETag", "W/\""+Long.toHexString(crc)+"\"");
            writeOutput(request, response, script, MIMETYPE_JAVASCRIPT_WITH_ENCODING);
            
            LOG.debug("Time taken to write static script: {}ms", (System.currentTimeMillis() - start));
        } finally {
            // Runs on the 304 early return as well as after a full response.
            teardownUser(request, response);
        }
    }
    
    /**
     * Determine if weave is in debug - returns true if the request URI contains "debug"
     */
    @Override
    protected boolean isDebug(final HttpServletRequest request)
    {
        String url = request.getRequestURI();
            
        // Get weave debug state from the request URI
        return url.contains("debug");
    }
}
