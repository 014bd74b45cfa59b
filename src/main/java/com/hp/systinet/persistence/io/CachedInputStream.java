package com.hp.systinet.persistence.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Keeps every byte read from the wrapped stream, so that after reset() the same bytes are read
 * again from the start, and then the rest of the wrapped stream.
 */
public class CachedInputStream extends InputStream {

    private final InputStream source;

    private byte[] cache = new byte[4096];

    /** Number of bytes read from the source so far, all held in cache. */
    private int count;

    /** Position of the next byte to read. */
    private int pos;

    public CachedInputStream(InputStream source) {
        this.source = source;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (pos == count) {
            if (cache.length < count + len) {
                cache = Arrays.copyOf(cache, Math.max(2 * cache.length, count + len));
            }
            int n = source.read(cache, count, len);
            if (n < 0) {
                return -1;
            }
            count += n;
        }
        int n = Math.min(len, count - pos);
        System.arraycopy(cache, pos, b, off, n);
        pos += n;
        return n;
    }

    /**
     * Goes back to the first byte.
     */
    @Override
    public void reset() {
        pos = 0;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
