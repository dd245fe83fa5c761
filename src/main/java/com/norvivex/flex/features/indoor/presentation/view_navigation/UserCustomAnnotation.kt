/*
 * Pairs an Annotation with a UserDeepMapMapkerView, both held in reassignable properties.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import com.prisaza.dm.android.mapsdk.Annotation

class UserCustomAnnotation(var annotation: Annotation, var markerView: UserDeepMapMapkerView)
