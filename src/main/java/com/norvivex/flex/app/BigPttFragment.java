/*
 * Drives the large push-to-talk screen. Touches on the PTT button become PTT requests to
 * PttManager, and PTT, channel and encryption observers redraw the screen through refreshPttState,
 * which sets colours, texts, icons and the channel lock timer from the state and the current user.
 * Observers, the current-user listener and the optional hardware key listener are registered in
 * onResume and removed in onPause, so they stay active only while the fragment is in the
 * foreground. The options menu is rebuilt from every feature's actions for the current channel,
 * and an action is dispatched by item id to the hosting activity's OnActionCallback. A long press
 * on the emergency button offers the emergency channels the user may enter.
 */
package com.norvivex.flex.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvivex.flex.R;
import com.norvivex.flex.Settings;
import com.norvivex.flex.app.main.view.BaseFragment;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.FeatureHelper;
import com.norvivex.flex.features.IAction;
import com.norvivex.flex.features.IFeature;
import com.norvivex.flex.features.OnActionCallback;
import com.norvivex.flex.features.channel_list.ChannelListFeature;
import com.norvivex.flex.features.emergency.EmergencyCallFeature;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.audio.AudioOutput;
import com.norvivex.flex.service.hardware.hytera.HyteraHardwareReceiver;
import com.norvivex.flex.service.managers.audio.NorvivexAudioManagerImpl;
import com.norvivex.flex.service.managers.chanel.ChannelManager;
import com.norvivex.flex.service.managers.chanel.IChannelObserver;
import com.norvivex.flex.service.managers.e2e.EncryptionManager;
import com.norvivex.flex.service.managers.e2e.IEncryptionObserver;
import com.norvivex.flex.service.managers.feature.FeatureManager;
import com.norvivex.flex.service.managers.ptt.IPttObserver;
import com.norvivex.flex.service.managers.ptt.PttManager;
import com.norvivex.flex.service.managers.ptt.PttState;
import com.norvivex.flex.service.managers.user.CurrentUserListener;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.Channel;
import com.norvivex.flex.service.model.User;
import com.norvivex.flex.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class BigPttFragment extends BaseFragment implements CurrentUserListener {
    public static final String TAG = BigPttFragment.class.getSimpleName();

    public View ptt;
    public View btnToggleEncryption;
    public ImageView ivToggleEncryption;
    public ImageView ivEncryptionStatus;
    public TextView tvPtt;
    public TextView tvGrantedUser;
    public TextView tvGrantedChannel;
    public ImageView ivTalkingState;
    public TextView tvChannelVerySmallScreen;
    public TextView userTrack;
    public TextView soundPoolTrack;
    public View emergencyButton;
    public TextView directInfo;
    /**
     * Read from the "local" preference in onResume before the first redraw there; refreshPttState
     * uses it to show or hide directInfo.
     */
    public boolean localmode;

    // False when the last long press showed no context menu; the following click then only resets it.
    public boolean contextMenuWasShown = true;

    public ViewGroup btnPtt;
    public TextView tvActiveTimer;
    public FeatureManager mFetureManager;
    public PttManager mPttManager;
    public ChannelManager mChannelManager;
    public UserManager mUserManager;
    /**
     * Maps a menu item id, which is the action's title value, to its action; it is rebuilt on each
     * menu preparation and read by onOptionsItemSelected.
     */
    public HashMap<Integer, IAction> actionMap;
    public EncryptionManager mEncryptionManager;

    /**
     * Set in onAttach from the host activity and cleared in onDetach, so menu selections are
     * handled only while the fragment is attached.
     */
    public OnActionCallback mCallbacks;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this flag the framework never calls onPrepareOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // A fresh map each time, so actions that are no longer offered for the current channel
        // cannot still be selected.
        actionMap = new HashMap<>();

        menu.clear();
        // Removes any user-action items that remain in case clear() did not drop them.
        menu.removeGroup(R.id.menu_group_user_action);

        List<IAction> actions = new ArrayList<>(64);
        for (final IFeature feature : mFetureManager.getFeatureList()) {
            List<IAction> componentToolbarActions = feature.getActions(mChannelManager.getCurrentChannel());
            // A feature with no actions for this channel returns null and contributes nothing.
            if (componentToolbarActions == null)
                continue;
            actions.addAll(componentToolbarActions);
        }
        // Sorting by the action order fixes the item order in the toolbar, whatever order the
        // features are listed in.
        Collections.sort(actions, IAction.OrderComparator);

        for (IAction action : actions) {
            // The title value serves as both the item id and the title, and it is also the key
            // into actionMap. If two actions share a title, the map keeps the later one in sorted
            // order.
            MenuItem item = menu.add(R.id.menu_group_user_action,
                    action.getTitle(), Menu.NONE, action.getTitle());
            item.setIcon(action.getIcon());
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            actionMap.put(action.getTitle(), action);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not in the map, or a missing callback, fall through to the default handling.
        if (actionMap != null && mCallbacks != null && actionMap.containsKey(item.getItemId())) {
            mCallbacks.onActionSelected(actionMap.get(item.getItemId()));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Managers are fetched before any view is bound, because the touch listener and the first
        // refreshPttState below need them.
        mFetureManager = ServiceManagers.get(FeatureManager.class);
        mPttManager = ServiceManagers.get(PttManager.class);
        mChannelManager = ServiceManagers.get(ChannelManager.class);
        mUserManager = ServiceManagers.get(UserManager.class);
        mEncryptionManager = ServiceManagers.get(EncryptionManager.class);

        ptt = inflater.inflate(R.layout.fragment_big_ptt, container, false);

        emergencyButton = ptt.findViewById(R.id.ptt_emergency_button);
        btnPtt = ptt.findViewById(com.norvivex.flex.airsys.R.id.btn_ptt);
        tvPtt = ptt.findViewById(R.id.tvPtt);
        tvGrantedUser = ptt.findViewById(com.norvivex.flex.airsys.R.id.tvGrantedUser);
        tvGrantedChannel = ptt.findViewById(R.id.tvGrantedChannel);
        ivTalkingState = ptt.findViewById(com.norvivex.flex.airsys.R.id.img_btn_ptt);
        tvChannelVerySmallScreen = ptt.findViewById(R.id.tvChannelVerySmallScreen);
        tvChannelVerySmallScreen.setVisibility((Utils.isVerySmallScreen(getActivity()) ?
                View.VISIBLE : View.GONE));
        userTrack = ptt.findViewById(R.id.userTrack);
        soundPoolTrack = ptt.findViewById(R.id.soundPoolTrack);

        tvPtt.setTypeface(NorvivexTypeface.BOLD);
        tvChannelVerySmallScreen.setTypeface(NorvivexTypeface.BOLD);
        tvGrantedUser.setTypeface(NorvivexTypeface.BOLD);
        tvGrantedChannel.setTypeface(NorvivexTypeface.BOLD);

        tvActiveTimer = ptt.findViewById(R.id.tv_active_timer);
        btnPtt.setOnTouchListener((v, event) -> {
            UserManager userManager = ServiceManagers.get(UserManager.class);
            User currentUser = userManager.getCurrentUser();
            // With no current user, or PTT disabled for that user, the touch is consumed and
            // nothing is sent to PttManager, so the button gives no press feedback either.
            if ((currentUser == null) || currentUser.isDisablePtt()) {
                return true;
            } else {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mPttManager.requestPtt(true, PttManager.PTT_FROM_UI);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mPttManager.requestPtt(false, PttManager.PTT_FROM_UI);
                }
                // Returning false lets the button's default touch handling run as well, so it
                // still shows its pressed state.
                return false;
            }
        });

        btnToggleEncryption = ptt.findViewById(R.id.btn_toggle_encryption);
        ivToggleEncryption = ptt.findViewById(R.id.iv_toggle_icon);
        ivEncryptionStatus = ptt.findViewById(R.id.iv_encryption_status);
        // Voice encryption is toggled only by a long press, so a plain tap on the button changes
        // nothing.
        btnToggleEncryption.setOnLongClickListener((v) -> {
            mEncryptionManager.toggleVoiceEncryption();
            return true;
        });

        directInfo = ptt.findViewById(R.id.tv_directInfo);

        initEmergencyButton();
        // Hidden at first; onResume and handleCurrentUserReceived show it once a user's rights are
        // known.
        emergencyButton.setVisibility(View.GONE);

        // Draws the current state at once, before any observer is registered in onResume.
        refreshPttState(mPttManager.getPttState());

        // +++ AINA Customization +++++++++++++++++++++++++++++++++++++
        if ("airsys".toLowerCase().startsWith("aina") && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
            final int pad = Utils.dpToPx(getResources().getDisplayMetrics(), 50);
            ivTalkingState.setPadding(pad, pad, pad, pad);
        }

        return ptt;
    }

    private void initEmergencyButton() {
        // After a long press that showed no menu, the click that follows does not raise the
        // emergency call; it only sets contextMenuWasShown back to true, so the next plain click
        // does raise it.
        emergencyButton.setOnClickListener((v -> {
            if (contextMenuWasShown) {
                new FeatureHelper<>(EmergencyCallFeature.class).use(EmergencyCallFeature::riseEmergencyWithCancelDialog);
            } else {
                contextMenuWasShown = true;
            }
        }));
        // A long press on this button then goes through onCreateContextMenu below.
        registerForContextMenu(emergencyButton);
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v,
                                    @Nullable ContextMenu.ContextMenuInfo menuInfo) {
        if (v == emergencyButton) {
            UserManager userManager = mUserManager;
            // Only users whose "crisis_team_member" config is true get the channel list; anyone
            // else gets a toast and no menu.
            if (userManager != null && userManager.getCurrentUser().getBooleanConfig("crisis_team_member")) {
                List<String> channels = new ArrayList<>();
                for (Channel channel : mChannelManager.getChannels()) {
                    // A channel is offered only if it is an emergency channel and the user can
                    // enter it, the same test onContextItemSelected repeats.
                    if (channel.isEmergency() && channel.canEnter()) {
                        channels.add(channel.getName());
                    }
                }
                if (channels.size() > 0) {
                    menu.clear();
                    int id = 0;
                    for (String channel : channels) {
                        // Ids are just 0, 1, 2 and so on; the selection is matched by title, not
                        // by id.
                        menu.add(Menu.NONE, id++, Menu.NONE, channel);
                    }
                    contextMenuWasShown = true;
                } else {
                    // No items are added in this case, so no menu appears and the flag makes the
                    // next click reset itself instead of raising an emergency.
                    contextMenuWasShown = false;
                    Toast.makeText(getContext(), R.string.t_no_emergency_channels_available, Toast.LENGTH_SHORT).show();
                }
            } else {
                contextMenuWasShown = false;
                Toast.makeText(getContext(), R.string.t_receive_emergency_disabled, Toast.LENGTH_SHORT).show();
            }
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // Every channel whose name equals the chosen title and still passes the emergency and
        // enter checks is joined. With two such channels of the same name both are joined, and
        // with none a toast is shown.
        boolean joined = false;
        for (Channel channel : mChannelManager.getChannels()) {
            if (TextUtils.equals(channel.getName(), item.getTitle()) && channel.isEmergency() && channel.canEnter()) {
                mChannelManager.joinChannel(channel.getId());
                joined = true;
            }
        }
        if (!joined) {
            Toast.makeText(getContext(), R.string.t_unable_to_join_channel, Toast.LENGTH_SHORT).show();
        }

        return super.onContextItemSelected(item);
    }

    /**
     * PTT state can change off the UI thread, so the redraw is posted to the UI thread; with no
     * activity attached the update is dropped.
     */
    public IPttObserver mPttObserver = (state) -> {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                refreshPttState(state);
            });
        }
    };

    public IChannelObserver mChannelObserver = new IChannelObserver() {
        @Override
        public void onChannelAdd(Channel channel) {
        }

        @Override
        public void onChannelUpdate(Channel channel) {
        }

        @Override
        public void onChannelRemove(Channel channel) {
        }

        @Override
        public void onCurrentChannelUpdate() {
            // Invalidating the menu makes onPrepareOptionsMenu run again, so the actions match the
            // newly current channel.
            getActivity().supportInvalidateOptionsMenu();
        }

        @Override
        public void onListUpdated() {
        }
    };

    public IEncryptionObserver mEncryptionObserver = new IEncryptionObserver() {
        @Override
        public void onVoiceEncryptionChanged(boolean enabled) {
            // Redraws with the current PTT state, so the toggle icon level and visibility pick up
            // the changed encryption flags.
            refreshPttState(mPttManager.getPttState());
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Must be read before refreshPttState below, which decides directInfo's visibility from
        // it.
        localmode =  PreferenceManager.getDefaultSharedPreferences(getActivity()
                .getApplicationContext()).getBoolean("local", false);

        UserManager userManager = ServiceManagers.get(UserManager.class);
        User currentUser = userManager.getCurrentUser();
        // A user id of -1 is skipped here, leaving the emergency button as it was until
        // handleCurrentUserReceived runs with a user.
        if (currentUser.getId() != -1 && getContext() != null) {
            // Set Emergency button visibility according to user's access rights.
            setEmergencyButtonVisibility(currentUser);
        }
        // Each registration here has a matching removal in onPause; adding one without the other
        // would leave a listener calling into a paused fragment.
        userManager.addCurrentUserListener(this);
        ServiceManagers.registerObserver(mPttObserver);
        ServiceManagers.registerObserver(mChannelObserver);
        ServiceManagers.registerObserver(mEncryptionObserver);
        this.refreshPttState(mPttManager.getPttState());
        // Rebuilds the toolbar actions, since the current channel may have changed while the
        // fragment was paused.
        getActivity().supportInvalidateOptionsMenu();

        deviceCustomizationInit();
    }

    private void setEmergencyButtonVisibility(User aUser) {
        if (getContext() == null) {
            return;
        }

        // The button is allowed only when the user's "allow_em" config is exactly "1"; a missing
        // value defaults to "0" and hides it.
        boolean errorButtonAllowed = (aUser.getConfig("allow_em", "0").equals("1"));
        Settings mySetting = new Settings(getContext());

        // When hot buttons are on and already show the emergency button, this one stays hidden so
        // that two are never shown. Example: allow_em "1", hot buttons enabled and emergency shown
        // gives GONE; with hot buttons disabled it gives VISIBLE.
        if (errorButtonAllowed && (!mySetting.isHotButtonsEnabled() || !mySetting.isHotButtonsEmergencyShown())) {
            emergencyButton.setVisibility(View.VISIBLE);
        } else {
            emergencyButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Releases the hardware key listener first, mirroring the last step of onResume.
        deviceCustomizationTerm();

        ServiceManagers.get(UserManager.class).removeCurrentUserListener(this);
        ServiceManagers.unregisterObserver(mPttObserver);
        ServiceManagers.unregisterObserver(mChannelObserver);
        ServiceManagers.unregisterObserver(mEncryptionObserver);
    }

    private void subscribeToAudioTrackCondition() {
        if (userTrack != null)  userTrack.setVisibility(View.VISIBLE);
        if (soundPoolTrack != null)  soundPoolTrack.setVisibility(View.VISIBLE);

        // Each track value is shown in its label on the main thread, and errors from either stream
        // are ignored.
        AudioOutput.trackBehavior.observeOn(AndroidSchedulers.mainThread()).subscribe( track -> {
            if (userTrack != null) userTrack.setText(track);
        }, throwable -> {
        });

        NorvivexAudioManagerImpl.Companion.getTrackBehavior().observeOn(AndroidSchedulers.mainThread()).subscribe( track -> {
            if (soundPoolTrack != null) soundPoolTrack.setText(track);
        }, throwable -> {
        });
    }

    /**
     * Set only while a matching device has its key listener installed; deviceCustomizationTerm
     * uses a null here to know there is nothing to remove.
     */
    public HyteraHardwareReceiver hytera = null;
    public View.OnKeyListener devOnKeyListener = null;
    private void deviceCustomizationInit() {
        // On other OS builds, or when no receiver instance exists, no key listener is installed
        // and hytera stays null.
        if (!HyteraHardwareReceiver.Companion.osBuildСorresponds())
            return;

        hytera = HyteraHardwareReceiver.Companion.getInstance();
        if (hytera == null)
            return;

        devOnKeyListener = (v, keyCode, event) -> {
            // Only the key-down event of DPAD_UP switches channel, so holding or releasing the key
            // does not switch it twice.
            if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) && (event != null) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                // Up button
                if (getActivity() instanceof MainDrawerActivity
                        && !((MainDrawerActivity) getActivity()).isNavigationDrawerFragmentOpen()) {
                    new FeatureHelper<>(ChannelListFeature.class)
                            .use((f) -> {
                                f.changeChannelUp(false);
                            });
                }

                // The key is consumed even while the navigation drawer is open, where no channel
                // change happens.
                return true;
            }

            if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && (event != null) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                // Down button
                if (getActivity() instanceof MainDrawerActivity
                        && !((MainDrawerActivity) getActivity()).isNavigationDrawerFragmentOpen()) {
                    new FeatureHelper<>(ChannelListFeature.class)
                            .use((f) -> {
                                f.changeChannelDown(false);
                            });
                }

                return true;
            }

            // Any other key is left for other handlers.
            return false;
        };

        // Installed on every onResume and removed on every onPause, so only one listener is
        // attached at a time.
        hytera.addOnKeyListener(devOnKeyListener);
    }
    private void deviceCustomizationTerm() {
        if (hytera == null)
            return;

        hytera.removeOnKeyListener(devOnKeyListener);
        // Nulling both fields lets the next onResume install a fresh listener without a second
        // copy of the old one remaining.
        hytera = null;
        devOnKeyListener = null;
    }

    public void refreshPttState(PttState pushToTalkState) {
        // True only when this device's own request was granted; it picks the timer colour below.
        boolean requestedTalking = (pushToTalkState.getGranted() == PttState.GRANTED) ? true : false;
        UserManager userManager = ServiceManagers.get(UserManager.class);
        User userItem = userManager.getCurrentUser();
        int grantedColor = getResources().getColor(R.color.green_5);
        ChannelManager manager = ServiceManagers.get(ChannelManager.class);
        String channelTxt = manager.getCurrentChannel().getName();
        // The timer is visible only when the channel locker is on; its text is updated below only
        // in that case.
        if (mChannelManager.isLockerEnabled()) {
            tvActiveTimer.setVisibility(View.VISIBLE);
        } else {
            tvActiveTimer.setVisibility(View.GONE);
        }
        if (manager.isCurrentChannelActive()) {
            // The difference is negative, in milliseconds since the last channel action, and is
            // added to the lock timeout in seconds. Example: lock timeout 60 and last action 15000
            // ms ago gives -15000, shown as 60 + (-15) = 45.
            long timeout = manager.getLastActionWithChannelsTime() - System.currentTimeMillis();
            if (mChannelManager.isLockerEnabled()) {
                tvActiveTimer.setText(getString(R.string.active_for)
                        + (mChannelManager.getLockTimeout() + timeout / 1000)
                        + " ");
            }
            // Green only while our own request is granted; gray otherwise, including while the
            // request is still waiting.
            tvActiveTimer.setTextColor(
                    pushToTalkState.getRequested() ? (requestedTalking ? grantedColor : Color.GRAY)
                            : Color.GRAY);
        } else {
            tvActiveTimer.setText(R.string.locked);
            tvActiveTimer.setTextColor(Color.RED);
        }
        if (channelTxt != null) {
            tvChannelVerySmallScreen.setText(channelTxt);
        }

        int pttImg = R.drawable.ptt_standby;
        int pttTxt = R.string.push_to_talk;
        int pttTxtColor = R.color.ptt_btn_text_color;

        // No user, a user that is not current, or disabled PTT switches to the disabled text,
        // colour and image; the toggle icon level 4 marks this look.
        if (userItem == null || !userItem.isCurrent() || userItem.isDisablePtt()) {
            ivToggleEncryption.setImageLevel(4);
            pttTxt = R.string.push_to_talk_disabled;
            pttTxtColor = R.color.text_disabled;
            pttImg = R.drawable.noptt;
            tvPtt.setTextColor(getResources().getColor(R.color.text_disabled));
            tvChannelVerySmallScreen.setTextColor(getResources().getColor(R.color.text_disabled));
            tvGrantedUser.setTextColor(getResources().getColor(R.color.text_disabled));
            tvGrantedChannel.setTextColor(getResources().getColor(R.color.text_disabled));
        } else {
            ivToggleEncryption.setImageLevel(0);
        }

        // Show the last speaker only if the user's config allows it
        boolean showLastSpeaker =
                ServiceManagers.get(UserManager.class).getCurrentUser().getBooleanConfig("sh_ls_ch");

        int visibility = showLastSpeaker ? View.VISIBLE : View.GONE;
        tvGrantedUser.setVisibility(visibility);
        tvGrantedChannel.setVisibility(visibility);

        String grantedUser = "";
        String grantedChannel = "";
        // A grant exists and names a user, so its channel and name are shown; the status icon may
        // still be hidden further down.
        if ((pushToTalkState.getGranted() != PttState.GRANTED_NONE) &&
                (pushToTalkState.getGrantedUser() != null)) {
            ivEncryptionStatus.setVisibility(View.VISIBLE);
            Channel channel = pushToTalkState.getGrantedUser().getChannel();
            if (channel != null) {
                grantedChannel = channel.getName();
            }
            // Only grants without extra info are saved as the last talker, which the no-grant
            // branch below shows again.
            if ("".equals(pushToTalkState.getGrantedInfo()) || pushToTalkState.getGrantedInfo() == null) {
                grantedUser = makeUserName(pushToTalkState.getGrantedUser().getName());
                grantedChannel = makeChannelName(grantedChannel, pushToTalkState.getGrantedUser().getName());
                tvGrantedUser.setText(grantedUser);
                tvGrantedChannel.setText(grantedChannel);
                manager.saveLastTalkerUser(pushToTalkState.getGrantedUser().getName());
                manager.saveLastTalkerChannel(grantedChannel);
            } else {
                grantedUser = makeUserName(pushToTalkState.getGrantedUser().getName());
                grantedChannel = makeChannelName(grantedChannel, pushToTalkState.getGrantedUser().getName());
                tvGrantedUser.setText(grantedUser);
                tvGrantedChannel.setText(grantedChannel);
            }
            // Another user who is muted, or a muted current channel, keeps the standby or disabled
            // image instead of the active one.
            if (!pushToTalkState.getGrantedUser().isCurrent() &&
                    (pushToTalkState.getGrantedUser().isMuted() ||
                            (mChannelManager.getCurrentChannel().isMuted()))) {
                ivTalkingState.setImageResource(pttImg);
            } else {
                ivTalkingState.setImageResource(R.drawable.ptt_active);
            }
        } else {
            ivTalkingState.setImageResource(pttImg);
            ivEncryptionStatus.setVisibility(View.INVISIBLE);
            // With no grant, the last saved talker and channel are shown.
            tvGrantedUser.setText(makeUserName(manager.getLastTalkerUser()));
            tvGrantedChannel.setText(makeChannelName(manager.getLastTalkerChannel(),
                    manager.getLastTalkerUser()));
        }


        int pttEncryptionStatus = 0;
        int encryptionStatusLevel = 0;
        boolean paintRed = false;
        // Our own granted request, or someone else's grant while we are not requesting, both give
        // the green talking look.
        if (pushToTalkState.getRequested() && pushToTalkState.getGranted() == PttState.GRANTED ||
                (pushToTalkState.getGranted() == PttState.GRANTED_OTHER && pushToTalkState.getRequested() == false)) {
            ptt.setBackgroundResource(R.color.green_7);
            tvPtt.setTextColor(tvPtt.getResources().getColor(R.color.green_5));
            tvChannelVerySmallScreen.setTextColor(tvPtt.getResources().getColor(R.color.green_5));
            tvGrantedUser.setTextColor(tvPtt.getResources().getColor(R.color.green_5));
            tvGrantedChannel.setTextColor(tvPtt.getResources().getColor(R.color.green_5));
            tvPtt.setText(R.string.push_to_talk_pressed);
            // The talk state minus one becomes the status icon level; a result of 0 or less hides
            // the icon below.
            encryptionStatusLevel = pushToTalkState.getUserTalkState() - 1;
        } else if (pushToTalkState.getRequested()) {
            // Requested but not granted gives the red look; paintRed stops the emergency red below
            // from overriding these label colours.
            paintRed = true;
            ptt.setBackgroundResource(R.color.red_2);
            ivTalkingState.setImageResource(R.drawable.ic_ptt_inactive);
            tvPtt.setTextColor(tvPtt.getResources().getColor(R.color.green_5));
            tvChannelVerySmallScreen.setTextColor(tvPtt.getResources().getColor(R.color.green_5));
            tvGrantedUser.setTextColor(tvPtt.getResources().getColor(R.color.green_5));
            tvGrantedChannel.setTextColor(tvPtt.getResources().getColor(R.color.green_5));
            tvPtt.setText(pttTxt);
            // Base toggle level: 0 while talking, 1 otherwise; voice encryption adds 2. Example:
            // requested, not granted and voice encryption on gives 1 + 2 = 3.
            pttEncryptionStatus = 1;
        } else {
            ptt.setBackgroundResource(R.color.green_5);
            tvPtt.setTextColor(getResources().getColor(pttTxtColor));
            tvChannelVerySmallScreen.setTextColor(getResources().getColor(pttTxtColor));
            tvGrantedUser.setTextColor(getResources().getColor(pttTxtColor));
            tvGrantedChannel.setTextColor(getResources().getColor(pttTxtColor));
            tvPtt.setText(pttTxt);
            pttEncryptionStatus = 1;
            encryptionStatusLevel = pushToTalkState.getUserTalkState() - 1;
        }

        if (encryptionStatusLevel > 0) {
            ivEncryptionStatus.setImageLevel(encryptionStatusLevel);
        } else {
            // In the red branch the level stays 0, so the status icon is always hidden there.
            ivEncryptionStatus.setVisibility(View.GONE);
        }
        if (mEncryptionManager.isEncryptionEnabled()) {
            if (mEncryptionManager.isVoiceEncryptionEnabled()) {
                pttEncryptionStatus += 2;
            }
            btnToggleEncryption.setVisibility(View.VISIBLE);
            ivToggleEncryption.setVisibility(View.VISIBLE);
            // The disabled look keeps level 4, whatever the computed level is.
            if (userItem == null || !userItem.isCurrent() || userItem.isDisablePtt()) {
                ivToggleEncryption.setImageLevel(4);
            } else {
                ivToggleEncryption.setImageLevel(pttEncryptionStatus);
            }
        } else {
            btnToggleEncryption.setVisibility(View.INVISIBLE);
            ivToggleEncryption.setVisibility(View.INVISIBLE);
        }

        if (localmode) {
            directInfo.setVisibility(View.VISIBLE);
        } else {
            directInfo.setVisibility(View.GONE);
        }

        // +++ PrioCOM Customization +++++++++++++++++++++++++++++++++++++
        if ("airsys".toLowerCase().startsWith("priocom"))
            tvPtt.setAllCaps(!tvPtt.getText().toString().toLowerCase().contains("priocom"));

        // Show the currently talking user, highlighted in red for emergency channels
        User userTalking = pushToTalkState.getUserTalking();
        // The labels are set again from the user reported as talking. This replaces the granted or
        // last-talker texts set above, and both labels are empty when nobody is talking.
        Channel talkingChannel = userTalking != null ? userTalking.getChannel() : null;
        String talkingUserName = userTalking != null ? userTalking.getName() : "";
        String talkingChannelName = "";
        if (talkingChannel != null) {
            talkingChannelName = talkingChannel.getName();
        }
        // An emergency channel turns the labels red, except while our own request is waiting,
        // where the red background is already in use.
        if (!paintRed && talkingChannel != null && talkingChannel.isEmergency()) {
            tvGrantedUser.setTextColor(getResources().getColor(R.color.red_2));
            tvGrantedChannel.setTextColor(getResources().getColor(R.color.red_2));
        }
        tvGrantedUser.setText(makeUserName(talkingUserName));
        tvGrantedChannel.setText(makeChannelName(talkingChannelName, talkingUserName));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host must implement OnActionCallback; otherwise attaching fails with a
            // ClassCastException that carries its own message.
            mCallbacks = (OnActionCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement OnActionCalback.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once cleared, onOptionsItemSelected falls back to the default handling.
        mCallbacks = null;
    }

    private String makeUserName(String userName) {
        return userName;
    }

    private String makeChannelName(String channelName, String userName) {
        return channelName;
    }

    @Override
    public void handleCurrentUserReceived(User aUser) {
        // A listener call after the fragment is detached, or with no user, changes nothing.
        if ((getContext() == null) || (aUser == null)) {
            return;
        }

        // Updates only the PTT text, colours and image for the user's disabled flag, without the
        // rest of refreshPttState's redraw.
        if (aUser.isDisablePtt()) {
            ivTalkingState.setImageResource(R.drawable.noptt);
            tvPtt.setText(R.string.push_to_talk_disabled);
            tvPtt.setTextColor(getResources().getColor(R.color.gray_5));
            tvChannelVerySmallScreen.setTextColor(getResources().getColor(R.color.gray_5));
            tvGrantedUser.setTextColor(getResources().getColor(R.color.gray_5));
            tvGrantedChannel.setTextColor(getResources().getColor(R.color.gray_5));
        } else {
            ivTalkingState.setImageResource(R.drawable.ptt_standby);
            tvPtt.setText(R.string.push_to_talk);
            tvPtt.setTextColor(getResources().getColor(R.color.ptt_btn_text_color));
            tvChannelVerySmallScreen.setTextColor(getResources().getColor(R.color.ptt_btn_text_color));
            tvGrantedUser.setTextColor(getResources().getColor(R.color.ptt_btn_text_color));
            tvGrantedChannel.setTextColor(getResources().getColor(R.color.ptt_btn_text_color));
        }

        // Set Emergency button visibility according to user's access rights.
        setEmergencyButtonVisibility(aUser);
    }
}
