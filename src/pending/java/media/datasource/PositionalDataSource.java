/*
 * Serves MediaDataSource.readAt from a SeekableInputStream, remembering the stream position so
 * sequential reads skip the seek, and reports an unknown size.
 */
package media.datasource;

import android.media.MediaDataSource;

import java.io.IOException;

/**
 * a Media Data Source that works only with inputstream
 *
 */
public final class PositionalDataSource extends MediaDataSource {

    /**
     * the underlying input stream
     */
    public final MediaReader.SeekableInputStream source;

    /**
     * the current position in the data source
     */
    public long position;

    public PositionalDataSource(MediaReader.SeekableInputStream s)
    {
        source = s;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) {
        if(size == 0)
            return 0;
        if(position < 0)
            return -1;
        try
        {
            if (this.position != position)
            {
                // A target at or beyond the bytes still available from the tracked position counts
                // as end of data.
                if(this.position >= 0 && position >= this.position + source.available())
                    return -1;
                source.seek(position);
                this.position = position;
            }
            // A read never asks for more than available() reports.
            size = size > source.available() ? source.available() : size;
            int result = source.read(buffer, offset, size);
            if(result >= 0)
            {
                this.position += result;
                return result;
            }
        }
        catch (IOException e)
        {
        }
        // A failed or negative read marks the position unknown as -1, so the next call skips the
        // range check above and seeks.
        this.position = -1;
        return -1;
    }

    @Override
    public void close() {

    }

    @Override
    public long getSize() {
        return -1;
    }
}
