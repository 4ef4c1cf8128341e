/*
 * Serves a Proj4js definition script for the projection code taken from the last URI segment. The
 * definitions are loaded once per servlet instance in the constructor from proj4.properties next
 * to the class. doGet looks up the code, builds one assignment statement and uses the CRC of that
 * text as a weak ETag. It answers 304 on a match, otherwise sends the script with a one-week
 * expiry.
 */
package com.norbero.client.weave.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides projection definitions to the client
 *
 */
public class ProjPage extends BaseHttpServlet
{
    /** Default serial uid */
    private static final long serialVersionUID = 928739182819835515L;
    
    private static final Logger LOG = LoggerFactory.getLogger(ProjPage.class);
    
    /**
     * Filled once in the constructor; an IOException while loading is only logged, so lookups can
     * then return the empty default.
     */
    private Properties projs = null;
    
    public ProjPage() {
        super();
        
        // Load the proj defs
        projs = new Properties();
        
        // Load from the class resources
        try (InputStream in = ProjPage.class.getResourceAsStream("proj4.properties")) {
            projs.load( in );
        } catch (IOException e) {
            LOG.error("Could not load the projection definitions");
        }
    }
    
    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        long start = System.currentTimeMillis();
        String code = getCode(request);
        // The lookup uses the code before the "EPSG" prefix is stripped, so "EPSG4326.js" looks up
        // key "EPSG4326"; an unknown code gives an empty definition.
        String projection = projs.getProperty(code, "");
        // The code keeps only the text after the last "EPSG", for example "EPSG4326" gives "4326";
        // a code without "EPSG" is kept whole.
        int epsg = code.lastIndexOf("EPSG");
        code = epsg == -1 ? code : code.substring(epsg+4);
        
        // Only the code is escaped; "EPSG4326" gives Proj4js.defs['EPSG:4326'] = '<definition>'.
        String page = "Proj4js.defs['EPSG:"+escapeJavaScript(code)+"'] = '"+projection+"'";
        
        // Create crc of page
        long crc = calculateCrc(page);
        String etag = request.getHeader("If-None-Match");
        // The header must equal W/"<hex crc>" exactly, so a CRC of 0x1a2b needs W/"1a2b"; a strong
        // tag or a list of tags misses and the full script is sent.
        if (etag != null && etag.equals("W/\""+Long.toHexString(crc)+"\"")) {
            LOG.debug("Proj script hasn't changed");
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
        } else {
            response.addHeader("ETag", "W/\""+Long.toHexString(crc)+"\"");
        }
        
        // 7 * 24 * 60 * 60 is 604800 seconds, one week.
        setCacheExpireDate(response, 7 * 24 * 60 * 60);
        writeOutput(request, response, page, MIMETYPE_JAVASCRIPT_WITH_ENCODING);
        LOG.debug("Time taken to write projection def {} : {}ms", code, (System.currentTimeMillis() - start));
    }
    
    /**
     * Get the filename, minus the extension
     */
    protected String getCode(final HttpServletRequest request)
    {
        // The cut is at the first dot of the last segment, so "/proj/EPSG4326.js" gives
        // "EPSG4326".
        String uri = request.getRequestURI();
        String lastSegment = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = lastSegment.indexOf('.');
        if (dot == -1) {
            return lastSegment;
        }
        
        return lastSegment.substring(0, dot);
    }
    
    /**
     * Escape a value for use inside a javascript string literal
     */
    private static String escapeJavaScript(final String value)
    {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
