/*
 * Parses a fixed binary header in the constructor, leaving the wrapped stream at whatever follows.
 * The header is a version byte (which must be 1), two one-byte lengths, the url and ALEngineParam
 * strings, a varint-prefixed block of "Name: value" lines, and 16 skipped bytes. Every byte read
 * goes through readByte or readBytes, which add to bytesRead and turn a short read into
 * "Unexpected EOF.". Blocking mode keeps reading until the full count arrives and checks for
 * thread interruption. Non-blocking mode accepts a single read.
 */
package app.stream;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.message.BasicLineParser;
import org.apache.http.util.CharArrayBuffer;

public class HeaderedInputStream extends FilterInputStream {
    public HeaderedInputStream(InputStream in, boolean blocking) throws IOException {
        super(in);
        this.blocking = blocking;

        try {
            int version = this.readByte();
            if (version != 1) {
                throw new SneakyInterruptedException("Invalid version.");
            }

            // Each length is one byte, so url and ALEngineParam are at most 255 bytes each.
            int urlLength = this.readByte();
            int ALEngineParamLength = this.readByte();

            this.url = this.readString(urlLength);
            this.ALEngineParam = this.readString(ALEngineParamLength);

            this.readHeaders();

            // the following 16 bytes are read and discarded
            this.readBytes(16);
        } catch (RuntimeException e) {
            // This catches runtime failures such as a header line with no colon and turns them
            // into an IOException. Only the message is kept.
            throw new SneakyInterruptedException(e);
        }
    }

    public final int readByte() throws IOException {
        // read returns 0 to 255, or -1 at end of stream.
        int c = in.read();
        if (c == -1) {
            throw new SneakyInterruptedException("Unexpected EOF.");
        }
        bytesRead++;
        return c;
    }

    public final byte[] readBytes(int length) throws IOException {
        byte[] buffer = new byte[length];
        int start = 0;
        int count;

        if (blocking) {
            InputStream in = this.in;
            int offset = 0;
            int total = start + length;
            // a complete read leaves count at total
            count = total;
            while (offset < total) {
                // Each call asks only for the bytes still missing.
                int chunk = in.read(buffer, offset, total - offset);
                if (chunk < 0) {
                    // End of stream before any byte gives -1. A later end gives the partial count,
                    // and either value fails the check below.
                    if (offset == 0) {
                        count = -1;
                    } else {
                        count = offset + start;
                    }
                    break;
                }
                if (chunk < (total - offset)) {
                    long sleepLength = 0;
                    // An empty read pauses for 10 ms. After a partial read the sleep length falls
                    // to 0, but interruption is still checked.
                    if (chunk == 0) {
                            sleepLength = 10; // wait briefly when nothing was read
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        throw new SneakyInterruptedException();
                    }
                    if (sleepLength < 5) {
                        sleepLength = 0;
                    }
                    try {
                        Thread.sleep(sleepLength);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored so that the check just after this throws.
                        Thread.currentThread().interrupt();
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        throw new SneakyInterruptedException();
                    }
                }
                offset += chunk;
            }
            if (count < length) {
                count = -1;
            }
        } else {
            // A single read may return fewer bytes than asked for. That counts as EOF below even
            // if more data would arrive later.
            count = in.read(buffer, start, length);
        }

        if (count != -1) {
            bytesRead += count;
        }
        if (count < length) {
            throw new SneakyInterruptedException("Unexpected EOF.");
        }

        return buffer;
    }

    // big-endian base-128 number; bytes of 128 and above carry a further byte
    public final long readVarInt() throws IOException {
        long result = 0;
        int b;

        while (true) {
            b = readByte();
            // Example: 0x81 then 0x05 gives 1 from the first byte, then 1<<7 plus 5 = 133.
            result = result << 7;
            if (b < 128) {
                return result + b;
            }
            b -= 128;
            result = result + b;
        }
    }

    @SneakyThrows
    public final void readHeaders() {
        // The headers length must fit in an int. The content length is only checked for being
        // positive and is not stored.
        long headersLength = this.readVarInt();
        if (headersLength > Integer.MAX_VALUE) {
            throw new SneakyInterruptedException("Headers length is too long.");
        }
        long contentLength = this.readVarInt();
        if (contentLength <= 0) {
            throw new SneakyInterruptedException("Content length shall be positive.");
        }

        String headers = this.readString((int) headersLength);

        HashMap map = new HashMap();
        BufferedReader reader = new BufferedReader(new StringReader(headers));
        BasicLineParser parser = new BasicLineParser();
        String line;
        CharArrayBuffer charArrayBuffer = new CharArrayBuffer(1024);
        // Each line is parsed as an HTTP header. A repeated name keeps its last value because put
        // overwrites.
        while ((line = reader.readLine()) != null) {
            charArrayBuffer.clear();
            charArrayBuffer.append(line);
            Header header = parser.parseHeader(charArrayBuffer);
            map.put(header.getName(), header.getValue());
        }
        this.headers = map;
    }

    public final String readString(int length) throws IOException {
        // For length 20000 the reads are 8192, 8192 and 3616 bytes. Decoding happens after
        // joining, so a UTF-8 character split across chunks still decodes correctly.
        if (length <= READ_CHUNK_SIZE) {
            return new String(this.readBytes(length), "UTF-8");
        }
        // read longer strings piece by piece so memory grows only with the data actually received
        ByteArrayOutputStream out = new ByteArrayOutputStream(READ_CHUNK_SIZE);
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, READ_CHUNK_SIZE);
            out.write(this.readBytes(n));
            remaining -= n;
        }
        return new String(out.toByteArray(), "UTF-8");
    }

    private static final int READ_CHUNK_SIZE = 8192;

    /**
     * Counts only bytes taken through readByte and readBytes.
     */
    public int bytesRead = 0;

    public String url;

    public String ALEngineParam;

    /**
     * Maps header names to values, both Strings.
     */
    public HashMap headers;

    public final boolean blocking;
}
