/*
 * Immutable user snapshot of name, alias, group id, id and online flag, with a check for whether a
 * newer snapshot differs.
 */
package com.norvivex.flex.service.api;

public class ApiUser {
    public final String mName;
    public final String mAlias;
    public final int mGroupId;
    public final int mId;
    public final boolean mOnline;

    public ApiUser(final String name, final String alias, final int groupId, final int id, final boolean online) {
        mName = name;
        mAlias = alias;
        mGroupId = groupId;
        mId = id;
        mOnline = online;
    }

    @Override
    public String toString() {
        return String.format("<User id=%d n=%s a=%s g=%d o=%s>", mId, mName, mAlias, mGroupId, mOnline);
    }

    /**
     * Returns true on a null argument or when online, group, alias or name differs, checked in
     * that order; mId is not compared, and a null mAlias or mName throws NullPointerException.
     */
    public boolean update(final ApiUser newUser) {
        if (null == newUser)
            return true;
        if (mOnline != newUser.mOnline)
            return true;
        if (mGroupId != newUser.mGroupId)
            return true;
        if (!mAlias.equals(newUser.mAlias))
            return true;
        if (!mName.equals(newUser.mName))
            return true;
        return false;
    }
}
