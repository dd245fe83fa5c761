package com.norvivex.recorder.retrofit

import com.norvivex.flex.utils.KeyStorageImpl
import com.norvivex.flex.utils.TrafficRecorder
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import stubs.gateway.GatewayServer

/** The history list's recorder client against the stand-in's recorder paths (sample calls 7, 8, 9 of server 1). */
@RunWith(RobolectricTestRunner::class)
class RecorderApiTest {

    private val server = GatewayServer(0, File("stubs/servers/stubs/gateway/data"), 0).start()

    @After
    fun stopServer() = server.stop()

    private fun api(key: String): RecorderApi {
        val context = RuntimeEnvironment.getApplication()
        return RetrofitServiceFactory("http://127.0.0.1:${server.port()}/", key, TrafficRecorder(context, KeyStorageImpl(context))).recorderApi!!
    }

    @Test
    fun listsAndDownloadsTheCallsOfAUser() {
        val recorder = api("rec-key")
        val anna = recorder.getAllCalls(mapOf("server_id" to "1", "user_id" to "1")).blockingFirst().body()!!.calls!!
        assertEquals(listOf(8, 7), anna.map { it.callId })
        val group = anna.first()
        assertEquals(listOf("Anna", "Ben"), group.listenersChanges!!.map { it.user!!.name })
        assertEquals(listOf(8), recorder.getAllCalls(mapOf("server_id" to "1", "user_id" to "1", "time" to ">=2024-05-02T00:00:00+00:00"))
            .blockingFirst().body()!!.calls!!.map { it.callId })

        assertEquals("audio of call 7 (placeholder bytes)\n", String(recorder.download("2", 1, 7, 1).blockingFirst().bytes()))
        assertEquals("audio of call 8 (placeholder bytes)\n", String(recorder.download("", 1, 8, 1).blockingFirst().bytes()))

        // a wrong recorder key is refused
        assertEquals(401, api("guess").getAllCalls(mapOf("server_id" to "1")).blockingFirst().code())
        val refused = api("guess").download("2", 1, 7, 1).test().awaitDone(10, TimeUnit.SECONDS).errors()[0]
        assertEquals(401, (refused as HttpException).code())
    }
}
