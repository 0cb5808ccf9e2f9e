package com.telrenix.contrast.runtime.agent.cache;

import com.telrenix.contrast.org.apache.commons.codec.binary.Base64;
import com.telrenix.contrast.org.apache.commons.io.FileUtils;
import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.apache.commons.lang.StringUtils;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.crypto.Digest;
import com.telrenix.contrast.runtime.policy.ContrastPolicy;
import com.telrenix.contrast.runtime.util.ObjectShare;
import com.telrenix.contrast.runtime.util.SslConfigChecker;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.ClosedChannelException;
import java.security.PrivilegedActionException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A simple store for retrieving cached bytes and any label information if
 * present
 * 
 * 
 */
public class CacheStore {
    /**
     * A value used to mark entries that have already been taken, since the
     * map can't hold null values
     */
    private static final NullCacheValue nullValue = new NullCacheValue();

    /**
     * Field and record separators match what parseRecord splits on.
     */
    private static final byte[] fieldSeparator = new byte[] { ':' };
    private static final byte[] recordSeparator = new byte[] { '\n' };

    String cacheKey;
    /**
     * Keys are content hashes; values are CacheEntry or the shared nullValue marker.
     */
    Map<String, CacheValue> entries;

    /**
     * Opened on the first append and kept open for the life of the store.
     */
    FileOutputStream appendStream;

    private static final Logger log = LoggerFactory.getLogger(CacheStore.class);

    /**
     * Constructor
     * 
     * @param appName
     *            the name the cache key is built for
     * @param policy
     *            the policy whose hash is part of the cache key
     */
    public CacheStore(String appName, ContrastPolicy policy) {
        this.cacheKey = buildCacheKey(appName, policy.getHash());
        this.entries = new ConcurrentHashMap<String, CacheValue>();
    }

    /**
     * Builds a cache key based on the contextual data, including the hash and
     * whether or not it is tracked
     * 
     * @param owner
     *            an id for the user or owner of the context
     * @param policyHash
     *            the hash of the policy data that sets the rules for the agent
     *            in the context
     * @return a constructed cache key
     */
    private String buildCacheKey(String owner, String policyHash) {
        // The key changes, and so does the cache file, whenever the JVM home, vendor, version,
        // policy hash, owner or tracked flag changes.
        boolean tracked = SslConfigChecker.isTrackedSupported();
        log.debug("Building cache key for {} and hash {}, bootstrap",
                owner, policyHash);

        StringBuilder buffer = new StringBuilder();

        buffer.append(PrivilegedProperties.getSystemProperty("java.home"));
        buffer.append(PrivilegedProperties.getSystemProperty("java.vendor"));
        buffer.append(PrivilegedProperties.getSystemProperty("java.version"));

        // Parts are joined without separators before hashing.
        buffer.append(policyHash);
        buffer.append(owner);
        buffer.append(tracked);

        String text = buffer.toString();

        log.debug("Cache key plaintext: {}", text);

        Digest digest = new Digest();
        // Uses the platform default charset.
        digest.update(text.getBytes());
        String key = digest.getHash();

        log.debug("Cache final key: {}", key);

        return key;

    }

    /**
     * Fetch the instance for a given key, marking it as null if it's read
     * because we know we will deliver this instance
     * 
     * @param key
     *            the cache key
     * @return the cached instance
     */
    public CacheValue takeEntry(String key) {
        CacheValue entry = null;
        synchronized (entries) {
            // A real entry is swapped for the marker, so a second take returns nullValue. That
            // take removes the marker and leaves nothing, so a third take returns null.
            entry = entries.remove(key);
            if (entry instanceof CacheEntry) {
                entries.put(key, nullValue);
            }
        }

        return entry;
    }

    /**
     * Hashes the given source bytes
     * 
     * @param source
     *            an array if bytes to hash
     * @return the hashed string
     */
    public static String hash(byte[] source) {
        // hash the content
        Digest digest = new Digest();
        digest.update(source);
        return digest.getHash();
    }

    /**
     * Retrieves an entry from the cache
     * 
     * @param source
     *            the bytes whose hash refers to the cache entry
     * @return a cache value if found, otherwise null.
     */
    CacheValue getEntry(byte[] source) {
        String key = hash(source);
        // Reads the concurrent map without the entries lock. The marker is returned as is, not as
        // null.
        return entries.get(key);
    }

    /**
     * Stores a value within the in-memory store
     * 
     * @param source
     *            the byte array of the original data used to generate the value
     * @param entry
     *            the value to store in the cache
     * @throws CacheWriteException
     */
    void putEntry(byte[] source, CacheEntry entry) throws CacheWriteException {
        String key = hash(source);

        // putEntry only changes memory; nothing is written to the cache file.
        synchronized (entries) {
            entries.put(key, entry);
        }
    }

    /**
     * Deletes stale cache files and loads the cache file for the current key.
     */
    public void load() {

        try {
            // Stale files are removed before loading; any failure in either step is logged and
            // leaves the store with whatever was already loaded.
            deleteStaleFiles();
            loadFromFile();
        } catch (Exception e) {
            log.error("Problem loading cache", e);
        }
    }

    /**
     * Deletes cache files, other than the one for the current key, that are
     * more than 72 hours old
     */
    private void deleteStaleFiles() throws IOException, PrivilegedActionException {
        File cacheDir = getCacheDir();
        @SuppressWarnings("unchecked")
        Iterator<File> files = FileUtils.iterateFiles(cacheDir,
                new String[] { "cache" }, false);

        // The file for the current key is kept whatever its age. The search is not recursive and
        // only covers files ending in .cache.
        String bootMarker = cacheKey + ".cache";
        while (files.hasNext()) {
            File file = files.next();
            if (!file.getName().equals(bootMarker)) {
                if (!isFresh(file))
                    file.delete();
            }
        }
    }

    /**
     * Determines whether a file is fresh or not
     * 
     * @param file
     *            the file to examine
     * @return true if it is no more than 72 whole hours old
     */
    private boolean isFresh(File file) {
        long now = System.currentTimeMillis();
        long diff = now - file.lastModified();
        // Integer division truncates: 72h59m gives 72 and counts as fresh, 73h does not. A
        // lastModified in the future makes diff negative, so the file counts as fresh.
        long hours = diff / (3600 * 1000);

        return hours <= 72;
    }

    /**
     * Loads any cache entries from file
     * 
     * @throws CacheLoadException
     */
    private void loadFromFile() throws CacheLoadException {
        FileInputStream master = null;
        InputStream input = null;
        BufferedReader reader = null;
        try {
            File cacheDir = getCacheDir();
            File file = new File(cacheDir, cacheKey + ".cache");

            // A missing or unreadable file is not an error; the store just stays empty.
            if (!file.exists() || !file.canRead()) {
                log.debug("Cache doesn't exist under key {}", cacheKey);
                return;
            }

            master = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(master));

            String line = null;

            // The entries lock is held for the whole file, so other synchronized puts and takes
            // wait until loading ends.
            synchronized (entries) {
                while ((line = reader.readLine()) != null) {

                    try {
                        CacheEntry entry = parseRecord(line);
                        // A later line with the same key replaces an earlier one.
                        entries.put(entry.getKey(), entry);
                    } catch (CacheParseException e) {
                        // skip lines that can't be parsed
                        log.warn("Invalid record discovered in cache: {}", line);
                    }
                }
            }

        } catch (Exception e) {
            throw new CacheLoadException(e);
        } finally {
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(master);
            // Closing the reader also closes the underlying stream; closeQuietly ignores nulls and
            // repeated closes.
            IOUtils.closeQuietly(reader);
        }

    }

    /**
     * Tries to parse a line using the expected cache format
     * 
     * @param line
     *            the cache line to parse
     * @return the loaded cache entry
     * @throws CacheParseException
     *             if the line could not be read
     */
    CacheEntry parseRecord(String line) throws CacheParseException {
        try {
            // line structure is key:data:value:label, with data, value and
            // label Base64 encoded; data may be empty
            String[] parts = StringUtils.splitPreserveAllTokens(line.trim(),
                    ':');

            // Fewer than four parts throws here and is rethrown as CacheParseException; any parts
            // beyond four are ignored.
            String key = parts[0];
            String data = parts[1];
            String value = parts[2];
            String label = parts[3];

            CacheEntry entry = new CacheEntry();

            entry.setKey(key);
            entry.setValue(new String(Base64.decodeBase64(value)));
            entry.setLabel(new String(Base64.decodeBase64(label)));
            // Empty data marks the entry as having no data, so data stays null.
            if(data != null && data.length() > 0){
            	entry.setDataPresent(true);
            	entry.setData(Base64.decodeBase64(data));
            }else{
            	entry.setDataPresent(false);
            }

            return entry;

        } catch (Exception e) {
            throw new CacheParseException(e);
        }
    }

    /**
     * Appends an entry to the cache file
     * 
     * @param content
     *            the original content
     * @param record
     *            the record to store in the cache file
     */
    public void storeEntry(byte[] content, CacheEntry record)
            throws CacheWriteException {
        // hash the content
        Digest digest = new Digest();
        // Same digest as hash(), so keys written here match getEntry lookups after a reload.
        digest.update(content);
        String hash = digest.getHash();

        // store it
        appendRecord(hash, record);
    }

    /**
     * Appends a record to a cache file, synchronizing on this store rather
     * than on the entries map.
     * 
     * @param hash
     *            a hash of the content used to generate this record
     * @param record
     *            the entry to store
     */
    public synchronized void appendRecord(String hash, CacheEntry record)
            throws CacheWriteException {
        try {
            if (appendStream == null) {
                File cacheDir = getCacheDir();
                File file = new File(cacheDir, cacheKey + ".cache");
                appendStream = new FileOutputStream(file, true);
            }

            appendStream.write(ObjectShare.EMPTY_BYTE_ARRAY);
            // Record layout is hash:data:value:label followed by a newline, the form parseRecord
            // reads back.
            appendStream.write(hash.getBytes());
            appendStream.write(fieldSeparator);
            // With no data the field stays empty between the two separators, which parseRecord
            // reads as no data.
            if(record.isDataPresent()){
            	appendStream.write(Base64.encodeBase64(record.getData()));
            }
           
            appendStream.write(fieldSeparator);
            appendStream.write(Base64.encodeBase64(record.getValue()
                    .getBytes()));
            appendStream.write(fieldSeparator);

            if(record.isDataPresent()){
            	appendStream.write(Base64.encodeBase64(record.getLabel().getBytes()));
            }

            appendStream.write(recordSeparator);

        } catch (Exception e) {
            throw new CacheWriteException(e);
        }
    }

    /**
     * Tests whether the channel is open on this stream.
     * 
     * @param stream
     *            the channel to check
     * @return whether it is open or not
     */
    public boolean isChannelOpen(FileOutputStream stream) {
        boolean open = true;

        try {
            // Position is never negative, so this is true for any channel that answers.
            open = stream.getChannel().position() >= 0;
        } catch (ClosedChannelException e) {
            open = false;
        } catch (IOException e) {
            // Any IOException other than ClosedChannelException counts as open.
            open = true;
        }

        return open;
    }

    /**
     * Returns how many entries currently exist in this store
     * 
     * @return an integer value based on how many entries
     */
    public int size() {
        return entries != null ? entries.size() : 0;
    }

    /**
     * Returns the cache directory, creating it if it doesn't exist
     */
    private File getCacheDir() throws IOException, PrivilegedActionException {
    	File settingsDir = Contrast.getSettingsDir();
        File cacheDir = new File(settingsDir, "cache");
        // Created under the settings directory on first use.
        if (cacheDir.exists() == false) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    public File getCacheFile() throws IOException{
    	try{
    		File cacheDir = getCacheDir();
    		return new File(cacheDir, cacheKey + ".cache");
    	}catch(PrivilegedActionException e){
    		// Only the message of the privileged failure is carried into the IOException.
    		throw new IOException(e.getMessage());
    	}
    	
    }
}
