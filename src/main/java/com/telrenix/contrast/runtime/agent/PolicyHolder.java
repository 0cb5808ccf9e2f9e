package com.telrenix.contrast.runtime.agent;

/**
 * Holder for policy bytes and helper blob
 *
 */
public class PolicyHolder {

    /**
     * Policy XML as raw bytes; decoding is left to the consumer.
     */
    private byte[] policyBytes;
    private boolean prepackaged;
    /**
     * Null when TeamServer supplied no blob and no cached one could be read, or when no config is
     * provided.
     */
    private String helperBlob;

    /**
     * @return the policyBytes
     */
    public byte[] getPolicyBytes() {
        return policyBytes;
    }

    /**
     * @param policyBytes the policyBytes to set
     */
    public void setPolicyBytes(byte[] policyBytes) {
        this.policyBytes = policyBytes;
    }

    /**
     * @return the prepackaged
     */
    public boolean isPrepackaged() {
        return prepackaged;
    }

    /**
     * @param prepackaged the prepackaged to set
     */
    public void setPrepackaged(boolean prepackaged) {
        this.prepackaged = prepackaged;
    }

    /**
     * @return the helperBlob
     */
    public String getHelperBlob() {
        return helperBlob;
    }

    /**
     * @param helperBlob the helperBlob to set
     */
    public void setHelperBlob(String helperBlob) {
        this.helperBlob = helperBlob;
    }
}
