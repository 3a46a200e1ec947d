/*
 * Lists six developer-setting screens by their class simple names, sorted alphabetically, and
 * starts the one the user taps. onCreate builds one EntryObject per screen into the adapter's
 * sClassMap, restoring each one's visited flag and the last chosen row from default shared
 * preferences, then copies the map keys into entryNames, the list the adapter shows.
 * onListItemClick marks the entry visited, stores the row in the adapter and in preferences, and
 * redraws the old and new rows so that getView recolors them. Stored rows are indexes into the
 * sorted name list, so they match an entry only while the set of entries stays the same.
 */
package com.welletro.pocketcloudfree;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DeveloperSettingsSelectionActivity extends ListActivity {
	////////////////////////////////////////////////////////////////////// Class/object private vars
	private final String TAG = DeveloperSettingsSelectionActivity.class.getSimpleName();
	/**
	 * Set to this activity in onCreate; the adapter's getView also uses it for its out-of-range
	 * toast.
	 */
	private Context context = null;

	/**
	 * Backing list of the adapter, filled with sClassMap's keys and sorted at the end of onCreate,
	 * so each position maps to exactly one key.
	 */
	ArrayList<String> entryNames = new ArrayList<String>();
	AdapterExtended myadapter = null;


	////////////////////////////////////////////////////////////////////// Activity overrides
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		context = this;

		// 1) instantiate adapter, set the lastVisited row to actual row from settings
		// create the instance of adapter
		myadapter = new AdapterExtended(this, android.R.layout.simple_list_item_1, entryNames);
		setListAdapter(myadapter);
		// get from storage,
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference key is this activity's simple name plus ".lastVisitedRow"; the value is a
		// position in the sorted list, or -1 when no row was ever chosen.
		myadapter.setlastVisited(sharedPrefs.getInt(TAG + ".lastVisitedRow", -1) );
		// - rowNo or -1 if no last visit

		{
			// Each block below registers one screen; its simple name is both the map key and the
			// prefix of its preference key, e.g. "DeveloperSettingsLogActivity_visited".
			final Class<?> classobj = com.welletro.pocketcloudfree.DeveloperSettingsLogActivity.class;
			final EntryObject entryObject = new EntryObject(
					classobj.getSimpleName(),
					classobj, 
					false
						);
			// get "visited" from storage
			entryObject.bVisited = sharedPrefs.getBoolean(entryObject.name + "_visited", entryObject.bVisited);
			myadapter.sClassMap.put(
					entryObject.name, 
					entryObject
						);
		}
		{
			final Class<?> classobj = com.welletro.pocketcloudfree.DeveloperSettingsManualCcmUrlActivity.class;
			final EntryObject entryObject = new EntryObject(
					classobj.getSimpleName(),
					classobj, 
					false
						);
			// get "visited" from storage
			entryObject.bVisited = sharedPrefs.getBoolean(entryObject.name + "_visited", entryObject.bVisited);
			myadapter.sClassMap.put(
					entryObject.name, 
					entryObject
						);
		}
		{
			final Class<?> classobj = com.welletro.pocketcloudfree.DeveloperSettingsPrintSessionInfoActivity.class;
			final EntryObject entryObject = new EntryObject(
					classobj.getSimpleName(),
					classobj, 
					false
						);
			// get "visited" from storage
			entryObject.bVisited = sharedPrefs.getBoolean(entryObject.name + "_visited", entryObject.bVisited);
			myadapter.sClassMap.put(
					entryObject.name, 
					entryObject
						);
		}
		{
			final Class<?> classobj = com.welletro.pocketcloudfree.DeveloperSettingsPrintUserInfoActivity.class;
			final EntryObject entryObject = new EntryObject(
					classobj.getSimpleName(),
					classobj, 
					false
						);
			// get "visited" from storage
			entryObject.bVisited = sharedPrefs.getBoolean(entryObject.name + "_visited", entryObject.bVisited);
			myadapter.sClassMap.put(
					entryObject.name, 
					entryObject
						);
		}
		{
			final Class<?> classobj = com.welletro.pocketcloudfree.DeveloperSettingsPrintVersionsActivity.class;
			final EntryObject entryObject = new EntryObject(
					classobj.getSimpleName(),
					classobj, 
					false
						);
			// get "visited" from storage
			entryObject.bVisited = sharedPrefs.getBoolean(entryObject.name + "_visited", entryObject.bVisited);
			myadapter.sClassMap.put(
					entryObject.name, 
					entryObject
						);
		}
		{
			final Class<?> classobj = com.welletro.pocketcloudfree.DeveloperSettingsScreenActivity.class;
			final EntryObject entryObject = new EntryObject(
					classobj.getSimpleName(),
					classobj, 
					false
						);
			// get "visited" from storage
			entryObject.bVisited = sharedPrefs.getBoolean(entryObject.name + "_visited", entryObject.bVisited);
			myadapter.sClassMap.put(
					entryObject.name, 
					entryObject
						);
		}

		// fill the list with the map's keys
		for (Map.Entry<String, EntryObject> entry : myadapter.sClassMap.entrySet()) {
		    // HashMap iteration order is unspecified, which is why the collected keys are sorted
		    // right after this loop.
		    String key = entry.getKey();
		    entryNames.add(key);
		}
		// sort the list
		Collections.sort(entryNames);
	}


	// Overridden
	@Override
	protected void onResume() {
		super.onResume();

		// 2) scroll to the last visited row
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads the position fresh from preferences because onListItemClick may have changed it
		// before another screen was opened; when nothing was stored the value passed is -1.
		this.getListView().smoothScrollToPosition(
				sharedPrefs.getInt(TAG + ".lastVisitedRow", -1)
		);
	}


	// Overridden
	@Override
    protected void onListItemClick(ListView l, View view, int position, long id)
    {
		// entryNames holds exactly the map's keys, so the map size equals the row count and bounds
		// the position.
		if(
				position >= 0
				&&
				position < myadapter.sClassMap.size()
		)
		{
			final String sKey = (String)getListAdapter().getItem(position);
			final Toast toast = Toast.makeText(context, sKey + " selected", Toast.LENGTH_LONG);
			toast.show();
			// start selected new activity
			{
				EntryObject entryObject = myadapter.sClassMap.get(sKey);
				// mark as visited in any case
				entryObject.bVisited = true;
				// keep the last selected row
				// 1) store to .AdapterExtended
				int oldLastVisited = myadapter.getlastVisited();
				// The adapter value must change before the rows are redrawn: the old row then no
				// longer equals lastVisited and falls back to magenta, while the new row turns
				// red. Both preference writes below use commit, which writes synchronously.
				myadapter.setlastVisited(position);
				// 2) store to preferences
				PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putBoolean(entryObject.name + "_visited", true).commit()
					;
				// 2.B) store to preferences
				PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putInt(TAG + ".lastVisitedRow", position).commit()
					;
				// 3) apply .AdapterExtended color rule, invalidate list
				if(
						oldLastVisited >= 0
				)
				{
					// invalidate old row
					myadapter.invalidateListViewRow(oldLastVisited);
				}
				// Only the previous and the new row can change color, so redrawing these two is
				// enough, e.g. old row 2 and new row 5; the old one is skipped when it is -1.
				myadapter.invalidateListViewRow(position);

				// start activity
				startActivity(new Intent(this, entryObject.activityClass));
			}
		}
		else		
		{
			// Reached only for a position outside the list; nothing is marked or started.
			final Toast toast = Toast.makeText(context, "*** Position out of bound; position=" + position, Toast.LENGTH_LONG);
			toast.show();
		}

	}


	// Custom ArrayAdapter
	public class AdapterExtended extends ArrayAdapter<String>{
		////////////////////////////////////////////////////////////////////// Class/object private vars
		private final String TAG = AdapterExtended.class.getSimpleName();

		Context hostContext = null;

		/**
		 * Position of the last chosen row, or -1; getView paints a visited row red only when its
		 * position equals this value.
		 */
		int lastVisited = -1;

		/**
		 * Maps each displayed name to its EntryObject; owned by the adapter but filled by the
		 * activity's onCreate.
		 */
		public final HashMap<String, EntryObject> sClassMap = new HashMap<String, EntryObject>();


		////////////////////////////////////////////////////////////////////// Constructors
		public AdapterExtended(Context context, int textViewResourceId, ArrayList<String> objects) {
			super(context, textViewResourceId, objects);
			hostContext = context;
		}


		////////////////////////////////////////////////////////////////////// Overrides
		@Override
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	        // super.getView reuses convertView or inflates simple_list_item_1, whose root is a
	        // TextView, which is what makes the TextView casts below hold.
	        View v = super.getView(position, convertView, parent);
	        Log.v(TAG, ".getView position=" + position);
			// 2) apply .AdapterExtended color rule, default color
	        v.setBackgroundColor(Color.WHITE);
			{
				if(
						position >= 0
						&&
						position < sClassMap.size()
				)
				{
					final String sKey = getItem(position);
					final EntryObject entryObject = sClassMap.get(sKey);
					if(
							entryObject == null
					)
					{
						Log.v(TAG, ".getView entryObject null");
					}
					else
					{
						Log.v(TAG, ".getView bVisited=" + entryObject.bVisited);
						if(
								entryObject.bVisited
						)
						{
							// 2.1) set text color for visited rows, default color
							((TextView) v).setTextColor(Color.MAGENTA);
							// 2.2) apply .AdapterExtended color rule, diff color for last visited
							if(
									position == lastVisited
							)
							{
								Log.v(TAG, ".getView lastVisited");

								// 2.2.1) set text color for last visited
								((TextView) v).setTextColor(Color.RED);
							}
						}
						else
						{
							// 2.1) set text color for rows not visited yet
							((TextView) v).setTextColor(Color.BLACK);
						}
					}
				}
				else		
				{
					final Toast toast = Toast.makeText(context, "*** Position out of bound; position=" + position, Toast.LENGTH_LONG);
					toast.show();
				}
			}

	        return v;
	    }


		// re-applies the color rule to the given row
		private void invalidateListViewRow(int position)
		{
			// Converts the adapter position to a child index, since the ListView's children are
			// only the rows on screen: first visible 3 and position 5 give child 2. Passing that
			// child as convertView lets getView recolor the displayed row in place.
			int start = getListView().getFirstVisiblePosition();
			View view = getListView().getChildAt(position - start);
			getView(position, view, getListView());
		}

		// Setter
		public void setlastVisited(int newValue)
		{
			lastVisited = newValue;
		}

		// Getter
		public int getlastVisited()
		{
			return lastVisited;
		}
	}


	////////////////////////////////////////////////////////////////////// class for storing objects
	public class EntryObject {
		////////////////////////////////////////////////////////////////////// Class/object vars
		String name = null;
		/**
		 * Started by onListItemClick through an explicit Intent.
		 */
		public Class<?> activityClass = null;
		/**
		 * Loaded from and saved to preferences under name plus "_visited"; getView reads it to
		 * pick the text color.
		 */
		public boolean bVisited = false;


		////////////////////////////////////////////////////////////////////// Constructor
		public EntryObject(
				String  name_,
				Class <?> activityClass_,
				boolean bVisited_
				)
		{
			super();
			name = name_;
			activityClass = activityClass_;
			bVisited = bVisited_;
		}
	}
}
