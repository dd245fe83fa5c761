package org.cyvadex.ios.gui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

/** A radio adapter that populates a radio group for a ListControl. */
public class RadioAdapter extends BaseAdapter implements View.OnClickListener {
	/** The owner of this item listener. */
	public final ListControl owner;

	/** The context in which the radio buttons are created. */
	public Context context;

	/**
	 * Constructor for RadioAdapter.
	 * 
	 * @param ownerA
	 *                   The value of the owner reference for this item listener
	 * @param contextA
	 *                   The context that will hold the radio group
	 */
	public RadioAdapter(final ListControl ownerA, final Context contextA) {
		/* Let our parent class do its thing, first. */
		super();

		/* Save the owner and context values for later. */
		owner = ownerA;
		context = contextA;
	}

	@Override
	public int getCount() {
		return ListControl.getItems(owner).size();
	}

	@Override
	public Object getItem(final int position) {
		return ListControl.getItems(owner).get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View parent,
			final ViewGroup p) {
		RadioButton answer;

		if (null == parent) {
			/* Initialize a default instance of a RadioButton. */
			answer = new RadioButton(context);

			/*
			 * Set the width to the width of the list control, and add this as a
			 * click listener. 
			 */
			answer.setWidth(owner.getWidth());
			answer.setOnClickListener(this);
		} else {
			/* Reuse the recycled view. */
			answer = (RadioButton) parent;
		}

		/*
		 * Set the text to what the getItem() accessor has been asked to return. 
		 */
		answer.setText(this.getItem(position).toString());

		/* Set the id to the position; the click listener reads it back. */
		answer.setId(position);

		/* Tag this with the result of getItem(). */
		answer.setTag((this.getItem(position)));

		/* Pass back the fully completed RadioButton answer. */
		return answer;
	}

	@Override
	public void onClick(final View view) {
		/* Decompose this view's ID on to the ListControl's index. */
		ListControl.setSelectedIndex(owner, view.getId());

		/* Actually checkmark the item. */
		ListControl.getListView(owner).setItemChecked(
				ListControl.getSelectedIndex(owner), true);

		/* Inform the world that this item has been changed. */
		final ChangeEvent e = new ChangeEvent(owner, 1,
				view.getTag(), 1);

		/* Notify the world of this event. */
		owner.notifyChanged(e);
	}
}
