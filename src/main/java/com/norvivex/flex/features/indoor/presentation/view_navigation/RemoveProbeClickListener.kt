/*
 * On a tap, removes the probe annotation given at construction, ignoring the annotation the click
 * delivers.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import com.prisaza.dm.android.mapsdk.Annotation

class RemoveProbeClickListener(
    private val probe: Annotation,
    private val fragment: UserDeepFragment
) : Annotation.OnAnnotationClickListener {

    override fun onAnnotationClick(a: Annotation?) {
        fragment.removeProbe(probe)
    }

}
