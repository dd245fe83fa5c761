/*
 * Runs as an RxJava Action that closes the held input stream when invoked; a null stream is
 * skipped by the safe call.
 */
package com.norvivex.flex.features.emc

import android.database.Cursor
import android.net.Uri

import io.reactivex.functions.Action

import java.io.File
import java.io.InputStream

import kotlin.jvm.internal.Ref

class CloseStreamAction(private val cursor: Cursor?,
                        private val inputStream: InputStream?,
                        private val file: File,
                        private val name: Ref.ObjectRef<String?>,
                        private val adapter: NewEmcManagerAdapter,
                        private val description: String,
                        private val deleteAfterUpload: Boolean,
                        private val uri: Uri) : Action {

    override fun run() {
        // An IOException from close propagates out of run, because Action.run is allowed to throw.
        inputStream?.close()
    }

}
