package com.norvivex.flex.features.emc;

// PENDING: moves to src/test/java when the app knot compiles (see FeatureJobTest and /work/notes/issue-14.md).

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.norvivex.flex.R;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.features.nfc.NFCActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The task manager's OFS back end (server flag use_ofs1=1): orders come from the PTT stand-in as Ofs messages, and
 * status changes, notes and closing go back as OfsAction.
 */
public class TaskManagerOfsJobTest extends FeatureJobTest {

    @Override
    protected String aliceFlags() {
        return "allow_cad=1";
    }

    @Override
    protected String serverFlags() {
        // the order line follows the server flags in the users file
        return "allow_cad=1 use_ofs1=1\n@order 7 alice,bob s=Check_the_gate d=North_gate p=High";
    }

    @Test
    public void ordersArriveAreAcceptedNotedAndClosedByTag() throws Exception {
        mainScreen();
        EmcFeature emc = feature(EmcFeature.class);
        assertTrue(emc.getManager() instanceof OfsManager);
        await(() -> emc.getManager().getIssueById(7) != null);
        assertEquals("Check the gate", emc.getManager().getIssueById(7).getSubject());
        assertEquals(R.string.redmine_status_new, emc.getManager().getIssueById(7).getStatusName());

        emc.getManager().updateOrderStatus(7, R.string.redmine_status_in_progress, "on my way");
        await(() -> emc.getManager().getIssueById(7).getStatusName() == R.string.redmine_status_in_progress
                && emc.getManager().getIssueById(7).getNotes().endsWith("alice: on my way"));

        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        NFCActivity nfc = Robolectric.buildActivity(NFCActivity.class).setup().get();
        nfc.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("en", "{\"type\":\"EMC\",\"tag\":\"7\"}"))}));
        // done: the order leaves the list
        await(() -> emc.getManager().getIssueById(7) == null);
    }
}
