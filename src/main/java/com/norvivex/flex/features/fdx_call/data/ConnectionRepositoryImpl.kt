/*
 * Gives the call feature the shared connection manager's state and sends a decline reply to an
 * individual call. By default the connection manager is looked up in ServiceManagers and must be
 * registered there, or the !! throws.
 */
package com.norvivex.flex.features.fdx_call.data

import com.norvivex.flex.NorvivexProto
import com.norvivex.flex.features.fdx_call.domain.repository.ConnectionRepository
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.NorvivexProtocol
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.connection.ConnectionManagerImpl
import com.norvivex.flex.service.managers.connection.IConnectionState

class ConnectionRepositoryImpl(
        private val connectionManager: ConnectionManager = ServiceManagers.get(ConnectionManager::class.java)!!
) : ConnectionRepository {

    override fun getConnectionState(): IConnectionState {
        return connectionManager.connectionState
    }

    override fun isConnectionLost(): Boolean {
        // Every state other than Connected or Synchronised counts as lost. The state is fetched
        // separately for each comparison.
        return getConnectionState().state != IConnectionState.State.Connected && getConnectionState().state != IConnectionState.State.Synchronised
    }

    override fun cancelIndividualCall() {
        // Sends a CallRes whose result is decline; no other field is set here.
        NorvivexProto.CallRes.newBuilder()
                .setResult(NorvivexProto.CallRes.Result.decline)
                .also { connectionManager.sendTcpMessage(NorvivexProtocol.MessageType.CallRes, it) }
    }
}
