/*
 * On a tap, removes the probe held by the user annotation this listener was built with, ignoring
 * the clicked annotation.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import com.prisaza.dm.android.mapsdk.Annotation

class ProbeClickListener(
    private val uAnnot: UserCustomAnnotation,
    private val fragment: UserDeepFragment
) : Annotation.OnAnnotationClickListener {
    override fun onAnnotationClick(annotation: Annotation?) {
        fragment.removeProbe(uAnnot.annotation)
    }
}
