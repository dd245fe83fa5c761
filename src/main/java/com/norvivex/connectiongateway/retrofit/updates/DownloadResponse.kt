/*
 * Holds a downloaded file's byte length, file name, content type and byte stream, which may be
 * null.
 */
package com.norvivex.connectiongateway.retrofit.updates

import java.io.InputStream

data class DownloadResponse(val length: Long,
                            val filename: String,
                            val contentType: String,
                            val stream: InputStream?)
