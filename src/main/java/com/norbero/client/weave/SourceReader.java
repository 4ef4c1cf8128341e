package com.norbero.client.weave;

import com.norbero.support.io.UtfReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The text of one script or stylesheet and its CRC. build() reads the URL afresh, ending every
 * line, the last one included, with "\n"; a reader that was never built reads it on first use.
 * Two readers of the same URL are equal.
 */
public class SourceReader {

    private static final Logger LOG = LoggerFactory.getLogger(SourceReader.class);

    private final URL url;
    private String content;
    private long crc;

    public SourceReader(URL url) {
        this.url = url;
    }

    public synchronized void build() throws IOException {
        StringBuilder buf = new StringBuilder();
        BufferedReader reader = new BufferedReader(new UtfReader(url.openStream()));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                buf.append(line).append('\n');
            }
        } finally {
            reader.close();
        }
        String text = buf.toString();
        CRC32 crc32 = new CRC32();
        crc32.update(text.getBytes(StandardCharsets.UTF_8));
        this.content = text;
        this.crc = crc32.getValue();
    }

    /** A source that cannot be read is logged and reads as empty. */
    public synchronized String getContent() {
        if (content == null) {
            try {
                build();
            } catch (IOException e) {
                LOG.error("Unable to read source {}", url, e);
                content = "";
            }
        }
        return content;
    }

    public synchronized long getCrc() {
        getContent();
        return crc;
    }

    public URL getUrl() {
        return url;
    }

    @Override
    public int hashCode() {
        return url.toExternalForm().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SourceReader && ((SourceReader) obj).url.toExternalForm().equals(url.toExternalForm());
    }
}
