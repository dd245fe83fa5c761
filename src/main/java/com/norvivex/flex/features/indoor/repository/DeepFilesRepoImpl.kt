package com.norvivex.flex.features.indoor.repository

import android.content.Context
import android.content.res.AssetManager
import com.norvivex.flex.features.indoor.InLog
import com.norvivex.flex.features.indoor.use_cases.interfaces.DeepMapDemoFilesRepo
import com.norvivex.flex.features.indoor.use_cases.interfaces.FilesRepo
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.io.NoSuchFileException

/**
 * Wrapper over [Context] for storing files in the application's files directory (`filesDir`)
 * and for copying demo files from the application's assets.
 * @param   ctx - Application, best of services
 */
class DeepFilesRepoImpl(ctx: Context) : FilesRepo, DeepMapDemoFilesRepo
{
    /**
     * Path to the application's files directory
     */
    @JvmField
    val rootFilePathDash: String

    /**
     * Assets of the application, source of the demo files
     */
    @JvmField
    val assets: AssetManager

    init
    {
        // filesDir is read once here; every file name below is resolved relative to this path.
        rootFilePathDash = ctx.filesDir.toString()
        assets = ctx.assets
    }

    /**
     * Is there a file in the application's files directory
     * @param fileName file name
     * @return Is exist
     */
    override fun isFileObjectExist(fileName: String) : Boolean
    {
        // A SecurityException is logged and reported as false, so false also covers "could not
        // check", not only "absent".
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
     * @param fileName - file name with extension
     * @return absolute path of the file, or an empty string for a blank name
     * @throws NoSuchFileException if there is no file with this name
     */
    @Throws(NoSuchFileException::class)
    override fun getFilePath(fileName: String) : String
    {
        // An empty name would resolve to filesDir itself, which exists, so without this check the
        // directory path would be returned.
        if (fileName.isBlank())
            return ""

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
        // The caller's stream is closed here, so it must not be read again afterwards.
        return try { writeStreamIntoFile(fileName, inputStream) }
        finally { inputStream.close() }
    }

    private fun writeStreamIntoFile(fileName: String, inputStream: InputStream): Long
    {
        try
        {
            val f = File(rootFilePathDash, fileName)
            // Any earlier file with this name is replaced, not appended to.
            f.delete()
            f.createNewFile()
            // use closes the output even when copyTo throws; copyTo returns the number of bytes
            // written.
            return FileOutputStream(f).use { inputStream.copyTo(it, IO_BUFFER_SIZE) }
        }
        catch (e: IOException)
        {
            InLog.log(e)
            // A partly written file is removed so that a later call copies it again.
            File(rootFilePathDash, fileName).delete()
            throw e
        }
        return 0
    }

    companion object {
        /**
         * 4 * 1024 = 4096-byte copy buffer.
         */
        const val IO_BUFFER_SIZE = 4 * 1024
    }


    /**
     * Get full path to a demo file; if it is not in rootFilePathDash yet,
     * it is copied there from the assets folder first
     * @param fileName - file name with extension
     * @return absolute path of the file
     * @throws NoSuchFileException if there is no file with this name
     */
    @Throws(IOException::class)
    override fun getDemoFilePath(fileName: String) : String
    {
        // Copies only when the file is absent, so an existing copy is never refreshed from the
        // assets.
        if (!isFileObjectExist(fileName))
        {
            // use closes the asset stream, which writeStreamIntoFile leaves open; a missing asset
            // makes open throw.
            assets.open(fileName).use {
                writeStreamIntoFile(fileName, it)
            }
        }
        return getFilePath(fileName)
    }
}
