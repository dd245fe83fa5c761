/*
 * Reads channels from the channel manager and asks the server to create a dynamic call channel.
 * createDynamicChannel builds a DynamicCall from its arguments, converts it with the mapper and
 * sends the result over TCP as a ChannelState message. Both managers default to lookups in the
 * ServiceManagers registry. When the default is used, the connection manager must be registered,
 * because the !! throws otherwise. A missing channel manager only makes getChannel return null.
 */
package com.norvivex.flex.features.fdx_call.data

import com.norvivex.flex.features.fdx_call.data.datasource.protobuf.mapper.DynamicChannelDataMapper
import com.norvivex.flex.features.fdx_call.data.model.DynamicCall
import com.norvivex.flex.features.fdx_call.domain.repository.ChannelRepository
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.NorvivexProtocol
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.connection.ConnectionManagerImpl
import com.norvivex.flex.service.model.Channel

class ChannelRepositoryImpl(
        private val dataMapper: DynamicChannelDataMapper,
        private val connectionManager: ConnectionManager = ServiceManagers.get(ConnectionManager::class.java)!!,
        private val channelManager: ChannelManager? = ServiceManagers.get(ChannelManager::class.java)
) : ChannelRepository {

    /**
     * The result is null when no channel manager is present; otherwise it is whatever the manager
     * returns for that id.
     */
    override fun getChannel(id: Int): Channel? {
        return channelManager?.getChannel(id)
    }

    override fun createDynamicChannel(channelId: Int, channelName: String, creatorId: Int, receiversIds: List<Int>, direct: Boolean) {
        // The receiver ids are copied into a new mutable list. Parent id and timeout are zero and
        // the channel id is DUMMY_CHANNEL_ID. callId is the current epoch time in milliseconds as
        // a string, so 1234567 ms becomes "1234567".
        val dynamicChannel = DynamicCall(
                userIdsToAdd = receiversIds.toMutableList(),
                channelName = channelName,
                creatorId = creatorId,
                parentChannelId = 0,
                timeout = 0,
                noPtt = false,
                direct = direct,
                callId = System.currentTimeMillis().toString(),
                channelId = DUMMY_CHANNEL_ID
        )

        val message = dataMapper.transform(dynamicChannel)
        // The method returns nothing, so the caller gets no reply or result from this send.
        connectionManager.sendTcpMessage(NorvivexProtocol.MessageType.ChannelState, message)
    }

    companion object {
        /**
         * Zero, sent as the channel id of every dynamic call request built above.
         */
        private const val DUMMY_CHANNEL_ID = 0
    }
}
