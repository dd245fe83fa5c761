/*
 * Plays a looping test clip as audio input while pressing and releasing push-to-talk on a timer.
 * start stores the context and asset base name, then on an IO thread prepare decodes the
 * length-prefixed Opus asset into a cached big-endian 16-bit PCM file and opens it as stream;
 * started becomes true only once that file is non-empty. A one-second interval drives
 * alternatePttButton, which counts ticks in counter and toggles PTT through PttManager, with
 * pttPressed recording the side it last requested. read serves samples from stream and reopens the
 * cache file at its end, so the clip repeats until stop.
 */
package com.norvivex.flex.service.audio

import android.content.Context
import android.util.Log
import com.norvivex.flex.jni.OpusNative
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.ptt.PttManager
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

class AudioPttAutoTest : IAudioPttAutoTest {

    companion object {
        const val TAG: String = "AudioPttAutoTest"
        const val SAMPLE_RATE: Int = 48000
        /**
         * Bytes in one frame of 16-bit samples: FRAME_SIZE 2880 times 2 bytes is 5760, used for
         * decoded output and for encoder input chunks alike.
         */
        const val BUFFER_SIZE: Int = 5760
        const val FRAME_SIZE: Int = 2880
        const val BITRATE: Int = 128000
        const val ENCODED_FORMAT: String = ".opus"
        const val DECODED_FORMAT: String = ".pcm"
        /**
         * Default length of each PTT phase when start gets a null interval; ticks are one second
         * apart, so this value is a tick count.
         */
        const val INTERVAL_PTT_SECONDS: Long = 5L
    }

    var context: Context? = null
    /**
     * Set only by prepare once a non-empty PCM cache exists; until then alternatePttButton keeps
     * counter at zero and requests nothing.
     */
    private var started: Boolean = false
    /**
     * Reader on the cached PCM file; read replaces it with a fresh one at end of data.
     */
    var stream: InputStream? = null
    /**
     * Resolved on first use; the !! throws if ServiceManagers returns null for PttManager.
     */
    private val pttManager: PttManager by lazy {
        ServiceManagers.get(PttManager::class.java)!!
    }
    /**
     * PTT state this class last requested; it starts released, so the first toggle is a press.
     */
    private val pttPressed = BehaviorSubject.createDefault(false)
    private val dispose = CompositeDisposable()
    private val counter = AtomicLong(0)

    /**
     * Asset base name without extension: .opus is appended for the asset and .pcm for the cache
     * file.
     */
    private var source: String = ""

    /**
     * Clearing dispose first drops the timers of an earlier start, so a repeated start leaves one
     * interval running. Ticks do nothing until prepare sets started.
     */
    fun start(ctx: Context, downInterval: Long?, upInterval: Long?, source: String) {
        Log.i(TAG, "=>start")
        this.source = source
        this.context = ctx

        dispose.clear()

        dispose.add(
            Observable.just(1)
                .observeOn(Schedulers.io())
                .subscribe {
                    prepare()
                }
        )

        dispose.add(Observable.interval(1, TimeUnit.SECONDS)
            .observeOn(Schedulers.io())
            .subscribe { alternatePttButton(
                downInterval ?: INTERVAL_PTT_SECONDS,
                upInterval ?: INTERVAL_PTT_SECONDS
            ) }
        )
    }

    /**
     * Example with down 3 and up 5: the fifth released tick presses and zeroes counter, and the
     * third tick after that releases, giving a 3-second press every 8 seconds. pushDownInterval is
     * how long the button stays down, pushUpInterval how long it stays up.
     */
    private fun alternatePttButton(pushDownInterval: Long, pushUpInterval: Long) {
        if (!started) {
            counter.set(0)
            return
        }

        counter.incrementAndGet()
        if (pttPressed.value == true) {
            if (counter.get() >= pushDownInterval) {
                pttManager.requestPtt(false, 0)
                Log.i(TAG, "alternatePttButton: released")
                counter.set(0)
                pttPressed.onNext(false)
            }
        } else if (pttPressed.value == false) {
            if (counter.get() >= pushUpInterval) {
                pttManager.requestPtt(true, 0)
                Log.i(TAG, "alternatePttButton: pressed")
                counter.set(0)
                pttPressed.onNext(true)
            }
        }
    }

    /**
     * Releases PTT only when PttManager reports a pending request, then clears both subscriptions
     * so no further tick runs, and closes stream.
     */
    fun stop() {
        started = false
        if (pttManager.isPttRequested) {
            pttManager.requestPtt(false, 0)
        }
        dispose.clear()
        stream?.close()

        context = null
        source = ""

        Log.i(TAG, "<=stop")
    }

    override fun isStarted(): Boolean {
        return started
    }

    /**
     * Returns the byte count reported by the stream rather than a sample count, or 0 when no
     * stream is open yet.
     */
    override fun read(audioData: ShortArray?, offsetInShorts: Int, sizeInShorts: Int): Int {
        if (stream == null) {
            Log.d(TAG, "stream == null")
            return 0
        }

        val size = sizeInShorts * 2 // 1 element == is 2 bytes
        // The array is freshly zeroed, so bytes a short read leaves unfilled become silent
        // samples.
        val byteArray = ByteArray(size)
        var read = stream?.read(byteArray, 0, size)
        // At end of file (read returns -1) or on an empty read, the cache file is reopened from
        // its start so playback loops; read then holds the count from the new stream.
        if (read != null && read < 1) {
            Log.d(TAG, "read: reinitializing stream")
            val path = context?.cacheDir?.absolutePath?.let { it + '/'.toString() + toDecodedName(source) }
            val cachedFile = File(path)
            stream?.close()
            stream = FileInputStream(cachedFile)
            read = stream?.read(byteArray, 0, size)
        }

        // The cache holds big-endian shorts as decodeOpusFile writes them; for example bytes 0x01
        // 0x00 become sample 256.
        val toByteBuffer = ByteBuffer.wrap(byteArray).order(ByteOrder.BIG_ENDIAN)
        toByteBuffer.asShortBuffer().get(audioData, offsetInShorts, sizeInShorts)

        return read ?: 0
    }

    /**
     * Decodes only when the cache file is missing or empty, so a later start reuses an earlier
     * decode.
     */
    private fun prepare() {
        Log.i(TAG, "=>prepare")

        val path = context?.cacheDir?.absolutePath?.let { it + '/'.toString() + toDecodedName(source) }
        val cachedFile = File(path)

        if (!cachedFile.exists() || cachedFile.length() == 0L) {
            decodeOpusFile(cachedFile)
        }

        if (cachedFile.exists() && cachedFile.length() > 0L) {
            stream = FileInputStream(cachedFile)
            started = true
            Log.d(TAG, "prepare: isStarted")
        } else {
            Log.d(TAG, "prepare: unable to decode opus file")
        }

        Log.i(TAG, "<=prepare")
    }

    /**
     * Reads the asset as packets, each a 2-byte big-endian length followed by that many encoded
     * bytes, the framing encodeToOpusFile writes. Each decoded packet appends FRAME_SIZE samples,
     * 5760 bytes, to cachedFile.
     */
    private fun decodeOpusFile(cachedFile: File) {
        Log.i(TAG, "=>decodeOpusFile")

        var fileOutputStream: FileOutputStream? = null

        // A missing asset makes open throw IOException and a null context yields null; both end
        // the decode before cachedFile is opened for writing.
        val opusFileInputStream = try {
            context?.assets?.open(toEncodedName(source))
        } catch (e: IOException) {
            null
        }
        if (opusFileInputStream == null) {
            Log.d(TAG, "assets ${toEncodedName(source)} file not found")
            return
        }

        val size = FRAME_SIZE
        val encodedBuffer = ByteArray(size)
        val lengthByteBuffer = ByteArray(2)
        val decodedBuffer = FloatArray(size)
        val byteSize = BUFFER_SIZE
        val decodedByteBuffer = ByteBuffer.allocate(byteSize)
        val handle = OpusNative.DecoderCreate(SAMPLE_RATE)
        try {
            fileOutputStream = FileOutputStream(cachedFile)
            var lengthReadBytes = opusFileInputStream.read(lengthByteBuffer, 0, 2)
            while (lengthReadBytes > 0) {
                val length: Int = ByteBuffer.wrap(lengthByteBuffer).order(ByteOrder.BIG_ENDIAN).short.toInt()
                val readBytes = opusFileInputStream.read(encodedBuffer, 0, length)
                if (readBytes > 0) {
                    OpusNative.DecodeFloat(handle, encodedBuffer, readBytes, decodedBuffer, decodedBuffer.size, 0)
                    // PCM 16 bit signed integer - 2 bytes per sample (float to short)
                    decodedByteBuffer.rewind()
                    for (i in decodedBuffer.indices) {
                        // Clamps, then scales to 16 bits: 0.5f gives 16383, 1.3f clamps to 32767
                        // and -1.0f gives -32767.
                        decodedByteBuffer.putShort((decodedBuffer[i].coerceIn(-1.0f, 1.0f) * Short.MAX_VALUE).toInt().toShort())
                    }
                    // ByteBuffer.allocate is already big-endian, so the order call leaves the
                    // bytes written by putShort unchanged.
                    val decodedArray = decodedByteBuffer.order(ByteOrder.BIG_ENDIAN).array()
                    fileOutputStream.write(decodedArray, 0, decodedArray.size)
                }
                lengthReadBytes = opusFileInputStream.read(lengthByteBuffer, 0, 2)
            }
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "decodeOpusFile: failed: ${e.message}")
            e.printStackTrace()
        } catch (e: Exception) {
            Log.e(TAG, "decodeOpusFile: failed: ${e.message}")
            e.printStackTrace()
        } finally {
            // Runs after success and after a caught failure alike, so the decoder handle is
            // destroyed once the loop ends either way.
            opusFileInputStream.close()
            fileOutputStream?.close()
            OpusNative.DecoderDestroy(handle)
        }

        Log.i(TAG, "<=decodeOpusFile")
    }

    private fun toEncodedName(fileName: String): String { return fileName + ENCODED_FORMAT }
    private fun toDecodedName(fileName: String): String { return fileName + DECODED_FORMAT }

    /**
     * Inverse of decodeOpusFile: reads a raw big-endian 16-bit PCM asset in BUFFER_SIZE chunks,
     * encodes each 2880-sample frame at BITRATE, and writes length-prefixed packets into the app's
     * external files directory.
     */
    private fun encodeToOpusFile(fileNameIn: String, fileNameOut: String) {
        Log.i(TAG, "=>encodeToOpusFile")

        var fileOutputStream: FileOutputStream? = null

        val inputStream = context?.assets?.open(fileNameIn)
        if (inputStream == null) {
            Log.d(TAG, "assets $fileNameIn file not found")
            return
        }

        val opusFile = File(context?.getExternalFilesDir(null)?.absolutePath?.let { it + '/' + fileNameOut })

        val handle = OpusNative.EncoderCreate(SAMPLE_RATE, true, true)
        OpusNative.EncoderSetBitrate(handle, BITRATE)

        val inputBufferByteSize = BUFFER_SIZE
        val inputBuffer = ByteArray(inputBufferByteSize)
        val inputShortBuffer = ShortArray(FRAME_SIZE)
        val outputBufferSize = BUFFER_SIZE
        val outputBuffer = ByteArray(outputBufferSize)
        try {
            fileOutputStream = FileOutputStream(opusFile)
            var readBytes = inputStream.read(inputBuffer)
            while (readBytes > 0) {
                ByteBuffer.wrap(inputBuffer).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get(inputShortBuffer)
                val encodedSize = OpusNative.Encode(handle, inputShortBuffer, inputShortBuffer.size, outputBuffer, outputBufferSize)
                if (encodedSize > 0) {
                    // each packet is prefixed with its 2-byte big-endian length
                    fileOutputStream.write(ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(encodedSize.toShort()).array())
                    fileOutputStream.write(outputBuffer, 0, encodedSize)
                }
                readBytes = inputStream.read(inputBuffer)
            }
            // Flushes the packets before the finally block closes the stream.
            fileOutputStream.flush()
        } catch (e: IllegalArgumentException) {
            Log.d(TAG, "encodeToOpusFile: failed: ${e.message}")
            e.printStackTrace()
        } catch (e: Exception) {
            Log.d(TAG, "encodeToOpusFile: failed: ${e.message}")
            e.printStackTrace()
        } finally {
            inputStream.close()
            fileOutputStream?.close()
            OpusNative.EncoderDestroy(handle)
        }

        Log.i(TAG, "<=encodeToOpusFile")
    }
}
