/*
 * Binds the SettingsContainer item list to rows of the status screen. Each row shows a title, a
 * status value and a nested list of sub-items. updateSettings swaps in a whole new container and
 * forces a full rebind. The holder then picks between a free-text value and a coloured enabled,
 * not-active or disabled label, and rebuilds the sub-item views from scratch for every bind.
 */
package com.norvivex.flex.features.features_status;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvivex.flex.R;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.StatusViewHolder> {
    /**
     * Starts with a container built by the no-argument constructor, whose list is empty, so the
     * list shows zero rows until updateSettings is called.
     */
    public SettingsContainer settingsContainer = new SettingsContainer();

    public void updateSettings(SettingsContainer effectiveSettings) {
        // The whole container is replaced rather than diffed, so notifyDataSetChanged is the only
        // refresh needed.
        settingsContainer = effectiveSettings;
        notifyDataSetChanged();
    }

    @Override
    public StatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.item_screen_status, parent, false);
        return new StatusViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StatusViewHolder holder, int position) {
        // Position indexes straight into the current container's list; the count below comes from
        // the same list, which keeps positions in range.
        holder.setup(settingsContainer.getItemList().get(position));

    }

    @Override
    public int getItemCount() {
        return settingsContainer.getItemList().size();
    }

    public class StatusViewHolder extends RecyclerView.ViewHolder {

        public TextView statusItemTitle;
        public TextView statusItemStatus;

        public LinearLayout statusSubItemsContainer;

        public StatusViewHolder(View itemView) {
            super(itemView);

            statusItemTitle = itemView.findViewById(R.id.item_status_title);
            statusItemStatus = itemView.findViewById(R.id.item_status_value);
            statusSubItemsContainer = itemView.findViewById(R.id.item_status_sub_container);
        }

        /**
         * Fills one row from an Item, resetting every view it touches because holders are reused
         * for other positions.
         */
        public void setup(SettingsContainer.Item item) {
            statusItemTitle.setText(item.title);

            int greenColor = statusItemStatus.getResources().getColor(R.color.lwp_item_text_color_green);
            int redColor = statusItemStatus.getResources().getColor(R.color.lwp_item_text_color_red);
            int defaultColor = statusItemStatus.getResources().getColor(R.color.lwp_item_text_color);

            // Non-empty text wins over status. Items built with the text constructor keep status 0
            // (NOT_ACTIVE), so without this check they would show the not-active label instead of
            // their text.
            if (TextUtils.isEmpty(item.text)) {
                // ENABLED is shown in green, DISABLED in red, and NOT_ACTIVE in the default
                // colour. NOTHING clears the value to an empty string.
                switch (item.status) {
                    case SettingsContainer.Item.NOTHING:
                        statusItemStatus.setTextColor(defaultColor);
                        statusItemStatus.setText("");
                        break;

                    case SettingsContainer.Item.ENABLED:
                        statusItemStatus.setTextColor(greenColor);
                        statusItemStatus.setText(R.string.features_status_enabled);
                        break;

                    case SettingsContainer.Item.NOT_ACTIVE:
                        statusItemStatus.setTextColor(defaultColor);
                        statusItemStatus.setText(R.string.lwp_settings_not_active);
                        break;

                    case SettingsContainer.Item.DISABLED:
                        statusItemStatus.setTextColor(redColor);
                        statusItemStatus.setText(R.string.features_status_disabled);
                        break;
                }
            } else {
                statusItemStatus.setTextColor(defaultColor);
                statusItemStatus.setText(item.text);
            }

            // add sub-items
            statusSubItemsContainer.removeAllViews();
            // subitems is a LinkedHashMap, so sub-rows appear in the order put added them. Each
            // key is a string resource id passed to setText(int).
            for (int subTitle : item.subitems.keySet()) {
                final View subView = LayoutInflater.from(itemView.getContext())
                        .inflate(R.layout.item_lwp_settings_sub, statusSubItemsContainer, false);
                ((TextView) subView.findViewById(com.norvivex.flex.airsys.R.id.item_lwp_settings_title)).setText(subTitle);
                ((TextView) subView.findViewById(com.norvivex.flex.airsys.R.id.item_lwp_settings_value)).setText(item.subitems.get(subTitle));
                statusSubItemsContainer.addView(subView);
            }
        }
    }
}
