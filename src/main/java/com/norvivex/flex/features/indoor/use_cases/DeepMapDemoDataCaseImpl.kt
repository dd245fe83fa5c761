/*
 * Looks up the path of the bundled DeepMap.zip demo file through the repository and wraps it in an
 * Observable.
 */
package com.norvivex.flex.features.indoor.use_cases

import com.norvivex.flex.features.indoor.presentation.interfaces.DeepMapDemoDataCase
import com.norvivex.flex.features.indoor.use_cases.interfaces.DeepMapDemoFilesRepo
import com.norvivex.flex.utils.CrashSilentHandler

import io.reactivex.Observable

internal class DeepMapDemoDataCaseImpl(private val deepFilesRepo: DeepMapDemoFilesRepo)
    : DeepMapDemoDataCase {

    override fun getDeepMapDemoFilePath(): Observable<String> {
        // The repository is called right away, not on subscription, so this catch sees its
        // failures; they go to CrashSilentHandler, and an empty string is emitted instead of an
        // error.
        return try {
            Observable.just(
                deepFilesRepo.getDemoFilePath(DEEPMAP_ASSET_FILENAME)
            )
        } catch (e: Exception) {
            CrashSilentHandler(e)
            Observable.just("")
        }
    }

    companion object {
        const val DEEPMAP_ASSET_FILENAME = "DeepMap.zip"
    }
}
