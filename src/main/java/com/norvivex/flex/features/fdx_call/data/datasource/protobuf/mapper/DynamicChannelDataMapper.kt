/*
 * Converts dynamic calls to and from channel data. The call is stored as Gson JSON under the
 * config key dynamic_call_config.
 */
package com.norvivex.flex.features.fdx_call.data.datasource.protobuf.mapper

import com.google.gson.Gson
import com.norvivex.flex.NorvivexProto
import com.norvivex.flex.features.fdx_call.data.model.DynamicCall
import com.norvivex.flex.service.model.Channel

class DynamicChannelDataMapper {

    fun transform(channelState: NorvivexProto.ChannelState): DynamicCall? {
        val gson = Gson()
        // Takes the first config entry that has both a key and a value. With no match, strJson is
        // null and Gson returns null.
        val strJson = channelState.configList.firstOrNull {
            it.hasKey() && (
                    it.key == "dynamic_call_config" && it.hasValue())
        }?.value?.toString()
        return gson.fromJson(strJson, DynamicCall::class.java)?.apply {
            // The parsed channelId is always overwritten with the id from the channel state.
            channelId = channelState.channelId
        }
    }

    fun transform(channel: Channel): DynamicCall? {
        // Same parse as above, but it reads the config from a Channel and takes channel.id.
        val str = channel.getConfig("dynamic_call_config")
        return Gson().fromJson(str, DynamicCall::class.java)?.apply {
            channelId = channel.id
        }
    }

    fun transform(dynamicChannel: DynamicCall): NorvivexProto.ChannelState.Builder {
        // The whole call is serialised, including channelId and userIdsToAdd.
        val json = Gson().toJson(dynamicChannel)
        val configKey = NorvivexProto.KeyValue.newBuilder()
            .setKey("dynamic_call_config")
            .setValue(json)
        return NorvivexProto.ChannelState.newBuilder().apply {
            temporary = true
            parent = dynamicChannel.parentChannelId
            name = dynamicChannel.channelName
            addConfig(configKey)
            // The extra no_ptt_queue=1 entry is added only when noPtt is set.
            if (dynamicChannel.noPtt) addConfig(
                NorvivexProto.KeyValue.newBuilder()
                    .setKey("no_ptt_queue").setValue("1")
            )
        }
    }
}
