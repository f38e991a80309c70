/*
 * Single callback that names the page fragment which became primary.
 */
package com.ixtenix.promo.news;

import com.ixtenix.promo.news.ui.NewsPageFragment;

public interface OnNewsViewController {

    void onPrimaryPage(NewsPageFragment newsPageFragment);
}
