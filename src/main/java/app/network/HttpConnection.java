/*
 * Wraps an HttpURLConnection so callers can turn a failed response into a readable error message
 * and later disconnect it through close(). readErrorBody returns null for a 2xx status; otherwise
 * it returns a header line with the URL and status code, followed by the error-stream body.
 */
package app.network;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import com.airbnb.lottie.utils.Logger;

public final class HttpConnection implements Closeable {
    /**
     * Typed as Object, so each method casts it back to HttpURLConnection; the constructor is its
     * only writer.
     */
    public final Object connection;

    public HttpConnection(HttpURLConnection httpURLConnection) {
        this.connection = httpURLConnection;
    }

    public final String readErrorBody() {
        String result;
        HttpURLConnection httpURLConnection = (HttpURLConnection) this.connection;
        boolean isSuccess = false;
        try {
            // Integer division keeps the status class: 204/100 is 2, so it counts as success,
            // while 404/100 is 4. An IOException leaves isSuccess false, so the error path runs.
            if (httpURLConnection.getResponseCode() / 100 == 2) {
                isSuccess = true;
            }
        } catch (IOException ignored) {
        }
        if (isSuccess) {
            return null;
        }
        try {
            StringBuilder message = new StringBuilder("Unable to fetch ");
            message.append(httpURLConnection.getURL());
            message.append(". Failed with ");
            message.append(httpURLConnection.getResponseCode());
            message.append("\n");
            InputStream errorStream = httpURLConnection.getErrorStream();
            // With no error stream, only the header line is returned.
            if (errorStream == null) {
                return message.toString();
            }
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(errorStream));
            StringBuilder body = new StringBuilder();
            try {
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    body.append(line);
                    body.append('\n');
                }
            } catch (Throwable error) {
                try {
                    bufferedReader.close();
                } catch (Exception ignored) {
                }
                throw error;
            }
            try {
                bufferedReader.close();
            } catch (Exception ignored) {
            }
            result = message.append(body.toString()).toString();
        } catch (IOException e) {
            Logger.warning("get error failed ", e);
            result = e.getMessage();
        }
        return result;
    }

    /**
     * Disconnects the wrapped connection.
     */
    @Override // java.io.Closeable
    public final void close() {
        ((HttpURLConnection) this.connection).disconnect();
    }
}
