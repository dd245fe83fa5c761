/*
 * Holds the client-side state of one channel: its identity, tree placement, permission bits, a
 * string config map and a parsed dynamic call. Derived properties read the config map, the
 * permission mask and the shared UserManager, and putConfig is the only place that fills
 * activeCall from config. Instances sort by position, name, then id, compare equal by id alone,
 * and cross a Parcel with only their structural fields.
 */
package com.norvivex.flex.service.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.user.UserManager
import io.reactivex.Observable
import io.reactivex.functions.Predicate

class Channel() : Parcelable, Comparable<Channel> {

    var removed: Boolean = false
    var id: Int = 0
    var name: String? = null
    var userCount: Int = 0
    var isCurrent: Boolean = false
    var isHasParent: Boolean = false
    var isHasPosition: Boolean = false
    var parent: Int = 0
    var position: Int = 0

    // Misc channel info
    var isEmergency: Boolean = false
    var emergencyUserId: Int = 0
    var activeCall: DynamicCall? = null
    var isActivityMissed: Boolean = false

    var isNoPttQueue: Boolean = false
    var isMuted: Boolean = false
    /**
     * Reads as false whenever isMuted is set, even if true was stored, and the stored value comes
     * back once unmuted.
     */
    var isListening: Boolean = false
        get() = field && !isMuted
        set(listening) {
            field = listening
        }
    /**
     * Any assignment, including 0, also sets hasRequestedPermissions, which otherwise stays false.
     */
    var permissions: Int = 0
        set(value) {
            field = value
            hasRequestedPermissions = true
        }
    var hasRequestedPermissions: Boolean = false

    /**
     * Masks within permissions: enter is bit 2 (value 4) and listen is bit 4 (value 16), so with
     * permissions = 20 both canEnter and canListen are true and isHidden is false.
     */
    private val PERMISSION_ENTER = 1 shl 2
    private val PERMISSION_LISTEN = 1 shl 4

    /**
     * Free-form settings; isDynamic and isBridge only test whether a key is present.
     */
    private val mConfig: HashMap<String, String> = HashMap()

    var talkingUser : User? = null

    /**
     * Counts users from UserManager who are in this channel, are online and lack a service_user
     * config of "1". The stream is consumed synchronously, and any error yields 0. Throws
     * NullPointerException if UserManager is not registered.
     */
    val visibleUserCount: Int
        get() {
            val userManager = ServiceManagers.get(UserManager::class.java)
                    ?: throw NullPointerException()

            val count = Observable.fromIterable(userManager.users)
                    .filter(object: Predicate<User> {
                        override fun test(user: User): Boolean {
                            return user.channel != null &&
                                    id == user.channel!!.id &&
                                    user.isOnline &&
                                    "1" != user.getConfig("service_user")
                        }
                    })
                    .count()
                    .onErrorReturnItem(0L)
                    .blockingGet()
            if (count in Int.MIN_VALUE..Integer.MAX_VALUE) {
                return count.toInt()
            }
            return 0
        }

    val isHidden: Boolean
        get() = permissions and PERMISSION_ENTER == 0

    val isDynamic: Boolean
        get() = mConfig.containsKey("dynamic_call_config")

    val isBridge: Boolean
        get() = mConfig.containsKey("br")

    val isActiveCall: Boolean
        get() = activeCall != null

    /**
     * False when there is no active call; otherwise true only if the current user's id is among
     * the call's resolvable users.
     */
    val isActiveCallMember: Boolean
        get() = activeCall?.getUsers()?.
                        find{ it.id == (ServiceManagers
                                .get(UserManager::class.java)
                                ?: throw NullPointerException()).currentUser.id } != null

    constructor(parcel: Parcel) : this() {
        readFromParcel(parcel)
    }

    fun canEnter(): Boolean {
        return permissions and PERMISSION_ENTER > 0
    }

    fun canListen(): Boolean {
        return permissions and PERMISSION_LISTEN > 0
    }

    fun getConfig(key: String): String? {
        return mConfig[key]
    }

    fun putConfig(key: String, value: String) {
        mConfig[key] = value
        // activeCall is replaced only for this key and only when the name starts with one of the
        // three call prefixes; other channels keep the JSON unparsed, and removeConfig leaves
        // activeCall as it is.
        if ("dynamic_call_config" == key &&
                ((name != null && name!!.startsWith("fdx call #"))
                || (name != null && name!!.startsWith("ptv call #"))
                || (name != null && name!!.startsWith("video call #")))) {
            activeCall = Gson().fromJson(mConfig[key], DynamicCall::class.java)
        }
    }

    fun removeConfig(key: String) {
        mConfig.remove(key)
    }

    fun keySet(): Set<String> {
        return mConfig.keys
    }

    /**
     * Identity is the id alone, so instances with different names or state are equal, and hashCode
     * agrees.
     */
    override fun equals(obj: Any?): Boolean {
        return obj is Channel && obj.id == id
    }

    override fun hashCode(): Int {
        return id
    }

    override fun toString(): String {
        return "Channel [id=$id, name=$name, userCount=$userCount]"
    }

    /**
     * Orders by position, then name, then id. For example, positions 2 and 5 give -3, so the first
     * sorts earlier. If the other name is null, the names count as equal and the id decides.
     */
    override fun compareTo(another: Channel): Int {
        val positionCompare = position - another.position
        if (positionCompare == 0) {
            if (name == null) {
                throw NullPointerException()
            }
            if (name == null) {
                throw NullPointerException()
            }
            val nameCompare = name!!.compareTo(another.name ?: name!!)
            if (nameCompare == 0) {
                return id - another.id
            }
            return nameCompare
        }
        return positionCompare
    }

    override fun describeContents(): Int = 0

    /**
     * Config, permissions, flags, activeCall and talkingUser are not written, so a channel read
     * back has defaults for them. The write order must match readFromParcel field for field.
     */
    override fun writeToParcel(dst: Parcel, flags: Int) {
        dst.writeInt(0)
        dst.writeInt(id)
        dst.writeString(name)
        dst.writeInt(userCount)
        dst.writeInt(if (isHasParent) 1 else 0)
        dst.writeInt(if (isHasPosition) 1 else 0)
        dst.writeInt(parent)
        dst.writeInt(position)
    }

    private fun readFromParcel(src: Parcel) {
        // skip the leading int written by writeToParcel
        src.readInt()
        id = src.readInt()
        name = src.readString()
        userCount = src.readInt()
        isHasParent = src.readInt() == 1
        isHasPosition = src.readInt() == 1
        parent = src.readInt()
        position = src.readInt()
    }

    companion object CREATOR : Parcelable.Creator<Channel> {
        override fun createFromParcel(parcel: Parcel): Channel {
            return Channel(parcel)
        }

        override fun newArray(size: Int): Array<Channel?> {
            return arrayOfNulls(size)
        }
    }


}
