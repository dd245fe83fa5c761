/*
 * Maps a GatewayRepository to an upload of the held input stream. The result is the response as an
 * Observable of String, which is the input type ParseUploadResponseFunction accepts.
 */
package com.norvivex.flex.features.emc

import android.database.Cursor
import android.net.Uri

import com.norvivex.connectiongateway.retrofit.GatewayRepository
import com.norvivex.flex.Settings

import io.reactivex.Observable
import io.reactivex.functions.Function

import java.io.File
import java.io.InputStream

import kotlin.jvm.internal.Ref

class UploadFileSimpleFunction(private val cursor: Cursor?,
                               private val inputStream: InputStream?,
                               private val file: File,
                               private val name: Ref.ObjectRef<String?>,
                               private val adapter: NewEmcManagerAdapter,
                               private val description: String,
                               private val deleteAfterUpload: Boolean,
                               private val uri: Uri) : Function<GatewayRepository, Observable<String>> {

    override fun apply(t: GatewayRepository): Observable<String> {
        // The base URL is read from Settings on each apply, so a changed service URL applies to
        // the next upload. A base of X gives X/api/emc/uploads.json.
        val serviceUrl = Settings(adapter.context).getServiceUrl()
        // The stream is passed as it is and may be null; this step does not close it.
        return t.uploadFileSimple("$serviceUrl/api/emc/uploads.json", inputStream)
    }

}
