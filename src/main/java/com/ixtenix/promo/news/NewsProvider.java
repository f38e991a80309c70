/*
 * Static facade over one NewsProvider instance and a lazily built NewsPlugin: init must run before
 * fetch or show do anything, and the plugin's outcome callbacks are forwarded to the controller
 * given to init.
 */
package com.ixtenix.promo.news;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;

public class NewsProvider {

	private static NewsProvider instance;
	/**
	 * Static but assigned in the constructor, so each init call replaces the receiver of every
	 * forwarded callback.
	 */
	private static OnNewsProvider controller;
	private static NewsPlugin newsPlugin;
	private Context context;

	private NewsProvider(Context context, OnNewsProvider controller) {
		this.context = context;
		NewsProvider.controller = controller;

	}
	
	private BigQueryTracker bigQueryTracker;
	
	public static void init(Context context, OnNewsProvider controller, BigQueryTracker bigQueryTracker) {
		instance = new NewsProvider(context, controller);
		instance.bigQueryTracker = bigQueryTracker;
	}

	public static void fetch() {

		if (instance != null) {

			// The plugin is built only on the first fetch; later inits keep it. The context must
			// be an Activity or the cast throws.
			if (newsPlugin == null) {
				newsPlugin = new NewsPlugin((Activity) instance.context);
				newsPlugin.initNews(instance.bigQueryTracker);
			}

			newsPlugin.fetchInterstitialNews();
		}

	}

	/**
	 * Does nothing until fetch or setNewsPlugin has supplied a plugin.
	 */
	public static void show() {
		if (instance != null && newsPlugin != null)
			newsPlugin.openInterstitialNews();
	}

	public static void readyToShow() {
		// Unlike the other forwarders, this one also needs init to have run.
		if (instance != null && controller != null) {
            controller.onReadyToShow(true);
        }
	}

	public static void showFailed() {
		if (controller != null)
			controller.onShowFailed();
	}

	public static void loadFailed() {
		if (controller != null)
			controller.onLoadFailed();
	}

	public static void willClose() {
		if (controller != null)
			controller.onWillClose();
	}

	public static void adShowSuccess() {
		if (controller != null)
			controller.onAdShowSuccess();
	}
	
    public static void onNewsClick() {
        if (controller != null)
            controller.onNewsClick(); 
    }

	static void setNewsPlugin(NewsPlugin newsPlugin) {
		NewsProvider.newsPlugin = newsPlugin;
	}

}
