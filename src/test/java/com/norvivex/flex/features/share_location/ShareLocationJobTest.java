package com.norvivex.flex.features.share_location;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvivex.flex.features.FeatureJobTest;

import org.junit.Test;

public class ShareLocationJobTest extends FeatureJobTest {

    @Override
    protected String aliceFlags() {
        return "allow_sl=1";
    }

    @Test
    public void theOwnPositionReachesTheDispatcher() throws Exception {
        await(() -> enabled(ShareLocationFeature.class));
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(52.5200);
        here.setLongitude(13.4050);
        here.setAccuracy(8f);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        await(() -> position() != null && Math.abs(position().get("lat").getAsDouble() - 52.52) < 1e-4
                && Math.abs(position().get("lon").getAsDouble() - 13.405) < 1e-4);
    }

    /** alice's last position at the gateway, as the dispatcher reads it. */
    private JsonObject position() {
        try {
            for (JsonElement p : JsonParser.parseString(gatewayAsBob("GET", "/api/positions/last", null)).getAsJsonObject()
                    .getAsJsonArray("positions")) {
                if (p.getAsJsonObject().get("user_id").getAsInt() == ALICE) {
                    return p.getAsJsonObject();
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
