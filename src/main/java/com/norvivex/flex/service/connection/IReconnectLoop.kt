/*
 * Operations through which a reconnect loop is started with a context and config, then controlled.
 */
package com.norvivex.flex.service.connection

import android.content.Context

interface IReconnectLoop {
    fun start(ctx: Context, config: ConnectionConfig)
    fun stop()
    fun reconnect()
    fun disconnect()
    fun check()
    fun logout()
    fun changeConfig(connectionConfig: ConnectionConfig)
}
