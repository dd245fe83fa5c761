/*
 * Contract for views that receive errors already converted to business throwables.
 */
package com.norvivex.flex.utils.base

import com.norvivex.flex.utils.errors.BaseBusinessThrowable

interface BaseView {

    fun onError(error: BaseBusinessThrowable)

}
