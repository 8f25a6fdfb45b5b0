package link;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Part of the stand-in Bluetooth link between the app's BluetoothConnection and the stand-in
 * earbuds: one direction of the RFCOMM byte stream. Any thread may write; reading blocks until
 * bytes arrive; after close the reader gets the end of the stream and writers an IOException.
 */
final class LinkPipe {
    private static final byte[] END = new byte[0];
    private final LinkedBlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
    private volatile boolean closed;

    final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (closed)
                throw new IOException("link closed");
            chunks.offer(Arrays.copyOfRange(b, off, off + len));
        }
    };

    final InputStream in = new InputStream() {
        private byte[] chunk = new byte[0];
        private int position;

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (chunk != END && position == chunk.length) {
                try {
                    chunk = chunks.take();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                position = 0;
            }
            if (chunk == END)
                return -1;
            int count = Math.min(len, chunk.length - position);
            System.arraycopy(chunk, position, b, off, count);
            position += count;
            return count;
        }
    };

    void close() {
        closed = true;
        chunks.offer(END);
    }
}
