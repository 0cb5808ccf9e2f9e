package com.telrenix.contrast.org.slf4j.spi;

import com.telrenix.contrast.org.slf4j.IMarkerFactory;

/**
 * Provides the {@link IMarkerFactory} instance to bind to.
 * 
 */
public interface MarkerFactoryBinder {

    /**
     * Return the instance of {@link IMarkerFactory} to bind to.
     * 
     * @return the instance of {@link IMarkerFactory} to bind to.
     */
    public IMarkerFactory getMarkerFactory ();

    /**
     * 
     * Return class name of the {@link IMarkerFactory} instance that this object is able to yield.
     * 
     * @return the class name of the {@link IMarkerFactory} instance that this object is able to yield.
     */
    public String getMarkerFactoryClassStr ();

}
