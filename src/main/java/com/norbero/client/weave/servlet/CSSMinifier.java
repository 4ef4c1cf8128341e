/*
 * Compresses CSS text with the YUI CssCompressor, passing 0 as its second argument, and returns
 * the result; on an IOException the input comes back unchanged.
 */
package com.norbero.client.weave.servlet;

import com.yahoo.platform.yui.compressor.CssCompressor;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

public class CSSMinifier 
{
	public String minifyCSS(final String data) 
	{ 
	    try 
	    { 
	        CssCompressor css = new CssCompressor(new StringReader(data));
	        StringWriter out = new StringWriter();
	        css.compress(out, 0);
	        return out.toString();
	    }
	    catch(IOException e)
	    { 
	        return data;
	    }
	}
}
