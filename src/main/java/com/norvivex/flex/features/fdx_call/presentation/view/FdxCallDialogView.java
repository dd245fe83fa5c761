/*
 * Declares the callbacks that a call dialog screen exposes to the code driving it: filling in call
 * details, closing itself, showing a toast and reporting whether the call is incoming.
 */
package com.norvivex.flex.features.fdx_call.presentation.view;

public interface FdxCallDialogView {

    void setView(String callType, String callOwner, String channelName);

    void finishFragment();

    void showToast(int id);

    boolean isCallIncoming();
}
