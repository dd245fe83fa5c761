/*
 * Wraps an OkHttp ResponseBody so that each read through its source reports the download percent
 * to the listener. Length and content type pass straight through. source() lazily builds one
 * buffered source over a counting ForwardingSource and returns that same instance on later calls.
 */
package com.norvivex.connectiongateway.retrofit

import java.io.IOException
import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio
import okio.Source

/**
 * Manage responseBody and track percent of downloading
 */
class ProgressResponseBody(private val responseBody:ResponseBody, private val onProgressDownloadListener: OnProgressDownloadListener) :
        ResponseBody() {

    private var bufferedSource: BufferedSource? = null

    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    override fun source(): BufferedSource {
        // Caching keeps a single counter; a second wrapper would start counting again from zero.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(source(responseBody.source()))
        }

        return bufferedSource!!
    }

    private fun source(bufferedSource: BufferedSource): Source {
        return object : ForwardingSource(bufferedSource) {
            var totalBytesRead: Long = 0

            @Throws(IOException::class)
            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)

                totalBytesRead += if (bytesRead != -1L) {
                    bytesRead
                } else {
                    0
                }
                // End of stream (-1) reports 100. Otherwise the percent is bytes read so far over
                // the total length, e.g. 750 of 1500 bytes gives 50. The listener is called on
                // every read, even when the value repeats.
                val percent = if (bytesRead == -1L){
                    100
                }else {
                    (totalBytesRead * 100) / responseBody.contentLength()
                }
                onProgressDownloadListener.onProgressDownloadUpdate(percent.toInt())

                return bytesRead
            }
        }
    }
}
