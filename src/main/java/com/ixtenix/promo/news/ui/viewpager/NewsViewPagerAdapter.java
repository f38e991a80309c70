/*
 * Pager adapter that fakes an endless carousel of news creatives: the page count is the item count
 * times LOOPS_COUNT, and each pager position is folded back onto a list index before a
 * NewsPageFragment is built for it. It tracks the visible page and the page showing a panoramic
 * creative. As the pager moves it flips user-visible hints and invalidates panoramic content. It
 * tells the OnNewsViewController each time a page becomes the primary one. Pages report back
 * through this adapter, as OnNewsPageController, when their creative is set.
 */
package com.ixtenix.promo.news.ui.viewpager;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsInteraction;
import com.ixtenix.promo.news.OnNewsController;
import com.ixtenix.promo.news.OnNewsPageController;
import com.ixtenix.promo.news.OnNewsViewController;
import com.ixtenix.promo.news.ui.NewsPageFragment;

import java.util.List;

public class NewsViewPagerAdapter extends PagerAdapter implements OnNewsPageController {

    public static int LOOPS_COUNT = 500;
    /**
     * The constructor resets this to false; instantiateItem builds pages only while it is true and
     * otherwise returns null.
     */
    public static boolean IS_INITIALIZED = false;

    private Activity newsActivity;
    private List<NewsCreativeHandler> listNews;
    private NewsInteraction newsInteraction;
    private NewsContext newsContext;
    private OnNewsController callback;
    private OnNewsViewController viewCallback;
    private NewsPageFragment currVisiblePage;
    private NewsPageFragment currVisiblePanoramicPage;
    /**
     * Starts at -1 so the first setPrimaryItem call always counts as a change.
     */
    private int currVisiblePosition;
    private boolean autoAdjustView;

    public NewsViewPagerAdapter(Activity activity, NewsInteraction newsInteraction, NewsContext newsContext,
            List<NewsCreativeHandler> listNews, OnNewsController callback) {
        IS_INITIALIZED = false;
        newsActivity = activity;
        this.listNews = listNews;
        this.newsInteraction = newsInteraction;
        this.newsContext = newsContext;
        this.callback = callback;
        currVisiblePosition = -1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        if (!(object instanceof NewsPageFragment)) {
            return false;
        }
        return ((NewsPageFragment) object).isViewFromObject(view);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        NewsPageFragment page = null;
        if (IS_INITIALIZED) {
            position = getRealPosition(position);
            page = new NewsPageFragment(newsActivity, newsInteraction, newsContext, listNews.get(position), callback);
            // The page callback is wired only if setViewCallback ran before the page was created;
            // auto-adjust also needs setAutoAdjustView(true).
            if (autoAdjustView && viewCallback != null) {
                page.setPageCallback(this);
                page.setAutoAdjustView(true);
            } else if (viewCallback != null) {
                page.setPageCallback(this);
            }
            page.createView(newsActivity.getLayoutInflater(), container);
        }
        return page;
    }

    @Override
    public int getCount() {
        // Example: 3 items give 1500 pages with the default LOOPS_COUNT of 500; an empty list
        // gives 0.
        return listNews.size() * LOOPS_COUNT;
    }

    public int getRealPosition(int position) {
        // Example: with 3 items, position 1001 maps to index 2. With an empty list the modulo
        // throws ArithmeticException.
        return position % listNews.size();
    }

    public List<NewsCreativeHandler> getItems() {
        return listNews;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        if (object != null && object instanceof NewsPageFragment) {
            ((NewsPageFragment)object).invalidatePanoramic();
            ((NewsPageFragment)object).releasePlayer(false);
            ((NewsPageFragment)object).clearView();
            // Walking backwards keeps the indices of unvisited children valid while matching ones
            // are removed.
            for (int i = container.getChildCount() - 1; i >= 0; i--) {
                if (((NewsPageFragment) object).isViewFromObject(container.getChildAt(i))) {
                    container.removeViewAt(i);
                }
            }
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (object != null && object instanceof NewsPageFragment) {
            // These are pager positions, so reaching the same item in another loop still counts as
            // a change.
            if (position != currVisiblePosition) {
                if (currVisiblePanoramicPage != null) {
                    // The panoramic page is invalidated only when a different page becomes
                    // primary; the field itself is not cleared here.
                    if (currVisiblePanoramicPage != object) {
                        currVisiblePanoramicPage.invalidatePanoramic();
                    }

                }
                ((NewsPageFragment) object).setUserVisibleHint(true);
                currVisiblePosition = position;
                if (currVisiblePage != null && currVisiblePage != (NewsPageFragment) object) {
                    currVisiblePage.setUserVisibleHint(false);
                }
                currVisiblePage = (NewsPageFragment) object;
                setPrimaryPageReady(currVisiblePage);
            }
        }
    }

    public void setViewCallback(OnNewsViewController viewCallback) {
        this.viewCallback = viewCallback;
    }

    @Override
    public void onCreativeSet(NewsPageFragment page) {
        // A creative that finishes loading on an off-screen page is not announced.
        if (page == currVisiblePage) {
            setPrimaryPageReady(page);
        }
    }

    @Override
    public void onPanoramicCreativeSet(NewsPageFragment page) {
        if (currVisiblePanoramicPage != null) {
            if (currVisiblePanoramicPage != page) {
                currVisiblePanoramicPage.invalidatePanoramic();
            }
        }
        currVisiblePanoramicPage = page;
        // Unlike onCreativeSet, this notifies the view callback whether or not the page is the
        // visible one.
        if (page != null) {
            if (viewCallback != null) {
                viewCallback.onPrimaryPage(page);
            }
        }
    }

    private void setPrimaryPageReady(NewsPageFragment page) {
        if (page != null) {
            if (viewCallback != null) {
                viewCallback.onPrimaryPage(page);
            }
        }
    }

    public void setAutoAdjustView(boolean autoAdjustView) {
        this.autoAdjustView = autoAdjustView;
    }
}
