package com.norvivex.flex.features.features_status;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvivex.flex.R;
import com.norvivex.flex.features.FeatureJobTest;

import org.junit.Test;

public class ScreenStatusJobTest extends FeatureJobTest {

    @Override
    protected String aliceFlags() {
        return "afeatstat=1 allow_map=1 t_noact_ic=30";
    }

    @Override
    protected String serverFlags() {
        return "allow_map=1";
    }

    @Test
    public void theStatusScreenTellsWhichFeaturesAndPermissionsAreActive() throws Exception {
        ScreenStatusFragment screen = (ScreenStatusFragment) open(mainScreen(), ScreenStatusFeature.class);
        RecyclerView list = screen.requireView().findViewById(R.id.features_status_properties_list);
        await(() -> row(list, R.string.features_allow_map) != null);
        assertEquals(app.getString(R.string.features_status_enabled), value(row(list, R.string.features_allow_map)));
        View calls = row(list, R.string.features_allow_individual_call);
        assertEquals(app.getString(R.string.features_status_disabled), value(calls));
        // the inactivity timeout of the user's config, in seconds
        LinearLayout sub = calls.findViewById(R.id.item_status_sub_container);
        assertEquals("30" + app.getString(R.string.lwp_settings_units_short_seconds),
                ((TextView) sub.getChildAt(0).findViewById(com.norvivex.flex.airsys.R.id.item_lwp_settings_value)).getText().toString());
    }

    private View row(RecyclerView list, int title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.item_status_title);
            if (app.getString(title).equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String value(View row) {
        return ((TextView) row.findViewById(R.id.item_status_value)).getText().toString();
    }
}
