/*
 * A RelativeLayout whose visibility follows its children through a hierarchy-change listener; the
 * listener is attached in onFinishInflate, so only instances inflated from XML toggle themselves.
 */
package com.ixtenix.promo.news.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.util.Logger;

/**
 * Placeholder layout that shows itself when a child is added and hides itself once its children are removed.
 */
public class SoftViewPlaceholderView extends RelativeLayout {

    public SoftViewPlaceholderView(Context context) {
        super(context);
    }

    public SoftViewPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SoftViewPlaceholderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    private void init() {
        setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

            @Override
            public void onChildViewRemoved(View parent, View child) {
                Logger.verbose("parent = " + parent + ", child = " + child);
                // On API 18 and later the view hides once no children remain; on older versions it
                // already hides when one child is left.
                if (getChildCount() <= (Build.VERSION.SDK_INT >= 18 ? 0 : 1)) {
                    setVisibility(View.GONE);
                }
            }

            @Override
            public void onChildViewAdded(View parent, View child) {
                Logger.verbose("parent = " + parent + ", child = " + child);
                // isShown is also false when an ancestor is hidden, so this can set VISIBLE on a
                // view that already is visible.
                if (!isShown()) {
                    setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

}
