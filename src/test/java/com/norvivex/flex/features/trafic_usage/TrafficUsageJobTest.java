package com.norvivex.flex.features.trafic_usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.norvivex.flex.R;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.utils.TrafficRecorder;

import org.junit.Test;

public class TrafficUsageJobTest extends FeatureJobTest {

    @Override
    protected String aliceFlags() {
        return "allow_tr=1";
    }

    @Test
    public void theTrafficScreenCountsWhatTheSignInExchanged() throws Exception {
        TrafficRecorderFragment screen = (TrafficRecorderFragment) open(mainScreen(), TraficRecordFeature.class);
        ListView list = screen.requireView().findViewById(com.serenegiant.common.R.id.list);
        TrafficRecorder recorder = ServiceManagers.getTrafficRecorder();
        assertTrue(recorder.getReceivedBy(0) > 0);
        assertEquals(40, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.total_tlion_received, recorder.lengthToString(recorder.getReceivedBy(0))),
                list.getAdapter().getItem(1));
    }
}
