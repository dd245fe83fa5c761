package com.norvivex.flex.features.remote_picture

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log

import com.google.protobuf.MessageLite
import com.norvivex.flex.Settings
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.NorvivexProtocol.MessageType
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager
import com.norvivex.flex.service.managers.notification.INotificationObserver
import com.norvivex.flex.service.managers.notification.NorvivexNotificationManager
import com.norvivex.flex.service.managers.transfer.TransferManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User

import java.util.concurrent.ConcurrentHashMap

/**
 * Remote pictures between users, carried by PTT server notifications and the file endpoints.
 * A picture master asks a picture provider for a photo of its front or back camera
 * (REMOTE_PICTURE_REQUEST); the provider accepts (by the dialog, or always when so chosen) or
 * declines (REMOTE_PICTURE_ANSWER); on accept it takes the photo, uploads it and tells the master
 * where it lies (REMOTE_PICTURE); the master downloads it and shows RemotePictureReceivedFragment.
 */
class RemotePictureManager(private val context: Context) : IProtocolHandler, INotificationObserver {

    /** Users asked by this device whose answer or picture has not come yet. */
    private val requested = ConcurrentHashMap.newKeySet<Int>()

    /** Requests to this device waiting for the dialog's answer: user id to the camera asked for. */
    private val incoming = ConcurrentHashMap<Int, Boolean>()

    /** The last picture received, as RemotePictureReceivedFragment shows it. */
    var pictureFilePath = ""
    var pictureMime = ""
    var pictureUserName = ""

    private val currentUser: User?
        get() = ServiceManagers.get(UserManager::class.java)?.currentUserNullable

    private fun getUser(userId: Int) = ServiceManagers.get(UserManager::class.java)?.getUser(userId)

    /**
     * Only a picture master may ask, and not itself.
     */
    fun canRequestRemotePicture(userId: Int): Boolean {
        val me = currentUser ?: return false
        return me.id != userId && me.getBooleanConfig(PICTURE_MASTER) && getUser(userId) != null
    }

    fun isRemotePictureRequested(userId: Int): Boolean = requested.contains(userId)

    fun requestRemotePicture(userId: Int, isFront: Boolean) {
        val user = getUser(userId) ?: return
        requested.add(userId)
        send(user, REQUEST, hashMapOf(FRONT to if (isFront) "1" else "0"))
    }

    fun stop() {
        requested.clear()
        incoming.clear()
    }

    override fun getHandledMessageTypes(): Set<MessageType> = emptySet()

    override fun handleMessage(type: MessageType?, msg: MessageLite?) {
    }

    override fun onServerNotificationReceived(type: String?, config: HashMap<String, String>, actor: User?) {
        actor ?: return
        when (type) {
            REQUEST -> onRequest(actor, config[FRONT] == "1", config[TIMEOUT]?.toIntOrNull() ?: 0)
            ANSWER -> if (config[RESULT] != RemotePictureIncomingAcceptDialog.Result.ACCEPT.name) {
                requested.remove(actor.id)
            }
            PICTURE -> if (requested.remove(actor.id)) {
                receive(actor, config[PATH], config[MIME] ?: "image/jpeg")
            }
        }
    }

    override fun onServerNotificationReceived(type: String?, data: ByteArray?, actor: User?) {
    }

    private fun onRequest(master: User, isFront: Boolean, timeout: Int) {
        val me = currentUser
        if (me == null || !me.canRemotePhoto || !master.getBooleanConfig(PICTURE_MASTER)) {
            answer(master, RemotePictureIncomingAcceptDialog.Result.REJECT)
            return
        }
        incoming[master.id] = isFront
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Settings.PREF_REMOTE_CONTROL_VIDEO_ALWAYS, false)) {
            incomingRequestResult(master.id, true, RemotePictureIncomingAcceptDialog.Result.ACCEPT)
            return
        }
        ServiceManagers.get(IFlexDialogManager::class.java)?.addDialog(RemotePictureIncomingAcceptDialog::class.java,
            Bundle().apply {
                putInt(RemotePictureIncomingAcceptDialog.USERID, master.id)
                putInt(RemotePictureIncomingAcceptDialog.TIMEOUT, timeout)
            })
    }

    /**
     * The answer to requests made to this device, from the dialog or the external API. User id 0
     * answers every waiting request. A checked "always" keeps whether such requests are accepted
     * without asking.
     */
    fun incomingRequestResult(userId: Int, always: Boolean, result: RemotePictureIncomingAcceptDialog.Result) {
        if (always) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(Settings.PREF_REMOTE_CONTROL_VIDEO_ALWAYS, result == RemotePictureIncomingAcceptDialog.Result.ACCEPT)
                .apply()
        }
        val ids = if (userId == 0) incoming.keys.toList() else listOf(userId)
        for (id in ids) {
            val isFront = incoming.remove(id) ?: continue
            val master = getUser(id) ?: continue
            answer(master, result)
            if (result == RemotePictureIncomingAcceptDialog.Result.ACCEPT) {
                takePicture(isFront) { jpeg -> upload(master, jpeg) }
            }
        }
    }

    private fun answer(master: User, result: RemotePictureIncomingAcceptDialog.Result) =
        send(master, ANSWER, hashMapOf(RESULT to result.name))

    /**
     * One still picture of the asked camera (the first of that facing, else the first camera).
     */
    private fun takePicture(isFront: Boolean, onJpeg: (ByteArray) -> Unit) {
        val facing = if (isFront) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
        val info = Camera.CameraInfo()
        val count = Camera.getNumberOfCameras()
        if (count == 0) {
            Log.e(TAG, "no camera for a remote picture")
            return
        }
        val id = (0 until count).firstOrNull { Camera.getCameraInfo(it, info); info.facing == facing } ?: 0
        try {
            val camera = Camera.open(id)
            camera.setPreviewTexture(SurfaceTexture(0))
            camera.startPreview()
            camera.takePicture(null, null) { data, cam ->
                cam?.release() ?: camera.release()
                onJpeg(data ?: ByteArray(0))
            }
        } catch (e: RuntimeException) {
            Log.e(TAG, "camera $id: $e")
        }
    }

    private fun upload(master: User, jpeg: ByteArray) {
        val name = "remote_picture_${currentUser?.id}_${System.currentTimeMillis()}.jpg"
        ServiceManagers.get(TransferManager::class.java)?.uploadData(jpeg, "image/jpeg", name,
            object : TransferManager.UploadObserver {
                override fun isSilent() = true
                override fun onFinish(path: String) = send(master, PICTURE, hashMapOf(PATH to path, MIME to "image/jpeg"))
                override fun onError() {
                    Log.e(TAG, "upload of $name failed")
                }
            })
    }

    private fun receive(provider: User, path: String?, mime: String) {
        ServiceManagers.get(TransferManager::class.java)?.downloadFile(path, object : TransferManager.DownloadObserver {
            override fun isSilent() = true
            override fun onFinish(fileName: String, fileMime: String?) {
                pictureFilePath = fileName
                pictureMime = fileMime ?: mime
                pictureUserName = provider.name ?: ""
                ServiceManagers.get(IFlexDialogManager::class.java)?.addDialog(RemotePictureReceivedFragment::class.java)
            }

            override fun onError() {
                Log.e(TAG, "download of $path failed")
            }
        })
    }

    private fun send(user: User, type: String, config: HashMap<String, String>) {
        ServiceManagers.get(NorvivexNotificationManager::class.java)?.sendNotification(user, type, config)
    }

    companion object {
        const val TAG = "RemotePictureManager"
        const val REQUEST = "REMOTE_PICTURE_REQUEST"
        const val ANSWER = "REMOTE_PICTURE_ANSWER"
        const val PICTURE = "REMOTE_PICTURE"
        const val FRONT = "front"
        const val TIMEOUT = "timeout"
        const val RESULT = "result"
        const val PATH = "path"
        const val MIME = "mime"
        const val PICTURE_MASTER = "picture_master"
    }
}
