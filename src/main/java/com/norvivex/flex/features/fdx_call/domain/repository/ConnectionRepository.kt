/*
 * Contract for checking connection loss and state, and for cancelling an individual call.
 */
package com.norvivex.flex.features.fdx_call.domain.repository

import com.norvivex.flex.service.managers.connection.IConnectionState

interface ConnectionRepository {

    fun isConnectionLost(): Boolean

    fun cancelIndividualCall()

    fun getConnectionState(): IConnectionState
}
