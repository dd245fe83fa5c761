/*
 * Declares a user list view model that also observes the Android lifecycle. It exposes an adapter,
 * Rx streams (an Observable to receive and an Observer to send) for the selected user, the
 * private-mode flag, the multi-check mode and the filter query, and a receive-only Int
 * notification stream. It also offers commands that select the first, next or previous user.
 */
package com.norvivex.flex.features.user_list.model

import androidx.lifecycle.LifecycleObserver
import com.norvivex.flex.features.UserListCheckMode
import com.norvivex.flex.features.user_list.pojo.SelectUser
import io.reactivex.Observable
import io.reactivex.Observer

interface IUserListViewModel : LifecycleObserver
{
    val userListAdapter: UserListAdapter
    
    val receiveUserSelection: Observable<SelectUser>
    
    val sendUserSelection: Observer<SelectUser>
    
    val receiveUserBookPrivateMode: Observable<Boolean>
    
    val receiveNotification: Observable<Int>
    
    val sendUserBookPrivateMode: Observer<Boolean>
    
    val sendUserListMultiCheckMode: Observer<UserListCheckMode>
    
    val receiveUserListMultiCheckMode: Observable<UserListCheckMode>
    
    fun selectFirstUserByDefault()
    
    
    val multiCheckMode: UserListCheckMode
    
    val sendFilterQuery: Observer<String>
    fun ignoreLeadingZeroAtFilter()
    
    fun selectNextUser()
    
    fun selectPreviousUser()
    
    fun selectFirstUser()
    
    fun isUserDigKbEnabled(): Boolean
}
