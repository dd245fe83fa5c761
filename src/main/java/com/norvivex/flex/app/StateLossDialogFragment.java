/*
 * Dialog fragment that can be shown with an immediate commit that optionally tolerates state loss.
 * It also turns certain hardware keys into media button broadcasts for a host that passes key
 * events to it.
 */
package com.norvivex.flex.app;

import android.content.Intent;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import org.jetbrains.annotations.NotNull;

public class StateLossDialogFragment extends DialogFragment {

	public boolean mRemoved;
	public int mBackStackId;

	@Override
	public int show(FragmentTransaction transaction, String tag)
	{
		return super.show(transaction, tag);
	}

	public int show(FragmentTransaction transaction, String tag, boolean allowStaleLoss)
	{
		transaction.add(this, tag);
		// commitNowAllowingStateLoss lets the dialog be added after the host saved its state,
		// where commitNow would throw.
		if (allowStaleLoss)
			transaction.commitNowAllowingStateLoss();
		else
			transaction.commitNow();
		return mBackStackId;
	}

	public boolean handleKeyDown(@NotNull int keyCode, @NotNull KeyEvent keyEvent)
	{
		if (keyCode == KeyEvent.KEYCODE_BUTTON_3 ||
				keyCode == KeyEvent.KEYCODE_BUTTON_2 ||
				keyCode == KeyEvent.KEYCODE_HEADSETHOOK)
		{
			// Forward the key as a media button broadcast
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MEDIA_BUTTON);
			intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);

			if (getContext() != null)
				getContext().sendBroadcast(intent);

			// These keys count as handled even when there is no context to broadcast from.
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean handleKeyUp(@NotNull int keyCode, @NotNull KeyEvent keyEvent)
	{
		return false;
	}
}
