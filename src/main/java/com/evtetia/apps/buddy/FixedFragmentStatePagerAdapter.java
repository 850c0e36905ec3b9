/*
 * Keeps one fragment per pager position and builds missing ones through getItem and getItemTag.
 * Adds and removes are queued on one shared transaction that finishUpdate commits and runs at
 * once. When a page is destroyed, its saved state and tag are stored at the same index. A
 * recreated page gets that state back only if getItemTag still returns the same tag. saveState and
 * restoreState carry the saved states, the tags and the live fragments across recreation of the
 * host.
 */
package com.evtetia.apps.buddy;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class FixedFragmentStatePagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction = null;
    /**
     * Parallel to savedTags by index; destroyItem pads both lists together, so an index holds a
     * state and the tag it was saved under.
     */
    private ArrayList<Fragment.SavedState> savedStates = new ArrayList<>();
    private ArrayList<String> savedTags = new ArrayList<>();
    /**
     * Indexed by pager position; a null entry means the page was destroyed or never created, so
     * instantiateItem must build it.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private Fragment primaryItem = null;

    public FixedFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Called only when no live fragment is cached at the position; the result is added to the
     * shared transaction under the tag from getItemTag.
     */
    public abstract Fragment getItem(int position);
    public abstract String getItemTag(int position);

    @Override
    public void startUpdate(ViewGroup container) {}

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A cached live fragment is returned as is, so no transaction is started for it.
        if (this.fragments.size() > position) {
            Fragment fragment = fragments.get(position);
            if (fragment != null) {
                return fragment;
            }
        }

        // One transaction is shared across calls until finishUpdate finishes it and resets it to
        // null.
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        Fragment fragment = getItem(position);
        String tag = getItemTag(position);

        // Restore the saved state only if the tag at this position is unchanged
        if (savedStates.size() > position && TextUtils.equals(tag, savedTags.get(position))) {
            Fragment.SavedState savedState = savedStates.get(position);
            if (savedState != null) {
                fragment.setInitialSavedState(savedState);
            }
        }

        // Padding lets set(position) work for any position; for example size 1 and position 3 adds
        // three nulls, giving size 4.
        while (fragments.size() <= position) {
            fragments.add(null);
        }

        // New items start with setMenuVisibility(false) and setUserVisibleHint(false). Only
        // setPrimaryItem sets them true, and only for the primary item.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.set(position, fragment);
        // The fragment is attached to the container's id, so the container must have an id; it
        // appears only after finishUpdate commits.
        transaction.add(container.getId(), fragment, tag);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment)object;
        if (this.transaction == null) {
            this.transaction = this.fragmentManager.beginTransaction();
        }

        while(this.savedStates.size() <= position) {
            this.savedStates.add(null);
            this.savedTags.add(null);
        }

        // The state is captured before the removal is queued, while the fragment is still held by
        // the manager.
        this.savedStates.set(position, this.fragmentManager.saveFragmentInstanceState(fragment));
        this.savedTags.set(position, fragment.getTag());
        // Assumes instantiateItem filled this position earlier; otherwise set throws
        // IndexOutOfBoundsException.
        this.fragments.set(position, null);
        this.transaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment)object;
        // Only a change of primary item flips the flags, so repeated calls for the same page do
        // nothing.
        if (fragment != this.primaryItem) {
            if (this.primaryItem != null) {
                this.primaryItem.setMenuVisibility(false);
                this.primaryItem.setUserVisibleHint(false);
            }

            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }

            this.primaryItem = fragment;
        }

    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (this.transaction != null) {
            // commitAllowingStateLoss does not throw if the host state was already saved.
            // executePendingTransactions then runs the queued adds, so the new fragments have
            // views before isViewFromObject compares them.
            this.transaction.commitAllowingStateLoss();
            this.transaction = null;
            this.fragmentManager.executePendingTransactions();
        }

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment)object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = null;
        // Returns null when nothing was saved and no fragment is live, so the pager stores no
        // state.
        if (this.savedStates.size() > 0) {
            state = new Bundle();
            Fragment.SavedState[] fss = new Fragment.SavedState[this.savedStates.size()];
            this.savedStates.toArray(fss);
            state.putParcelableArray("states", fss);
            state.putStringArrayList("tags", savedTags);
        }

        for(int i = 0; i < this.fragments.size(); ++i) {
            Fragment f = this.fragments.get(i);
            if (f != null) {
                if (state == null) {
                    state = new Bundle();
                }

                // Position 2 is stored under "f2"; restoreState parses the digits after "f" back
                // into the index.
                String key = "f" + i;
                this.fragmentManager.putFragment(state, key, f);
            }
        }

        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle)state;
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");
            this.savedStates.clear();
            this.fragments.clear();
            ArrayList<String> tags = bundle.getStringArrayList("tags");
            if (tags != null) {
                // Tags from the bundle are adopted directly and are not copied into the old list.
                this.savedTags = tags;
            } else {
                this.savedTags.clear();
            }
            if (fss != null) {
                for(int i = 0; i < fss.length; ++i) {
                    this.savedStates.add((Fragment.SavedState)fss[i]);
                }
            }

            Iterator<String> keyIterator = bundle.keySet().iterator();

            // The inner loop skips keys not starting with "f", such as "states" and "tags", and
            // returns once the keys run out. For example, keys f0 and f2 restore fragments as [f0,
            // null, f2].
            while(true) {
                String key;
                do {
                    if (!keyIterator.hasNext()) {
                        return;
                    }

                    key = keyIterator.next();
                } while(!key.startsWith("f"));

                // Any key starting with "f" must be followed by digits only, as written by
                // saveState.
                int index = Integer.parseInt(key.substring(1));
                Fragment f = this.fragmentManager.getFragment(bundle, key);
                if (f != null) {
                    while(this.fragments.size() <= index) {
                        this.fragments.add(null);
                    }

                    // A restored fragment gets only setMenuVisibility(false); the hint is not touched.
                    f.setMenuVisibility(false);
                    this.fragments.set(index, f);
                } else {
                    // The slot stays null, so instantiateItem builds a fresh fragment for that
                    // position.
                    Log.w("FixedFragStPagAdapt", "Bad fragment at key " + key);
                }
            }
        }
    }
}
