package com.norvivex.flex.service.managers.sip

import android.os.Looper
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.utils.state_mashine.SessionEvent
import com.norvivex.flex.utils.state_mashine.SessionState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SipSessionsJobTest {

    class Ringing : SessionState()
    class HangUp : SessionEvent

    @After
    fun stop() = ServiceManagers.stop()

    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun aCallSessionRunsUntilItIsFinishedAndTheFinishedStateTellsItsListeners() {
        val app = RuntimeEnvironment.getApplication()
        ServiceManagers.createInstance(app)
        ServiceManagers.start(app, false)
        val sip = ServiceManagers.get<SipManager>()!!
        assertTrue(sip.isFinished())

        val finished = mutableListOf<String>()
        sip.addSessionFinishedState("journal") { finished.add("journal") }
        await { finished.isNotEmpty() }

        // a session: ringing until the hang-up event finishes it
        val ringing = Ringing()
        ringing.event(HangUp::class) { sip.finishSession() }
        sip.state(ringing)
        assertFalse(sip.isFinished())
        sip.fire(HangUp())
        await { sip.isFinished() }
        assertEquals(2, finished.size)

        // a removed listener is not told of the next end
        sip.removeSessionFinishedState("journal")
        sip.state(Ringing())
        sip.finishSession()
        await { sip.isFinished() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, finished.size)
    }
}
