/*
 * Page callbacks that tell ordinary creatives apart from panoramic ones when a creative is set.
 */
package com.ixtenix.promo.news;

import com.ixtenix.promo.news.ui.NewsPageFragment;

public interface OnNewsPageController {

    void onCreativeSet(NewsPageFragment page);

    void onPanoramicCreativeSet(NewsPageFragment page);
}
