/*
 * Hosts the main screen: a sliding search menu beside one content area, whose fragment the tab
 * bar, list item clicks and the list/grid switch swap. On start it shows a splash on first run,
 * applies the saved header theme and, when exactly one app account exists, fetches its token and
 * announces it with a package-limited broadcast. Opening a single outfit pushes onto the back
 * stack, and the back-stack listener restores the action bar once that stack is empty again.
 * mOutfitView remembers the list or grid choice so that the outfits and favourites tabs rebuild
 * the same kind of fragment.
 */
package com.cyrolio.myStyleDiary;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrolio.myStyleDiary.fragment.InfoFragment;
import com.cyrolio.myStyleDiary.fragment.ListCallbacks;
import com.cyrolio.myStyleDiary.fragment.OutfitGridFragment;
import com.cyrolio.myStyleDiary.fragment.OutfitListFragment;
import com.cyrolio.myStyleDiary.fragment.SearchFragment;
import com.cyrolio.myStyleDiary.fragment.SettingsFragment;
import com.cyrolio.myStyleDiary.fragment.SingleOutfitFragment;
import com.cyrolio.myStyleDiary.layout.TabBar;
import com.cyrolio.myStyleDiary.rest.model.Outfit;
import com.cyrolio.myStyleDiary.rest.RESTMethods;
import com.google.analytics.tracking.android.EasyTracker;
import com.slidingmenu.lib.SlidingMenu;

import java.io.IOException;

public class MainActivity extends FragmentActivity implements ListCallbacks,
		SettingsFragment.SettingsCallback, SearchFragment.SearchCallback,
		SingleOutfitFragment.SingleOutfitCallback {

	/**
	 * Created on the main thread, so the account callback below runs on the UI thread through it.
	 */
	private Handler handler = new Handler();

	public static final String DEFAULT_THEME = "theme_cyan";
	public static final String BACKGROUND = "BACKGROUND";

	private SlidingMenu mMenu;
	private TabBar mTabBar;

	private static final int LIST = 0;
	private static final int GRID = 1;
	/**
	 * Last chosen outfit layout, set by switchOutfitView and read when the outfits or favourites
	 * tab is rebuilt.
	 */
	private int mOutfitView = LIST;

	/**
	 * Action of the broadcast sent after the auth token arrives; the extras carry RESULT_EXTRA,
	 * METHOD_EXTRA and PROVIDER_EXTRA.
	 */
	public static final String RETURN_ACTION = "com.cyrolio.myStyleDiary.RestActionResult";
	/** Held by this app alone: the result broadcast is sent and received under it. */
	public static final String RETURN_PERMISSION = "com.cyrolio.myStyleDiary.permission.REST_RESULT";

	/**
	 * Any message hides the splash view; onCreate posts one 3000 ms after showing it.
	 */
	private Handler mSplashHandler = new Handler() {
		public void handleMessage(Message msg) {
			findViewById(R.id.splash).setVisibility(View.INVISIBLE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slidingmenu);

		// The splash appears only when the application flags a first run, and it hides itself
		// three seconds later.
		if (MSDApplication.firstRun) {
			findViewById(R.id.splash).setVisibility(View.VISIBLE);
			mSplashHandler.sendEmptyMessageDelayed(0, 3000);
		}

		// set theme
		SharedPreferences preferences = this.getSharedPreferences(
				"msd_config", Context.MODE_PRIVATE);
		// The saved theme name is looked up in "msd_config" under BACKGROUND and falls back to
		// DEFAULT_THEME, then turns into a drawable id through Utils.getResourceId; onThemeChanged
		// writes the same key.
		int background = Utils.getResourceId(preferences.getString(BACKGROUND,
				DEFAULT_THEME));
		findViewById(R.id.header).setBackgroundResource(background);

		mMenu = (SlidingMenu) findViewById(R.id.slidingmenulayout);
		mMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

			@Override
			public void onOpened() {
				EasyTracker.getTracker().trackView("Search screen");
			}
		});
		// Closing the menu hides the keyboard that the search fields in the menu may have opened.
		mMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {

			@Override
			public void onClose() {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mMenu.getWindowToken(), 0);
			}
		});

		// The outfit list is the first content shown, before any tab is picked.
		Fragment outfitList = new OutfitListFragment();
		FragmentTransaction transaction = this.getSupportFragmentManager()
				.beginTransaction();

		transaction.replace(R.id.scrollView, outfitList);
		transaction.commit();

		mTabBar = (TabBar) findViewById(R.id.tabBar);

		final View actionBarButtons = findViewById(R.id.actionBarButtons);
		final TextView titleSettings = (TextView) findViewById(R.id.titleSettings);

		mTabBar.setOnTabSelectionListener(new TabBar.OnTabSelectionChanged() {

			@Override
			public boolean onTabSelectionChanged(int tabIndex,
					boolean clicked, View view) {

				// Empties the whole back stack first, so a single-outfit screen opened from the
				// old tab does not stay under the new one.
				while (getSupportFragmentManager().popBackStackImmediate()) {

				}

				switch (view.getId()) {
				case R.id.outfits_button: {
					Fragment outfitFragment;
					if (mOutfitView == LIST)
						outfitFragment = new OutfitListFragment();
					else
						outfitFragment = new OutfitGridFragment();

					FragmentTransaction transaction = getSupportFragmentManager()
							.beginTransaction();

					transaction.replace(R.id.scrollView, outfitFragment);
					transaction.commit();
					actionBarButtons.setVisibility(View.VISIBLE);
					titleSettings.setVisibility(View.GONE);
					EasyTracker.getTracker().trackView("All outfits screen");
					break;
				}
				// Same fragments as the outfits tab, but the "favourite" argument set to true
				// tells them to show favourites only.
				case R.id.favourite_button: {
					Fragment outfitFragment;
					if (mOutfitView == LIST)
						outfitFragment = new OutfitListFragment();
					else
						outfitFragment = new OutfitGridFragment();

					Bundle bundle = new Bundle();
					bundle.putBoolean("favourite", true);
					outfitFragment.setArguments(bundle);

					FragmentTransaction transaction = getSupportFragmentManager()
							.beginTransaction();

					transaction.replace(R.id.scrollView, outfitFragment);
					transaction.commit();
					actionBarButtons.setVisibility(View.VISIBLE);
					titleSettings.setVisibility(View.GONE);
					EasyTracker.getTracker().trackView("Favourites screen");
					break;
				}

				// Opens the editor as its own activity and returns false, so the tab bar does not
				// mark this tab as selected.
				case R.id.new_button:
					startActivity(new Intent(MainActivity.this,
							EditOutfitActivity.class));
					// the tab itself is not selected
					return false;
				// Settings and info hide the action-bar buttons and show a plain title instead.
				case R.id.settings_button: {
					Fragment settingsFragment = new SettingsFragment();
					FragmentTransaction transaction = getSupportFragmentManager()
							.beginTransaction();

					transaction.replace(R.id.scrollView, settingsFragment);
					transaction.commit();
					titleSettings.setText(R.string.settingsTitle);
					titleSettings.setVisibility(View.VISIBLE);
					actionBarButtons.setVisibility(View.GONE);
					EasyTracker.getTracker().trackView("Settings screen");
					break;
				}
				case R.id.info_button: {
					Fragment infoFragment = new InfoFragment();
					FragmentTransaction transaction = getSupportFragmentManager()
							.beginTransaction();

					transaction.replace(R.id.scrollView, infoFragment);
					transaction.commit();
					titleSettings.setText(R.string.infos);
					titleSettings.setVisibility(View.VISIBLE);
					actionBarButtons.setVisibility(View.GONE);
					EasyTracker.getTracker().trackView("Info screen");
					break;
				}
				default:
				}
				return true;
			}
		});
		// Marks the tab at index 3 as current at start.
		mTabBar.setCurrentTab(3);

		final AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager
				.getAccountsByType("com.cyrolio.myStyleDiary.account");

		// The token is fetched only when exactly one account of this type exists; with none or
		// several, nothing is requested.
		if (accounts.length == 1) {

			accountManager.getAuthToken(accounts[0],
					"com.cyrolio.myStyleDiary.account", null, this,
					new AccountManagerCallback<Bundle>() {

						@Override
						public void run(AccountManagerFuture<Bundle> result) {
							try {
								// The token is stored application-wide before the broadcast, so
								// receivers can read it when they handle the broadcast.
								MSDApplication.MSD_TOKEN = result.getResult()
										.getString(
												AccountManager.KEY_AUTHTOKEN);

								// setPackage plus RETURN_PERMISSION limit delivery to this app's
								// own receivers.
								Intent i = new Intent(RETURN_ACTION);

								i.putExtra("RESULT_EXTRA", true);

								i.putExtra("METHOD_EXTRA", "GET");
								i.putExtra("PROVIDER_EXTRA",
										RESTMethods.TOKEN);
								i.setPackage(getPackageName());

								MainActivity.this.sendBroadcast(i, RETURN_PERMISSION);

							} catch (OperationCanceledException e) {
								e.printStackTrace();
							} catch (AuthenticatorException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}, handler);
		}

		// When back navigation empties the stack, this undoes what onItemSelected changed: the
		// action-bar buttons come back, the edit button goes and the keyboard is hidden.
		getSupportFragmentManager().addOnBackStackChangedListener(
				new FragmentManager.OnBackStackChangedListener() {

					@Override
					public void onBackStackChanged() {
						FragmentManager fm = getSupportFragmentManager();
						if (fm.getBackStackEntryCount() == 0) {
							findViewById(R.id.actionBarButtons).setVisibility(
									View.VISIBLE);
							findViewById(R.id.editOutfitButton)
									.setVisibility(View.GONE);
							getWindow()
									.setSoftInputMode(
											WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						}
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the keyboard closed each time the screen returns to the foreground.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Flips the sliding menu: an open menu is closed with the keyboard forced hidden, and a closed
	 * one is opened.
	 */
	public void toggle() {
		if (mMenu.isBehindShowing()) {
			getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			mMenu.showAbove();
		} else
			mMenu.showBehind();
	}

	/**
	 * Takes a View so that a layout onClick attribute can call it; the view is ignored.
	 */
	public void toggle(View v) {
		toggle();
	}


	/**
	 * Shows a stored outfit by its row id and adds the step to the back stack, so back returns to
	 * the list and fires the back-stack listener.
	 */
	@Override
	public void onItemSelected(Long id) {
		
		Bundle arguments = new Bundle();
		arguments.putLong("_id", id);

		SingleOutfitFragment fragment = new SingleOutfitFragment();
		fragment.setArguments(arguments);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		ft.replace(R.id.scrollView, fragment);
		ft.addToBackStack(null);
		ft.commit();

		findViewById(R.id.actionBarButtons).setVisibility(View.GONE);
		findViewById(R.id.editOutfitButton).setVisibility(View.VISIBLE);

		Log.d("ITEM", "long");
	}

	@Override
	public void onThemeChanged(String title) {
		findViewById(R.id.header).setBackgroundResource(
				Utils.getResourceId(title));

		SharedPreferences preferences = this.getSharedPreferences(
				"msd_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(BACKGROUND, title);
		editor.commit();
	}

	@Override
	public void onFrameChanged(String frame) {
		SharedPreferences preferences = this.getSharedPreferences(
				"msd_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("BORDER", frame);
		editor.commit();
	}

	/**
	 * Swaps list for grid or grid for list, reusing the current fragment's arguments so a
	 * favourites filter stays in place, and records the choice in mOutfitView. For any other
	 * fragment an empty transaction is committed and nothing changes.
	 */
	public void switchOutfitView(View v) {
		Fragment fragment = getSupportFragmentManager().findFragmentById(
				R.id.scrollView);
		Bundle arguments = fragment.getArguments();
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		ImageView switchbtn = (ImageView) findViewById(R.id.switchOutfitView);
		if (fragment instanceof OutfitListFragment) {
			mOutfitView = GRID;
			OutfitGridFragment outfitGridFragment = new OutfitGridFragment();
			outfitGridFragment.setArguments(arguments);
			transaction.replace(R.id.scrollView, outfitGridFragment);
			switchbtn.setImageResource(R.drawable.ic_actionbar_list);
		} else if (fragment instanceof OutfitGridFragment) {
			mOutfitView = LIST;
			OutfitListFragment outfitListFragment = new OutfitListFragment();
			outfitListFragment.setArguments(arguments);
			transaction.replace(R.id.scrollView, outfitListFragment);
			switchbtn.setImageResource(R.drawable.settings_action_bar);
		}

		transaction.commit();

	}

	/**
	 * Opens the editor for the outfit currently shown, taking its id from the fragment's "_id"
	 * argument; Bundle.getLong gives 0 when that key is absent.
	 */
	public void editOutfit(View v) {
		Fragment fragment = getSupportFragmentManager().findFragmentById(
				R.id.scrollView);

		Bundle arguments = new Bundle();

		long id = fragment.getArguments().getLong("_id");

		arguments.putLong("_id", id);

		Intent i = new Intent(MainActivity.this, EditOutfitActivity.class);
		i.putExtras(arguments);

		startActivity(i);
	}

	@Override
	public void onSearch() {
		mMenu.showAbove();
	}

	@Override
	public void onItemSelected(Outfit item) {
		
		Bundle arguments = new Bundle();
		
		arguments.putSerializable("outfit", item);
		
		SingleOutfitFragment fragment = new SingleOutfitFragment();
		fragment.setArguments(arguments);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		ft.replace(R.id.scrollView, fragment);
		ft.addToBackStack(null);
		ft.commit();

		findViewById(R.id.actionBarButtons).setVisibility(View.GONE);
		findViewById(R.id.editOutfitButton).setVisibility(View.VISIBLE);
	}

	@Override
	public void setEditVisibility(boolean b) {
		findViewById(R.id.editOutfitButton).setVisibility(b ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Goes back one step when the shown outfit has no data; if the stack is empty afterwards, the
	 * back-stack listener restores the action bar.
	 */
	@Override
	public void noOutfit()
	{
		getSupportFragmentManager().popBackStack();
	}
}
