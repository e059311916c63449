/*
 * Streams an InputStream into an OkHttp request body in segments of at most 2048 bytes, calling
 * the ProgressListener with the running byte total after each segment is flushed. The content type
 * and length given to the constructor are handed to OkHttp unchanged, so the length must equal the
 * bytes the stream yields. writeTo consumes and closes the stream, so an instance can be written
 * only once.
 */
package uk.co.peldevik.cordova.plugins.utilities;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ObservableInputStreamRequestBody extends RequestBody
{
    private static final int SEGMENT_SIZE = 2048;

    private final InputStream inputStream;
    private final MediaType contentType;
    private final long contentLength;
    private final ProgressListener listener;

    public ObservableInputStreamRequestBody(final InputStream is,
                                            final MediaType ct,
                                            final long len,
                                            ProgressListener callback)
    {
        inputStream = is;
        contentType = ct;
        contentLength = len;
        listener = callback;
    }

    @Override
    public MediaType contentType()
    {
        return contentType;
    }

    @Override
    public long contentLength()
    {
        return contentLength;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException
    {
        Source source = null;
        try
        {
            source = Okio.source(inputStream);
            long total = 0;
            long read;

            // Example: a 5000-byte stream whose reads each fill their segment reports totals 2048,
            // 4096 and 5000; the listener must be non-null.
            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1)
            {
                total += read;
                sink.flush();
                this.listener.transferred(total);
            }
        }
        finally
        {
            Util.closeQuietly(source);
        }
    }

    public interface ProgressListener
    {
        void transferred(long num);
    }
}
