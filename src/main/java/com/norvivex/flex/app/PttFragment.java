/*
 * Push-to-talk panel: a button that requests and releases the floor through PttManager, labels for
 * the talking user and channel, a channel-lock timer and encryption indicators. The layout is
 * chosen from a boolean argument, and in the vertical layout the button text is left untouched.
 * While resumed, PTT and encryption observers feed refreshPttState, which recomputes every view
 * from the PttState, the channel manager, the current user and the encryption manager. onResume
 * also refreshes once, because observers are unregistered while paused and changes made then are
 * missed.
 */
package com.norvivex.flex.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.BaseFragment;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.chanel.ChannelManager;
import com.norvivex.flex.service.managers.e2e.EncryptionManager;
import com.norvivex.flex.service.managers.e2e.IEncryptionObserver;
import com.norvivex.flex.service.managers.ptt.IPttObserver;
import com.norvivex.flex.service.managers.ptt.PttManager;
import com.norvivex.flex.service.managers.ptt.PttState;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.Channel;
import com.norvivex.flex.service.model.User;

public class PttFragment extends BaseFragment {
	public static final String TAG = PttFragment.class.getSimpleName();

	public static final String MODE = "vertical";

	public PttManager mPttManager;
	public EncryptionManager mEncryptionManager;

	/**
	 * Set from the MODE argument in onCreateView; true selects fragment_side_ptt and skips setting
	 * the button's text and text color.
	 */
	public boolean verticalVersion = false;

	public TextView tvTalkingUser;
	public TextView tvTalkingChannel;
	public TextView tvActiveTimer;

	public Button btnPtt;
	public ImageView ivTalkingState;

	public ConstraintLayout rootLayout;
	public View vPanel;

	public ImageView ivToggleEncryption;
	public FrameLayout btnToggleEncryption;
	public ImageView ivEncryptionStatus;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mPttManager = ServiceManagers.get(PttManager.class);
		mEncryptionManager = ServiceManagers.get(EncryptionManager.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (getArguments() != null)
		{
			verticalVersion = getArguments().getBoolean(MODE);
		}

		View rootView;
		if (verticalVersion)
		{
			rootView = inflater.inflate(R.layout.fragment_side_ptt, container, false);
		}
		else
		{
			rootView = inflater.inflate(R.layout.fragment_ptt, container, false);
		}

		vPanel = rootView.findViewById(R.id.v_panel);

		tvTalkingUser = rootView.findViewById(R.id.tv_talking_user);
		tvTalkingChannel = rootView.findViewById(R.id.tv_talking_channel);
		tvActiveTimer = rootView.findViewById(R.id.tv_active_timer);

		ivTalkingState = rootView.findViewById(R.id.image_btn_ptt);
		btnPtt = rootView.findViewById(com.norvivex.flex.airsys.R.id.btn_ptt);
		btnPtt.setTypeface(NorvivexTypeface.BOLD);
		rootLayout = rootView.findViewById(R.id.rootLayout);
		// Only a present user without disabled PTT can talk: press requests the floor, release or
		// cancel gives it back, and false is returned so the button still handles the touch
		// itself. For anyone else the event is consumed and the button does not react.
		btnPtt.setOnTouchListener((view, event) -> {
			User currentUser = ServiceManagers.get(UserManager.class).getCurrentUser();
			if (currentUser != null && !currentUser.isDisablePtt())
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					pushPttButton();
				}
				else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL))
				{
					releasePttButton();
				}
				return false;
			}
			return true;
		});

		btnToggleEncryption = rootView.findViewById(R.id.btn_toggle_encryption);
		ivToggleEncryption = rootView.findViewById(R.id.iv_toggle_icon);
		ivEncryptionStatus = rootView.findViewById(R.id.iv_encryption_status);

		// A long press, not a tap, toggles voice encryption; returning true consumes the long
		// click.
		btnToggleEncryption.setOnLongClickListener(view -> {
			mEncryptionManager.toggleVoiceEncryption();
			return true;
		});

		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		ServiceManagers.registerObserver(mPttObserver);
		ServiceManagers.registerObserver(mEncryptionObserver);

		refreshPttState(mPttManager.getPttState());
		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		ServiceManagers.unregisterObserver(mPttObserver);
		ServiceManagers.unregisterObserver(mEncryptionObserver);
	}

	/**
	 * State changes are posted to the UI thread; once the fragment has no activity, getActivity is
	 * null and the update is dropped.
	 */
	public IPttObserver mPttObserver = state -> {
		Activity activity = getActivity();
		if (activity != null)
		{
			activity.runOnUiThread(() -> refreshPttState(state));
		}
	};

	public IEncryptionObserver mEncryptionObserver = new IEncryptionObserver() {
		@Override
		public void onVoiceEncryptionChanged(boolean enabled)
		{
			refreshPttState(mPttManager.getPttState());
		}
	};

	/**
	 * Rebuilds the whole panel from one PttState in a fixed order. First the defaults, timer,
	 * disabled-user overrides and label visibility are set. Then one of three branches picks icon
	 * and colors: floor held, floor requested but not held, or idle. The encryption indicators
	 * follow, and finally the talking user's names and emergency colors overwrite the labels.
	 */
	public void refreshPttState(PttState pttState)
	{
		Log.v(TAG, "=refreshPttState blocked=" + pttState.getBlocked() + " requested=" +
				pttState.getRequested() + " granted=" + pttState.getGranted() + " grantedUser=" +
				pttState.getGrantedUser() + " userTalkState=" + pttState.getUserTalkState() +
				" grantedInfo=" + pttState.getGrantedInfo());

		int pushToTalkMessage = R.string.push_to_talk;
		int pttDrawableId = R.drawable.ptt_standby;
		int pttTextColor = R.color.ptt_btn_text_color;

		int green3 = getResources().getColor(R.color.green_3);
		int green5 = getResources().getColor(R.color.green_5);
		int green6 = getResources().getColor(R.color.green_6);

		// weAreGranted means this client holds the floor; GRANTED_OTHER means another user does.
		boolean weAreGranted = false;

		if (pttState.getGranted() == PttState.GRANTED) {
			weAreGranted = true;
		}

		User currentUser = ServiceManagers.get(UserManager.class).getCurrentUser();
		ChannelManager channelManager = ServiceManagers.get(ChannelManager.class);
		if (channelManager != null)
		{
			if (channelManager.isLockerEnabled())
			{
				tvActiveTimer.setVisibility(View.VISIBLE);
			}
			else
			{
				tvActiveTimer.setVisibility(View.GONE);
			}
		}

		if (channelManager.isCurrentChannelActive())
		{
			// remainingTime is negative once the last channel action is in the past. With a lock
			// timeout of 60 and the last action 15000 ms ago, the label shows 60 + (-15000 / 1000)
			// = 45.
			long remainingTime = channelManager.getLastActionWithChannelsTime() - System.currentTimeMillis();

			if (channelManager.isLockerEnabled())
			{
				tvActiveTimer.setText(getString(R.string.active_for) + ((channelManager.getLockTimeout() + (remainingTime / 1000))) + " ");
			}

			tvActiveTimer.setTextColor((pttState.getRequested() && weAreGranted) ? green5 : Color.GRAY);
		}
		else
		{
			tvActiveTimer.setText(R.string.locked);
			tvActiveTimer.setTextColor(Color.RED);
		}

		// A missing or PTT-disabled user gets the disabled text, color and icon; any branch below
		// that does not replace them uses these values.
		if (currentUser == null || currentUser.isDisablePtt())
		{
			pushToTalkMessage = R.string.push_to_talk_disabled;
			pttTextColor = R.color.text_disabled;
			pttDrawableId = R.drawable.noptt;
		}

		int visibilityLevel = View.GONE;

		// The "sh_ls_ch" boolean config of the current user decides whether the talker labels and
		// their panel are shown at all.
		if (ServiceManagers.get(UserManager.class).getCurrentUser().getBooleanConfig("sh_ls_ch"))
			visibilityLevel = View.VISIBLE;

		tvTalkingUser.setVisibility(visibilityLevel);
		tvTalkingChannel.setVisibility(visibilityLevel);

		vPanel.setVisibility(visibilityLevel);

		// Whenever anyone holds the floor, the talker is saved in the channel manager. With no
		// granted info it is taken from the granted user; otherwise the last saved talker is
		// shown.
		if (pttState.getGranted() != PttState.GRANTED_NONE)
		{
			ivEncryptionStatus.setVisibility(View.VISIBLE);

			if ("".equals(pttState.getGrantedInfo()) || pttState.getGrantedInfo() == null)
			{
				User user = pttState.getGrantedUser();
				tvTalkingUser.setText(user != null ? user.getName() : "");
				Channel channel = user != null ? user.getChannel() : null;
				String channelName = channel != null ? channel.getName() : "";
				String userName = user != null ? user.getName() : "";

				tvTalkingChannel.setText(makeChannelName(channelName));

				channelManager.saveLastTalkerChannel(channelName);
				channelManager.saveLastTalkerUser(userName);
			}
			else
			{
				tvTalkingUser.setText(channelManager.getLastTalkerUser());
				tvTalkingChannel.setText(makeChannelName(channelManager.getLastTalkerChannel()));
			}
		}

		// These lines show the saved last talker in every state; the labels are set once more at
		// the end from the user currently talking.
		tvTalkingUser.setText(channelManager.getLastTalkerUser());
		tvTalkingChannel.setText(makeChannelName(channelManager.getLastTalkerChannel()));

		int encryptionSettingsLevel = 0;
		int talkEncryptionLevel = 0;

		// Active branch: we requested and hold the floor, or another user holds it and we did not
		// request. Otherwise a pending request gets the waiting look, and anything else is idle.
		if ((pttState.getRequested() && pttState.getGranted() == PttState.GRANTED) ||
				(pttState.getGranted() == PttState.GRANTED_OTHER && !pttState.getRequested()))
		{
			if ("airsys".toLowerCase().startsWith("progility") && pttState.getGranted() != PttState.GRANTED)
			{
				pttDrawableId = R.drawable.ptt_standby;
			}
			else
			{
				pttDrawableId = R.drawable.ptt_active;
			}
			if (!verticalVersion)
			{
				btnPtt.setText(R.string.push_to_talk_pressed);
				btnPtt.setTextColor(weAreGranted ? green5 : green3);
			}

			vPanel.setBackgroundColor(weAreGranted ? green5 : green6);

			tvTalkingUser.setTextColor(weAreGranted ? green3 : green5);
			tvTalkingChannel.setTextColor(weAreGranted ? green3 : green5);
			rootLayout.setSelected(false);
			rootLayout.setPressed(weAreGranted);
			// The talk state minus one: a talk state of 3 selects image level 2, and a state of 1
			// or less hides the encryption status icon below.
			talkEncryptionLevel = pttState.getUserTalkState() - 1;
		}
		else if (pttState.getRequested())
		{
			if (!verticalVersion)
			{
				btnPtt.setText(pushToTalkMessage);
				btnPtt.setTextColor(green5);
			}

			pttDrawableId = R.drawable.ic_ptt_inactive;
			vPanel.setBackgroundColor(weAreGranted ? green5 : green6);

			tvTalkingUser.setTextColor(weAreGranted ? green3 : green5);
			tvTalkingChannel.setTextColor(weAreGranted ? green3 : green5);
			// Selected marks the waiting-for-floor look; the active branch clears it and sets
			// pressed only when we hold the floor.
			rootLayout.setSelected(true);

			// encryptionSettingsLevel is 1 outside the active branch, plus 2 when voice encryption
			// is on, so it ranges from 0 to 3; a PTT-disabled user gets 4. Example: idle with
			// voice encryption on gives level 3.
			encryptionSettingsLevel = 1;
		}
		else
		{
			if (!verticalVersion)
			{
				btnPtt.setText(pushToTalkMessage);
				btnPtt.setTextColor(getResources().getColor(pttTextColor));
			}

			vPanel.setBackgroundColor(green5);
			if (currentUser.isDisablePtt())
			{
				tvTalkingUser.setTextColor(getResources().getColor(pttTextColor));
				tvTalkingChannel.setTextColor(getResources().getColor(pttTextColor));
			}
			else
			{
				tvTalkingUser.setTextColor(green3);
				tvTalkingChannel.setTextColor(green3);
			}
			rootLayout.setSelected(false);
			rootLayout.setPressed(false);
			talkEncryptionLevel = pttState.getUserTalkState() - 1;
			encryptionSettingsLevel = 1;
		}

		// The status icon made visible above for a granted floor is hidden again unless the level
		// is positive.
		if (talkEncryptionLevel > 0)
		{
			ivEncryptionStatus.setImageLevel(talkEncryptionLevel);
		}
		else
		{
			ivEncryptionStatus.setVisibility(View.GONE);
		}

		if (mEncryptionManager.isEncryptionEnabled())
		{
			if (mEncryptionManager.isVoiceEncryptionEnabled())
			{
				encryptionSettingsLevel += 2;
			}
			btnToggleEncryption.setVisibility(View.VISIBLE);
			ivToggleEncryption.setVisibility(View.VISIBLE);
			if (currentUser != null && !currentUser.isDisablePtt())
				ivToggleEncryption.setImageLevel(encryptionSettingsLevel);
			else
				ivToggleEncryption.setImageLevel(4);
		}
		else
		{
			// INVISIBLE rather than GONE, so the toggle keeps its space in the layout.
			btnToggleEncryption.setVisibility(View.INVISIBLE);
			ivToggleEncryption.setVisibility(View.INVISIBLE);
		}

		String ourFlavour = "airsys";
		if (ourFlavour.toLowerCase().startsWith(("priocom")))
		{
			// All caps stays off only while the button text contains the flavour name
			btnPtt.setAllCaps(!btnPtt.getText().toString().toLowerCase().contains(("priocom")));
		}

		ivTalkingState.setImageResource(pttDrawableId);

		// Final label text comes from the user currently talking, with empty strings when nobody
		// is; an emergency channel turns both labels red, overriding the branch colors.
		User userTalking = pttState.getUserTalking();
		Channel activeChannel = userTalking != null ? userTalking.getChannel() : null;
		String actTalkingUser = userTalking != null ? userTalking.getName() : "";
		String actTalkingChannelName = activeChannel != null ? activeChannel.getName() : "";

		if (activeChannel != null && activeChannel.isEmergency())
		{
			tvTalkingUser.setTextColor(getResources().getColor(R.color.red_2));
			tvTalkingChannel.setTextColor(getResources().getColor(R.color.red_2));
		}

		tvTalkingUser.setText(actTalkingUser);
		tvTalkingChannel.setText(makeChannelName(actTalkingChannelName));
	}

	private void pushPttButton()
	{
		mPttManager.requestPtt(true, PttManager.PTT_FROM_UI);
	}

	private void releasePttButton()
	{
		mPttManager.requestPtt(false, PttManager.PTT_FROM_UI);
	}

	private String makeChannelName(String channelName)
	{
		return channelName;
	}
}
