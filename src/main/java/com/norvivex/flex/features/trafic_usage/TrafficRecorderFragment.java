/*
 * Shows sent and received traffic totals for each source as a plain text list. When the fragment
 * resumes, init asks the recorder for each source's sent and received byte counts. It formats each
 * count with lengthToString, places it into a localized string and gives the list a new adapter.
 * The totals are read once per resume, so they stay fixed while the screen is showing. The
 * recorder here is the one in the utils package, reached through ServiceManagers, not the static
 * TrafficRecorder in this package.
 */
package com.norvivex.flex.features.trafic_usage;

import static com.norvivex.flex.utils.TrafficRecorder.SOURCE_FLEX;
import static com.norvivex.flex.utils.TrafficRecorder.SOURCE_SERVICE;
import static com.norvivex.flex.utils.TrafficRecorder.SOURCE_SERVICE_AUTH;
import static com.norvivex.flex.utils.TrafficRecorder.SOURCE_SERVICE_EMC;
import static com.norvivex.flex.utils.TrafficRecorder.SOURCE_SERVICE_EMERGENCY;
import static com.norvivex.flex.utils.TrafficRecorder.SOURCE_SERVICE_GUARD;
import static com.norvivex.flex.utils.TrafficRecorder.SOURCE_SERVICE_INDOOR;
import static com.norvivex.flex.utils.TrafficRecorder.SOURCE_SERVICE_LWP;
import static com.norvivex.flex.utils.TrafficRecorder.SOURCE_SERVICE_MAP;
import static com.norvivex.flex.utils.TrafficRecorder.SOURCE_SERVICE_SSE;
import static com.norvivex.flex.utils.TrafficRecorder.SOURCE_SERVICE_WP;
import static com.norvivex.flex.utils.TrafficRecorder.SOURCE_SERVICE_YA;
import static com.norvivex.flex.utils.TrafficRecorder.SOURCE_SERVICE_RECORDER;
import static com.norvivex.flex.utils.TrafficRecorder.SOURCE_SERVICE_UAJ;
import static com.norvivex.flex.utils.TrafficRecorder.SOURCE_SERVICE_UPDATES;
import static com.norvivex.flex.utils.TrafficRecorder.SOURCE_SERVICE_CALL_REQ;
import static com.norvivex.flex.utils.TrafficRecorder.SOURCE_SERVICE_CONNECTION;
import static com.norvivex.flex.utils.TrafficRecorder.SOURCE_SERVICE_CONNECTION_PING;
import static com.norvivex.flex.utils.TrafficRecorder.SOURCE_SERVICE_SSE_PONG;
import static com.norvivex.flex.utils.TrafficRecorder.SOURCE_SERVICE_SSE_FILTERS;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.BaseFragment;
import com.norvivex.flex.service.ServiceManagers;

import java.util.ArrayList;

public class TrafficRecorderFragment extends BaseFragment {
    /**
     * Fetched once when the fragment object is created, so every resume reads from that same
     * recorder; all SOURCE_ constants imported above belong to its class.
     */
    public com.norvivex.flex.utils.TrafficRecorder trafficRecorder = ServiceManagers.getTrafficRecorder();
    /**
     * Assigned in onCreateView and used by init, which runs later from onResume.
     */
    public ListView listView;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragmet_network_usage, container, false);
        // The id comes from another library's R class; the layout must contain a ListView with
        // that id, or listView is null and init fails when it sets the adapter.
        listView = v.findViewById(com.serenegiant.common.R.id.list);

        return v;
    }

    /**
     * Rebuilding on every resume means that coming back to this screen shows the latest totals;
     * onResume runs after onCreateView, so listView is already set here.
     */
    @Override
    public void onResume() {
        super.onResume();

        // init is the only place rows are built; because it is public, any other caller must also
        // wait until onCreateView has run.
        init();
    }

    /**
     * Builds two rows per source, sent then received, for 20 sources, giving 40 rows; the initial
     * capacity of 100 only presizes the list. Rows appear on screen in the order of these calls.
     */
    public void init() {
        ArrayList<String> entries = new ArrayList<>(100);
        // Each string resource is passed the formatted size as its format argument, so each
        // translation decides where the number sits in the row.
        entries.add(getString(R.string.total_tlion_sent, trafficRecorder.lengthToString(trafficRecorder.getSentBy(SOURCE_FLEX))));
        entries.add(getString(R.string.total_tlion_received, trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(SOURCE_FLEX))));

        entries.add(getString(R.string.total_services_sent, trafficRecorder.lengthToString(trafficRecorder.getSentBy(SOURCE_SERVICE))));
        entries.add(getString(R.string.total_services_received, trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(SOURCE_SERVICE))));

        // Every pair below follows the same pattern. Adding a source takes a new static import,
        // two string resources and two lines here.
        entries.add(getString(R.string.total_auth_sent, trafficRecorder.lengthToString(trafficRecorder.getSentBy(SOURCE_SERVICE_AUTH))));
        entries.add(getString(R.string.total_auth_received, trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(SOURCE_SERVICE_AUTH))));

        entries.add(getString(R.string.total_conn_sent, trafficRecorder.lengthToString(trafficRecorder.getSentBy(SOURCE_SERVICE_CONNECTION))));
        entries.add(getString(R.string.total_conn_received, trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(SOURCE_SERVICE_CONNECTION))));

        entries.add(getString(R.string.total_connping_sent, trafficRecorder.lengthToString(trafficRecorder.getSentBy(SOURCE_SERVICE_CONNECTION_PING))));
        entries.add(getString(R.string.total_connping_received, trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(SOURCE_SERVICE_CONNECTION_PING))));

        entries.add(getString(R.string.total_emc_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(SOURCE_SERVICE_EMC))));
        entries.add(getString(R.string.total_emc_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(SOURCE_SERVICE_EMC))));

        entries.add(getString(R.string.total_emrg_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(SOURCE_SERVICE_EMERGENCY))));
        entries.add(getString(R.string.total_emrg_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(SOURCE_SERVICE_EMERGENCY))));

        entries.add(getString(R.string.total_guard_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(SOURCE_SERVICE_GUARD))));
        entries.add(getString(R.string.total_guard_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(SOURCE_SERVICE_GUARD))));

        entries.add(getString(R.string.total_indoor_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(SOURCE_SERVICE_INDOOR))));
        entries.add(getString(R.string.total_indoor_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(SOURCE_SERVICE_INDOOR))));

        entries.add(getString(R.string.total_lwp_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(SOURCE_SERVICE_LWP))));
        entries.add(getString(R.string.total_lwp_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(SOURCE_SERVICE_LWP))));

        entries.add(getString(R.string.total_map_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(SOURCE_SERVICE_MAP))));
        entries.add(getString(R.string.total_map_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(SOURCE_SERVICE_MAP))));

        entries.add(getString(R.string.total_sse_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(SOURCE_SERVICE_SSE))));
        entries.add(getString(R.string.total_sse_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(SOURCE_SERVICE_SSE))));

        entries.add(getString(R.string.total_ssepong_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(SOURCE_SERVICE_SSE_PONG))));
        entries.add(getString(R.string.total_ssepong_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(SOURCE_SERVICE_SSE_PONG))));

        entries.add(getString(R.string.total_ssefilt_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(SOURCE_SERVICE_SSE_FILTERS))));
        entries.add(getString(R.string.total_ssefilt_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(SOURCE_SERVICE_SSE_FILTERS))));

        entries.add(getString(R.string.total_wp_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(SOURCE_SERVICE_WP))));
        entries.add(getString(R.string.total_wp_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(SOURCE_SERVICE_WP))));

        entries.add(getString(R.string.total_ya_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(SOURCE_SERVICE_YA))));
        entries.add(getString(R.string.total_ya_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(SOURCE_SERVICE_YA))));

        entries.add(getString(R.string.total_recorder_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(SOURCE_SERVICE_RECORDER))));
        entries.add(getString(R.string.total_recorder_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(SOURCE_SERVICE_RECORDER))));

        entries.add(getString(R.string.total_uaj_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(SOURCE_SERVICE_UAJ))));
        entries.add(getString(R.string.total_uaj_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(SOURCE_SERVICE_UAJ))));

        entries.add(getString(R.string.total_updates_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(SOURCE_SERVICE_UPDATES))));
        entries.add(getString(R.string.total_updates_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(SOURCE_SERVICE_UPDATES))));

        entries.add(getString(R.string.total_callreq_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(SOURCE_SERVICE_CALL_REQ))));
        entries.add(getString(R.string.total_callreq_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(SOURCE_SERVICE_CALL_REQ))));

        // A fresh adapter replaces the previous one on each resume; simple_list_item_1 with text1
        // shows each string as one text row. requireActivity throws if the fragment is not
        // attached, which cannot happen while onResume is running.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, entries);
        listView.setAdapter(adapter);
    }
}
