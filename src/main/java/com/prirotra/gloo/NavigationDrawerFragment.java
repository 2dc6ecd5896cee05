package com.prirotra.gloo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

/**
 * The navigation drawer of the main window. Its nine rows are in the order
 * MainActivity.onNavigationDrawerItemSelected reads them; the last one is Exit, or Live Channels
 * on an Android TV that is not Amazon's. A tap reports the row to the host and closes the drawer.
 * Row 0 is reported when the fragment first starts, which lays out the first section.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Implemented by the activity that holds the drawer.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	private NavigationDrawerCallbacks mCallbacks;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private View mFragmentContainerView;
	private int mCurrentSelectedPosition = 0;

	public NavigationDrawerFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement the callbacks, otherwise this cast fails.
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// A recreated activity gets its section back from the fragment manager, so the row is
			// only marked again, not reported.
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
		} else {
			selectItem(mCurrentSelectedPosition);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_activated_1, android.R.id.text1, rowTitles(getActivity())));
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
		return mDrawerListView;
	}

	/**
	 * The row titles in drawer order. Row 8 follows MainActivity: Live Channels only on a non-Amazon
	 * Android TV.
	 */
	private String[] rowTitles(Context ctx) {
		boolean liveChannels = !CommsUtil.isAmazonTVDevice(ctx) && CommsUtil.isAndroidTVDevice(ctx);
		return new String[] {
				getString(R.string.title_section1),
				getString(R.string.title_section2),
				getString(R.string.title_section3),
				getString(R.string.title_section4),
				getString(R.string.title_section5),
				getString(R.string.title_section6),
				getString(R.string.title_section_autosharing),
				getString(R.string.title_section7),
				getString(liveChannels ? R.string.title_section_livechannels : R.string.title_section_exit)
		};
	}

	/**
	 * Wires the drawer to the action bar: the home button (the icon the host has set) opens and
	 * closes the drawer, and the options menu is rebuilt whenever the drawer opens or closes. The
	 * drawer moves without the slide animation, whose steps only run while frames are drawn.
	 *
	 * @param fragmentId   id of this fragment in the host's layout
	 * @param drawerLayout the DrawerLayout holding this fragment
	 * @param actionBar    the host's action bar
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout, ActionBar actionBar) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				if (isAdded())
					getActivity().invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				if (isAdded())
					getActivity().invalidateOptionsMenu();
			}
		});
		// the home button reaches onOptionsItemSelected below
		setHasOptionsMenu(true);
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mFragmentContainerView != null
				&& mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	private void selectItem(int position) {
		mCurrentSelectedPosition = position;
		if (mDrawerListView != null)
			mDrawerListView.setItemChecked(position, true);
		if (mDrawerLayout != null && mFragmentContainerView != null)
			mDrawerLayout.closeDrawer(mFragmentContainerView, false);
		if (mCallbacks != null)
			mCallbacks.onNavigationDrawerItemSelected(position);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && mDrawerLayout != null && mFragmentContainerView != null) {
			if (isDrawerOpen())
				mDrawerLayout.closeDrawer(mFragmentContainerView, false);
			else
				mDrawerLayout.openDrawer(mFragmentContainerView, false);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}
}
