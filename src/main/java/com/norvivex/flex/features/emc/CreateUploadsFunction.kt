/*
 * Turns an upload response into a one-element list of Upload entries. Each entry pairs the
 * returned token with the current file name, the given type and _description.
 */
package com.norvivex.flex.features.emc

import android.database.Cursor
import android.net.Uri

import com.norvivex.connectiongateway.retrofit.beans.Upload
import com.norvivex.connectiongateway.retrofit.beans.UploadFileResponse

import io.reactivex.functions.Function

import java.io.File
import java.io.InputStream

import kotlin.jvm.internal.Ref

class CreateUploadsFunction(private val type: String,
                            private val _description: String,
                            private val cursor: Cursor?,
                            private val inputStream: InputStream?,
                            private val file: File,
                            private val name: Ref.ObjectRef<String?>,
                            private val adapter: NewEmcManagerAdapter,
                            private val description: String,
                            private val deleteAfterUpload: Boolean,
                            private val uri: Uri) : Function<UploadFileResponse, List<Upload>> {

    /**
     * Reads name.element when apply runs, not when the object is built. A name stored into the
     * shared ObjectRef after construction, but before the response arrives, is therefore the one
     * used.
     */
    override fun apply(t: UploadFileResponse): List<Upload> {
        val uploads = ArrayList<Upload>()
        val uploadInfo = t.uploadInfo
        // A null name becomes an empty string. For example, a null name with type "doc" gives
        // Upload(token, "", "doc", _description). The separate description field does not take
        // part here.
        uploads.add(Upload(uploadInfo.token, name.element ?: "", this@CreateUploadsFunction.type, _description))
        return uploads
    }

}
