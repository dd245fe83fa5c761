/*
 * Declares named file storage: write an InputStream under a name and get back a Long, look up a
 * stored file's path, and check whether it exists.
 */
package com.norvivex.flex.features.indoor.use_cases.interfaces

import java.io.IOException
import java.io.InputStream

interface FilesRepo {

    @Throws(IOException::class)
    fun writeBytesToFile(inputStream: InputStream, fileName: String): Long

    @Throws(NoSuchFileException::class)
    fun getFilePath(fileName: String): String

    fun isFileObjectExist(fileName: String): Boolean
}
