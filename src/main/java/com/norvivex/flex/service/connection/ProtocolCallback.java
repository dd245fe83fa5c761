/*
 * Two callbacks: one to synchronise, one for rejection with its type.
 */
package com.norvivex.flex.service.connection;

import com.norvivex.flex.NorvivexProto;

public interface ProtocolCallback {

    void onSynchronise();
    void onReject(NorvivexProto.Reject.RejectType reject);
}
