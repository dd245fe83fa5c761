/*
 * Callback for each result: round-trip milliseconds, Integer.MAX_VALUE on loss, and TCP
 * reachability.
 */
package com.norvivex.flex.service.tmanager;

public interface PingObserver
{
    void onPing(PingLoop loop, int ping, boolean tcp);
}
