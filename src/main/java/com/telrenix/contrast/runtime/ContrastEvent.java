/*
 * Wraps one CodeEvent so listeners handle a single event type; the wrapped event can be swapped
 * later and may be null.
 */
package com.telrenix.contrast.runtime;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.model.CodeEvent;

/**
 * 
 * ContrastEvent consolidates events so listeners can respond to
 * one event class.
 * 
 */
@DontObfuscate
public class ContrastEvent {
    private CodeEvent event;

    public ContrastEvent(CodeEvent event) {
        this.event = event;
    }

    public CodeEvent getEvent() {
        return event;
    }

    public void setEvent(CodeEvent event) {
        this.event = event;
    }

    @Override
    public String toString() {
        // A null wrapped event prints as the text "null" instead of failing.
        if (event == null) {
            return "null";
        }
        return event.toString();
    }
}
