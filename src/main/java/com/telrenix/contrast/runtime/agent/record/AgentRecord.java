/*
 * Mutable holder for a named record with payload bytes, a checksum, a timestamp and a source;
 * fields are package-private, so same-package code can set them directly.
 */
package com.telrenix.contrast.runtime.agent.record;

public class AgentRecord {	
	String name;
	byte[] payload;
	String checksum;
	long timestamp;
	String source;
	

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the stored array itself, so a caller's changes to it show in this record.
     */
    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
