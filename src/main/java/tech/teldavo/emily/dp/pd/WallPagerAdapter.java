package tech.teldavo.emily.dp.pd;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

public class WallPagerAdapter extends FragmentStateAdapter {

    private final List<Integer> cidList;
    private final SparseArray<WallFragment> fragmentCache = new SparseArray<>();

    public WallPagerAdapter(@NonNull FragmentActivity fragmentActivity, List<Integer> cidList) {
        super(fragmentActivity);
        this.cidList = cidList;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        WallFragment fragment = WallFragment.newInstance(cidList.get(position));
        fragmentCache.put(position, fragment);
        return fragment;
    }

    public WallFragment getFragmentAt(int position) {
        return fragmentCache.get(position);
    }

    @Override
    public int getItemCount() {
        return cidList.size();
    }
}
