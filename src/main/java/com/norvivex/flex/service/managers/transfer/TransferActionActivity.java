package com.norvivex.flex.service.managers.transfer;

import android.content.Intent;
import android.os.Bundle;

import com.norvivex.flex.app.main.view.BaseActivity;
import com.norvivex.flex.service.ServiceManagers;

public class TransferActionActivity extends BaseActivity {

    public  final static String     ACTION_CANCEL_TRANSFER      = "intent.action.transfer.cancel";
    public  final static String     ACTION_REMOVE_NOTIFICATION  = "intent.action.transfer.notification.remove";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();

        if (ACTION_CANCEL_TRANSFER.equals(getIntent().getAction())) {

            if (i.hasExtra( "id" )) {

                TransferManager manager = ServiceManagers.get(TransferManager.class);
                manager.stopTransfer( i.getIntExtra("id", 0));

            }
        } else if (ACTION_REMOVE_NOTIFICATION.equals(getIntent().getAction())) {

            if (i.hasExtra( "id" )) {

                TransferManagerImpl manager = (TransferManagerImpl) ServiceManagers.get(TransferManager.class);
                manager.removeNotification( i.getIntExtra( "id", 0 ) );
            }
        }

        finish();
    }
}
