/*
 * Runs the NFC scan screen: while resumed it claims NFC foreground dispatch so tags reach this
 * activity, and it decodes NDEF text records into a tag string for NfcFeature. onCreate prepares
 * the adapter, pending intent, filters and tech list. onResume and onPause turn dispatch on and
 * off using those fields. onNewIntent decodes the scanned message, hands the text to NfcFeature
 * and then closes the screen. When NFC is missing or switched off, it opens the system settings,
 * shows a toast and finishes.
 */
package com.norvivex.flex.features.nfc;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcF;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvivex.flex.R;
import com.norvivex.flex.app.PowerWakeLockFragment;
import com.norvivex.flex.app.NorvivexTypeface;
import com.norvivex.flex.app.main.view.BaseActivity;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.feature.FeatureManager;

import java.util.Arrays;

public class NFCActivity extends BaseActivity {


    public static final String NFC_TAG = "NFC_TAG";
    public NfcAdapter mNfcAdapter;
    public PendingIntent mPendingIntent;
    public IntentFilter[] mIntentFilters;
    public String[][] mNFCTechLists;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc);
        ((TextView) findViewById(android.R.id.text1)).setTypeface(NorvivexTypeface.BOLD);

        // Adds the PowerWakeLockFragment with no container view; commitNow attaches it right away
        // instead of queueing the transaction.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = Fragment.instantiate(this, PowerWakeLockFragment.class.getName());
        transaction.add(fragment, "power_wake_lock_fragment");
        transaction.commitNow();


        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // No adapter or NFC off: opens NFC settings on API 16+ and wireless settings below that.
        // finish() does not return, so the setup below still runs and onResume null-checks the
        // adapter.
        if ((mNfcAdapter == null) || (!mNfcAdapter.isEnabled())) {
            if (Build.VERSION.SDK_INT >= 16) {
                startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
            } else {
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
            showNfcToast();
            this.finish();
        }

        // SINGLE_TOP makes a tag read while this activity is on top arrive through onNewIntent
        // rather than start a new instance.
        Intent launchIntent = new Intent(this, NFCActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        mPendingIntent = PendingIntent.getActivity(this,
                0, launchIntent, 0);

        // Matches NDEF discovery for any MIME type; if addDataType throws, mIntentFilters stays
        // null.
        IntentFilter discovery =
                new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            discovery.addDataType("*/*");
            mIntentFilters = new IntentFilter[]{discovery};
        } catch (Exception e) {
            Log.e("TagDispatch", e.toString());
        }

        // Tech list passed to foreground dispatch together with the filters; it names only NfcF.
        mNFCTechLists = new String[][]{new String[]{NfcF.class.getName()}};
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Null when the intent carries no NDEF messages; tag then stays null and nothing is
        // dispatched.
        Parcelable[] rawMsgs = intent
                .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        String tag = null;

        if (rawMsgs != null) {

            try {
                // Decodes every well-known text record in every message, and each one overwrites
                // tag, so the last text record wins.
                for (int i = 0; i < rawMsgs.length; i++) {
                    NdefMessage msg = (NdefMessage) rawMsgs[i];
                    NdefRecord[] recs = msg.getRecords();
                    for (int j = 0; j < recs.length; j++) {
                        if (recs[j].getTnf() == NdefRecord.TNF_WELL_KNOWN) {
                            if (Arrays.equals(recs[j].getType(), NdefRecord.RTD_TEXT)) {
                                byte[] payload = recs[j].getPayload();
                                String textEncoding;
                                // Status byte of the NFC text record type: bit 7 selects UTF-16
                                // instead of UTF-8, and the low six bits give the language code
                                // length.
                                if ((payload[0] & 0x80) == 0) {
                                    textEncoding = "UTF-8";
                                } else {
                                    textEncoding = "UTF-16";
                                }

                                int languageCodeLength = payload[0] & 0x3f;

                                // Skips the status byte and language code; e.g. payload
                                // {0x02,'e','n','H','i'} gives length 2, offset 3 and count
                                // 5-2-1=2, so "Hi".
                                tag = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A bad cast, short payload or unsupported encoding is only logged; tag keeps any
                // text decoded before the failure.
                Log.e("TagDispatch", e.toString());
            }
        }

        // Finishes only when text was decoded and the feature is registered; otherwise the screen
        // stays open for another scan.
        NfcFeature feature = ServiceManagers.get(FeatureManager.class).getFeature(NfcFeature.class);
        if (tag != null && feature != null) {
            feature.onTagScaned(tag);
            finish();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Foreground dispatch may only be enabled while resumed, so it is paired with disabling in
        // onPause.
        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent,
                    mIntentFilters, mNFCTechLists);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mNfcAdapter != null)
            mNfcAdapter.disableForegroundDispatch(this);
    }

    /**
     * Shown after sending the user to settings, just before the activity finishes.
     */
    private void showNfcToast() {
        Toast.makeText(this,
                getString(R.string.nfc_required_message),
                Toast.LENGTH_LONG).show();
    }

}
