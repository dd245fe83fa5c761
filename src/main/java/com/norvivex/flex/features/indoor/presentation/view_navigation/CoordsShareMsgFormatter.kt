/*
 * Turns a user annotation into share text of its title and subtitle, comma-separated inside
 * parentheses.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

object CoordsShareMsgFormatter : (UserCustomAnnotation) -> String {
    override fun invoke(annotation: UserCustomAnnotation): String {
        return "(${annotation.annotation.title}, ${annotation.annotation.subtitle})"
    }

}
