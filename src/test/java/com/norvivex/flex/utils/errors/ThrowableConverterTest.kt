package com.norvivex.flex.utils.errors

import com.google.gson.JsonSyntaxException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URISyntaxException
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

/** The error types the screens switch on (their onError compares type with these names). */
class ThrowableConverterTest {

    private fun http(code: Int) = HttpException(Response.error<Any>(code, ResponseBody.create(MediaType.parse("application/json"), "{}")))

    @Test
    fun namesEachFailureAsTheScreensExpect() {
        val types = listOf(
            URISyntaxException("a b", "space"), http(400), http(404), http(410), http(500), http(503),
            JsonSyntaxException("bad"), javax.net.ssl.SSLException("tls"), SocketTimeoutException(), ConnectException(),
            IllegalStateException()
        ).map { ThrowableConverter.convertToBusiness(it).type }
        assertEquals(listOf("ServerNameSyntaxException", "ServerIdException", "ServerApiChangedException",
            "LoneWorkerNotFoundException", "InternalServerErrorException", "HttpBusinessException",
            "ServerApiChangedException", "SSLException", "ConnectionLostException", "ConnectionLostException",
            "UnknownException"), types)
        assertEquals("NoException", ThrowableConverter.noException().type)
    }
}
