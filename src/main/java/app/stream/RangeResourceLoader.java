/*
 * Opens a ContentSource whose stream has already passed its header. For a file uri it reads the
 * header from the local file in non-blocking mode. For any other scheme it fetches the start of
 * the resource over HTTP, identified by a user agent built from the installation id, and parses
 * the response body in blocking mode. Lombok's SneakyThrows lets checked IOExceptions escape load
 * undeclared.
 */
package app.stream;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import dcfmeta.ContentSource;
import app.identity.InstallationId;
import app.identity.UserAgentBuilder;

public class RangeResourceLoader {
    @SneakyThrows
    public ContentSource load(Context context, Uri uri) {
        ContentSource contentSource = null;
        // parseFile either returns a ContentSource or throws, so only non-file schemes reach the
        // network path.
        if ("file".equals(uri.getScheme())) {
            File file = new File(URI.create(uri.toString()));
            contentSource = parseFile(new FileInputStream(file));
        }
        if (contentSource != null) {
            return contentSource;
        }

        String id = InstallationId.create(context).getOrCreateId();
        UserAgentBuilder builder = new UserAgentBuilder(context, id);
        String userAgent = builder.buildUserAgent(null, "header");

        HttpGet request = new HttpGet(uri.toString());
        // Requests bytes 0 through 65535, the first 64 KiB of the resource.
        request.addHeader("Range", "bytes=0-65535");
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpParams httpParams = httpClient.getParams();
            if (userAgent != null) {
                httpParams.setParameter("http.useragent", userAgent);
            }
            // Connecting may take at most 3 seconds, and each socket read at most 30 seconds.
            HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
            HttpConnectionParams.setSoTimeout(httpParams, 30000);
            HttpResponse response = httpClient.execute(request);
            // The HeaderedInputStream constructor reads the whole header before the finally block
            // aborts the request.
            return new ContentSource(new HeaderedInputStream(response.getEntity().getContent(), true));
        } finally {
            try {
                // Abort is attempted on success and on failure, and any error it raises is
                // ignored.
                request.abort();
            } catch (Throwable th) {
            }
        }
    }

    public final ContentSource parseFile(FileInputStream inputStream) throws IOException {
        HeaderedInputStream headeredStream;
        try {
            InputStream buffered = new BufferedInputStream(inputStream);
            // Buffering keeps the many single-byte header reads from each hitting the file.
            headeredStream = new HeaderedInputStream(buffered, false);
        } finally {
            try {
                // The file is closed as soon as the header is parsed, whether parsing succeeded or
                // threw.
                inputStream.close();
            } catch (Throwable th) {
            }
        }
        return new ContentSource(headeredStream);
    }
}
