package com.norvivex.flex.service.tmanager;

public interface VersionHostCheckObserver
{
    // called when Version and Host were both received
    void finished(String versionName, String link, String host, int port, boolean found);
    
    /**
     * Called when no connection or no slot was obtained, or the check ended before both replies
     * arrived.
     */
    void failedToConnect(String host, int port);
    
    // called after the first message was read from the connection
    // return true if check should continue, false if stop
    boolean hostConnected(String host, int port);
}
