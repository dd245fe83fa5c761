/*
 * Backs the chat list screen: it keeps an ArrayAdapter of Chat rows in step with the ChatFeature
 * message manager and turns taps and long presses into actions. setChatListFragment builds the
 * adapter and listeners, and bindView registers chatObserver, asks for all chats and fills the
 * list. The observer's add, remove and list-change events all rebuild the adapter through refill,
 * which does nothing until the adapter exists. selectedItem is shared by the long-press handler,
 * the row views and the action mode's close listener, so the highlighted row, the action mode and
 * the redraws stay in agreement.
 */
package com.norvivex.flex.features.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvivex.flex.R;
import com.norvivex.flex.app.NorvivexTypeface;
import com.norvivex.flex.features.FeatureActionMode;
import com.norvivex.flex.features.FeatureHelper;
import com.norvivex.flex.features.OnActionCallback;
import com.norvivex.flex.features.StatusViewHolder;
import com.norvivex.flex.service.model.TextAudioMessage;
import com.norvivex.flex.utils.Presenter;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChatListPresenter extends Presenter {

    @NotNull
    public FeatureHelper<ChatFeature> chatFeature = new FeatureHelper<>(ChatFeature.class);

    @Nullable
    public ArrayAdapter<Chat> chatAdapter;

    @Nullable
    public ChatListFragment chatListFragment;

    @Nullable
    public FeatureActionMode mActionMode;

    @Nullable
    public OnActionCallback mCallbacks;

    @Nullable
    public AdapterView.OnItemClickListener chatItemClickListener;

    @Nullable
    public Chat selectedItem;

    /**
     * Fetches the OnActionCallback from the fragment's activity, so that activity must implement
     * it or the cast throws. The close listener clears selectedItem before calling updateItem, so
     * the old row redraws without its highlight.
     */
    public void bindView(ChatListFragment view) {
        chatListFragment = view;
        mCallbacks = (OnActionCallback) view.getActivity();
        mActionMode = new FeatureActionMode((AppCompatActivity) view.getContext(), mCallbacks, new FeatureActionMode.OnCloseListener() {
            @Override
            public void onClose() {
                if (selectedItem != null) {
                    Chat chat = selectedItem;
                    selectedItem = null;

                    if (chatListFragment != null) {
                        chatListFragment.updateItem(chat);
                    }
                }
            }
        });
        // Registers the observer before requesting all chats, so the reply to the request reaches
        // refill through onListChange or onMessageAdd.
        chatFeature.use(chatFeat -> {
            chatFeat.setMessageObserver(chatObserver, MessageManagerImpl.DEFAULT_ID, MessageManagerImpl.DEFAULT_ID);
            chatFeat.sendAllChatsReq();
        });
        refill();
    }

    /**
     * Releases mActionMode without a null check, so it expects bindView to have run. It also
     * unregisters the same chatObserver instance that bindView registered.
     */
    public void unbindView(ChatListFragment view) {
        chatListFragment = null;
        mActionMode.release();
        mActionMode = null;
        mCallbacks = null;
        chatFeature.use(chatFeat -> {
            chatFeat.removeMessageObserver(chatObserver);
        });
    }

    /**
     * Each structural change rebuilds the whole list. onMessageUpdate does nothing, so a change
     * inside an existing message does not redraw any row.
     */
    public IMessagesObserver chatObserver = new IMessagesObserver() {
        @Override
        public void onMessageAdd(TextAudioMessage message) {
            refill();
        }

        @Override
        public void onMessageUpdate(TextAudioMessage message) {
        }

        @Override
        public void onMessageRemove(TextAudioMessage message) {
            refill();
        }

        @Override
        public void onListChange() {
            refill();
        }
    };

    /**
     * Builds the adapter with recycled rows and wires both listeners; setChatListFragment calls
     * this with the fragment's context.
     */
    public void chatListViewInit(ListView chatListView, final Context context) {
        chatAdapter = new ArrayAdapter<Chat>(context, com.norvivex.flex.R.layout.user_view) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ChatListFragment.ChatViewHolder holder;
                if (convertView == null) {
                    // Inflates chat_view itself rather than the layout given to the ArrayAdapter
                    // constructor. The holder is stored as the view's tag, so a recycled
                    // convertView reuses its looked-up children and typefaces.
                    convertView = LayoutInflater.from(getContext()).inflate(com.norvivex.flex.R.layout.chat_view, null);

                    holder = new ChatListFragment.ChatViewHolder(context.getResources());
                    holder.setTvSender((TextView) convertView.findViewById(com.norvivex.flex.airsys.R.id.tvSender));
                    holder.getTvSender().setTypeface(NorvivexTypeface.BOLD);
                    holder.setFlChatView(convertView.findViewById(R.id.flChatView));
                    holder.setBackground(holder.getFlChatView().getBackground());
                    holder.setTvTime((TextView) convertView.findViewById(com.norvivex.flex.airsys.R.id.tvTime));
                    holder.getTvTime().setTypeface(NorvivexTypeface.LIGHT);
                    holder.setTvMessage((TextView) convertView.findViewById(com.norvivex.flex.airsys.R.id.tvMessage));
                    holder.getTvMessage().setTypeface(NorvivexTypeface.REGULAR);
                    holder.setSvhStatuses(new StatusViewHolder<>((ViewGroup) convertView.findViewById(com.norvivex.flex.airsys.R.id.llStatusContainer)));

                    convertView.setTag(holder);
                } else {
                    holder = (ChatListFragment.ChatViewHolder) convertView.getTag();
                }

                holder.setChat(getItem(position));
                // Passes the current selection so the holder can draw this row against it, which
                // is why updateItem is called whenever selectedItem changes.
                holder.update(selectedItem);
                return convertView;
            }
        };
        chatListView.setAdapter(chatAdapter);
        chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // A short tap ends any long-press selection and then fires the first action from
                // getActions, so that list must hold at least one entry for each chat.
                if (mActionMode != null) {
                    mActionMode.clearSelection();
                }
                chatFeature.use(chatFeat -> {
                    Chat chat = chatAdapter.getItem(position);
                    if (mCallbacks != null) {
                        mCallbacks.onActionSelected(chatFeat.getActions(chat).get(0));
                    }
                });
            }
        });

        chatListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                Chat item = chatAdapter.getItem(position);
                if (selectedItem != null && !selectedItem.equals(item)) {
                    Chat prev = selectedItem;
                    selectedItem = item;
                    chatListFragment.updateItem(prev);
                } else if (selectedItem == null || mActionMode == null) {
                    selectedItem = item;
                } else {
                    mActionMode.clearSelection();
                    return false;
                }

                if (mActionMode != null && selectedItem != null) {
                    chatListFragment.updateItem(selectedItem);
                    mActionMode.selectItem(item, "");
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Replaces the adapter's contents with the manager's current chats. Notifications are switched
     * off during clear and add, so the list view gets one notifyDataSetChanged rather than one per
     * chat. If getChats returns an empty list, the list is left empty.
     */
    public void refill() {

        chatFeature.use(chatFeat -> {
            if (chatAdapter != null) {

                List<Chat> chats = chatFeat.getMessageManager().getChats();

                chatAdapter.setNotifyOnChange(false);
                chatAdapter.clear();

                for (Chat chat : chats) {
                    chatAdapter.add(chat);
                }

                chatAdapter.setNotifyOnChange(true);
                chatAdapter.notifyDataSetChanged();

                // Invalidated after every rebuild so the action mode is refreshed against the new
                // list.
                if (mActionMode != null) {
                    mActionMode.invalidate();
                }
            }
        });
    }

    @Override
    public void stop() {
        if (mActionMode != null) {
            mActionMode.clearSelection();
            mActionMode = null;
        }
        mCallbacks = null;
    }

    @Nullable
    public ArrayAdapter<Chat> getChatAdapter() {
        return chatAdapter;
    }

    /**
     * Stores the fragment and reads its context to build the adapter, so the fragment must already
     * be attached.
     */
    public void setChatListFragment(@Nullable ChatListFragment chatListFragment, ListView chatListView) {
        this.chatListFragment = chatListFragment;
        this.chatListViewInit(chatListView, chatListFragment.getContext());
    }

    @Nullable
    public AdapterView.OnItemClickListener getChatItemClickListener() {
        return chatItemClickListener;
    }

    @Nullable
    public Chat getSelectedItem() {
        return selectedItem;
    }
}
