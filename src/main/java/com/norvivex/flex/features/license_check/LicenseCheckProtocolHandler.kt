/*
 * Turns server notifications into license status changes. It acts only on Notification messages of
 * type LICENSE_ERROR that carry a "state" config entry. A state of "1" reports OK, and "0" reports
 * an error whose audio is parsed from the notification's data. Other message types, other
 * notification types and a missing state entry are ignored, and an unknown state value is handed
 * to CrashSilentHandler.
 */
package com.norvivex.flex.features.license_check

import com.google.protobuf.ByteString
import com.google.protobuf.MessageLite
import com.norvivex.flex.NorvivexProto.Notification
import com.norvivex.flex.NorvivexProto.TAMessage
import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.NorvivexProtocol.MessageType
import com.norvivex.flex.utils.CrashSilentHandler

class LicenseCheckProtocolHandler(
        private val licenseCheckInteractor: LicenseCheckInteractor

) : IProtocolHandler {

    override fun getHandledMessageTypes(): MutableSet<MessageType> = mutableSetOf(MessageType.Notification)

    override fun handleMessage(type: MessageType?, msg: MessageLite?) {
        when (type) {
            MessageType.Notification -> {
                (msg as? Notification)?.let {
                    if (it.type == LICENSE_ERROR_TYPE) {
                        // The first entry keyed "state" wins; if there is none, handling stops
                        // without touching the interactor.
                        val state = it.configList?.firstOrNull { it.key == LICENSE_STATE } ?: return
                        when (state.value) {
                            STATE_LICENSE_ACTIVE -> {
                                setLicenseStatusOK()
                            }
                            STATE_LICENSE_INACTIVE -> {
                                setLicenseStatusError((msg as Notification).data)
                            }
                            else -> {
                                CrashSilentHandler(IllegalArgumentException("state : ${state.value}"))
                            }
                        }
                    }
                }
            }
            else -> {}
        }
    }

    private fun setLicenseStatusOK() {
        Logger.d { "setLicenseStatusOK" }
        licenseCheckInteractor.setLicenseStatusOK()
    }

    private fun setLicenseStatusError(data: ByteString) {
        Logger.d { "setLicenseStatusError" }
        val audio = LicenseErrorAudioMessage()
        // parseFrom throws InvalidProtocolBufferException when the data is not a valid TAMessage.
        // That happens before the interactor is told anything, so the status stays unchanged.
        audio.setAudio(TAMessage.parseFrom(data))
        licenseCheckInteractor.setLicenseStatusError(audio)
    }

    companion object {
        const val LICENSE_ERROR_TYPE = "LICENSE_ERROR"
        const val LICENSE_STATE = "state"
        const val STATE_LICENSE_ACTIVE = "1"
        const val STATE_LICENSE_INACTIVE = "0"
    }
}
