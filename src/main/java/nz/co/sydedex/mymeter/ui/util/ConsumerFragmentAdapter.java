/*
 * Drives a three-tab consumer screen where a ViewPager and the action bar tabs mirror each other:
 * swiping selects the matching tab, and selecting a tab moves the pager without animation. Pages
 * are created per TAB value, and their tags are recorded as the pager instantiates them so getItem
 * can return the live fragment instead of a new one. Selected pages are told through
 * onFragmentSelected, and when a scroll settles the current page's setOrientation is called.
 */
package nz.co.sydedex.mymeter.ui.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;

import java.util.EnumSet;

import nz.co.sydedex.mymeter.R;
import nz.co.sydedex.mymeter.ui.fragments.BaseFragment;
import nz.co.sydedex.mymeter.ui.fragments.SummaryPage;
import nz.co.sydedex.mymeter.ui.fragments.UsageAlertPage;
import nz.co.sydedex.mymeter.ui.fragments.UsageChartPage;
import nz.co.sydedex.mymeter.ui.pages.ConsumerPage;

/**
 * Adapter for the consumer/fragment relationship which handles fragment creation and keeps the
 * tabs and the pager in step when switching fragments.
 *
 */
public final class ConsumerFragmentAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, ActionBar.TabListener {

    private final ConsumerPage activity;
    /**
     * Fragment tag per tab position, filled by instantiateItem and read by getItem; sized by
     * TAB.count(), so positions run 0 to 2.
     */
    private String fragments[] = new String[TAB.count()];
    private final FragmentManager fragmentManager;
    private final ViewPager viewPager;

    public ConsumerFragmentAdapter(final FragmentManager fm, ConsumerPage fragmentActivity, ViewPager pager) {
        super(fm);
        fragmentManager = fm;
        activity = fragmentActivity;
        viewPager = pager;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment)super.instantiateItem(container, position);
        fragments[position] = fragment.getTag();
        return fragment;
    }


    @Override
    public Fragment getItem(int i) {
        try {
            // getItem serves both the pager and the lookups from onPageSelected and getFragment,
            // so an already registered fragment is returned first; only when none is found is a
            // new page class chosen.
            Fragment f = fragmentManager.findFragmentByTag(fragments[i]);
            if (f == null) {
                Class<? extends Fragment> pageClass;
                switch (TAB.at(i)) {
                    case CHART:
                        pageClass = UsageChartPage.class;
                        break;
                    case ALERTS:
                        pageClass = UsageAlertPage.class;
                        break;
                    default:
                        pageClass = SummaryPage.class;
                }
                f = Fragment.instantiate(activity, pageClass.getName(), Bundle.EMPTY);
            }
            return f;
        } catch (Exception e) {
            Log.e("MyMeter-ConsumerFragmentAdapter", e.getMessage(), e);
            // Any failure, including an out-of-range position from TAB.at, is logged and rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }


    @Override
    public int getCount() {
        return TAB.count();
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getResources().getString(TAB.at(position).label());
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Empty
    }


    @Override
    public void onPageSelected(int position) {
        // Keeps the tab bar on the page just swiped to; a failure below is only logged, so the tab
        // still changes.
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(position));

        try {
            BaseFragment selected = (BaseFragment)getItem(position);
            if (selected != null) {
                selected.onFragmentSelected();
            }
        } catch (Exception e) {
            Log.e("MyMeter-ConsumerFragmentAdapter", "Error changing state of the selected fragment. ", e);
        }
    }


    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // getFragment returns null when the current page is not a BaseFragment, which would
            // throw here.
            getFragment().setOrientation();
        }
    }


    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Each tab must carry its position as an Integer tag; a missing tag fails on unboxing.
        Integer position = (Integer)tab.getTag();
        viewPager.setCurrentItem(position, false);
    }


    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Empty
    }


    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Empty
    }


    public BaseFragment getFragment() {
        Fragment fragment = getItem(viewPager.getCurrentItem());
        return fragment instanceof BaseFragment ? (BaseFragment) fragment : null;
    }


    public enum TAB {
        CHART,
        SUMMARY,
        ALERTS;

        public static TAB at(int position) {
            // EnumSet iterates in declaration order, so at(0) is CHART, at(1) SUMMARY and at(2)
            // ALERTS.
            EnumSet<TAB> allTabs = EnumSet.allOf(TAB.class);
            TAB[] tabs = allTabs.toArray(new TAB[allTabs.size()]);
            return tabs[position];
        }


        public static int count() {
            return EnumSet.allOf(TAB.class).size();
        }


        public int label() {
            switch (this) {
                case CHART:
                    return R.string.tab_chart;
                case ALERTS:
                    return R.string.tab_alerts;
                // SUMMARY falls through to the default label, matching how getItem gives
                // SummaryPage by default.
                default:
                    return R.string.tab_summary;
            }
        }
    }
}
