/*
 * Captures the body of an HTTP response as the application writes it. The written bytes go into an
 * in-memory buffer capped at 65536 bytes, into a file obtained through openStream, or both,
 * according to the capturingInMemory and capturingInFile flags of TrafficCapture. The print and
 * println overloads turn their values into strings and route them to the write methods, and string
 * writes are encoded with the response charset. Writes are recorded only when scopeDepth equals 1,
 * so enterWritingScope and leaveWritingScope must bracket each outer writer call. onHeaderSet
 * stops in-memory capture for attachments and non-text content types.
 */
package com.telrenix.contrast.runtime.model;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.HttpManager;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.Sensor;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController;
import com.telrenix.contrast.runtime.util.ObjectShare;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

@DontObfuscate
public abstract class HttpResponse extends TrafficCapture {

    /**
     * Static, so every HttpResponse instance returns this same object from getMemoryBuffer, and
     * the 65536-byte cap below is checked against the size of the stream it hands out.
     */
    private static final ByteBuffer memoryBuffer = new PooledByteBuffer();
    /**
     * Also static and shared by all instances; getFile and getFileBuffer both go through it.
     */
    private static final ThreadFileBuffer fileBuffer = new ThreadFileBuffer("response");
    /**
     * Content types treated as text. A Content-Type header that StringUtil.startsWithAny does not
     * match against this list turns off in-memory capture.
     */
    private static final String[] textContentTypes = new String[] { "text/html", "text/plain",
            "application/xhtml", "application/xml" };
    /**
     * Capture happens only at exactly this depth. With no enterWritingScope call (depth 0) nothing
     * is recorded, and a write made inside another write (depth 2 or more) is skipped, so text
     * passed from one writer method to another is recorded once.
     */
    private static final int OUTERMOST_SCOPE = 1;

    private static final HttpManager httpManager = HttpManager.get();
    private static final String DEFAULT_CHARSET = "ISO-8859-1";
    private static final Logger logger = Logger.getLogger(HttpResponse.class);

    /**
     * Upper bound in bytes for in-memory capture: each write trims its data to the room left, so
     * these methods stop adding to the stream once it reaches this size. File capture has no such
     * limit.
     */
    private static final int MAX_BUFFER_SIZE = 65536;

    /**
     * Per-instance HashMap with no synchronization. A later setProperty with the same key replaces
     * the earlier value, and getProperty returns null for a key that was never set.
     */
    private Map<String, Object> properties = new HashMap<String, Object>();

    // are we inside a 'write' method on a writer object? (e.g. 'print')
    private int scopeDepth = 0;

    public HttpResponse() {
        super("response");
    }

    public abstract int getStatus();

    public abstract String getContentType();

    public abstract String getCharacterEncoding();

    public abstract Object getOutputMechanism();

    /**
     * Returns true iff response body is empty
     */
    public boolean isEmpty() {
        // Only the in-memory stream is consulted, so bytes that went only to the file do not
        // count.
        return getMemoryBuffer().getStream().size() <= 0;
    }

    /**
     * Sets an application-specific property on the resource.
     */
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    /**
     * Returns the application-specific property with the specified key.
     */
    public Object getProperty(String key) {
        return properties.get(key);
    }

    /*
     * Capture an entire contiguous block of a string being written
     */

    @Sensor
    public void enterWritingScope() {
        // No bounds are enforced. Each enter must be matched by a leave, or the depth drifts away
        // from 1 and later writes on this instance are ignored.
        scopeDepth++;
    }

    @Sensor
    public void leaveWritingScope() {
        scopeDepth--;
    }

    @Sensor
    public void print(String string, int offset, int length) {
        write(string, offset, length);
    }

    @Sensor
    public void write(byte[] body, String encoding) {
        // TODO: apply encoding
        write(body);
    }

    @Sensor
    public void write(String body, int offset, int length) {

        // Unlike write(String), a null body is skipped here rather than written as "null", and
        // nothing is encoded when both capture flags are off.
        if (body != null && scopeDepth == OUTERMOST_SCOPE
                && (capturingInMemory || capturingInFile)) {
            try {
                // Paired with turnOnContrast in the finally block, so the switch is restored even
                // when encoding or a stream write throws.
                EventController.turnOffContrast();
                // An offset or length outside the string makes substring throw
                // StringIndexOutOfBoundsException, which the Throwable handler logs, so nothing
                // from that call is captured.
                byte[] bytes = encodeContent(body.substring(offset, offset + length));
                if (capturingInMemory) {
                    ByteArrayOutputStream stream = getMemoryBuffer().getStream();
                    // If the stream is already MAX_BUFFER_SIZE, we don't want
                    // to write anything. If it's less than that, we want to
                    // write up to that size.
                    int howMuch = Math.max(0, HttpResponse.MAX_BUFFER_SIZE - stream.size());
                    // how much of the buffer we were given to write can we
                    // actually write without exceeding the maximum size?
                    howMuch = Math.min(howMuch, bytes.length);
                    // Example: with 65000 bytes already held and a 1000-byte chunk, howMuch is
                    // min(536, 1000) = 536, so only the first 536 bytes are kept. At 65536 or more
                    // it is 0 and nothing is written.
                    stream.write(bytes, 0, howMuch);
                }
                if (capturingInFile) {
                    // openStream may return null, in which case the file part of this write is
                    // dropped.
                    FileOutputStream stream = openStream();
                    if (stream != null) {
                        stream.write(bytes);
                    }
                }
            } catch (IOException e) {
                // Failures are logged here and not rethrown, so a capture problem does not surface
                // from the application's write call.
                logger.error("Couldn't write response chunk to stream", e);
            } catch (Throwable t) {
                logger.error("Unknown problem capturing response", t);
            } finally {
                EventController.turnOnContrast();
            }
        }
    }

    @Sensor
    public void println(String string) {
        // Each of the two writes is checked against the scope depth on its own, so the line
        // separator is captured only when the text would be.
        write(string);
        write(ObjectShare.LINE_SEPARATOR);
    }

    @Sensor
    public void println() {
        write(ObjectShare.LINE_SEPARATOR);
    }

    /*
     * Nasty cases when one write method calls another
     */

    @Sensor
    public void print(String string) {
        write(string);
    }

    @Sensor
    public void write(String body) {

        // A null body is recorded as the text "null", the way PrintWriter prints a null String.
        // Unlike the ranged overload, this method encodes the text even when neither capture flag
        // is set.
        if (scopeDepth == OUTERMOST_SCOPE) {
            if (body == null) {
                body = "null";
            }
            try {
                EventController.turnOffContrast();
                byte[] bytes = encodeContent(body);

                if (capturingInMemory) {
                    ByteArrayOutputStream stream = getMemoryBuffer().getStream();
                    int howMuch = Math.max(0, HttpResponse.MAX_BUFFER_SIZE - stream.size());
                    stream.write(bytes, 0, Math.min(bytes.length, howMuch));
                }
                if (capturingInFile) {
                    FileOutputStream stream = openStream();
                    if (stream != null) {
                        stream.write(bytes);
                    }
                }
            } catch (IOException e) {
                logger.error("Couldn't write response chunk to stream", e);
            } catch (Throwable t) {
                logger.error("Unknown problem capturing response", t);
            } finally {
                EventController.turnOnContrast();
            }
        }
    }

    /*
     * Capture single bytes and characters being written
     */

    @Sensor
    public void write(byte[] result) {
        // The bytes are stored as given, without charset encoding. When a capture flag is set, a
        // null array makes the write throw NullPointerException, which the Throwable handler logs.
        if (scopeDepth == OUTERMOST_SCOPE) {
            try {
                EventController.turnOffContrast();
                if (capturingInMemory) {
                    ByteArrayOutputStream stream = getMemoryBuffer().getStream();
                    int howMuch = Math.max(0, HttpResponse.MAX_BUFFER_SIZE - stream.size());
                    stream.write(result, 0, Math.min(result.length, howMuch));
                }
                if (capturingInFile) {
                    FileOutputStream outputStream = openStream();
                    if (outputStream != null) {
                        outputStream.write(result);
                    }
                }
            } catch (IOException e) {
                logger.error("Couldn't write response chunk to stream", e);
            } catch (Throwable t) {
                logger.error("Unknown problem capturing response", t);
            } finally {
                EventController.turnOnContrast();
            }
        }
    }

    @Sensor
    public void print(char[] s, int offset, int count) {
        write(s, offset, count);
    }

    @Sensor
    public void write(char[] s, int offset, int count) {

        // Characters are written one at a time through write(int), which keeps only the low 8 bits
        // of each char, so this path does not apply the response charset the way the String
        // overloads do.
        if (scopeDepth == OUTERMOST_SCOPE && (capturingInMemory || capturingInFile)) {
            FileOutputStream outputStream = null;
            try {
                EventController.turnOffContrast();
                if (capturingInFile) {
                    outputStream = openStream();
                }
                ByteArrayOutputStream memoryStream = getMemoryBuffer().getStream();
                for (int i = offset; i < offset + count; i++) {
                    if (capturingInMemory) {
                        // The cap is checked before every character, so memory capture stops at
                        // exactly 65536 bytes while the file keeps receiving the rest.
                        if (memoryStream.size() < MAX_BUFFER_SIZE) {
                            memoryStream.write(s[i]);
                        }
                    }
                    if (capturingInFile) {
                        outputStream.write(s[i]);
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                logger.error("Response write with bad indices", e);
            } catch (IOException e) {
                logger.error("Problem writing response to file", e);
            } catch (Throwable t) {
                logger.error("Unknown problem capturing response", t);
            } finally {
                EventController.turnOnContrast();
            }
        }
    }

    @Sensor
    public void print(byte[] buffer, int offset, int length) {
        write(buffer, offset, length);
    }

    @Sensor
    public void write(byte[] buffer, int offset, int length) {

        // Unlike the String, byte[] and char[] overloads, this method and the single-value write
        // methods below do not switch EventController off and on.
        if (scopeDepth == OUTERMOST_SCOPE) {
            try {
                if (capturingInFile) {
                    // The file receives the full range first. The memory copy below is then
                    // trimmed to the room left: for example, with 100 free bytes and a length of
                    // 300, buffer[offset..offset+100) is stored.
                    openStream().write(buffer, offset, length);
                }
                if (capturingInMemory) {
                    ByteArrayOutputStream memoryStream = getMemoryBuffer().getStream();
                    int howMuch = Math.max(0, HttpResponse.MAX_BUFFER_SIZE - memoryStream.size());
                    howMuch = Math.min(howMuch, length);
                    memoryStream.write(buffer, offset, howMuch);
                }
            } catch (IndexOutOfBoundsException e) {
                logger.error("Response write with bad indices", e);
            } catch (IOException e) {
                logger.error("Problem writing response to file", e);
            } catch (Throwable t) {
                logger.error("Unknown problem capturing response", t);
            }
        }
    }

    @Sensor
    public void write(byte b) {

        // A single byte goes to memory only while the stream holds fewer than 65536 bytes; the cap
        // does not apply to the file.
        if (scopeDepth == OUTERMOST_SCOPE) {
            try {
                if (capturingInMemory) {
                    ByteArrayOutputStream stream = getMemoryBuffer().getStream();
                    if (stream.size() < HttpResponse.MAX_BUFFER_SIZE) {
                        stream.write(b);
                    }
                }
                if (capturingInFile) {
                    openStream().write(b);
                }
            } catch (IOException e) {
                logger.error("Problem writing response to file", e);
            } catch (Throwable t) {
                logger.error("Unknown problem capturing response", t);
            }
        }
    }

    /*
     * Types that promote to outputs we conglomerate immediately.
     */

    @Sensor
    public void print(char c) {
        // Primitive and char values become their String.valueOf text and pass through
        // write(String), so they are charset-encoded and obey the scope check. For example,
        // print(42) records the encoded bytes of "42".
        write(String.valueOf(c));
    }

    @Sensor
    public void println(char c) {
        print(c);
        println();
    }

    @Sensor
    public void print(short i) {
        write(String.valueOf(i));
    }

    @Sensor
    public void println(short i) {
        print(i);
        this.println();
    }

    @Sensor
    public void print(int i) {
        write(String.valueOf(i));
    }

    @Sensor
    public void println(int i) {
        print(i);
        this.println();
    }

    @Sensor
    public void print(long l) {
        write(String.valueOf(l));
    }

    @Sensor
    public void println(long l) {
        print(l);
        this.println();
    }

    @Sensor
    public void print(double d) {
        write(String.valueOf(d));
    }

    @Sensor
    public void println(double d) {
        print(d);
        this.println();
    }

    @Sensor
    public void print(float f) {
        write(String.valueOf(f));
    }

    @Sensor
    public void println(float f) {
        print(f);
        this.println();
    }

    @Sensor
    public void print(boolean b) {
        write(String.valueOf(b));
    }

    @Sensor
    public void println(boolean b) {
        print(b);
        this.println();
    }

    @Sensor
    public void write(int result) {
        // As with OutputStream.write(int), only the low-order 8 bits of result are stored; for
        // example, 321 is stored as 65.
        if (scopeDepth == OUTERMOST_SCOPE) {
            try {
                if (capturingInMemory) {
                    ByteArrayOutputStream stream = getMemoryBuffer().getStream();
                    if (stream.size() < HttpResponse.MAX_BUFFER_SIZE) {
                        stream.write(result);
                    }
                }
                if (capturingInFile) {
                    FileOutputStream outputStream = openStream();
                    if (outputStream != null) {
                        outputStream.write(result);
                    }
                }
            } catch (IOException e) {
                logger.error("Problem writing response to file", e);
            } catch (Throwable t) {
                logger.error("Unknown problem capturing response", t);
            }
        }
    }

    /*
     * Heuristics for avoiding binary data responses
     */

    /**
     * @return an array of bytes for the provided string, encoded with the
     *         charset of this response. If the charset cannot be determined, we
     *         use ISO-8859-1.
     * @throws IOException
     */
    private byte[] encodeContent(String string) throws IOException {

        // An encoding name that Charset.isSupported rejects as illegal throws
        // IllegalCharsetNameException instead of falling back. The calling write methods catch it
        // as a Throwable and log it.
        String charset = this.getCharacterEncoding();
        if (charset == null || !isCharsetSupported(charset)) {
            charset = DEFAULT_CHARSET;
        }
        return string.getBytes(charset);
    }

    private boolean isCharsetSupported(String charset) {
        return Charset.isSupported(charset);
    }

    public void onHeaderSet(String name, String value) {

        // With no value there is nothing to inspect, so a null value leaves capture unchanged.
        if (value == null) {
            return;
        }
        // Only memory capture is turned off, and nothing in this class turns it back on; file
        // capture continues.
        if (isIgnoredHeader(name, value)) {
            // The request is used only for the log text; when none is current, "(unknown)" is
            // logged in its place.
            HttpRequest request = httpManager.currentRequest();
            String uri = request != null ? request.getUri() : "(unknown)";
            logger.info("Ignoring response for " + uri + " because content type was: " + value);
            capturingInMemory = false;
        }
    }

    private boolean isIgnoredHeader(String name, String value) {

        boolean ignored = false;
        // Header names are matched with case-sensitive equals, so only the exact spellings
        // Content-Disposition and Content-Type are inspected, and any other header yields false.
        if ("Content-Disposition".equals(name)) {
            // Any value containing "attachment", such as "attachment; filename=a.txt", stops
            // memory capture.
            ignored = value.contains("attachment");
        } else if ("Content-Type".equals(name)) {
            ignored = isBinaryContentType(value);
        }
        return ignored;
    }

    private boolean isBinaryContentType(String value) {
        return !StringUtil.startsWithAny(textContentTypes, value);
    }

    @Override
    public File getFile() throws IOException {
        // Delegates to the shared static file buffer, so every instance gets its file from the
        // same ThreadFileBuffer.
        return fileBuffer.getFile();
    }

    @Override
    public ByteBuffer getMemoryBuffer() {
        return memoryBuffer;
    }

    @Override
    public ThreadFileBuffer getFileBuffer() {
        return fileBuffer;
    }

}
