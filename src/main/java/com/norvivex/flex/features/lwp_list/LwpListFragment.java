/*
 * Shows the lone-worker messages of LwpListFeature in a ListView and lets the user select one
 * message, which drives a FeatureActionMode. onCreate locks the feature and onDestroy unlocks it.
 * onResume re-fetches the feature, leaving the screen if it is gone, then refills the list,
 * attaches the observer and requests messages; onPause detaches the observer. Observer callbacks
 * refill the list, remove a row or redraw one visible row. selectedItem is shared by click
 * handling, the action-mode close listener and MessageViewHolder.update, which highlights the row
 * whose message equals it.
 */
package com.norvivex.flex.features.lwp_list;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvivex.flex.R;
import com.norvivex.flex.app.NorvivexTypeface;
import com.norvivex.flex.app.main.IFragmentPopper;
import com.norvivex.flex.app.main.view.BaseFragment;
import com.norvivex.flex.features.FeatureActionMode;
import com.norvivex.flex.features.OnActionCallback;
import com.norvivex.flex.features.StatusViewHolder;
import com.norvivex.flex.features.lwp_list.helper.MessageHelper;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.feature.FeatureManager;
import com.norvivex.flex.service.model.TextAudioMessage;
import com.norvivex.flex.service.model.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LwpListFragment extends BaseFragment {

    public ListView mListView;
    public ArrayAdapter<TextAudioMessage> messageAdapter;

    public LwpListFeature mFeature;
    public IFragmentPopper mPopper;
    public FeatureActionMode mActionMode;
    public TextAudioMessage selectedItem;

    public ILwpListObserver messageObserver = new ILwpListObserver() {

        @Override
        public void onMessageUpdate(TextAudioMessage msg) {
            // When the selected message changes, the action mode is invalidated so its actions
            // match the new message state, and then the row is redrawn.
            if (msg.equals(selectedItem)) {
                mActionMode.invalidate();
            }
            updateItem(msg);
        }

        @Override
        public void onMessageAdd(TextAudioMessage msg) {
            refreshMessageList();
        }

        @Override
        public void onMessageRemove(TextAudioMessage msg) {
            // Removes only that row; the adapter notifies the list itself, because refill leaves
            // notify-on-change turned on.
            messageAdapter.remove(msg);
        }

        @Override
        public void onListChange() {
            refreshMessageList();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The activity must be an AppCompatActivity, an OnActionCallback and an
            // IFragmentPopper; any failing cast is rethrown as one ClassCastException with a fixed
            // message.
            mActionMode = new FeatureActionMode(
                    (AppCompatActivity) activity, (OnActionCallback) activity,
                    new FeatureActionMode.OnCloseListener() {

                        @Override
                        public void onClose() {
                            // Clears selectedItem before redrawing, so the holder sees no
                            // selection and drops the highlight from the old row.
                            if (selectedItem != null) {
                                TextAudioMessage msg = selectedItem;
                                selectedItem = null;
                                updateItem(msg);
                            }
                        }
                    });
            mPopper = (IFragmentPopper) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement OnActionCalback.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once mActionMode is null, the click handler's null checks skip selection in the action
        // mode.
        if (mActionMode != null) {
            mActionMode.clearSelection();
            mActionMode.release();
            mActionMode = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locked before the lookup and unlocked in onDestroy, so the lock spans the whole fragment
        // lifetime.
        ServiceManagers.get(FeatureManager.class).lockFeature(LwpListFeature.class);
        mFeature = ServiceManagers.get(FeatureManager.class).getFeature(LwpListFeature.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated root of the layout is the ListView itself, hence the direct cast.
        View view = inflater.inflate(R.layout.fragment_lwp_list, container,
                false);
        mListView = (ListView) view;

        // Rows are inflated from message_view1 rather than the layout passed here, because getView
        // builds every row itself. A new row caches its views in a MessageViewHolder stored as the
        // view tag; a recycled row reads the holder back from the tag.
        messageAdapter = new ArrayAdapter<TextAudioMessage>(getActivity(),
                R.layout.message_view) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                MessageViewHolder holder;

                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    convertView = vi.inflate(R.layout.message_view1, null);

                    holder = new MessageViewHolder(getResources());

                    holder.view = (FrameLayout) convertView;
                    holder.llMessageView = (LinearLayout) convertView
                            .findViewById(com.norvivex.flex.airsys.R.id.llMessageView);
                    // Kept so update can change the drawable level to restyle the bubble.
                    holder.background = holder.llMessageView
                            .getBackground();
                    holder.tvMessage = (TextView) convertView
                            .findViewById(com.norvivex.flex.airsys.R.id.tvMessage);
                    holder.tvTime = (TextView) convertView
                            .findViewById(com.norvivex.flex.airsys.R.id.tvTime);
                    holder.tvSender = (TextView) convertView
                            .findViewById(com.norvivex.flex.airsys.R.id.tvSender);

                    holder.tvSender.setTypeface(NorvivexTypeface.BOLD);
                    holder.tvMessage.setTypeface(NorvivexTypeface.REGULAR);
                    holder.tvTime.setTypeface(NorvivexTypeface.LIGHT);

                    holder.svhStatuses = new StatusViewHolder<>(
                            (ViewGroup) convertView.findViewById(com.norvivex.flex.airsys.R.id.llStatusContainer));

                    convertView.setTag(holder);
                } else {
                    holder = (MessageViewHolder) convertView.getTag();
                }

                // Rebinds the holder to this position's message before redrawing, because recycled
                // rows carry the holder of an earlier message.
                holder.m = getItem(position);
                holder.update(selectedItem);

                return convertView;
            }
        };

        mListView.setAdapter(messageAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextAudioMessage item = messageAdapter.getItem(position);
                // Clicking another message moves the selection and redraws the old row. Clicking
                // the selected message again, while an action mode exists, clears the action
                // mode's selection and stops. With nothing selected, the clicked message becomes
                // the selection.
                if (selectedItem != null && !selectedItem.equals(item)) {
                    TextAudioMessage msg = selectedItem;
                    selectedItem = item;
                    updateItem(msg);
                } else if (selectedItem != null && mActionMode != null) {
                    mActionMode.clearSelection();
                    return;
                } else {
                    selectedItem = item;
                }
                // Highlights the new row, tells the manager the message was shown and hands the
                // message to the action mode. For example, with A selected, a click on B redraws A
                // unselected, then B selected.
                if (mActionMode != null && selectedItem != null) {
                    updateItem(selectedItem);
                    mFeature.getMessageManager().messageShown(item.getMsgId());
                    mActionMode.selectItem(item, "");
                }
            }
        });
        return view;
    }

    private void updateItem(TextAudioMessage msg) {
        // getPosition returns -1 for a message not in the adapter, which falls outside the visible
        // range. The child index is relative to the first visible row: adapter position 12 with
        // first visible position 10 gives child 2.
        int indexOfItem = messageAdapter.getPosition(msg);
        int visibleFirstPos = mListView.getFirstVisiblePosition();
        int visibleLastPos = mListView.getLastVisiblePosition();
        if (indexOfItem >= visibleFirstPos && indexOfItem <= visibleLastPos) {
            int indexOfView = indexOfItem - visibleFirstPos;
            View v = mListView.getChildAt(indexOfView);
            if (v != null) {
                MessageViewHolder holder = (MessageViewHolder) v.getTag();
                if (holder != null) {
                    holder.update(selectedItem);
                    v.requestLayout();
                }
            }
        }
    }

    public void onResume() {
        super.onResume();

        LwpListFeature f;
        f = ServiceManagers.get(FeatureManager.class).getFeature(LwpListFeature.class);
        // The feature may have been removed or replaced while the screen was paused; a missing
        // feature pops the fragment before any use of mFeature.
        if (mFeature != f) {
            if (f == null) {
                mPopper.popFragment();
                return;
            }
            mFeature = f;
        }

        // The list is refilled before the observer is attached; a manager event that arrives in
        // between is not reported to this screen.
        refreshMessageList();

        mFeature.setMessageObserver(messageObserver);
        // Sends nothing if this feature object already sent its request.
        mFeature.sendMessageReq();
    }

    public void onPause() {
        super.onPause();
        // Detached so no callbacks reach the adapter while the screen is not resumed.
        mFeature.setMessageObserver(null);
    }

    public void onDestroy() {
        super.onDestroy();
        ServiceManagers.get(FeatureManager.class).unlockFeature(LwpListFeature.class);
    }

    public void refreshMessageList() {
        List<TextAudioMessage> messages = mFeature.getMessageManager().getMessages();
        refill(messages);
    }

    public void refill(List<TextAudioMessage> messages) {
        // Notifications are off during the clear and the adds, so the list redraws once at the end
        // instead of once per message.
        messageAdapter.setNotifyOnChange(false);

        messageAdapter.clear();
        for (TextAudioMessage o : messages) {
            messageAdapter.add(o);
        }

        messageAdapter.setNotifyOnChange(true);
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Caches one row's views, together with the format strings, date formats, colors and layout
     * params used to draw it; update writes them all from the bound message m.
     */
    public static class MessageViewHolder {

        /**
         * 24 h in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
         */
        public static final long TIMESTAMP_24H = 24 * 60 * 60 * 1000;
        public final String timeHMin, timeMin;
        public final SimpleDateFormat dateFormat;
        public final SimpleDateFormat dateFormat1;
        public final ColorStateList textMain1, textMain2;
        public final ColorStateList textSub1, textSub2;

        /**
         * Received rows (direction 1) wrap their width; sent rows (direction 0) fill the list
         * width.
         */
        public final AbsListView.LayoutParams left;
        public final AbsListView.LayoutParams right;

        public FrameLayout view;
        public LinearLayout llMessageView;
        public TextView tvMessage;
        public TextView tvTime;
        public TextView tvSender;
        public Drawable background;
        public StatusViewHolder svhStatuses;
        public TextAudioMessage m;

        public MessageViewHolder(Resources res) {
            timeHMin = res
                    .getString(R.string.text_message_received_time_h_min_xml);
            timeMin = res.getString(R.string.text_message_received_time_min);

            dateFormat = new SimpleDateFormat("HH:mm");
            dateFormat1 = new SimpleDateFormat("HH:mm - dd.MM.yyyy");

            textMain1 = res.getColorStateList(R.color.text_1_main);
            textMain2 = res.getColorStateList(R.color.text_2_main);
            textSub1 = res.getColorStateList(R.color.text_1_sub);
            textSub2 = res.getColorStateList(R.color.text_2_sub);

            left = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            right = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
        }

        @SuppressWarnings("deprecation")
        public void update(TextAudioMessage selectedItem) {
            // A holder not yet bound to a message draws nothing.
            if (m == null) {
                return;
            }

            llMessageView.setSelected(m.equals(selectedItem));
            svhStatuses.update(m);

            // The background level is built from bits: 4 for emergency priority, 2 for sent, 1 for
            // direction 1. For example, an emergency message that is sent and has direction 1
            // gives 4 | 2 | 1 = 7.
            int level = 0;
            if (m.getPriorityType() == TextAudioMessage.PriorityType.Emergency) {
                level = 4;
            }

            if (m.isSent()) {
                level |= 2;

                tvSender.setTextColor(textMain2);
                tvMessage.setTextColor(textMain2);
                tvTime.setTextColor(textMain2);

                long currentTime = System.currentTimeMillis();
                // A sent message younger than 24 h shows only HH:mm; older ones add the date.
                if (currentTime - m.getTimestamp() < TIMESTAMP_24H) {
                    tvTime.setText(dateFormat.format(new Date(m.getTimestamp())));
                } else {
                    tvTime.setText(dateFormat1.format(new Date(m.getTimestamp())));
                }
            } else {
                tvSender.setTextColor(textMain1);
                tvMessage.setTextColor(textSub1);
                tvTime.setTextColor(textSub1);

                // Whole minutes since the timestamp. For example, 135 minutes gives 2 and 15 for
                // the hours-and-minutes string. Zero or a negative value (a timestamp in the
                // future) shows the "now" text.
                int minutesAgo = (int) ((new Date().getTime() - new Date(m.getTimestamp()).getTime()) / 60000);

                if (minutesAgo >= 60) {
                    tvTime.setText(String.format(timeHMin, minutesAgo / 60, minutesAgo
                            % 60));
                } else if (minutesAgo > 0) {
                    tvTime.setText(String.format(timeMin, minutesAgo));
                } else {
                    tvTime.setText(R.string.text_message_received_time_now);
                }
            }
            tvMessage.setText(MessageHelper.modifyMessageText(tvMessage.getResources(), m.getText()));

            // Any direction other than 0 or 1 leaves the sender visibility and layout params from
            // the row's previous message in place.
            switch (m.getDirection()) {
                case 1:
                    level |= 1;

                    User user = m.getSender();

                    // The sender name is shown only for messages with a channel other than -1 and
                    // a known sender.
                    if (m.getChannelId() != -1 && user != null) {
                        tvSender.setText(user.getName());
                        tvSender.setVisibility(View.VISIBLE);
                    } else {
                        tvSender.setVisibility(View.GONE);
                    }
                    view.setLayoutParams(left);
                    break;
                case 0:
                    tvSender.setVisibility(View.GONE);
                    view.setLayoutParams(right);
                    break;
            }

            background.setLevel(level);
        }
    }

}
