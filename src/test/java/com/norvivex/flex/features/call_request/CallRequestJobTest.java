package com.norvivex.flex.features.call_request;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.service.managers.dialog_manager.view.FlexDialogActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CallRequestJobTest extends FeatureJobTest {

    @Override
    protected String aliceFlags() {
        return "shtvw=1";
    }

    @Override
    protected String serverFlags() {
        return "ecq=1";
    }

    @Test
    public void aLongPressRequestsACallBackAndTheDialogRaisesItsPriority() throws Exception {
        MainDrawerActivity main = mainScreen();
        View shortcut = shortcut(main);
        TextView label = shortcut.findViewById(R.id.tv_shortcut_label);
        await(() -> app.getString(R.string.call_request_start).equals(label.getText().toString()));

        longPress(shortcut);
        await(() -> request() != null && app.getString(R.string.call_request_end).equals(label.getText().toString()));
        JsonObject asked = request();
        assertEquals("new", asked.get("status").getAsString());
        assertEquals(0, asked.get("priority").getAsInt());

        confirmPriorityChange(main, shortcut);
        await(() -> request().get("priority").getAsInt() == 1);
        await(() -> app.getString(R.string.call_request_priority_high)
                .equals(((TextView) shortcut.findViewById(R.id.tv_callreq_priority)).getText().toString()));

        // a second long press closes it
        longPress(shortcut);
        await(() -> "closed".equals(request().get("status").getAsString())
                && app.getString(R.string.call_request_start).equals(label.getText().toString()));
    }

    @Test
    public void withoutARequestThePriorityIsChosenLocallyAndTheRequestIsMadeWithIt() throws Exception {
        MainDrawerActivity main = mainScreen();
        View shortcut = shortcut(main);
        await(() -> app.getString(R.string.call_request_priority_normal)
                .equals(((TextView) shortcut.findViewById(R.id.tv_callreq_priority)).getText().toString()));
        confirmPriorityChange(main, shortcut);
        await(() -> app.getString(R.string.call_request_priority_high)
                .equals(((TextView) shortcut.findViewById(R.id.tv_callreq_priority)).getText().toString()));
        assertEquals(null, request());

        longPress(shortcut);
        await(() -> request() != null);
        assertEquals(1, request().get("priority").getAsInt());
    }

    /** The shortcut as the shortcut screen builds it, shown on the main screen. */
    private View shortcut(MainDrawerActivity main) throws Exception {
        await(() -> enabled(CallRequestFeature.class) && presenterReady());
        ViewGroup view = feature(CallRequestFeature.class).getCustomShortcut().build(main);
        main.addContentView(view, new ViewGroup.LayoutParams(400, 300));
        idle();
        return view;
    }

    private static boolean presenterReady() {
        try {
            return feature(CallRequestFeature.class).callRequestPresenter != null;
        } catch (RuntimeException notYet) {
            return false;
        }
    }

    /** Holds the shortcut until its wheel has gone round. */
    private static void longPress(View shortcut) throws Exception {
        shortcut.findViewById(R.id.root_callreq_bg).performLongClick();
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
    }

    /** A tap asks through the dialog manager; its dialog screen shows the question, and yes is pressed. */
    private void confirmPriorityChange(MainDrawerActivity main, View shortcut) throws Exception {
        shortcut.findViewById(R.id.root_callreq_bg).performClick();
        await(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && FlexDialogActivity.class.getName().equals(next.getComponent().getClassName());
        });
        FlexDialogActivity dialogs = Robolectric.buildActivity(FlexDialogActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        idle();
        ChangePriorityConfirmDialog dialog = (ChangePriorityConfirmDialog) dialogs.getSupportFragmentManager()
                .findFragmentByTag(ChangePriorityConfirmDialog.class.getSimpleName());
        dialog.requireView().findViewById(R.id.btn_yes).performClick();
        idle();
    }

    /** alice's newest call request as the dispatcher sees it, or null. */
    private JsonObject request() {
        try {
            JsonArray all = JsonParser.parseString(gatewayAsBob("GET", "/api/calls/request_queue", null)).getAsJsonObject()
                    .getAsJsonArray("call_requests");
            JsonObject last = null;
            for (JsonElement e : all) {
                if (e.getAsJsonObject().get("req_party").getAsInt() == ALICE) {
                    last = e.getAsJsonObject();
                }
            }
            return last;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void assertEquals(Object expected, Object actual) {
        org.junit.Assert.assertEquals(expected, actual);
    }
}
