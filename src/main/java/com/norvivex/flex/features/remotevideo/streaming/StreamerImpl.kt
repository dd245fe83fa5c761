/*
 * Sends start and stop commands to an external webcam app as broadcasts. The target package is
 * looked up once, when the instance is built. start first launches this app's home service and
 * then broadcasts "start". stop only broadcasts "stop". When no installed package matches, no
 * broadcast is sent.
 */
package com.norvivex.flex.features.remotevideo.streaming

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.util.Log
import com.norvivex.flex.utils.Utils

class StreamerImpl(private val context: Context) : Streamer {
	/**
	 * The first installed package whose name contains the mask wins, and null means none matched.
	 * Because the lookup runs only once, an app installed later is not seen by this instance.
	 */
	private val webcamPackageName = (context.packageManager.getInstalledApplications(0) as List<ApplicationInfo>)
			.map { it.packageName }
			.find { it.contains(WEBCAM_PKG_MASK) }

	override fun start() {
		startService()
		val webcamIntent = buildWebcamIntent("start")

		// This runs before the null check, so the log line is written even when nothing is sent.
		Log.d(TAG, "sendBroadcast ${Utils.logIntent(webcamIntent)}")
		if (webcamIntent != null)
			context.sendBroadcast(webcamIntent)
		else
			Log.e(TAG, "Can not find webcam package '$WEBCAM_PKG_MASK' - aborting intent.")
	}

	override fun stop() {
		val intent = buildWebcamIntent("stop")

		// Unlike start, a missing webcam package is ignored here without any log.
		if (intent != null) {
			Log.d(TAG, "sendBroadcast ${Utils.logIntent(intent)}")
			context.sendBroadcast(intent)
		}
	}

	private fun startService() {
		/* start launcher service */
		val i = Intent().apply {
			setAction(Intent.ACTION_MAIN)
			addCategory(Intent.CATEGORY_HOME)
			setPackage(context.getPackageName())
		}

		Utils.startService(context, i)
	}

	private fun buildWebcamIntent(command: String): Intent? {
		if (webcamPackageName == null)
			return null

		return Intent().apply {
			setAction(WEBCAM_INTENT_ACTION)
			putExtra("action", command)
			setPackage(webcamPackageName)
		}
	}

	companion object {
		const val TAG = "StreamerImpl"
		const val WEBCAM_INTENT_ACTION = "com.pas.webcam.CONTROL"
		const val WEBCAM_PKG_MASK = "com.pas.webcam"
	}
}
