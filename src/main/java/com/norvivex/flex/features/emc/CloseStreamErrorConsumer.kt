/*
 * An RxJava error Consumer that closes the held input stream when a Throwable arrives, so a
 * pipeline that fails does not leave the stream open.
 */
package com.norvivex.flex.features.emc

import android.database.Cursor
import android.net.Uri

import io.reactivex.functions.Consumer

import java.io.File
import java.io.InputStream

import kotlin.jvm.internal.Ref

class CloseStreamErrorConsumer(private val cursor: Cursor?,
                               private val inputStream: InputStream?,
                               private val file: File,
                               private val name: Ref.ObjectRef<String?>,
                               private val adapter: NewEmcManagerAdapter,
                               private val description: String,
                               private val deleteAfterUpload: Boolean,
                               private val uri: Uri) : Consumer<Throwable> {

    /**
     * The error itself is neither inspected nor rethrown. Only the stream is closed, and a null
     * stream is skipped.
     */
    override fun accept(error: Throwable) {
        inputStream?.close()
    }

}
