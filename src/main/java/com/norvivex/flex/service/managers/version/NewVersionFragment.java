/*
 * Dialog fragment that shows the installed and offered versions and lets the user start the update
 * or put it off. When the view is built, every label and button gets the bold typeface. The
 * from→to line is filled from the VersionManager registered in ServiceManagers, and both buttons
 * are routed to onClick, which calls the matching manager method and then closes the dialog.
 */
package com.norvivex.flex.service.managers.version;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.norvivex.flex.R;
import com.norvivex.flex.app.StateLossDialogFragment;
import com.norvivex.flex.app.NorvivexTypeface;
import com.norvivex.flex.service.ServiceManagers;

public class NewVersionFragment extends StateLossDialogFragment implements View.OnClickListener {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Removes the window title so the dialog shows only the inflated layout.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(STYLE_NO_TITLE);
        
        return dialog;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_new_version, container, false);
    
        TextView tvTitle = layout.findViewById(R.id.tvUpdateTitle);
        tvTitle.setTypeface(NorvivexTypeface.BOLD);
        TextView tvAlert = layout.findViewById(R.id.tvUpdateAlert);
        tvAlert.setTypeface(NorvivexTypeface.BOLD);
    
        //Если мы обновляемся
        TextView twFromTo = layout.findViewById(R.id.twFromTo);
        twFromTo.setTypeface(NorvivexTypeface.BOLD);
        
        Button btnUpdate = layout.findViewById(R.id.btnUpdate);
        btnUpdate.setTypeface(NorvivexTypeface.BOLD);
        Button btnLater = layout.findViewById(R.id.btnLater);
        btnLater.setTypeface(NorvivexTypeface.BOLD);
    
        VersionManager manager = ServiceManagers.get(VersionManager.class);
        
        // Builds one line, for example 1.4 → 1.5, from the installed versionName and the most
        // recently fetched server version.
        twFromTo.setText(manager.getCurrentVersion() + " → " + manager.getAvailableVersion());
        
        btnUpdate.setOnClickListener(this);
        btnLater.setOnClickListener(this);
    
        return layout;
    }
    
    /**
     * Each button hands the choice to the manager first and then dismisses. A click from any other
     * view falls through the switch and leaves the dialog open.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnUpdate:
                ServiceManagers.get(VersionManager.class).update();
                dismiss();
                break;
            case R.id.btnLater:
                ServiceManagers.get(VersionManager.class).later();
                dismiss();
                break;
        }
    }
}
