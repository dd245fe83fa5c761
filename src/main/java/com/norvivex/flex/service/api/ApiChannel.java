/*
 * Immutable channel snapshot of id and name; update reports a change when the other snapshot is
 * null or its name differs, and the id is never compared.
 */
package com.norvivex.flex.service.api;

public class ApiChannel {
    public final int mId;
    public final String mName;

    public ApiChannel(final String name, final int id) {
        mId = id;
        mName = name;
    }

    @Override
    public String toString() {
        return String.format("<Channel id=%d name=%s>", mId, mName);
    }

    public boolean update(final ApiChannel newChannel) {
        if (null == newChannel)
            return true;
        if (!mName.equals(newChannel.mName))
            return true;
        return false;
    }
}
