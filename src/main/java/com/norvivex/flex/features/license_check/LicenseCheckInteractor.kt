/*
 * Declares the license state contract: report OK, or report an error carrying audio; observe the
 * status as Booleans; stop; and supply a PTT observer.
 */
package com.norvivex.flex.features.license_check

import com.norvivex.flex.service.audio.AudioObject
import com.norvivex.flex.service.managers.ptt.IPttObserver
import io.reactivex.Observable

interface LicenseCheckInteractor {

    fun setLicenseStatusOK()
    fun setLicenseStatusError(audio: AudioObject)
    fun getLicenseStatusOkObservable(): Observable<Boolean>
    fun stop()

    fun getPttObserver(): IPttObserver
}
