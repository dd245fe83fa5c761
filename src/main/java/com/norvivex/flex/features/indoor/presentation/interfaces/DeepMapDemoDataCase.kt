/*
 * Supplies the demo deep map file path asynchronously as an RxJava Observable.
 */
package com.norvivex.flex.features.indoor.presentation.interfaces

import io.reactivex.Observable

interface DeepMapDemoDataCase {

    fun getDeepMapDemoFilePath(): Observable<String>
}
