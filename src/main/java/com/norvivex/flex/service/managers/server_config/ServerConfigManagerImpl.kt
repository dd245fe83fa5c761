/*
 * Keeps a map of server configuration values built from incoming protocol messages, and answers
 * plain, boolean, JSON-list and wait-style lookups from it. ServerRecord messages set or delete
 * keys. Each real change goes to the constructor's observer and to a subject. Version messages
 * store their text under one key without notifying anyone. waitConfig joins the current map value
 * with that subject, so a caller gets the value whether it arrived before or after subscribing.
 */
package com.norvivex.flex.service.managers.server_config

import android.text.TextUtils
import android.util.Log
import android.util.Pair
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.google.protobuf.MessageLite
import com.norvivex.connectiongateway.retrofit.RetrofitServiceFactory
import com.norvivex.flex.NorvivexProto
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.NorvivexProtocol.MessageType
import com.norvivex.flex.utils.beans.ChannelZone
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class ServerConfigManagerImpl(private val mObserver: IServerConfigObserver) : ServerConfigManager, IProtocolHandler {

    override fun getHandledMessageTypes(): Set<MessageType> = setOf(MessageType.ServerRecord, MessageType.Version)

    override fun handleMessage(type: MessageType, msg: MessageLite) {
        when (type) {
            MessageType.ServerRecord -> {
                val configList = (msg as NorvivexProto.ServerRecord).configList
                for (config in configList) {
                    if (config.hasKey()) {
                        // The old value is read before the write so that a change can be detected.
                        // Re-sending the same value, or removing a key that is absent, notifies no
                        // one.
                        val prev = mConfig[config.key]
                        if (config.hasValue()) {
                            mConfig[config.key] = config.value
                        } else {
                            // A record with a key but no value deletes that key, and listeners
                            // then receive null as the new value.
                            mConfig.remove(config.key)
                        }
                        val value = mConfig[config.key]
                        if (!TextUtils.equals(prev, value)) {
                            mObserver.onConfigChanged(config.key, value)
                            configSubject.onNext(Pair(config.key, value))
                        }
                    }
                }
            }
            MessageType.Version -> {
                val version = msg as NorvivexProto.Version
                mConfig["tlion_version"] = version.toString()
            }
            else -> {
            }
        }
        Log.d("config", mConfig.toString() + "")
    }

    override fun getServerId(): Int {
        return serverId
    }

    override fun setServerId(serverId: Int) {
        this.serverId = serverId
    }

    override fun getBooleanConfig(key: String): Boolean {
        // Only the exact string "1" counts as true. A missing key falls back to "0" and reads as
        // false.
        return "1" == getConfig(key, "0")
    }

    override fun getConfig(key: String): String? {
        return mConfig[key]
    }

    override fun getZones(): List<ChannelZone> {
        try {
            return gson.fromJson<ArrayList<ChannelZone>>(getConfig("zones", "zones:[]"), object : TypeToken<ArrayList<ChannelZone>>() {

            }.type)
        } catch (e: JsonSyntaxException) {
            // Malformed JSON under "zones" gives an empty list instead of an exception.
            return emptyList()
        }

    }

    override fun getConfig(key: String, defaultValue: String): String {
        return mConfig[key] ?: return defaultValue
    }

    fun clean() {
        mConfig.clear()
    }

    override fun waitConfig(key: String): Observable<String> {
        // The current value is emitted first, and null pairs are dropped. The stream therefore
        // completes with the stored value at once, or with the first later non-null update for
        // this key.
        return configSubject.startWith(Pair(key, mConfig[key]))
            .filter { pair -> pair.second != null }
            .filter { pair -> key == pair.first }
            .take(1)
            .map { pair -> pair.second }
    }

    private var serverId: Int = 0
    private val gson = GsonBuilder().setDateFormat(RetrofitServiceFactory.RFC_3339_DATE_FORMAT).create()

    private val configSubject: PublishSubject<Pair<String, String>> = PublishSubject.create()

    private val mConfig = HashMap<String, String>()
}
