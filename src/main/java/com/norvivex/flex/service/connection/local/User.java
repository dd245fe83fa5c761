/*
 * Records a peer's session and last registration time; run(), posted later by LocalProtocol,
 * reports the session through the callback when the last registration is over 16 s old.
 */
package com.norvivex.flex.service.connection.local;

import java.util.Date;

public class User implements Runnable{
    public int session;
    public long dtime;
    public long registered;
    public final UserDisconnectedCallback cb;

    public User(int s, UserDisconnectedCallback cb){
        session = s;
        this.cb = cb;
    }


    public void updateDtime(long dtime){
        this.dtime = dtime;
    }

    public long getDtime(){
        return dtime;
    }

    public void updateRegistration(){
        registered = new Date().getTime();
    }

    public long getRegistered(){
        return registered;
    }

    @Override
    public void run() {
        long now = new Date().getTime();
        // 16 s is below the 17 s post delay, so a check that runs a full 17 s after the last
        // registration reports the peer.
        if (now - registered > 16000)
            cb.onUserDisconnected(session);
    }
}
