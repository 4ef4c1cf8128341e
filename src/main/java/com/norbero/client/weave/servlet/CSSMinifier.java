package com.norbero.client.weave.servlet;

import com.yahoo.platform.yui.compressor.CssCompressor;

import java.io.IOException;

public class CSSMinifier 
{
	/**
	 * Returns the original CSS unchanged if the compressor throws IOException.
	 */
	public String minifyCSS(final String data) 
	{ 
	    try 
	    { 
	        CssCompressor css = new CssCompressor(data);
	        return css.compress(0);
	    }
	    catch(IOException e)
	    { 
	        return data;
	    }
	}
}
