package com.norvivex.flex.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrafficRecorderTest {

    @Test
    fun countsTrafficPerSourceAndKeepsItAcrossRestarts() {
        val context = RuntimeEnvironment.getApplication()
        val recorder = TrafficRecorder(context, KeyStorageImpl(context))
        recorder.start()
        recorder.record(TrafficRecorder.SOURCE_FLEX, 100, true, "voice")
        recorder.record(TrafficRecorder.SOURCE_SERVICE_SSE, 1536, false, "sse")
        recorder.record(TrafficRecorder.SOURCE_SERVICE_LWP, 64, true, "lwp")
        recorder.stop()

        val next = TrafficRecorder(context, KeyStorageImpl(context))
        next.load()
        // SOURCE_SERVICE sums every gateway source, without the app's own traffic
        assertEquals(1536L, next.getSentBy(TrafficRecorder.SOURCE_SERVICE))
        assertEquals(64L, next.getReceivedBy(TrafficRecorder.SOURCE_SERVICE))
        assertEquals(1700L, next.getTotalUsed())
    }
}
