/*
 * Declares a lookup from a demo file name to a path string, declared to throw NoSuchFileException
 * or IOException.
 */
package com.norvivex.flex.features.indoor.use_cases.interfaces

import java.io.IOException

interface DeepMapDemoFilesRepo {

    @Throws(NoSuchFileException::class, IOException::class)
    fun getDemoFilePath(fileName: String): String
}
