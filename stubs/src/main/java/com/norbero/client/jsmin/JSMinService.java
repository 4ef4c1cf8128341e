/* Stand-in for the maker's client.jsmin bundle: only what the client plug-in calls. */
package com.norbero.client.jsmin;

import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/** Minifies scripts with YUI Compressor; a script with syntax errors throws EvaluatorException. */
public class JSMinService {

    public String minify(String script) throws IOException {
        JavaScriptCompressor compressor = new JavaScriptCompressor(new StringReader(script), new ErrorReporter() {
            public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
            }

            public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
                throw runtimeError(message, sourceName, line, lineSource, lineOffset);
            }

            public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
                return new EvaluatorException(message + " (line " + line + ")", sourceName, line, lineSource, lineOffset);
            }
        });
        StringWriter out = new StringWriter();
        compressor.compress(out, -1, true, false, false, false);
        return out.toString();
    }
}
