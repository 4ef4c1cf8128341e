/* Stand-in for the maker's support.io bundle: only what the client plug-in calls. */
package com.norbero.support.io;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Reads a stream as UTF-8. */
public class UtfReader extends InputStreamReader {
    public UtfReader(InputStream in) {
        super(in, StandardCharsets.UTF_8);
    }
}
