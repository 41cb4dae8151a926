/*
 * Wraps another output stream, forwarding each write to it unchanged and then adding the byte
 * count to a running total. That total and the fixed expected total go to an optional listener.
 * flush and close only delegate.
 */
package br.com.daldania.ponto.stream;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Progress Output Stream
 */
public class ProgressOutputStream extends OutputStream {

    private final Listener listener;
    private final long total;

    private final OutputStream out;
    private long written;

    public ProgressOutputStream(long total, OutputStream out, Listener listener) {
        this.out = out;
        this.listener = listener;

        this.total = total;
        written = 0;
    }

    /**
     * The int parameter hides the field. It is added to the long running total, and the listener,
     * when one is set, gets the new total after each write.
     */
    private void reportProgress(int written) {
        this.written += (long) written;

        if (listener != null) {
            listener.progress(this.written, this.total);
        }
    }

    @Override
    public void write(@NonNull byte[] buffer, int offset, int count) throws IOException {
        // Progress is reported only after the delegate write returns, so a write that throws adds
        // nothing to the count.
        out.write(buffer, offset, count);
        reportProgress(count);
    }

    @Override
    public void write(@NonNull byte[] buffer) throws IOException {
        out.write(buffer);
        reportProgress(buffer.length);
    }

    @Override
    public void write(int oneByte) throws IOException {
        out.write(oneByte);
        reportProgress(1);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    public interface Listener {
        void progress(long written, long total);
    }

}
