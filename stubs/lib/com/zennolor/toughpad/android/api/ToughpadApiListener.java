/*
 * Stand-in for the Toughpad SDK's listener interface (device vendor SDK, served by no registry): what
 * ToughpadApi (in the tree) tells its user when the Toughpad API service connects or goes away.
 */
package com.zennolor.toughpad.android.api;

public interface ToughpadApiListener {
    void onApiConnected(int version);

    void onApiDisconnected();
}
