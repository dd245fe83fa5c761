package com.norvivex.flex.features.license_check

import com.google.protobuf.ByteString
import com.norvivex.flex.NorvivexProto
import com.norvivex.flex.features.FeatureJobTest
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.audio.NorvivexAudioManagerImpl
import com.norvivex.flex.service.managers.ptt.PttManager
import org.junit.Assert.assertFalse

import org.junit.Test
import org.robolectric.shadows.ShadowAudioTrack
import java.util.concurrent.atomic.AtomicBoolean

class LicenseCheckJobTest : FeatureJobTest() {

    private val audio get() = ServiceManagers.get(NorvivexAudioManager::class.java) as NorvivexAudioManagerImpl
    private val licenseOk get() = feature(LicenseCheckFeature::class.java).interactor.getLicenseStatusOkObservable().blockingFirst()

    /** The server's warning: a voice message of two packets. */
    private val warning = NorvivexProto.TAMessage.newBuilder()
        .addAudio(NorvivexProto.AudioPacket.newBuilder().setPacket(ByteString.copyFrom(ByteArray(40) { 1 })))
        .addAudio(NorvivexProto.AudioPacket.newBuilder().setPacket(ByteString.copyFrom(ByteArray(40) { 2 })))
        .build()

    @Test
    fun anInactiveLicencePlaysTheWarningAfterEachTalkUntilItIsActiveAgain() {
        pressAndRelease()
        assertFalse(audio.playingAudioObject)

        ptt.licenseState(false, warning)
        await { !licenseOk }
        val heard = AtomicBoolean(false)
        ShadowAudioTrack.addAudioDataListener { _, _, _ -> heard.set(true) }
        pressAndRelease()
        await { heard.get() }

        ptt.licenseState(true, null)
        await { licenseOk }
    }

    @Test
    fun anUnknownLicenceStateChangesNothing() {
        ptt.licenseState(false, warning)
        await { !licenseOk }
        // a state the app does not know ("2") leaves the warning on
        Dispatcher(ptt.port).use { it.notifyAlice(LicenseCheckProtocolHandler.LICENSE_ERROR_TYPE, "state", "2") }
        Thread.sleep(500)
        idle()
        assertFalse(licenseOk)
    }

    private fun pressAndRelease() {
        val pttManager = ServiceManagers.get(PttManager::class.java)!!
        pttManager.requestPtt(true, PttManager.PTT_FROM_UI)
        await { pttManager.isPttRequested }
        pttManager.requestPtt(false, PttManager.PTT_FROM_UI)
        await { !pttManager.isPttRequested }
    }
}
