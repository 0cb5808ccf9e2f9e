package com.telrenix.contrast.runtime.model;

import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.util.ObjectShare;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base class for captured traffic.
 *
 * It contains code for writing the traffic to a file, and for holding it in memory.
 */
public abstract class TrafficCapture {
    protected boolean capturingInMemory = false;
    protected boolean capturingInFile = false;
    /**
     * Set before the first open attempt, so open is tried at most once per instance.
     */
    private boolean opened = false;
    /**
     * Set only by an IOException during open. After that, openStream returns null without trying
     * again.
     */
    private boolean failed = false;

    private String label;

    public void setCapturingInFile(boolean bool) {
        this.capturingInFile = bool;
    }

    public boolean isCapturingInFile() {
        return capturingInFile;
    }

    public boolean isCapturingInMemory() {
        return capturingInMemory;
    }

    public void setCapturingInMemory(boolean bool) {
        this.capturingInMemory = bool;
    }

    public TrafficCapture(String label) {
        this.label = label;
    }

    public void resetFile() {
        FileOutputStream os = null;

        logger.debug( "Resetting {} file...", label );
        try {
            os = new FileOutputStream(getFile());
            // FileOutputStream without append truncates the file on open, so writing nothing
            // leaves it empty.
            os.write(ObjectShare.EMPTY_BYTE_ARRAY);
            logger.debug("Successfully reset file.");
        } catch (IOException e) {
            logger.error("Failed to reset file", e);
        } finally {
            // Handles os still being null when the stream could not be created.
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * Try to open the file buffer.
     * If we've already tried to open it and failed, do nothing.
     * If we were able to open the buffer, return the OutputStream.
     * @return FileOutputStream, or null on failure.
     */
    protected FileOutputStream openStream() {
        // Fetched before the failed check, so the subclass's getFileBuffer runs on every call.
        ThreadFileBuffer fileBuffer = getFileBuffer();

        if (failed) {
            return null;
        }

        if (!this.opened) {
            this.opened = true;

            logger.debug("Opening {} file {}", label, fileBuffer.getPath());

            try {
                fileBuffer.open();
                logger.debug("Opened {} file {}", label, fileBuffer.getPath());
            } catch (IOException e) {
                logger.error("Problem writing {} to {} file", label, e);
                failed = true;
                return null;
            } catch (Throwable e) {
                // Any other failure is logged but not recorded, so the stream is still fetched and
                // returned below.
                logger.error("Unknown problem capturing " + label + " traffic", e);
            }
        }

        FileOutputStream os = fileBuffer.getStream();
        logger.debug("Writing {} to already-opened OutputStream ", label, os);

        return os;
    }

    /** Concrete getters for file/memory buffers to be implemented by subclasses */
    public abstract ByteBuffer getMemoryBuffer();
    public abstract ThreadFileBuffer getFileBuffer();

    /** Get the file the captured traffic is written to. */
    public abstract File getFile() throws IOException;

    /** Returns the path of the file buffer. */
    public String getFileBufferPath() {
        return getFileBuffer().getPath();
    }

    /** Write data from the file buffer to the file. */
    public void flushFileBuffer() throws IOException {
        getFileBuffer().close();
    }

    /** Close the file buffer. */
    public void closeFileBuffer() throws IOException {
        getFileBuffer().closeAndLog();
    }

    private static final Logger logger = LoggerFactory.getLogger(TrafficCapture.class);
}
