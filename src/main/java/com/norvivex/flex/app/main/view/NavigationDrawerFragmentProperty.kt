/*
 * A Kotlin property reference, written out by hand, that is bound to one MainDrawerActivity and
 * exposes its mNavigationDrawerFragment field. get and set cast the bound receiver back to the
 * activity and read or write the field directly. The name, owner class and JVM getter signature
 * describe that property to reflection, so callers treating it as a KMutableProperty0 see
 * mNavigationDrawerFragment.
 */
package com.norvivex.flex.app.main.view

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class NavigationDrawerFragmentProperty(activity: MainDrawerActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? = (receiver as MainDrawerActivity).mNavigationDrawerFragment
    /**
     * The value is cast to NavigationDrawerFragment?, so a non-null value of any other type throws
     * ClassCastException.
     */
    override fun set(value: Any?) { (receiver as MainDrawerActivity).mNavigationDrawerFragment = value as NavigationDrawerFragment? }
    override fun getName(): String = "mNavigationDrawerFragment"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(MainDrawerActivity::class.java)
    override fun getSignature(): String = "getMNavigationDrawerFragment()Lcom/norvivex/flex/app/main/view/NavigationDrawerFragment;"
}
