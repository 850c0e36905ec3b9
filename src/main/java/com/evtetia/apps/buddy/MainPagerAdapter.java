package com.evtetia.apps.buddy;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evtetia.apps.buddy.prefs.AppPreferences;

/**
 * Supplies the tab Fragments of {@link MainActivity}. This Adapter defaults to
 * showing 2 tabs: tab 0 = {@link RecentFragment} and tab 1 = {@link AllSitesFragment}.
 * When more than 1 zip is stored in {@link #prefs}, one {@link ZipFragment} tab per zip
 * is added in order at the end.
 */
public class MainPagerAdapter extends FixedFragmentStatePagerAdapter {

    /**
     * Preferences are read on every call, so the tab count and titles follow the stored zip list
     * without building a new adapter.
     */
    private AppPreferences prefs = AppPreferences.getInstance();

    MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // Example: 0 or 1 zip gives 2 tabs, so a single zip gets no tab of its own. 3 zips give 5
        // tabs, with the zips at positions 2 to 4.
        int zipCount = prefs.getZipCount();
        if (zipCount == 0 || 1 == zipCount) {
            return 2;       // depict only 2 tabs if 0 or 1 zips for user
        } else {
            return (zipCount + 2); // to the total tab count includes the 2 default tabs (recent/all) + # of zips for this user
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = "";
        int tabCount = getCount();

        // A position past the tab count triggers a data set refresh and gets an empty title.
        if (position > tabCount) {
            notifyDataSetChanged();
            return title;
        }

        // Position p from 2 upward maps to zip index p - 2. Only positions up to 12 are mapped, so
        // zips past the eleventh get an empty title. An empty stored zip also yields "".
        switch (position) {
            case 0:
                title = BuddyApplication.getAppContext().getString(R.string.tab_title_recent);
                break;
            case 1:
                title = BuddyApplication.getAppContext().getString(R.string.tab_title_all);
                break;
            case 2:
                title = prefs.getZipAt(0);
                if (TextUtils.isEmpty(title)) return "";
                break;
            case 3:
                title = prefs.getZipAt(1);
                if (TextUtils.isEmpty(title)) return "";
                break;
            case 4:
                title = prefs.getZipAt(2);
                if (TextUtils.isEmpty(title)) return "";
                break;
            case 5:
                title = prefs.getZipAt(3);
                if (TextUtils.isEmpty(title)) return "";
                break;
            case 6:
                title = prefs.getZipAt(4);
                if (TextUtils.isEmpty(title)) return "";
                break;
            case 7:
                title = prefs.getZipAt(5);
                if (TextUtils.isEmpty(title)) return "";
                break;
            case 8:
                title = prefs.getZipAt(6);
                if (TextUtils.isEmpty(title)) return "";
                break;
            case 9:
                title = prefs.getZipAt(7);
                if (TextUtils.isEmpty(title)) return "";
                break;
            case 10:
                title = prefs.getZipAt(8);
                if (TextUtils.isEmpty(title)) return "";
                break;
            case 11:
                title = prefs.getZipAt(9);
                if (TextUtils.isEmpty(title)) return "";
                break;
            case 12:
                title = prefs.getZipAt(10);
                if (TextUtils.isEmpty(title)) return "";
                break;
            default:
                break;
        }
        return title;
    }


    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Tag of the tab at the given position, changing along with the tab names.
     *
     * @return "0-RecentFragment" names along with corresponding tab position for FixedFragmentState
     */
    @Override
    public String getItemTag(int position) {
        // The tag joins position and title, e.g. position 0 gives "0-" plus the recent tab title.
        // A zip tab's tag changes when a different zip moves into that position.
        return position + "-" + getPageTitle(position);
    }

    /**
     * Creates the {@link Fragment} shown in the tab at the given position.
     *
     * @param position of tabs are ordered by appearance in this case statement (0 being the
     *                 first tab). The ZipFragments are positioned last, ordered by {@link #prefs}
     * @return the tab's Fragment, or null for an unknown position
     */
    @Override
    public Fragment getItem(int position) {

        // Uses the same mapping as getPageTitle: zip index p - 2 for zip tabs. Positions past 12
        // yield null.
        switch (position) {
            case 0:
                return new RecentFragment();
            case 1:

                return new AllSitesFragment();
            case 2:
                return ZipFragment.newInstance(prefs.getZipAt(0), position);
            case 3:
                return ZipFragment.newInstance(prefs.getZipAt(1), position);
            case 4:
                return ZipFragment.newInstance(prefs.getZipAt(2), position);
            case 5:
                return ZipFragment.newInstance(prefs.getZipAt(3), position);
            case 6:
                return ZipFragment.newInstance(prefs.getZipAt(4), position);
            case 7:
                return ZipFragment.newInstance(prefs.getZipAt(5), position);
            case 8:
                return ZipFragment.newInstance(prefs.getZipAt(6), position);
            case 9:
                return ZipFragment.newInstance(prefs.getZipAt(7), position);
            case 10:
                return ZipFragment.newInstance(prefs.getZipAt(8), position);
            case 11:
                return ZipFragment.newInstance(prefs.getZipAt(9), position);
            case 12:
                return ZipFragment.newInstance(prefs.getZipAt(10), position);
            default:
                return null;
        }
    }
}
