package com.quadaza.hermann.mps;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * An operator's screen: its name in the toolbar, one tab per category of plans, and a pull to
 * refresh around the pages that reloads the operator's table from its asset.
 */
public abstract class OperatorActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private ViewPager viewPager;

    /**
     * Shows the toolbar and the tabs; returns the SwipeRefreshLayout, which the subclass keeps for
     * its fragments.
     */
    protected SwipeRefreshLayout setUpScreen(String operateur, final Fragment[] pages, final String[] titres) {
        // This sets the content view, so the subclass must call it in onCreate before looking up
        // any view.
        setContentView(R.layout.activity_operator);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        toolbar.setTitle(operateur);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar set just above, so it is not null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter returns the very fragments the subclass made. titres needs at least as many
        // entries as pages, or getPageTitle throws.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titres[position];
            }

            // Each page's view is made again after a refresh, so its list is read anew.
            @Override
            public int getItemPosition(Object object) {
                return PagerAdapter.POSITION_NONE;
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        return swipeRefreshLayout;
    }

    /** Shows the lists read from the reloaded table and ends the refresh. */
    protected void showReloaded(SwipeRefreshLayout swipeRefreshLayout) {
        // viewPager is set only in setUpScreen, so this must run after it.
        viewPager.getAdapter().notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);
    }
}
