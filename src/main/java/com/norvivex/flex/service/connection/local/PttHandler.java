/*
 * Arbitrates push-to-talk: it keeps at most one request per session, ordered by timestamp, and
 * reports the session at the head as granted.
 */
package com.norvivex.flex.service.connection.local;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.LinkedList;

public class PttHandler {
    public LinkedList<PttRequest> mPttQueue = new LinkedList<>();

    public PttHandler(){

    }


    /**
     * A release removes the session's entry, and a repeat request replaces it with the new
     * timestamp. Example: session 7 at 100 and session 3 at 50 gives 3, releasing 3 then gives 7,
     * and an empty queue gives -1.
     */
    public int addRequest(int session, long timestamp, boolean state){
        PttRequest msg = new PttRequest(session, timestamp);
        if(!state)
            mPttQueue.remove(msg);
        else {
            if(mPttQueue.contains(msg))
                mPttQueue.set(mPttQueue.indexOf(msg), msg);
            else
                mPttQueue.addLast(msg);
        }

        Collections.sort(mPttQueue);

        if(mPttQueue.isEmpty())
            return -1;

        return mPttQueue.getFirst().session;
    }


    public class PttRequest implements Comparable<PttRequest>{
        public int session;
        public long timestamp;

        public PttRequest(int s, long t){
            session = s;
            timestamp = t;
        }

        @Override
        public boolean equals(Object obj) {
            if(obj == null)
                return false;
            if(!(obj instanceof PttRequest))
                return false;

            // Equality is by session only, so remove, contains and indexOf match any entry of that
            // session whatever its timestamp.
            return ((PttRequest) obj).session == session;
        }

        @Override
        public int compareTo(@NonNull PttRequest o) {
            return Long.compare(timestamp, o.timestamp);
        }
    }
}
