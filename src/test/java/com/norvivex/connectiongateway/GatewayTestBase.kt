package com.norvivex.connectiongateway

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.norvivex.connectiongateway.retrofit.beans.BaseRestUser
import com.norvivex.connectiongateway.retrofit.beans.RestParameters
import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.utils.KeyStorageImpl
import com.norvivex.flex.utils.TrafficRecorder
import io.reactivex.Observable
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import stubs.gateway.GatewayServer

/**
 * Runs the gateway stand-in on a free port with the sample data (users Anna 1, Ben 2, Dora 3, all
 * of server 1) and connects the app's client to it the way the app does.
 */
abstract class GatewayTestBase {

    lateinit var server: GatewayServer
    private val managers = mutableListOf<ConnectionGatewayManager>()

    val recorder by lazy {
        val context = RuntimeEnvironment.getApplication()
        TrafficRecorder(context, KeyStorageImpl(context))
    }

    val url: String
        get() = "http://127.0.0.1:${server.port()}"

    @Before
    fun startServer() {
        server = GatewayServer(0, File("stubs/servers/stubs/gateway/data"), 0).start()
    }

    @After
    fun stopServer() {
        managers.forEach { it.stop() }
        server.stop()
    }

    fun params(id: Int = 1, password: String = "anna-pw") = RestParameters(BaseRestUser(id, password, 1), url, "imei-$id")

    fun connect(id: Int = 1, password: String = "anna-pw") =
        ConnectionGatewayManager(params(id, password), recorder).also { managers += it }

    /** Asks for the events the way the features do, and waits until the gateway has the filter. */
    fun listen(manager: ConnectionGatewayManager, vararg events: Event) {
        manager.eventsController.addAll(this, events.toList())
        val names = events.map { Event::class.java.getField(it.name).getAnnotation(SerializedName::class.java).value }
        waitUntil { server.filters["${manager.restParameters.user.id}:1"]?.containsAll(names) == true }
    }

    fun <T> Observable<T>.first(): T = timeout(10, TimeUnit.SECONDS).blockingFirst()

    fun waitUntil(seconds: Long = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    /** A second user of the gateway, as a plain protocol client. */
    inner class Peer(id: Int, password: String) {
        private val client = OkHttpClient()
        private val token: String =
            call("POST", "/api/sessions", """{"id":$id,"password":"$password","server_id":1}""", auth = false)["token"].asString

        fun call(method: String, path: String, json: String? = null, auth: Boolean = true): JsonObject {
            val body = json?.let { RequestBody.create(MediaType.parse("application/json"), it) }
            val request = Request.Builder().url(url + path).method(method, body)
            if (auth) request.header("Authorization", "Bearer $token")
            client.newCall(request.build()).execute().use { response ->
                val text = response.body()!!.string()
                check(response.isSuccessful) { "$method $path: ${response.code()} $text" }
                return if (text.isEmpty()) JsonObject() else JsonParser.parseString(text).asJsonObject
            }
        }
    }
}
