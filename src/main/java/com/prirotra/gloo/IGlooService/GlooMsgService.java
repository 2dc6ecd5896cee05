/*
 * Binder calls return exactly what the wrapped HTTPService answers; the stub adds no checks,
 * threading or state of its own.
 */
package com.prirotra.gloo.IGlooService;

import com.prirotra.gloo.HTTPService;

/**
 * The binder that HTTPService.onBind hands out: each IGlooService call is forwarded to its HTTPService.
 */
public class GlooMsgService extends IGlooService.Stub {

    /**
     * Set once, so every binder call reaches the same service instance.
     */
    private final HTTPService service;

    public GlooMsgService(HTTPService service) {
        this.service = service;
    }

    @Override
    public boolean startWebServer() {
        // The interface's startWebServer runs HTTPService.startServer; the two names differ, but
        // the calls match.
        return service.startServer();
    }

    @Override
    public boolean stopServer() {
        return service.stopServer();
    }

    @Override
    public boolean isRunning() {
        return service.isRunning();
    }

    @Override
    public String getServerAddress() {
        return service.getServerAddress();
    }

    @Override
    public boolean startAutoSharing() {
        return service.startAutoSharing();
    }

    @Override
    public boolean stopAutoSharing() {
        return service.stopAutoSharing();
    }
}
