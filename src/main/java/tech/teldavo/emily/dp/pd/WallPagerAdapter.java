/*
 * Supplies one WallFragment per entry of the cid list to a ViewPager2 and keeps a way to reach the
 * fragment shown at a position. createFragment builds each fragment from the cid at its position
 * and records it in a position-keyed cache. getFragmentAt reads that cache first and otherwise
 * asks the activity's FragmentManager for the fragment under the adapter's tag. The list's size is
 * the page count, and both methods index into that same list.
 */
package tech.teldavo.emily.dp.pd;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

public class WallPagerAdapter extends FragmentStateAdapter {

    private final List<Integer> cidList;
    /**
     * Filled only by createFragment and never cleared here, so it holds the last fragment built
     * for each position.
     */
    private final SparseArray<WallFragment> fragmentCache = new SparseArray<>();
    private final FragmentManager fragmentManager;

    public WallPagerAdapter(@NonNull FragmentActivity fragmentActivity, List<Integer> cidList) {
        super(fragmentActivity);
        this.cidList = cidList;
        this.fragmentManager = fragmentActivity.getSupportFragmentManager();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        WallFragment fragment = WallFragment.newInstance(cidList.get(position));
        fragmentCache.put(position, fragment);
        return fragment;
    }

    /**
     * Returns null when nothing is cached and the position is out of range, or when no fragment
     * carries the expected tag.
     */
    public WallFragment getFragmentAt(int position) {
        WallFragment fragment = fragmentCache.get(position);
        // After a restore the adapter takes its fragments back from the FragmentManager (tag "f" +
        // item id) without createFragment.
        if (fragment == null && position >= 0 && position < cidList.size()) {
            fragment = (WallFragment) fragmentManager.findFragmentByTag("f" + getItemId(position));
        }
        return fragment;
    }

    @Override
    public int getItemCount() {
        return cidList.size();
    }
}
