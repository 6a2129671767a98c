/*
 * Hosts a navigation drawer and swaps a fragment into content_frame for each menu position, except
 * position 5, which opens the walkthrough for a result. Notification extras in the launch or new
 * intent either show a GenericNotificationDialog or store a booking id and status, which
 * selectItem passes to HomeFragment. Both the local "goToHome" broadcast and a notification intent
 * clear the back stack and return to position 0. selectedPosition and fromNotificationFlag
 * together decide whether a selection rebuilds its fragment.
 */
package com.ixmenex.valetez.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ixmenex.valetez.R;
import com.ixmenex.valetez.adapter.HomeMenuAdapter;
import com.ixmenex.valetez.fragment.BookingsListFragment;
import com.ixmenex.valetez.fragment.ContactUsFragment;
import com.ixmenex.valetez.fragment.HomeFragment;
import com.ixmenex.valetez.fragment.LongTermParkingFragment;
import com.ixmenex.valetez.fragment.OfflineBookingFragment;
import com.ixmenex.valetez.fragment.ShareFragment;
import com.ixmenex.valetez.fragment.TermsAndConditionsFragment;
import com.ixmenex.valetez.util.AppPreferences;
import com.ixmenex.valetez.util.dialog.GenericNotificationDialog;
import com.ixmenex.valetez.util.interfaces.OnBackPressedListener;

public class HomeActivity extends AppCompatActivity {

	private ListView menuListView;
	private HomeMenuAdapter homeMenuAdapter;

	/**
	 * Taken from the fromNotification extra. It forces selectItem(0) to rebuild HomeFragment even
	 * when home is already shown, and it is cleared as soon as that fragment has been built.
	 */
	private boolean fromNotificationFlag;
	private String bookingStatus, bookingId, messageBody, messageHeading, imageUrl, disclaimer;

	private DrawerLayout Drawer;

	private OnBackPressedListener onBackPressedListener;

	/**
	 * Resets the highlight, empties the back stack and shows home. popBackStack is asynchronous,
	 * so the entry count stays the same during the loop and one pop is queued per entry.
	 */
	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			homeMenuAdapter.setSelectedItem(0);

			FragmentManager fm = getSupportFragmentManager();
			for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
				fm.popBackStack();
			}

			selectItem(0);
		}
	};

	/**
	 * Menu position of the fragment currently shown. It is -1 before the first selection, so
	 * selectItem(0) in onCreate builds a fragment. It is never set to 5, because that position
	 * opens an activity instead.
	 */
	private int selectedPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		menuListView = (ListView) findViewById(R.id.menu_list);
		menuListView.setOnItemClickListener(new HomeActivity.DrawerItemClickListener());

		Drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, Drawer, R.string.openDrawer, R.string.closeDrawer) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
			}
		};

		Drawer.setDrawerListener(mDrawerToggle);
		mDrawerToggle.syncState();

		addDrawerItems();

		fromNotificationFlag = getIntent().getBooleanExtra("fromNotification", false);
		// Generic and cancel-verification notifications only show a dialog. Any other non-null
		// status keeps its booking id for HomeFragment.
		if (fromNotificationFlag) {
			bookingStatus = getIntent().getStringExtra("bookingStatus");
			if (bookingStatus != null) {
				if (bookingStatus.equals("generic_notif") || bookingStatus.equals("cancel_verification_request")) {
					messageBody = getIntent().getStringExtra("genericMessageBody");
					messageHeading = getIntent().getStringExtra("genericMessageHeading");
					imageUrl = getIntent().getStringExtra("imageURl");
					disclaimer = getIntent().getStringExtra("disclaimer");
					GenericNotificationDialog dialog = new GenericNotificationDialog(this, messageHeading, messageBody, imageUrl, disclaimer, bookingStatus);
					dialog.showPopUp();
				} else {
					bookingId = getIntent().getStringExtra("bookingId");
				}
			}
		}

		selectedPosition = -1;
		selectItem(0);

		// This registration is removed in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("goToHome"));
	}

	public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
		this.onBackPressedListener = onBackPressedListener;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		fromNotificationFlag = intent.getBooleanExtra("fromNotification", false);
		if (fromNotificationFlag) {
			bookingStatus = intent.getStringExtra("bookingStatus");
			// Unlike onCreate, a null status falls into the else branch here and reads bookingId.
			if (bookingStatus != null && (bookingStatus.equals("generic_notif") || bookingStatus.equals("cancel_verification_request"))) {
				messageBody = intent.getStringExtra("genericMessageBody");
				messageHeading = intent.getStringExtra("genericMessageHeading");
				imageUrl = intent.getStringExtra("imageURl");
				disclaimer = intent.getStringExtra("disclaimer");
				GenericNotificationDialog dialog = new GenericNotificationDialog(this, messageHeading, messageBody, imageUrl, disclaimer, bookingStatus);
				dialog.showPopUp();
			} else {
				bookingId = intent.getStringExtra("bookingId");
			}

			// Same reset as the goToHome receiver. Because fromNotificationFlag is true,
			// selectItem(0) rebuilds HomeFragment even if home is already on screen.
			homeMenuAdapter.setSelectedItem(0);

			FragmentManager fm = getSupportFragmentManager();
			for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
				fm.popBackStack();
			}

			selectItem(0);
		}
	}

	private void addDrawerItems() {
		homeMenuAdapter = new HomeMenuAdapter(this);
		menuListView.setAdapter(homeMenuAdapter);
	}

	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);
			homeMenuAdapter.setSelectedItem(position);
		}
	}

	private void selectItem(int position) {

		Fragment fragment = null;

		// Tapping the current position again only closes the drawer, unless a notification is
		// pending.
		if (selectedPosition != position || fromNotificationFlag) {
			switch (position) {
				case 0:
					// Uses the coordinates saved under latForNotif and longForNotif when present,
					// otherwise a fixed default pair. Only latForNotif is null-checked, so
					// longForNotif is expected to be stored with it. Double.valueOf throws
					// NumberFormatException on a non-numeric value.
					if (AppPreferences.getPreference("latForNotif") != null)
						fragment = HomeFragment.newInstance(Double.valueOf(AppPreferences.getPreference("latForNotif")), Double.valueOf(AppPreferences.getPreference("longForNotif")), fromNotificationFlag, bookingId, bookingStatus);
					else
						fragment = HomeFragment.newInstance(Double.valueOf("12.9667"), Double.valueOf("77.5667"), fromNotificationFlag, bookingId, bookingStatus);
					// Cleared so that the next selection of home is treated as an ordinary tap.
					fromNotificationFlag = false;
					break;

				case 1:
					fragment = BookingsListFragment.newInstance();
					break;

				case 2:
					fragment = OfflineBookingFragment.newInstance(false);
					break;

				case 3:
					fragment = LongTermParkingFragment.newInstance();
					break;

				case 4:
					fragment = ShareFragment.newInstance();
					break;

				case 5:
					Intent intent = new Intent(this, DemoActivity.class);
					intent.putExtra("fromHome", true);
					// Request code 199 is matched in onActivityResult. No fragment is built for
					// this position.
					startActivityForResult(intent, 199);
					break;

				case 6:
					fragment = TermsAndConditionsFragment.newInstance();
					break;

				case 7:
					fragment = ContactUsFragment.newInstance();
					break;

			}

			// Position 5 leaves fragment null, so it is excluded here. The isFinishing check skips
			// committing while the activity is closing. executePendingTransactions applies the
			// replace at once, and the position string is used as the fragment tag.
			if (position != 5 && !isFinishing()) {
				FragmentManager fragmentManager = getSupportFragmentManager();
				fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, String.valueOf(position)).commit();
				fragmentManager.executePendingTransactions();
			}
		}

		// Keeping the previous position lets the highlight return to the fragment still shown
		// after the walkthrough.
		if (position != 5)
			selectedPosition = position;

		Drawer.closeDrawer(menuListView);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, which DemoActivity sets on its fromHome exits. The highlight
		// then goes back to the fragment still on screen.
		if (requestCode == 199 && resultCode == RESULT_OK) {
			homeMenuAdapter.setSelectedItem(selectedPosition);
			homeMenuAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Set by the first back press on an empty back stack and cleared by a Handler 2000 ms later. A
	 * second press within that window exits.
	 */
	boolean doubleBackToExitPressedOnce = false;

	@Override
	public void onBackPressed() {

		// The listener runs first but does not consume the press, so the back-stack handling below
		// still runs.
		if (onBackPressedListener != null) {
			onBackPressedListener.doBack();
		}

		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		} else {
			if (doubleBackToExitPressedOnce) {
				super.onBackPressed();
				return;
			}

			this.doubleBackToExitPressedOnce = true;
			Toast.makeText(this, "Please click BACK again to exit.", Toast.LENGTH_SHORT).show();

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, 2000);
		}
	}
}
