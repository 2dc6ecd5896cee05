package com.prirotra.gloo.IGlooService;

// The bound interface of HTTPService (the receiving web server), as GlooServiceConnection calls it.
interface IGlooService {
    boolean startWebServer();
    boolean stopServer();
    boolean isRunning();
    String getServerAddress();
    boolean startAutoSharing();
    boolean stopAutoSharing();
}
