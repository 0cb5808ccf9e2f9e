/*
 * Null-object base for HttpWatcher: every callback is empty, so subclasses override only the
 * events they need.
 */
package com.telrenix.contrast.runtime.policy.rules.providers;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.model.HttpResponse;

/**
 *
 * DoNothingHttpWatcher is a Null Object implementation
 * of HttpWatcher.
 *
 */
@DontObfuscate
public abstract class DoNothingHttpWatcher extends HttpWatcher {

    @Override
    public void onRequestStart(HttpRequest request) {
    }

    @Override
    public void onChunkReceived(String chunk) {
    }

    @Override
    public void onCookieAdded(String cookie, String value) {
    }

    @Override
    public void onHeaderSet(String header, String value) {
    }

    @Override
    public void onDateHeaderSet(String name, long date) {
    }

    @Override
    public void onIntHeaderSet(String name, int value) {
    }

    @Override
    public void onResponseEnd(HttpRequest request, HttpResponse response) {
    }

    /**
     * Accepts every request, static ones included, unless a subclass narrows it as FormTagWatcher
     * does.
     */
    @Override
    public boolean supports(HttpRequest request) {
        return true;
    }

}
