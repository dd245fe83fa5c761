package com.norvivex.flex.features.channel_list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.features.channel_zones.ChannelZonesFeature;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.chanel.ChannelManager;
import com.norvivex.flex.service.managers.dialog_manager.view.FlexDialogActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Channels: the list from the PTT server, its search, switching by tap and by hardware keys, zones. */
public class ChannelListJobTest extends FeatureJobTest {

    @Override
    protected String aliceFlags() {
        return "allow_ch=1";
    }

    @Override
    protected String serverFlags() {
        // a zone holding only channel 2 (Field)
        return test.getMethodName().startsWith("zone") ? "alzm=1 zones=[{\"id\":1,\"name\":\"North\",\"channels\":[2]}]" : "";
    }

    private static ChannelManager channels() {
        return ServiceManagers.get(ChannelManager.class);
    }

    private static RecyclerView list(Fragment f) {
        return f.requireView().findViewById(R.id.rv_channel_list);
    }

    @Test
    public void channelsAreListedSearchedAndSwitchedByTap() throws Exception {
        MainDrawerActivity main = mainScreen();
        Fragment f = open(main, ChannelListFeature.class);
        RecyclerView list = list(f);
        await(() -> list.getAdapter().getItemCount() >= 2);

        ((SearchView) f.requireView().findViewById(R.id.sw_search_field)).setQuery("Fie", false);
        Thread.sleep(500); // the search waits 400 ms after the last key
        await(() -> list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        row.performClick();

        await(() -> "Field".equals(channels().getCurrentChannel().getName()));
    }

    @Test
    public void hardwareChannelKeysStepThroughTheList() throws Exception {
        channels().joinChannel(1);
        await(() -> channels().getCurrentChannel().getId() == 1);

        app.sendBroadcast(new Intent("android.intent.action.CHANNELDOWN"));
        await(() -> channels().getCurrentChannel().getId() == 2);
        app.sendBroadcast(new Intent("android.intent.action.CHANNELUP"));
        await(() -> channels().getCurrentChannel().getId() == 1);

        // with the hardware channel keys switched off in the settings, the key is ignored
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_hw_intents_channel", false).commit();
        feature(ChannelListFeature.class).enable(app);
        app.sendBroadcast(new Intent("android.intent.action.CHANNELDOWN"));
        Thread.sleep(300);
        idle();
        assertEquals(1, channels().getCurrentChannel().getId());
    }

    @Test
    public void zoneChoiceLimitsTheChannels() throws Exception {
        assertTrue(enabled(ChannelZonesFeature.class));
        MainDrawerActivity main = mainScreen();
        Fragment f = open(main, ChannelListFeature.class);
        RecyclerView list = list(f);
        await(() -> list.getAdapter().getItemCount() >= 2);

        shadowOf(app).clearNextStartedActivities();
        tapMenu(main, R.id.zones);
        // the zone choice opens on the dialog screen the app brings to the front
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        FlexDialogActivity dialogs = Robolectric.buildActivity(FlexDialogActivity.class, next[0]).setup().get();
        idle();
        RecyclerView zones = dialogs.getSupportFragmentManager().findFragmentByTag("ZonesDialog").requireView()
                .findViewById(R.id.contentLayout);
        zones.measure(0, 0);
        zones.layout(0, 0, 480, 800);
        zones.getChildAt(0).performClick();

        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("North", feature(ChannelZonesFeature.class).getZoneInteractor().getCurrentZone().getName());
    }

    /** Taps an item of the main screen's toolbar menu (the options the current screen offers). */
    private static void tapMenu(MainDrawerActivity main, int id) {
        idle();
        assertTrue("no menu item", ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.id_toolbar)).getMenu()
                .performIdentifierAction(id, 0));
        idle();
    }
}
