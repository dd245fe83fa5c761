package com.norvivex.flex.features.trafic_usage;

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

/**
 * Shows traffic totals as a flat list of sent and received lines, read from the recorder held by
 * ServiceManagers.
 */
public class TrafficRecorderFragment extends BaseFragment {
    public com.norvivex.flex.utils.TrafficRecorder trafficRecorder = ServiceManagers.getTrafficRecorder();
    public ListView listView;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragmet_network_usage, container, false);
        // The view id comes from the com.serenegiant.common R class, so the layout's ListView must
        // carry that id. Otherwise listView stays null and init fails when it sets the adapter.
        listView = v.findViewById(com.serenegiant.common.R.id.list);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding here refreshes the totals each time the screen returns. onCreateView has
        // already run by now, so listView is set.
        init();
    }

    public void init() {
        // The capacity only pre-sizes the list; the 20 pairs below add 40 lines.
        ArrayList<String> entries = new ArrayList<>(100);
        // Each pair asks for the same index as sent and as received. Lines appear in the order
        // written here, not by index, so 16 and 17 follow 2, and 18 and 19 follow 9. A new index
        // needs its own pair of string resources that take the formatted size as argument.
        entries.add(getString(R.string.total_tlion_sent, trafficRecorder.lengthToString(trafficRecorder.getSentBy(0))));
        entries.add(getString(R.string.total_tlion_received, trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(0))));

        entries.add(getString(R.string.total_services_sent, trafficRecorder.lengthToString(trafficRecorder.getSentBy(1))));
        entries.add(getString(R.string.total_services_received, trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(1))));

        entries.add(getString(R.string.total_auth_sent, trafficRecorder.lengthToString(trafficRecorder.getSentBy(2))));
        entries.add(getString(R.string.total_auth_received, trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(2))));

        entries.add(getString(R.string.total_conn_sent, trafficRecorder.lengthToString(trafficRecorder.getSentBy(16))));
        entries.add(getString(R.string.total_conn_received, trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(16))));

        entries.add(getString(R.string.total_connping_sent, trafficRecorder.lengthToString(trafficRecorder.getSentBy(17))));
        entries.add(getString(R.string.total_connping_received, trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(17))));

        entries.add(getString(R.string.total_emc_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(3))));
        entries.add(getString(R.string.total_emc_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(3))));

        entries.add(getString(R.string.total_emrg_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(4))));
        entries.add(getString(R.string.total_emrg_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(4))));

        entries.add(getString(R.string.total_guard_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(5))));
        entries.add(getString(R.string.total_guard_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(5))));

        entries.add(getString(R.string.total_indoor_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(6))));
        entries.add(getString(R.string.total_indoor_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(6))));

        entries.add(getString(R.string.total_lwp_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(7))));
        entries.add(getString(R.string.total_lwp_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(7))));

        entries.add(getString(R.string.total_map_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(8))));
        entries.add(getString(R.string.total_map_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(8))));

        entries.add(getString(R.string.total_sse_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(9))));
        entries.add(getString(R.string.total_sse_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(9))));

        entries.add(getString(R.string.total_ssepong_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(18))));
        entries.add(getString(R.string.total_ssepong_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(18))));

        entries.add(getString(R.string.total_ssefilt_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(19))));
        entries.add(getString(R.string.total_ssefilt_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(19))));

        entries.add(getString(R.string.total_wp_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(10))));
        entries.add(getString(R.string.total_wp_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(10))));

        entries.add(getString(R.string.total_ya_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(11))));
        entries.add(getString(R.string.total_ya_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(11))));

        entries.add(getString(R.string.total_recorder_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(12))));
        entries.add(getString(R.string.total_recorder_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(12))));

        entries.add(getString(R.string.total_uaj_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(13))));
        entries.add(getString(R.string.total_uaj_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(13))));

        entries.add(getString(R.string.total_updates_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(14))));
        entries.add(getString(R.string.total_updates_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(14))));

        entries.add(getString(R.string.total_callreq_sent,  trafficRecorder.lengthToString(trafficRecorder.getSentBy(15))));
        entries.add(getString(R.string.total_callreq_received,  trafficRecorder.lengthToString(trafficRecorder.getReceivedBy(15))));

        // Each string becomes one text1 row. A new adapter replaces the previous one on every
        // resume.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, entries);
        listView.setAdapter(adapter);
    }
}
