/*
 * Implements the three ad listener interfaces and appends one short tag per callback to a shared
 * list, so a test can compare the whole callback sequence as one string; error tags carry the
 * error's message. Two static helpers walk a view tree depth-first, one joining every TextView's
 * text and one returning the first TextView whose text starts with a prefix.
 */
package com.calvoria.ij.h;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test helper: records the callbacks of the ad front in order. */
public class AdEvents implements ADListener, ADRewardListener, ADSplashListener {
    /**
     * Tags are appended in callback order and the list is not synchronized, so callbacks arriving
     * from several threads at once would race on it.
     */
    public final List<String> events = new ArrayList<>();

    @Override
    public void onSuccess() {
        events.add("success");
    }

    @Override
    public void onError(ADError error) {
        events.add("error " + error.getErrorMsg());
    }

    @Override
    public void onClose() {
        events.add("close");
    }

    @Override
    public void onReward() {
        events.add("reward");
    }

    @Override
    public void onDismissed() {
        events.add("dismissed");
    }

    @Override
    public void onTick(long millisUntilFinished) {
        events.add("tick");
    }

    @Override
    public void onClicked() {
        events.add("clicked");
    }

    /** All texts shown in a view tree, joined by "|". */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            // Empty text still adds a lone separator, so two TextViews holding "a" and "" give
            // "a||".
            out.append(((TextView) view).getText()).append('|');
        }
        // A TextView's own text comes before its children's, and children are visited in index
        // order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The first TextView in a view tree whose text starts with prefix, or null. */
    public static TextView find(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            return (TextView) view;
        }
        // The instanceof test sits in the loop condition, so a plain View ends the loop at once;
        // the first match in depth-first order wins and later matches are never looked at.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), prefix);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
