/*
 * Main page once an account exists. It builds a ViewPager backed by ConsumerFragmentAdapter and
 * adds one action bar tab per adapter tab, with the adapter receiving both pager page changes and
 * tab events. The pager position is saved under "currentTab" and restored both at creation and in
 * onRestoreInstanceState. onCreate also loads the energy comparison page into a hidden WebView,
 * with the session token header, so that it is cached. onResume shows or hides the change consumer
 * menu item by consumer count, while consumerUpdated and switchToChart pass work on to the pager's
 * fragments.
 */
package nz.co.sydedex.mymeter.ui.pages;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.R;
import nz.co.sydedex.mymeter.service.impl.EnergyComparisonService;
import nz.co.sydedex.mymeter.ui.fragments.UsageChartPage;
import nz.co.sydedex.mymeter.ui.util.ConsumerFragmentAdapter;
import nz.co.sydedex.mymeter.ui.util.ConsumerListener;
import nz.co.sydedex.mymeter.ui.util.MyMeterActionBar;

/**
 * Activity for the main consumer page. From here we get other views. Render fragments provided by the FragmentAdaptor
 */
public class ConsumerPage extends BasePageActivity implements 
ActionBarSherlock.OnCreateOptionsMenuListener, ActionBarSherlock.OnMenuItemSelectedListener,ConsumerListener {


	private ViewPager mPager;
	private CacheSupport cacheSupport;
	private MyMeter myMeter;

	private ConsumerFragmentAdapter mAdapter;

	private MyMeterActionBar actionBar;
	
	/**
	 * Captured in onCreateOptionsMenu. While it is still null, onResume leaves the change consumer
	 * item untouched.
	 */
	private com.actionbarsherlock.view.Menu tabBarMenu = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myMeter = (MyMeter) getApplication();

		cacheSupport = new CacheSupport();
		
		// Without an account this page has nothing to show, so it starts SplashPage and finishes.
		if (myMeter.getAccount() == null) { 
			// without an account go back to the splash page
			startActivity(new Intent(this, SplashPage.class));
			finish();
		}

		setContentView(R.layout.main);

		actionBar = new MyMeterActionBar(this, new MyMeterActionBar.Options().hasHomeAsUp());

		if (! getResources().getBoolean(R.bool.actionbar_is_split) ) 
			getSupportActionBar().setDisplayShowHomeEnabled(true);


		mPager = (ViewPager) findViewById(R.id.pager);

		mAdapter = new ConsumerFragmentAdapter(getSupportFragmentManager(), this, mPager);

		// A limit equal to the tab count keeps every tab's fragment in memory instead of letting
		// the pager destroy distant ones.
		mPager.setOffscreenPageLimit(ConsumerFragmentAdapter.TAB.count());
		mPager.setAdapter(mAdapter);
		// The same adapter object also receives the action bar tab events set up below.
		mPager.setOnPageChangeListener(mAdapter);

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);		
		for (int i = 0; i < ConsumerFragmentAdapter.TAB.count(); i++) {
			// Each tab's tag is its index, matching its pager position, since both come from
			// TAB.at(i).
			final ActionBar.Tab tab = getSupportActionBar().newTab()
					.setTabListener(mAdapter)
					.setTag(i)
					.setText(ConsumerFragmentAdapter.TAB.at(i).label());
			getSupportActionBar().addTab(tab);
		}

		if (savedInstanceState != null) {
			// Falls back to index 1 when the bundle holds no saved position.
			final int currentTab = savedInstanceState.getInt("currentTab", 1);
			mPager.setCurrentItem(currentTab);
		} else {
			mPager.setCurrentItem(ConsumerFragmentAdapter.TAB.SUMMARY.ordinal());
		}

		// start loading the energy comparison page in a hidden web view so it is cached
		if (myMeter != null) {
			try {
				// The render URL needs both the account and its selected consumer; if either is
				// missing, nothing is cached.
				if (myMeter.getAccount() != null && myMeter.getAccount().getSelectedConsumer() != null) {
					Map<String, String> token = new HashMap<String,String>();
					// The session token travels as an extra HTTP request header, not in the URL.
					token.put("X-Genesis-Token", myMeter.getToken());

					WebView cacheView = (WebView) findViewById(R.id.eccache);
					cacheView.getSettings().setBuiltInZoomControls(false);
					cacheView.getSettings().setJavaScriptEnabled(true);

					String url = EnergyComparisonService.getEnergyComparisonRenderURL(myMeter.getAccount().getSelectedConsumer());

					cacheView.loadUrl(url, token);
					Log.d("Caching webview: " + url);
				}
			} catch (Exception e) {
				// A failure here only skips the cache warm-up; the pager and tabs are already set
				// up.
				Log.d("Caching webview failed... " + e.getMessage());
			}
		}

	}


	@Override
	protected void onResume() {
		super.onResume();
		
		// The adapter's current fragment, when there is one, re-applies its orientation handling
		// each time the page resumes.
		if (mAdapter != null && mAdapter.getFragment() != null) mAdapter.getFragment().setOrientation();
				
		if (myMeter != null && myMeter.getAccount() != null && this.tabBarMenu != null){
			final MenuItem menuItemChangeConsumer = tabBarMenu.findItem(R.id.menu_changeconsumer);
			// The change consumer item is shown only when the account has more consumers than
			// switchConsumersLimit. For example, with a limit of 1, two consumers show it and one
			// consumer hides it.
			if (myMeter.getAccount() != null && 
					myMeter.getAccount().getConsumers().size() > MyMeter.getConfig().switchConsumersLimit()) {
				if (menuItemChangeConsumer != null) {
					if (!menuItemChangeConsumer.isVisible()) {
						menuItemChangeConsumer.setVisible(true);
					}
				} else {
					// If the menu lacks the item, it is added with order equal to the current menu
					// size, placing it after the existing items.
					this.tabBarMenu
					.add(0, R.id.menu_changeconsumer, tabBarMenu.size(), R.string.menu_changeconsumer) 
					.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM) 
					.setIcon(R.drawable.ic_action_user); 
				}
			} else {
				if (menuItemChangeConsumer != null && menuItemChangeConsumer.isVisible()) {
					menuItemChangeConsumer.setVisible(false);
				} 
			}
		}

	}


	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final boolean shown = actionBar.onCreateOptionsMenu(menu);
		// Stored so that onResume can later adjust the change consumer item in this same menu.
		this.tabBarMenu = menu;
		return shown;
	}


	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		return actionBar.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentTab", mPager.getCurrentItem());
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			final int currentTab = savedInstanceState.getInt("currentTab", 1);
			mPager.setCurrentItem(currentTab);
		} else {
			mPager.setCurrentItem(ConsumerFragmentAdapter.TAB.SUMMARY.ordinal());
		}
	}

	@Override
	public void onBackPressed() {
		// From any tab other than the summary, back returns to the summary; only on the summary
		// does it finish the page. This replaces the base class behaviour of starting a new
		// ConsumerPage.
		if (mPager.getCurrentItem() == ConsumerFragmentAdapter.TAB.SUMMARY.ordinal()) { 
			finish();
		} else {
			mPager.setCurrentItem(ConsumerFragmentAdapter.TAB.SUMMARY.ordinal());
		}
	}

	@Override
	public final void consumerUpdated() {
		// Only fragments that implement ConsumerListener are told of the change; the others are
		// skipped.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			if (mAdapter.getItem(i) instanceof ConsumerListener) { 
				((ConsumerListener) mAdapter.getItem(i)).consumerUpdated();
			}
		}
	}

	@Override
	public final String getName() {
		return null;
	}

	public final void switchToChart(final boolean showLastMonth) {
		// Starts as now in the Pacific/Auckland time zone. With showLastMonth it moves to day 1 of
		// the previous month, so day 15 of a month becomes day 1 of the month before.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Pacific/Auckland"));

		if (showLastMonth) {
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.add(Calendar.MONTH, -1);
		} 

		// Casts the CHART tab's item to UsageChartPage. The chart gets its start date and
		// refreshes before the pager moves to it.
		final UsageChartPage chartPage = (UsageChartPage) mAdapter.getItem(ConsumerFragmentAdapter.TAB.CHART.ordinal());

		chartPage.setInitialDate(cal.getTime());
		chartPage.update();

		mPager.setCurrentItem(ConsumerFragmentAdapter.TAB.CHART.ordinal());

	}

}
