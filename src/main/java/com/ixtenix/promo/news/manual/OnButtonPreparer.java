/*
 * Callback that receives the button handler when a button preparer is done.
 */
package com.ixtenix.promo.news.manual;

public interface OnButtonPreparer {

    void onButtonPreparerDone(ManualNewsButtonHandler handler);
}
