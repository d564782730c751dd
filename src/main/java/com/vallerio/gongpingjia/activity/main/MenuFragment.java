/*
 * Keeps mCheckedId as the one record of the current menu item and reports each change once to the
 * host through dispatch. Taps come in through the RadioGroup listener, which drops repeats and
 * reports for unchecked items. Changes made in code go through setCheckedItem, which sets mSilent
 * around RadioGroup.check so the listener stays quiet, then dispatches itself. mCheckedId outlives
 * view rebuilds, so onCreateView restores the checked item without reporting it.
 */
package com.vallerio.gongpingjia.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.vallerio.gongpingjia.R;

/**
 * MainActivity's sliding menu. Its items are radio buttons whose ids (menu_home, menu_kbb,
 * menu_buy, menu_person, menu_favorite, menu_rss, menu_setting) are handed to the host's
 * onMenuChecked whenever the checked item changes, whether by a tap or by setCheckedItem.
 * The valuation history entry is a plain button that opens HistoryActivity.
 */
public class MenuFragment extends Fragment {

	public interface OnMenuCheckedListener {
		void onMenuChecked(int id);
	}

	private OnMenuCheckedListener mListener;
	private RadioGroup mMenuGroup;
	private Button mHistoryButton;
	/**
	 * The item shown as checked when the view is (re)built; home at the start, as in MainActivity.
	 */
	private int mCheckedId = R.id.menu_home;
	/**
	 * True only while setCheckedItem's own check call runs.
	 */
	private boolean mSilent = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement OnMenuCheckedListener.
		mListener = (OnMenuCheckedListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that a dispatch after detach skips the host.
		mListener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu, container, false);

		mMenuGroup = (RadioGroup) view.findViewById(R.id.menu_group);
		mHistoryButton = (Button) view.findViewById(R.id.menu_history);

		// Checked before the listener is set, so building the view reports nothing.
		mMenuGroup.check(mCheckedId);
		// A tap: reported once, for the item that became checked.
		mMenuGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Comparing with mCheckedId drops a repeated report for the item that is already
				// current.
				if (mSilent || checkedId == mCheckedId) {
					return;
				}
				RadioButton button = (RadioButton) group.findViewById(checkedId);
				// RadioGroup also reports ids whose button is not checked; only a checked button
				// counts as a tap.
				if (button != null && button.isChecked()) {
					dispatch(checkedId);
				}
			}
		});

		mHistoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent().setClass(getActivity(), HistoryActivity.class));
			}
		});

		return view;
	}

	/**
	 * Checks the item with this id. When it was not checked yet, the host's onMenuChecked runs
	 * with it, just as for a tap; checking the item that is already checked does nothing.
	 */
	public void setCheckedItem(int id) {
		if (id == mCheckedId) {
			return;
		}
		// Before onCreateView the group is null. Only mCheckedId changes then, and onCreateView
		// later checks that item.
		if (mMenuGroup != null) {
			// RadioGroup.check reports the old item and the new one several times; those reports
			// are dropped and the new item is reported once below.
			mSilent = true;
			mMenuGroup.check(id);
			mSilent = false;
		}
		dispatch(id);
	}

	private void dispatch(int id) {
		// Updated before the host is called, so a setCheckedItem from inside onMenuChecked with
		// the same id returns at once.
		mCheckedId = id;
		if (mListener != null) {
			mListener.onMenuChecked(id);
		}
	}
}
