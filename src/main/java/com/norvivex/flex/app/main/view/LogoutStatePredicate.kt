/*
 * RxJava predicate that passes only IConnectionState.State.Logout, so filtering a state stream
 * with it leaves just logout events.
 */
package com.norvivex.flex.app.main.view

import com.norvivex.flex.service.managers.connection.IConnectionState

import io.reactivex.functions.Predicate

object LogoutStatePredicate: Predicate<IConnectionState.State> {
    override fun test(t: IConnectionState.State): Boolean = t == IConnectionState.State.Logout
}
