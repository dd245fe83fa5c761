/*
 * Single-method listener that receives an Exception through onDisconnect.
 */
package com.norvivex.flex.service.connection;

public interface ConnectionCallback {
    void onDisconnect(Exception e);
}
