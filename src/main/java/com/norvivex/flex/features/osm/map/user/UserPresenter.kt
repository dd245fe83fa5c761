/*
 * Tracks where other users are on the map and decides how each one's icon should look, pushing
 * every change to the UsersPresenterListener. Building the presenter registers it for connection
 * and user-manager callbacks. bind then replays cached state and starts a 5-second sweep, GPS
 * listeners, SOS events and a bulk position load that chains into live position events when it
 * ends. Positions are stored in mUsers by user id, and checkUserIcon is recomputed for every
 * notification.
 */
package com.norvivex.flex.features.osm.map.user

import android.annotation.SuppressLint

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType
import com.norvivex.connectiongateway.retrofit.beans.Position
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.share_location.ShareLocationFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.IConnectionObserver
import com.norvivex.flex.service.managers.connection.IConnectionState
import com.norvivex.flex.service.managers.connection.rest.helpers.GatewayHelper
import com.norvivex.flex.service.managers.user.IUserObserver
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.GeoPoint
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.Presenter

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class UserPresenter(
    private var mUserPresenterListener: UsersPresenterListener
) : Presenter(), IUserObserver {

    /**
     * The three results of checkUserIcon: Hidden for users whose config forbids sending GPS or
     * whose position is too old, LastKnown for offline users with a recent position, and Normal
     * otherwise.
     */
    enum class UserIconCondition {
        Normal,
        LastKnown,
        Hidden

    }

    /**
     * Forty seconds in milliseconds (40 000). Offline non-current users whose geo point timestamp
     * is older than this are hidden by checkUserIcon and dropped by checkAllUsers.
     */
    private val timeToRemoveStripped = 40 * 1000L

    private val gatewayHelper = GatewayHelper()
    private val mUserManager: UserManager? = ServiceManagers.get(UserManager::class.java)
    private val mShareLocationFeature = FeatureHelper(ShareLocationFeature::class.java)
    /**
     * ConcurrentHashMap iterators are weakly consistent, so checkAllUsers can remove entries
     * through onUserRemove while it loops without a ConcurrentModificationException.
     */
    private var mUsers: ConcurrentHashMap<Int, User> = ConcurrentHashMap()
    /**
     * A cold interval that ticks every 5 seconds, starting only when initPeriodicCheck subscribes
     * to it.
     */
    private var periodicCheckUsers = Observable.interval(5, TimeUnit.SECONDS)

    /**
     * Counts consecutive failed GPS readings. A value of two or more marks the current user
     * offline.
     */
    private var mInsuccessGeoCount: Int = 0

    /**
     * Observers are registered at construction, so connection and user callbacks can arrive before
     * bind is called.
     */
    init {

        //register ConnectionListener
        ServiceManagers.registerObserver(object : IConnectionObserver {
            override fun onConnectionStateChanged(state: IConnectionState) {
                checkConnectionState(state.state)
            }
        })

        //register UserObserver
        ServiceManagers.registerObserver(this)

    }

    /**
     * Cached users and the current user are replayed first, so the view is filled before any
     * stream starts. Every stream is tied to the view through bindToViewLifecycle.
     */
    fun bind(view: Any) {

        for ((key, user) in mUsers) {
            mUserPresenterListener.onUserUpdate(user, checkUserIcon(user))
        }

        val cUser = mUserManager?.currentUser
        if (cUser != null) {
            mUserPresenterListener.onCurrentUserUpdate(cUser, checkUserIcon(cUser))
        }

        initPeriodicCheck(view)
        initLocationListener(view)
        initEmergencyListener(view)
        loadUsers(view)


    }


    @SuppressLint("CheckResult")
    private fun initPeriodicCheck(view: Any) {
        periodicCheckUsers
            .compose(bindToViewLifecycle(view))
            .subscribe({
                checkAllUsers()
            }, {
                CrashSilentHandler(it)
            })
    }

    /**
     * Any state other than Synchronised marks every cached user offline. Routing through
     * onUserUpdate stamps each geo point with the current time, so the 40-second hide countdown
     * starts at the disconnect.
     */
    private fun checkConnectionState(state: IConnectionState.State) {
        if (state != IConnectionState.State.Synchronised) {
            for ((key, user) in mUsers) {
                user.isOnline = false
                onUserUpdate(user)
            }
        }
    }

    private fun initLocationListener(view: Any) {
        mShareLocationFeature.use(Consumer<ShareLocationFeature> { shareLocation ->
            shareLocation.updateLocationSubject
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToViewLifecycle(view))
                .subscribe({ isGpsCorrect ->
                    if (mInsuccessGeoCount > 100) {
                        // Keeps the counter bounded. Resetting it to 1 means the next failure
                        // brings it to 2, so a long failure streak still reports offline.
                        mInsuccessGeoCount = 1
                    }

                    // One good fix clears the count and marks the user online. One bad fix after a
                    // good one only raises the count to 1, so going offline takes two bad fixes in
                    // a row.
                    if (isGpsCorrect) {
                        mInsuccessGeoCount = 0
                        mUserManager?.currentUser?.isOnline = true
                    } else {
                        mInsuccessGeoCount++
                        if (mInsuccessGeoCount >= 2) {
                            mUserManager?.currentUser?.isOnline = false
                            mUserPresenterListener.onGpsIncorrectData()
                        }
                    }


                    // The current user is pushed after every emission, whether or not isOnline
                    // changed.
                    val currentUser = mUserManager?.currentUser

                    if (currentUser != null) {
                        mUserPresenterListener.onCurrentUserUpdate(currentUser, checkUserIcon(currentUser))
                    }


                }, {
                    // Stream errors count toward the same failure threshold as incorrect fixes.
                    mInsuccessGeoCount++
                    if (mInsuccessGeoCount >= 2) {
                        val currentUser = mUserManager?.currentUser
                        if (currentUser != null) {
                            currentUser.isOnline = false
                            mUserPresenterListener.onCurrentUserUpdate(currentUser, checkUserIcon(currentUser))
                        }
                        mUserPresenterListener.onGpsIncorrectData()
                    }
                    CrashSilentHandler(it)
                })

            // update GPS provider status when it changes
            shareLocation.gpsListener
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToViewLifecycle(view))
                .subscribe {
                    // The GPS provider state sets isOnline directly and leaves mInsuccessGeoCount
                    // unchanged.
                    mUserManager?.currentUser?.let { cur ->
                        cur.isOnline = it
                        mUserPresenterListener.onCurrentUserUpdate(cur, checkUserIcon(cur))
                    }
                }
        }, Consumer { CrashSilentHandler(it) })
    }

    @SuppressLint("CheckResult")
    private fun initEmergencyListener(view: Any) {
        gatewayHelper.emergencyEvents()
            .compose(bindToViewLifecycle(view))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Get user.
                var user: User? = null

                // Only SOS events resolve a user. Other event types update nothing.
                if (it.type == EmergencyEventType.SOS) {
                    user = it.userId?.let { userId -> mUserManager?.getUser(userId.toInt()) }
                }

                // Update user and notify listener.
                if (user != null) {
                    // Coordinates are stored in millionths of a degree, for example 52.123456
                    // becomes 52123456, truncated toward zero by toInt. The timestamp is the time
                    // the event was received.
                    user.geoPoint =
                        GeoPoint((it.gps.lat * 1E6).toInt(), (it.gps.lon * 1E6).toInt(), Date().time)
                    mUsers[user.id] = user
                    mUserPresenterListener.onUserUpdate(user, checkUserIcon(user))
                }
            }
    }

    @SuppressLint("CheckResult")
    private fun loadUsers(view: Any) {
        // switchMap drops any unfinished positions request whenever wt emits again.
        gatewayHelper.wt()
            .compose(bindToViewLifecycle(view))
            .switchMap { it.mapRequests.positions() }
            .map { it.positions }
            .doOnTerminate(object : Action {
                // Live events start only after the bulk load has been applied, or after it has
                // failed.
                override fun run() {
                    // Live position events are subscribed once the bulk load ends, whether it
                    // completes or fails.
                    subscribeOnUsersPositions(view);
                }
            })
            .subscribe({ positions ->
                updateUsersByPositions(positions)
            }, {
                CrashSilentHandler(it)
            })
    }

    @SuppressLint("CheckResult")
    private fun subscribeOnUsersPositions(view: Any){
        gatewayHelper.wt()
            .compose(bindToViewLifecycle(view))
            .switchMap {
                it.eventsRepository.getPositionEvents()
            }
            .subscribe({ position ->
                updateUserByPosition(position)
            }, {
                CrashSilentHandler(it)
            })
    }

    private fun updateUserByPosition(position: Position){

        // Positions for ids the user manager does not know are ignored.
        val user = mUserManager?.getUser(position.userId)

        if (user != null) {
            // timePassed is subtracted from the current millisecond clock, so a timePassed of 3000
            // dates the fix 3 seconds ago.
            user.geoPoint = GeoPoint(
                (position.lat * 1E6).toInt(),
                (position.lon * 1E6).toInt(),
                System.currentTimeMillis() - position.timePassed
            )
            // Apart from SOS events, this is the only place users enter mUsers.
            mUsers[position.userId] = user
            mUserPresenterListener.onUserUpdate(user, checkUserIcon(user))
        }
    }

    private fun updateUsersByPositions(positions: List<Position>){

        // The bulk list is applied only while the cache is empty, so it never replaces positions
        // that are already cached.
        if(mUsers.isEmpty()){
            for (position in positions){
                updateUserByPosition(position);
            }
        }

    }

    /**
     * Left empty because users are added to mUsers only once they have a position.
     */
    override fun onUserAdd(user: User?) {

    }


    override fun onUserUpdate(user: User?) {
        if (user == null) return
        // Users not yet in mUsers are ignored. For known users, the cached geo point replaces the
        // one on the incoming object.
        if (mUsers.containsKey(user.id)) {
            mUsers[user.id]?.geoPoint?.let {
                user.geoPoint = it
            }

            // An offline update restamps the position with the current time, which restarts the
            // 40-second window.
            if (!user.isOnline) {
                user.geoPoint?.let {
                    it.setTimestamp(Date().time)
                }
            }
            mUsers[user.id] = user
            mUserPresenterListener.onUserUpdate(user, checkUserIcon(user))
        }
    }

    override fun onUserRemove(user: User?) {
        if (user == null) return
        // The listener is notified only when an entry was actually removed, so a repeated removal
        // produces one notification.
        if (mUsers.remove(user.id) !== null) {
            mUserPresenterListener.onUserRemove(user, checkUserIcon(user))
        }
    }

    override fun onListUpdated() {

    }

    override fun onCurrentUserUpdate() {

        val cUser = mUserManager?.currentUser
        if (cUser != null) {
            mUserPresenterListener.onCurrentUserUpdate(cUser, checkUserIcon(cUser))
        }

    }


    /**
     * Runs every 5 seconds. For example, an offline user whose position is 41 seconds old is
     * removed, so removal can lag the threshold by up to one tick.
     */
    private fun checkAllUsers() {

        for ((key, user) in mUsers) {
            if (user.isOnline) {
                continue
            }

            if (user.geoPoint == null) {
                continue
            }

            val timePastSinceLastUpdateOfUser = System.currentTimeMillis() - user.geoPoint!!.timestamp
            if (timePastSinceLastUpdateOfUser > timeToRemoveStripped) {
                onUserRemove(user)
            }

        }

    }


    /**
     * The checks are order-sensitive: the forbidden flag first, then the offline age, then the
     * current user, then the per-user timeout.
     */
    internal fun checkUserIcon(user: User): UserIconCondition {


        // A config value of "1" hides any non-current user, whatever its position.
        if (!user.isCurrent && user.getConfig("forbidden_to_send_gps") == "1") {
            return UserIconCondition.Hidden;
        }


        if (!user.isOnline && !user.isCurrent && user.getGeoPoint() != null) {

            val timePastSinceUpdate = System.currentTimeMillis() - user.geoPoint!!.timestamp

            if (timePastSinceUpdate > timeToRemoveStripped) {
                return UserIconCondition.Hidden
            } else {
                return UserIconCondition.LastKnown
            }
        }

        // The current user is never hidden. It shows Normal when online and LastKnown when
        // offline.
        if (user.isCurrent) {
            return if (user.isOnline) UserIconCondition.Normal else UserIconCondition.LastKnown
        }

        // Online non-current users are hidden once their position is older than slTimeToRemove,
        // compared in milliseconds. Users with no geo point fall through to Normal.
        if (!user.isCurrent && user.getGeoPoint() != null) {
            val timePastSinceUpdate = System.currentTimeMillis() - user.geoPoint!!.timestamp
            if (timePastSinceUpdate > user.slTimeToRemove) {
                return UserIconCondition.Hidden
            }
        }

        return UserIconCondition.Normal
    }

}
