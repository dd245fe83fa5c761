package com.norvivex.connectiongateway.retrofit

/**
 * event for track download progress params
 */
interface OnProgressDownloadListener {
    // Update Progress of download file
    fun onProgressDownloadUpdate(percent:Int);
}
