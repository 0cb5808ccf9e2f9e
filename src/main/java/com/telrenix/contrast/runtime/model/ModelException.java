/*
 * An unchecked exception that adds nothing to RuntimeException.
 */
package com.telrenix.contrast.runtime.model;

public class ModelException extends RuntimeException {

}
