package com.norvivex.flex.features.indoor.repository

import android.content.Context
import com.norvivex.flex.features.indoor.InLog
import com.norvivex.flex.features.indoor.use_cases.interfaces.FilesRepo
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlin.io.NoSuchFileException

/**
 * Class implementing [FilesRepo]
 * @param   ctx - Application, best of services
 */
class FilesRepoImpl(ctx: Context) : FilesRepo
{
    /**
     * Path to the application's files directory
     */
    @JvmField
    val rootFilePathDash: String

    init
    {
        // filesDir is read once; all names are resolved relative to it.
        rootFilePathDash = ctx.filesDir.toString()
    }

    /**
     * Existence check object to file (file or folder)
     * @param fileName file name with extension
     * @return Is exist
     */
    override fun isFileObjectExist(fileName: String) : Boolean
    {
        // true for folders as well as files; a SecurityException is logged and gives false.
        try
        {
            val file = File(rootFilePathDash, fileName)
            return file.exists()
        }
        catch (e: SecurityException) { InLog.log(e) }
        return false
    }

    /**
     * Get full path to file
     * @param fileName file name with extension
     * @return absolute path of the file
     * @throws NoSuchFileException if there is no file with this name
     */
    @Throws(NoSuchFileException::class)
    override fun getFilePath(fileName: String) : String
    {
        // Unlike DeepFilesRepoImpl, an empty name is not checked and resolves to filesDir itself,
        // whose path is then returned.
        val file = File(rootFilePathDash, fileName)

        if (!file.exists())
            throw NoSuchFileException(file)

        return file.absolutePath
    }

    /**
     * Save InputStream in file.
     * @param fileName file name with extension
     * @param inputStream - text in type byte
     * @return Bytes count
     * @throws IOException if the input's [InputStream.read] or the output's [OutputStream.write] throws
     */
    @Throws(IOException::class)
    override fun writeBytesToFile(inputStream: InputStream, fileName: String): Long
    {
        // The caller's stream is always closed here after copying.
        return inputStream.use { writeStreamIntoFile(fileName, it) }
    }

    private fun writeStreamIntoFile(fileName: String, inputStream: InputStream): Long
    {
        try
        {
            return File(rootFilePathDash, fileName).let {
                // Any earlier file with this name is replaced.
                it.delete()
                it.createNewFile()
                it.outputStream().use { out -> inputStream.copyTo(out, IO_BUFFER_SIZE) }
            }
        }
        catch (e: IOException)
        {
            InLog.log(e)
            File(rootFilePathDash, fileName).delete()
            throw e
        }
        return 0
    }

    companion object {
        const val IO_BUFFER_SIZE = 4 * 1024
    }
}
