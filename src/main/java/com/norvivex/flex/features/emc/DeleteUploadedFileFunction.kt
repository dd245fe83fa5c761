/*
 * A pass-through step in an RxJava chain. Once an upload response arrives, it deletes the local
 * file, optionally deletes the source behind uri, and returns the response unchanged.
 */
package com.norvivex.flex.features.emc

import android.database.Cursor
import android.net.Uri

import com.norvivex.connectiongateway.retrofit.beans.UploadFileResponse

import io.reactivex.functions.Function

import java.io.File
import java.io.InputStream

import kotlin.jvm.internal.Ref

class DeleteUploadedFileFunction(private val cursor: Cursor?,
                                 private val inputStream: InputStream?,
                                 private val file: File,
                                 private val name: Ref.ObjectRef<String?>,
                                 private val adapter: NewEmcManagerAdapter,
                                 private val description: String,
                                 private val deleteAfterUpload: Boolean,
                                 private val uri: Uri) : Function<UploadFileResponse, UploadFileResponse> {

    override fun apply(t: UploadFileResponse): UploadFileResponse {
        // The boolean result of delete is ignored, so a missing file or one that cannot be deleted
        // does not stop the chain.
        file.delete()
        // Deletion of the source is handed to the adapter and happens only when deleteAfterUpload
        // is true.
        if (deleteAfterUpload) {
            adapter.deleteSourceFile(uri)
        }
        return t
    }

}
