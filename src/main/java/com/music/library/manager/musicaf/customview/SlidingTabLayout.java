/*
 * Horizontally scrolling row of tab titles tied to a ViewPager. setViewPager builds one tab per
 * adapter page inside a SlidingTabStrip and installs InternalPageListener on the pager. That
 * listener moves the strip's indicator, scrolls this view to keep the active tab visible, marks
 * the selected tab, and forwards each event to the listener given through setOnPageChangeListener.
 * A tab tap sets the pager's current item, and that change returns through the same page events.
 * setCustomTabView and setDistributeEvenly are read only while tabs are built, so they must be
 * called before setViewPager.
 */
package com.music.library.manager.musicaf.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import androidx.core.content.res.ResourcesCompat;

import com.music.library.manager.musicaf.R;

public class SlidingTabLayout extends HorizontalScrollView
{
    /**
     * Pixels left of the active tab when scrolling to it, computed from 20 dp. At density 2 that
     * is 40 px.
     */
    private int titleOffset;
    private int customTabLayoutId;
    private int customTabTitleId;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private final SlidingTabStrip tabStrip;
    private boolean distributeEvenly;
    /**
     * Optional content descriptions keyed by tab index. Tabs with no entry keep their default.
     */
    private SparseArray<String> tabContentDescriptions = new SparseArray<>();

    /**
     * Once attached, scrolls so the pager's current tab is in view, since the view may not have
     * been on screen when the tabs were built.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(this.viewPager != null) {
            this.scrollToTab(this.viewPager.getCurrentItem(), 0);
        }
    }

    public void setCustomTabView(int layoutResId, int textViewId) {
        this.customTabLayoutId = layoutResId;
        this.customTabTitleId = textViewId;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setSelectedIndicatorColors(int... colors) {
        this.tabStrip.setSelectedIndicatorColors(colors);
    }

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs,defStyle);
        this.setHorizontalScrollBarEnabled(false);
        this.setFillViewport(true);
        // setFillViewport lets the strip stretch to the full width when the tabs are narrower than
        // this view, which evenly distributed tabs need.
        this.titleOffset = (int)(20.0F * this.getResources().getDisplayMetrics().density);
        this.tabStrip = new SlidingTabStrip(context);
        this.addView(this.tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(SlidingTabLayout.TabColorizer tabColorizer) {
        this.tabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    /**
     * Clears old tabs first, so calling this again rebuilds rather than appends. The pager's own
     * listener is replaced, so outside code should register through setOnPageChangeListener to
     * keep getting events.
     */
    public void setViewPager(ViewPager viewPager) {
        this.tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if(viewPager != null) {
            viewPager.setOnPageChangeListener(new InternalPageListener());
            this.populateTabStrip();
        }

    }

    /**
     * Default tab used when no custom layout is set. The 10 sp text size here is later overridden
     * to 14 sp in populateTabStrip.
     */
    protected TextView createTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0F);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TypedValue outValue = new TypedValue();
        this.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        textView.setBackgroundResource(outValue.resourceId);
        textView.setAllCaps(true);
        textView.setTypeface(ResourcesCompat.getFont(context, R.font.roboto));
        int padding = (int)(10.0F * this.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private void populateTabStrip() {
        PagerAdapter adapter = this.viewPager.getAdapter();
        TabClickListener tabClickListener = new TabClickListener();


        for(int i = 0; i < adapter.getCount(); ++i) {
            View tabView = null;
            TextView textView = null;
            // A custom layout is used only when its id is nonzero. The title view is then found by
            // customTabTitleId. If the tab is not a TextView and that lookup fails, textView stays
            // null.
            if(this.customTabLayoutId != 0) {
                tabView = LayoutInflater.from(this.getContext()).inflate(this.customTabLayoutId, this.tabStrip, false);
                textView = tabView.findViewById(this.customTabTitleId);
            }

            if(tabView == null) {
                tabView = this.createTabView(this.getContext());
            }

            if(textView == null && tabView instanceof TextView) {
                textView = (TextView)tabView;
            }

            // Width 0 with weight 1 gives every tab an equal share of the strip. The cast holds
            // because both the default tab and a view inflated against the LinearLayout strip get
            // LinearLayout params.
            if(this.distributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tabView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1.0F;
            }
            textView.setText(adapter.getPageTitle(i));

            tabView.setOnClickListener(tabClickListener);
            String desc = this.tabContentDescriptions.get(i, null);
            if(desc != null) {
                tabView.setContentDescription(desc);
            }

            this.tabStrip.addView(tabView);
            // Only the page current at build time starts selected; later changes are handled in
            // InternalPageListener.onPageSelected.
            if(i == this.viewPager.getCurrentItem()) {
                tabView.setSelected(true);
            }
            // Applied to every tab, custom or default. The colour selector follows the selected
            // state set on the tab just above.
            textView.setTextColor(getResources().getColorStateList(R.color.tabs_color_selector));
            textView.setTextSize(14);

        }

    }

    /**
     * Indexes outside the built tabs are ignored. Otherwise it scrolls to the tab's left edge plus
     * the offset, minus titleOffset except at the very first position. For example, a tab at left
     * 300 px with offset 0 and titleOffset 40 scrolls to 260.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        int tabStripChildCount = this.tabStrip.getChildCount();
        if(tabStripChildCount != 0 && tabIndex >= 0 && tabIndex < tabStripChildCount) {
            View selectedChild = this.tabStrip.getChildAt(tabIndex);
            if(selectedChild != null) {
                int targetScrollX = selectedChild.getLeft() + positionOffset;
                if(tabIndex > 0 || positionOffset > 0) {
                    targetScrollX -= this.titleOffset;
                }

                this.scrollTo(targetScrollX, 0);
            }
        }
    }

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * Finds the clicked view's index by a linear scan of the strip's children and makes that the
     * pager's page.
     */
    private class TabClickListener implements View.OnClickListener {
        public void onClick(View v) {
            for(int i = 0; i < SlidingTabLayout.this.tabStrip.getChildCount(); ++i) {
                if(v == SlidingTabLayout.this.tabStrip.getChildAt(i)) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(i);
                    return;
                }
            }

        }
    }

    private class InternalPageListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        /**
         * extraOffset is how far the drag has moved across the current tab's width. For example, a
         * 200 px wide tab at offset 0.5 adds 100 px, so the view scrolls in step with the swipe.
         */
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = SlidingTabLayout.this.tabStrip.getChildCount();
            if(tabStripChildCount != 0 && position >= 0 && position < tabStripChildCount) {
                SlidingTabLayout.this.tabStrip.setScrollPosition(position, positionOffset);
                View selectedTitle = SlidingTabLayout.this.tabStrip.getChildAt(position);
                int extraOffset = selectedTitle != null?(int)(selectedTitle.getWidth() * positionOffset):0;
                SlidingTabLayout.this.scrollToTab(position, extraOffset);
                if(SlidingTabLayout.this.pageChangeListener != null) {
                    SlidingTabLayout.this.pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }

            }
        }

        /**
         * Records the latest state so onPageSelected can tell a settled change from one reached by scrolling,
         * then forwards it.
         */
        public void onPageScrollStateChanged(int state) {
            this.scrollState = state;
            if(SlidingTabLayout.this.pageChangeListener != null) {
                SlidingTabLayout.this.pageChangeListener.onPageScrollStateChanged(state);
            }

        }

        /**
         * Only when idle does this move the indicator itself, because during a drag or settle
         * onPageScrolled is already moving it. Selected state is updated for every tab either way.
         */
        public void onPageSelected(int position) {
            if(this.scrollState == ViewPager.SCROLL_STATE_IDLE) {
                SlidingTabLayout.this.tabStrip.setScrollPosition(position, 0.0F);
                SlidingTabLayout.this.scrollToTab(position, 0);
            }

            for(int i = 0; i < SlidingTabLayout.this.tabStrip.getChildCount(); ++i) {
                SlidingTabLayout.this.tabStrip.getChildAt(i).setSelected(position == i);
            }

            if(SlidingTabLayout.this.pageChangeListener != null) {
                SlidingTabLayout.this.pageChangeListener.onPageSelected(position);
            }

        }
    }
}
