/*
 * Bridges a USB Video Class camera into the app's external-camera interface. enable registers a
 * USB monitor, and its listener asks for permission when a device is attached and forwards connect
 * and disconnect events to the inner camera object. That object stores the control block and, once
 * startPreview has been called with a surface, opens the camera, picks a preview size and starts
 * streaming, all on a worker handler thread. Size, surface and preview flags are fields shared
 * between callers and that thread; callers set size and display before startPreview, and tasks
 * queued before the first startPreview do not run because no worker handler exists yet.
 */
package com.norvivex.flex.features.usbcamera

import android.content.Context
import android.graphics.Bitmap
import android.hardware.Camera
import android.hardware.usb.UsbDevice
import android.os.Handler
import android.util.Log
import android.view.Surface
import android.widget.Toast
import com.serenegiant.usb.IFrameCallback
import com.serenegiant.usb.USBMonitor
import com.serenegiant.usb.UVCCamera
import com.serenegiant.utils.HandlerThreadHandler
import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.R
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.utils.runOnMainThread
import com.norvivex.libcapture.INorvivexExternalCamera
import com.norvivex.libcapture.INorvivexExternalCameraStatusCallback
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.math.abs

/**
 * Exposes a USB UVC camera as an INorvivexExternalCamera. It contributes no statuses, actions,
 * drawer entry or protocol handler.
 */
class UsbCameraFeature : IFeature {
    companion object {
        const val TAG = "UsbCameraFeature"
    }

    var context: Context? = null

    override fun <T : Any?> getStatuses(context: T?): List<IStatus<T>> {
        return ArrayList()
    }

    private var eventsFilter: Collection<Event>? = null

    override fun getEventsFilter(): Collection<Event>? = eventsFilter

    override fun getActions(protocolHandler: Any?): List<IAction> {
        return ArrayList()
    }

    var usbMonitor: USBMonitor? = null

    override fun enable(context: Context) {
        Log.i(TAG, "=>enable")
        this.context = context
        usbMonitor = USBMonitor(this.context, usbConnectListener)
        usbMonitor?.register()
        Log.i(TAG, "<=enable")
    }

    override fun disable() {
        Log.i(TAG, "=>disable")
        usbMonitor?.unregister()
        usbMonitor?.destroy()
        usbMonitor = null
        
        // Passing a null control block makes onDisconnect clear the stored block as well as stop
        // the preview and destroy the camera.
        usbExternalCamera.onDisconnect(null, null)
        Log.i(TAG, "<=disable")
    }

    val usbConnectListener = USBConnectListener()

    inner class USBConnectListener : USBMonitor.OnDeviceConnectListener {
        override fun onAttach(device: UsbDevice?) {
            context?.let {
                runOnMainThread {
                    Toast.makeText(
                        it,
                        it.resources.getString(R.string.usb_camera_toast_attached),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            // Once access is granted, the monitor calls onConnect below with the device's control
            // block.
            usbMonitor?.requestPermission(device)
        }

        override fun onDettach(device: UsbDevice?) {
            context?.let {
                runOnMainThread {
                    Toast.makeText(
                        it,
                        it.resources.getString(R.string.usb_camera_toast_detached),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            // Null arguments here, as in disable, clear the stored control block.
            usbExternalCamera.onDisconnect(null, null)
        }

        override fun onConnect(
            device: UsbDevice?,
            ctrlBlock: USBMonitor.UsbControlBlock?,
            createNew: Boolean
        ) {
            usbExternalCamera.onConnect(device, ctrlBlock, createNew)
        }

        override fun onDisconnect(device: UsbDevice?, ctrlBlock: USBMonitor.UsbControlBlock?) {
            // The monitor passes a non-null block here, so the stored block is kept and only the
            // preview and camera are torn down.
            usbExternalCamera.onDisconnect(device, ctrlBlock)
        }

        override fun onCancel(device: UsbDevice?) {
        }
    }

    val usbExternalCamera = USBExternalCamera()

    fun getExternalCamera(): INorvivexExternalCamera {
        return usbExternalCamera
    }

    override fun requestEnable(context: Context): Boolean {
        return true
    }

    override fun getDrawerAction(): IAction? {
        return null
    }

    override fun getProtocolHandler(): IProtocolHandler? {
        return null
    }

    inner class USBExternalCamera : INorvivexExternalCamera {
        /**
         * Guards the camera fields between callers and the worker thread that runs the queued
         * tasks.
         */
        private val lock = Object()
        private var usbCtrlBlock: USBMonitor.UsbControlBlock? = null
        private var usbCamera: UVCCamera? = null
        private var isOpen: Boolean = false
        var width = 640
        var height = 480
        /**
         * Passed as the third argument of setPreviewSize; the last fallback in cameraStartPreview
         * retries with 0 instead.
         */
        var format = 1
        var surface: Surface? = null
        var isPreview: Boolean = false
        var callback: INorvivexExternalCameraStatusCallback? = null
        var workerHandler: Handler? = null
        /**
         * Lets queueEvent run a task inline when it is already on the worker thread.
         */
        var workerThreadID = -1L

        private fun cameraStartPreview() {
            // A quick pre-check; the same conditions are tested again inside the task because they
            // can change before it runs.
            if (!isPreview || surface == null || usbCtrlBlock == null) {
                return
            }
            queueEvent(Runnable {
                synchronized(lock) {
                    Log.i(TAG, "=>cameraStartPreview")
                    var result = 0
                    var error = isPreview.not() || surface == null || usbCtrlBlock == null
                    if (error.not()) {
                        // A new UVCCamera is made only when none is open; if open throws, it is
                        // destroyed and error stays set, which gives result -1.
                        if (usbCamera == null || isOpen.not()) {
                            if (error.not()) {
                                usbCamera = UVCCamera()
                                try {
                                    usbCamera!!.open(usbCtrlBlock)
                                    isOpen = true
                                    error = false
                                } catch (e: UnsupportedOperationException) {
                                    error = true
                                    usbCamera?.destroy()
                                    usbCamera = null
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                    if (error.not()) {
                        var useSize = usbCamera?.supportedSizeList?.find { e ->
                            e.width == width && e.height == height
                        }
                        // For example, a request of 1280x720 (ratio 1.778) with 640x480 and
                        // 1920x1080 supported: 640 is narrower and is skipped, and 1920x1080 has a
                        // difference of 0, below 1.778, so it is chosen. If no size is at least as
                        // wide, the requested size is tried unchanged.
                        if (useSize == null) {
                            // no exact match: pick the size with the closest aspect ratio that is at least as wide
                            val baseZoom = width.toDouble() / height.toDouble()
                            var nearZoom: Double = 0.0
                            usbCamera?.supportedSizeList?.forEach {
                                Log.i(TAG, "cameraStartPreview support ${it.width} ${it.height}")
                                val nextZoom = it.width.toDouble() / it.height.toDouble()
                                if (it.width >= width && abs(baseZoom - nextZoom) < abs(baseZoom - nearZoom)) {
                                    useSize = it
                                    nearZoom = nextZoom
                                }
                            }
                            Log.i(
                                TAG,
                                "cameraStartPreview nearest base=$baseZoom near=$nearZoom result=$useSize"
                            )

                            if (useSize != null) {
                                width = useSize!!.width
                                height = useSize!!.height
                            }
                        }
                        // Fallbacks in order: the chosen size and format, then 640x480 with the
                        // same format, then 640x480 with format 0; if all three fail, the result
                        // is -2.
                        try {
                            usbCamera?.setPreviewSize(width, height, format)
                        } catch (e: IllegalArgumentException) {
                            e.printStackTrace()
                            try {
                                width = 640
                                height = 480
                                usbCamera?.setPreviewSize(width, height, format)
                            } catch (e: IllegalArgumentException) {
                                e.printStackTrace()
                                try {
                                    usbCamera?.setPreviewSize(width, height, 0)
                                } catch (e: IllegalArgumentException) {
                                    e.printStackTrace()
                                    error = true
                                    result = -2
                                }
                            }
                        }
                    }
                    if (error.not()) {
                        usbCamera?.setPreviewDisplay(surface)
                        usbCamera?.startPreview()
                    } else {
                        // Result 0 means the preview started, -1 a missing precondition or a
                        // failed open, and -2 that no preview size was accepted; the callback
                        // receives it in every case.
                        if (result == 0) result = -1
                        context?.let {
                            runOnMainThread {
                                Toast.makeText(
                                    it,
                                    it.resources.getString(R.string.usb_camera_toast_error),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                    Log.i(TAG, "<=cameraStartPreview $width $height $result")
                    callback?.onStatus(result)
                }
            })
        }

        private fun cameraStopPreview() {
            queueEvent({
                synchronized(lock) {
                    // Only a camera that was opened is stopped, so a stop before any start does
                    // nothing.
                    if (isOpen) {
                        usbCamera?.stopPreview()
                    }
                    Log.i(TAG, "<=cameraStopPreview")
                }
            })
        }

        private fun cameraDestroy() {
            queueEvent({
                synchronized(lock) {
                    if (isOpen) {
                        usbCamera?.destroy()
                        isOpen = false
                        // -3 tells the callback the camera was closed; with isOpen false, the next
                        // start builds a new UVCCamera.
                        callback?.onStatus(-3)
                        Log.i(TAG, "<=cameraDestroy")
                    }
                }
            })
        }

        override fun open() {
        }

        fun onConnect(
            device: UsbDevice?,
            ctrlBlock: USBMonitor.UsbControlBlock?,
            createNew: Boolean
        ) {
            synchronized(lock) {
                // Stored under the lock; the preview starts here only if startPreview has already
                // set isPreview and a surface.
                usbCtrlBlock = ctrlBlock
            }
            cameraStartPreview()
        }

        fun onDisconnect(device: UsbDevice?, ctrlBlock: USBMonitor.UsbControlBlock?) {
            Log.i(TAG, "=>onDisconnect $device")
            synchronized(lock) {
                // Only a null block, which disable and onDettach pass, clears the stored block; a
                // monitor disconnect keeps it.
                if (ctrlBlock != null) {
                } else {
                    usbCtrlBlock = null
                }
            }
            cameraStopPreview()
            cameraDestroy()
            Log.i(TAG, "<=onDisconnect")
        }

        override fun isConnected(): Boolean {
            // True once a control block is held, even while the camera is not open or previewing.
            return usbCtrlBlock != null
        }

        override fun takePicture(jpeg: Camera.PictureCallback) {
            // The done flag lets only the first frame become a JPEG; later frames return at once,
            // while the frame callback stays installed.
            var done = false
            usbCamera?.setFrameCallback(object : IFrameCallback {
                override fun onFrame(frame: ByteBuffer?) {
                    if (done) return
                    done = true
                    Log.d(TAG, "=>frameCallback $frame")
                    val bytes = ByteArrayOutputStream()
                    try {
                        val os = BufferedOutputStream(bytes)

                        // RGBX frames have four bytes per pixel, matching ARGB_8888, so at 640x480
                        // the buffer holds 1,228,800 bytes; width and height are the values set
                        // during preview negotiation.
                        val x = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        x.copyPixelsFromBuffer(frame)
                        x.compress(Bitmap.CompressFormat.JPEG, 100, os)
                        x.recycle()
                        os.close()
                    } catch (e: IOException) {
                        Log.e(TAG, "=frameCallback", e)
                    }
                    // Called on the frame callback's thread; after an IOException the array may be
                    // empty or partial.
                    jpeg.onPictureTaken(bytes.toByteArray(), null)
                }
            }, UVCCamera.PIXEL_FORMAT_RGBX)
        }

        override fun setStatusCallback(callback: INorvivexExternalCameraStatusCallback?) {
            this.callback = callback
        }

        /**
         * Only stored; the values take effect on the next cameraStartPreview.
         */
        override fun setPreviewSize(width: Int, height: Int, format: Int) {
            this.width = width
            this.height = height
            this.format = format
        }

        override fun setPreviewDisplay(surface: Surface?) {
            this.surface = surface
        }

        override fun startPreview() {
            if (workerHandler == null) {
                // Created once and reused, and its thread id is recorded for queueEvent's inline
                // check.
                workerHandler = HandlerThreadHandler.createHandler("UsbCameraFeature")
                workerThreadID = workerHandler?.looper?.thread?.id ?: -1L
            }
            isPreview = true
            cameraStartPreview()
        }

        override fun stopPreview() {
            isPreview = false
            cameraStopPreview()
        }

        override fun close() {
            cameraDestroy()
        }

        /**
         * Synchronized on this camera object, which is separate from lock. Any exception,
         * including a null worker handler before the first startPreview, is swallowed, so the task
         * does not run.
         */
        @Synchronized
        private fun queueEvent(task: Runnable?, delayMillis: Long = 0) {
            if (task == null) return
            try {
                workerHandler!!.removeCallbacks(task)
                if (delayMillis > 0) {
                    workerHandler!!.postDelayed(task, delayMillis)
                } else {
                    // Running inline avoids a post, so a task that reaches queueEvent from the
                    // worker thread runs immediately instead of waiting behind queued work.
                    if (workerThreadID == Thread.currentThread().id) {
                        task.run()
                    } else {
                        workerHandler!!.post(task)
                    }
                }
            } catch (e: Exception) {
                // ignore
            }
        }
    }

}
