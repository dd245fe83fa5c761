/*
 * Declares the user service contract: lookup by user id or by session, the user list and a
 * comparator for it, the current and selected user, and Observable streams for the current user,
 * its phone, email and SMS phone, and filtered config updates. It extends IServiceManager, and the
 * current user can be followed either through registered listeners or through an Observable.
 */
package com.norvivex.flex.service.managers.user

import com.norvivex.flex.service.managers.IServiceManager
import com.norvivex.flex.service.model.User
import io.reactivex.Observable
import java.util.Comparator

interface UserManager : IServiceManager {

    fun getUser(usrId: Int): User?

    fun getOnlineUser(session: Int): User?

    val users: List<User>

    /**
     * Non-null, unlike currentUserNullable below, which may return null and is the one to use
     * where that case must be handled.
     */
    val currentUser: User

    var userDisplayingState: Boolean

    var selectedUser: User?

    fun getUserConfigUpdateSubject(filter: String): Observable<Triple<Int, String, String>>

    val comparator: Comparator<User>

    fun reportUserStatusUpdate(usrId: Int)

    fun currentUserObservable(): Observable<User>

    val currentUserNullable: User?

    fun addCurrentUserListener(currentUserListener: CurrentUserListener)

    fun removeCurrentUserListener(currentUserListener: CurrentUserListener)

    val currentUserTelephone: String

    val currentUserEmail: String

    val currentUserSmsPhone: String

    val currentUserPhoneSubject: Observable<String>

    val currentUserEmailSubject: Observable<String>

    val currentUserSmsPhoneSubject: Observable<String>
}
