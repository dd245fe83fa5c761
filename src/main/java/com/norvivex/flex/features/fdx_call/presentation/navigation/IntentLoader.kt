/*
 * Turns a fully qualified class name into an explicit intent aimed at the fixed package, first
 * checking with Class.forName that the class can be loaded in this process.
 */
package com.norvivex.flex.features.fdx_call.presentation.navigation

import android.content.Intent

const val PACKAGE_NAME = "com.norvivex.flex.airsys"

fun intentTo(className: String): Intent {
    return Intent(Intent.ACTION_VIEW)
        .setClassName(PACKAGE_NAME, className)
}

fun String.loadIntentOrNull(): Intent? {
    return try {
        Class.forName(this)
        intentTo(this)
    } catch (e: ClassNotFoundException) {
        // The class is not available in this build
        null
    }
}
