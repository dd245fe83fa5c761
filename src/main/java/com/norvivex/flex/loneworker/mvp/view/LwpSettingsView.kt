/*
 * View contract that receives a user's lone-worker properties together with an integer state.
 */
package com.norvivex.flex.loneworker.mvp.view

import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties
import com.norvivex.flex.utils.base.BaseView

interface LwpSettingsView : BaseView {

    fun updateSettings(lwpUser: LwpUserProperties, lwpState: Int)

}
