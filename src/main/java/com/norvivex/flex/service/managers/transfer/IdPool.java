package com.norvivex.flex.service.managers.transfer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class IdPool {

    public final Object        mMutex = new Object();

    public List< Integer >     mList;
    public int                 maxId;

    public IdPool() {

        mList = new LinkedList< Integer >();
        maxId = 0;
    }

    public int getId() {
        synchronized (mMutex) {

            if (mList.isEmpty()) {
                maxId++;

                return maxId;
            } else {
                Collections.sort(mList);

                return mList.remove(0);
            }
        }
    }

    public void releaseId(final int id) {
        synchronized (mMutex) {

            if (id == maxId) {

                maxId--;

                while (mList.contains(maxId)) {

                    mList.remove(Integer.valueOf(maxId));
                    maxId--;
                }

            } else if (!mList.contains(id)){

                mList.add(id);
            }
        }
    }
}
