/*
 * Shows a non-cancelable dialog for a received picture, using the file path, MIME type and sender
 * name stored on the feature's manager. If any of these is empty, the dialog logs, shows a toast
 * and removes itself. Otherwise the positive button opens the file in an external viewer through a
 * FileProvider content URI, and the negative button just closes the dialog. Every path ends in
 * finishFragment, which asks the dialog manager to remove this dialog.
 */
package com.norvivex.flex.features.remote_picture

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.FileProvider

import com.norvivex.flex.R
import com.norvivex.flex.app.YesNoEditDialogFragment
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager

import java.io.File

class RemotePictureReceivedFragment : YesNoEditDialogFragment() {

    companion object {
        const val TAG = "RemotePictureReceivedF"
    }

    private val featureHelper = FeatureHelper(RemotePictureFeature::class.java)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState).apply {

            featureHelper.use { feature ->
                if (activity == null) {
                    // Throws when the fragment is not attached to an activity, because the later
                    // steps need it for strings, toasts and starting the viewer.
                    throw IllegalStateException("No activity context in 'RemotePictureReceivedFragment'")
                }
                val pictureFilePath = feature.manager.pictureFilePath
                val pictureMime = feature.manager.pictureMime
                val pictureUserName = feature.manager.pictureUserName

                if (pictureFilePath == "" || pictureMime == "" || pictureUserName == "") {
                    Log.d(TAG, "One of the picture params missed.")
                    if (activity != null) {
                        Toast.makeText(activity, "One of the picture params missed.", Toast.LENGTH_LONG).show()
                    }
                    finishFragment()
                    // Leaves only the use lambda, so no title or buttons are set up on a dialog
                    // that is already being removed.
                    return@use
                }

                isCancelable = false
                addTitle(R.string.remote_picture_dialog_title)
                addIcon(R.drawable.ic_remote_picture)
                enableEdit(false)
                // Fills the sender's name into the resource string's format placeholder.
                addHint(
                    String.format(
                        activity!!.getString(R.string.remote_picture_received_from),
                        pictureUserName
                    )
                )
                // Captures path and MIME now, so a later change to the manager's fields does not
                // alter what the button opens.
                val btnPositiveListener = PositiveClickAction(pictureFilePath, pictureMime)

                val btnNegativeListener = View.OnClickListener {
                    finishFragment()
                }

                setBtnPositive(R.string.lone_worker_yes, btnPositiveListener)
                setBtnNegative(android.R.string.no, btnNegativeListener)
            }
        }
    }

    inner class PositiveClickAction(val filePath: String, val mime: String) : View.OnClickListener {
        override fun onClick(v: View?) {
            val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // filePath is joined to the public Downloads directory, so a value such as a.jpg
            // resolves to Downloads/a.jpg.
            val file = File(path, filePath)
            // The authority is the package name plus .provider. FileProvider throws
            // IllegalArgumentException if the file lies outside that provider's configured paths.
            val uri = FileProvider.getUriForFile(activity!!, "${activity!!.packageName}.provider", file)
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            // Lets the receiving viewer read the content URI without storage permission of its
            // own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(uri, mime)
            // When no app can view the type, a toast explains it. The dialog is closed either way.
            try {
                activity!!.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(activity, R.string.errors_no_pictures_app,Toast.LENGTH_LONG).show()
            }
            finishFragment()
        }
    }

    private fun finishFragment() = ServiceManagers.get(IFlexDialogManager::class.java)
        ?.removeDialog(RemotePictureReceivedFragment::class.java)
}
