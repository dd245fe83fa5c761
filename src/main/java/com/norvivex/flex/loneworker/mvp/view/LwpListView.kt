/*
 * View contract that receives a batch of emergency events to add to its list.
 */
package com.norvivex.flex.loneworker.mvp.view

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventData
import com.norvivex.flex.utils.base.BaseView

interface LwpListView : BaseView {

    fun addEvents(emergencyEvents: Collection<EmergencyEventData>)

}
