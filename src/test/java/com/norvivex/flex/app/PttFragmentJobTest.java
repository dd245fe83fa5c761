package com.norvivex.flex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.AppScreensTest;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.ptt.PttManager;
import com.norvivex.flex.service.managers.ptt.PttState;

import org.junit.Test;

public class PttFragmentJobTest extends AppScreensTest {

    @Test
    public void pressingAndReleasingPttTalksAndShowsTheTalker() throws Exception {
        MainDrawerActivity main = signInToMainScreen("alice", "alice-pw").get();
        View ptt = main.findViewById(com.norvivex.flex.airsys.R.id.btn_ptt);
        PttManager manager = ServiceManagers.get(PttManager.class);

        ptt.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        await(() -> manager.getPttState().getGranted() == PttState.GRANTED);
        TextView talker = main.findViewById(com.norvivex.flex.airsys.R.id.tvGrantedUser);
        await(() -> talker.getText().toString().contains("alice"));
        assertEquals(main.getString(R.string.push_to_talk_pressed), ((TextView) main.findViewById(R.id.tvPtt)).getText().toString());

        ptt.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        await(() -> !manager.isPttRequested() && manager.getPttState().getGranted() != PttState.GRANTED);
        assertEquals(main.getString(R.string.push_to_talk), ((TextView) main.findViewById(R.id.tvPtt)).getText().toString());
    }

    private static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 10, 10, 0);
    }
}
