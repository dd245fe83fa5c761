/*
 * One transformer type that works with both Observable.compose and Single.compose.
 */
package com.norvivex.flex.utils

import io.reactivex.ObservableTransformer
import io.reactivex.SingleTransformer

interface LifecycleTransformer<T> : ObservableTransformer<T,T>, SingleTransformer<T,T>
