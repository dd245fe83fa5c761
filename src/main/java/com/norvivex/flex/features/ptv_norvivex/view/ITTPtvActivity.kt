/*
 * Declares the single finish call that an implementing screen must provide.
 */
package com.norvivex.flex.features.ptv_norvivex.view

interface ITTPtvActivity {
    fun finish()
}
