/*
 * Declares a marker annotation with no members, kept at default class retention.
 */
package com.telrenix.contrast.runtime.agent;

public @interface Sensor {
}
