package com.welletro.pocketcloudfree.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welletro.pocketcloudfree.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Left pane of the tablet application settings tab (applicationsettingsleft): one row per
 * SettingsFragment.SettingsType, in declaration order. A click shows that entry's page in
 * SettingsFragment, which also keeps the checked row in step.
 */
public class SettingsListFragment extends ListFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> titles = new ArrayList<String>();
		for (SettingsFragment.SettingsType type : SettingsFragment.SettingsType.values()) {
			titles.add(getString(type.getTitle()));
		}
		setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.tablet_settings_row, titles));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ListView lv = getListView();
		lv.setSelector(R.drawable.tablet_list_selector);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setCacheColorHint(0);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		SettingsFragment.SettingsType.values()[position].show();
	}
}
