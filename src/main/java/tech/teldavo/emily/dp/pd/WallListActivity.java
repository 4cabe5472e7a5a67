/*
 * Shows CategoryManager's categories as ViewPager2 pages of WallFragment, mirrored by the
 * first-level TabLayout, with a second TabLayout for the current page's sub-categories. onCreate
 * starts CategoryManager.init. Only when it reports success does setupCategories build the
 * adapter, attach the tab mediator and register the page callback. Each page selection then
 * rebuilds the sub-tabs before asking the page for its first load. A load disables both tab rows
 * and swiping until the fragment calls back. onActivityReenter scrolls the current page to the
 * wallpaper a viewer reports, and holds the return transition until that scroll ends.
 */
package tech.teldavo.emily.dp.pd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

import tech.teldavo.emily.dp.pd.databinding.ActivityWallListBinding;

/**
 * Wallpaper lists: a first-level tab and a WallFragment page per category of CategoryManager, and
 * second-level tabs for the chosen category's sub-categories. Tabs are held while a page loads,
 * until the page calls unlockLoading().
 */
public class WallListActivity extends AppCompatActivity {

    /**
     * pagerAdapter stays null until init succeeds and setupCategories runs, which is why
     * onActivityReenter checks it.
     */
    private ActivityWallListBinding binding;
    private WallPagerAdapter pagerAdapter;
    private final CategoryManager categoryManager = CategoryManager.getInstance();

    /**
     * Kept in a field so showSubCategories can detach and re-attach this same instance; while it
     * is detached, rebuilding the tabs and pre-selecting one cannot trigger a reload.
     */
    private final TabLayout.OnTabSelectedListener subTabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The pager's current item is the category position, and the tab's position indexes
            // that category's sub-categories, so page 2 with sub-tab 1 asks for getSubCid(2, 1).
            // Without a fragment the method returns before locking, so the tabs stay usable.
            int position = binding.viewPager2.getCurrentItem();
            WallFragment fragment = pagerAdapter.getFragmentAt(position);
            if (fragment == null) return;
            lockLoading();
            fragment.refreshBySubId(categoryManager.getSubCid(position, tab.getPosition()));
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {}

        @Override
        public void onTabReselected(TabLayout.Tab tab) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityWallListBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.ivBack.setOnClickListener(v -> finish());

        // init may answer after the user has left, so the callback checks whether the activity is
        // still alive. On failure a toast is shown and the pager keeps no adapter, leaving both
        // tab rows empty.
        categoryManager.init(this, success -> {
            if (isFinishing() || isDestroyed()) return;
            if (success) {
                setupCategories();
            } else {
                Toast.makeText(this, "分类加载失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setupCategories() {
        // Category ids are collected by position from 0 up to the category count. Names come from
        // a separate list, so the mediator falls back to an empty label when that list is shorter.
        List<Integer> cids = new ArrayList<>();
        for (int i = 0; i < categoryManager.getCategories().size(); i++) {
            cids.add(categoryManager.getCidByPosition(i));
        }
        List<String> names = categoryManager.getCategoryNames();

        pagerAdapter = new WallPagerAdapter(this, cids);
        binding.viewPager2.setAdapter(pagerAdapter);
        new TabLayoutMediator(binding.tabFirst, binding.viewPager2,
                (tab, position) -> tab.setText(position < names.size() ? names.get(position) : "")).attach();
        binding.viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Sub-tabs are rebuilt before the load so that they match the page being shown.
                showSubCategories(position);
                loadPage(position);
            }
        });
    }

    /** Rebuilds the second-level tabs for a page, selecting the one that the page shows. */
    private void showSubCategories(int position) {
        WallFragment fragment = pagerAdapter.getFragmentAt(position);
        // A page with no fragment yet counts as sub cid 0, which pre-selects no tab. Otherwise the
        // tab whose sub cid equals the fragment's is selected: a page on sub cid 7 marks the tab
        // that getSubCid maps to 7.
        int subCid = fragment != null ? fragment.getCurrentSubCid() : 0;
        List<String> names = categoryManager.getSubCategoryNames(position);

        TabLayout tabs = binding.tabSecond;
        tabs.removeOnTabSelectedListener(subTabListener);
        tabs.removeAllTabs();
        for (int i = 0; i < names.size(); i++) {
            tabs.addTab(tabs.newTab().setText(names.get(i)),
                    subCid > 0 && categoryManager.getSubCid(position, i) == subCid);
        }
        // Categories without sub-categories hide the second row entirely.
        tabs.setVisibility(names.isEmpty() ? View.GONE : View.VISIBLE);
        tabs.addOnTabSelectedListener(subTabListener);
    }

    /** The first load of a page; the fragment never loads by itself. */
    private void loadPage(int position) {
        WallFragment fragment = pagerAdapter.getFragmentAt(position);
        // The page may not exist yet or may have no view. The check is retried every 50 ms, but
        // only while the activity lives and the user is still on that page, so swiping away ends
        // the retries.
        if (fragment == null || fragment.getView() == null) {
            // ViewPager2 creates the page on its next layout.
            binding.viewPager2.postDelayed(() -> {
                if (!isDestroyed() && binding.viewPager2.getCurrentItem() == position) loadPage(position);
            }, 50);
            return;
        }
        // A page that already holds data is not reloaded, so swiping back to it neither locks the
        // tabs nor refetches.
        if (!fragment.isDataEmpty()) return;
        lockLoading();
        // The fragment is expected to call unlockLoading when this load ends; until then both tab
        // rows stay disabled.
        fragment.refreshByCid(categoryManager.getCidByPosition(position));
    }

    private void lockLoading() {
        setTabsEnabled(false);
    }

    /** Called by WallFragment when a load ends, whether it succeeded or failed. */
    public void unlockLoading() {
        setTabsEnabled(true);
    }

    private void setTabsEnabled(boolean enabled) {
        // Each tab's own view is disabled, in both rows, because the TabLayouts themselves stay
        // enabled.
        for (TabLayout tabs : new TabLayout[]{binding.tabFirst, binding.tabSecond}) {
            for (int i = 0; i < tabs.getTabCount(); i++) {
                tabs.getTabAt(i).view.setEnabled(enabled);
            }
        }
        // Blocking swipes as well keeps the user on the page whose load holds the lock.
        binding.viewPager2.setUserInputEnabled(enabled);
    }

    /** A viewer returns the index of the wallpaper it shows last; the list lines it up first. */
    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // The data is null when the viewer returned nothing, and pagerAdapter is null when the
        // categories never loaded.
        if (data == null || pagerAdapter == null) return;
        WallFragment fragment = pagerAdapter.getFragmentAt(binding.viewPager2.getCurrentItem());
        if (fragment == null) return;
        // The enter transition waits, and startPostponedEnterTransition is handed to the fragment
        // as its callback, so the return animation starts only once the scroll is done. A missing
        // index reaches the fragment as -1.
        postponeEnterTransition();
        fragment.scrollToWallpaper(data.getIntExtra("final_index", -1), this::startPostponedEnterTransition);
    }
}
