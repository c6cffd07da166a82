/*
 * Wraps a stream whose first skipRemaining bytes the caller treats as already skipped. skip
 * answers from that counter until it reaches zero and only then forwards to the delegate, while
 * reads and close go straight to the delegate.
 */
package fr.vellator.mobile;

import java.io.IOException;
import java.io.InputStream;

// Flux dont le préfixe a déjà été sauté : les premiers skip() consomment ce
// préfixe sans toucher au délégué, et available() le compte encore.
final class SkippedPrefixInputStream extends InputStream {
    public final InputStream delegate;
    /**
     * Lowered only by skip; reads never change it.
     */
    public long skipRemaining;

    public SkippedPrefixInputStream(long skipRemaining, InputStream delegate) {
        super();
        this.delegate = delegate;
        this.skipRemaining = skipRemaining;
    }

    @java.lang.Override
    public final int read(byte[] b, int off, int len) throws java.io.IOException {
        return delegate.read(b, off, len);
    }

    @java.lang.Override
    public final long skip(long n) throws java.io.IOException {
        if (n <= 0L) {
            return 0L;
        }
        long remaining = this.skipRemaining;
        if (remaining == 0L) {
            return delegate.skip(n);
        }
        // Example: with 10 pending and n = 25 it returns 10 without touching the delegate; the
        // next call forwards.
        long skipped = Math.min(n, Math.min(remaining, Integer.MAX_VALUE));
        this.skipRemaining -= skipped;
        return skipped;
    }

    @java.lang.Override
    public final int read() throws java.io.IOException {
        return delegate.read();
    }

    @java.lang.Override
    public final int available() throws java.io.IOException {
        long total = skipRemaining + delegate.available();
        // A sum beyond int range is reported as 0 rather than truncated.
        if (total > Integer.MAX_VALUE) {
            return 0;
        }
        return (int) total;
    }

    @java.lang.Override
    public final void close() throws java.io.IOException {
        delegate.close();
    }
}
