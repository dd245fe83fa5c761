/*
 * Switches between the user and training fragments, whose kinds are the two ViewType values;
 * getReceiveFragment supplies them as an RxJava Observable.
 */
package com.norvivex.flex.features.indoor.presentation.interfaces

import io.reactivex.Observable

/**
 * переключение между пользовательским и тренировочным фрагментами
 */
interface ChangeViewCase {

    enum class ViewType {
        INDOOR_USER_FRAGMENT,
        INDOOR_TRAIN_FRAGMENT
    }

    fun showUserFragment()

    fun showTrainFragment()

    fun getReceiveFragment(): Observable<ViewType>
}
