/*
 * Shows a banner ad in an activity, preferring a self-rendered native ad and falling back to the
 * SDK's classic BannerView when no native slot ID is set or the first native request finds no ad.
 * Each constructor sets the container and its height, then initAd picks the path: loadNativeAd
 * requests data and renderNativeAd builds the view, while loadBanner posts loadAd, which creates
 * the BannerView. The BannerView refreshes itself, but the native path refreshes through
 * foregroundChecker, which checks on a worker thread whether the app is on screen and messages
 * handler to reload or wait. nativeLoading selects the path used by loadAd, setVisible and the
 * reports, and fallbackEnabled decides whether a no-ad result switches paths or reaches the
 * listener.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.BannerPosition;
import com.calvoria.ij.h.ao.ABanner;
import com.calvoria.ij.h.util.DeUtil;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.util.ResoureExchange;
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.h.view.AdNativeBanner;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public final class BannerAd2 extends ABanner {
	/**
	 * Native loader created in loadNativeAd; while it is non-null, foregroundChecker and handler
	 * message 1 reuse it to request fresh data.
	 */
	private NativeUnifiedAD nativeAd;
	/**
	 * Set in onADLoaded to the first item whose pattern type is not 2, and read by renderNativeAd
	 * when the posted render runs.
	 */
	private NativeUnifiedADData nativeAdData; //广点通原生数据

	/**
	 * Cached slot IDs; while a value is empty, its getter queries ADShow again on every call.
	 */
	private String bannerPosId = "";
	private String nativePosId = "";
	private int loadCount = 1; //本次拉取广告条数，本参数为可选参数
	/**
	 * True while the native path is active: loadNativeAd sets it, loadBanner clears it, and loadAd
	 * and setVisible read it to choose the native or classic branch.
	 */
	private boolean nativeLoading = false;
	/**
	 * Reset to true by each loadAd call and cleared once any ad arrives or the first banner no-ad
	 * is passed on. After that, a native no-ad retries after 30 s instead of switching to the
	 * classic banner.
	 */
	private boolean fallbackEnabled = true;

	/**
	 * Built with the no-argument Handler constructor, so it runs on the creating thread's Looper.
	 * foregroundChecker's worker thread sends what=0 (background), 1 (on screen) or -1 (lookup
	 * failed) here.
	 */
	private Handler handler = new Handler() { //定时取消和重新加载
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
				// Background or unknown state: nothing is reloaded and the check repeats after
				// refresh seconds, e.g. refresh 30 gives 30000 ms. With refresh 0 the loop stops
				// here.
				case -1:
					//只处理非BannerView的情况
					if (bannerView == null || !(bannerView instanceof BannerView)) {
						try {
							// Removing before posting leaves only one pending check from this
							// handler.
							handler.removeCallbacks(foregroundChecker);
							if (refresh > 0)//定时刷新
							{
								handler.postDelayed(foregroundChecker, refresh * 1000);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case 1:
					//程序在前台
					if (nativeAd != null && TsUtil.isValidActivity(activity)) {
						// This reload leads to onADLoaded, whose render step schedules the next
						// check, which closes the refresh loop.
						nativeAd.loadData(loadCount);
					}
					break;
			}
		}
	};
	/**
	 * Events for the bound native item; only clicks and errors lead to any action.
	 */
	private NativeADEventListener nativeEventListener = new NativeADEventListener() {
		@Override
		public void onADExposed() {
			//不进行上报
		}

		@Override
		public void onADClicked() {
			if (isReport) ReportUtil.reportClick(activity, 1, 10, getNativePosId(activity));
		}

		@Override
		public void onADError(AdError adError) {
			handler.removeCallbacks(foregroundChecker);
			int errCode = adError.getErrorCode();
			// These five codes schedule a silent retry through the checker instead of an error
			// callback: 5005 waits 30 × 60 = 1800 s, 5009 waits 60 s, and the other three wait 30
			// s. Any other code goes to the listener with no retry.
			if (errCode == 5005 ||
					errCode == 5004 ||
					errCode == 5009 ||
					errCode == 3001 ||
					errCode == 3003) {
				int refresh = 30;
				if (errCode == 5005) {
					refresh = 30 * 60;
				} else if (errCode == 5009) {
					refresh = 60;
				}
				try {
					handler.postDelayed(foregroundChecker, refresh * 1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if (listener != null && activity != null) {
					listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
				}
			}
			// The error is reported whether or not a retry was scheduled.
			if (isReport) ReportUtil.reportRequestError(activity, 1, 10, getNativePosId(activity), adError.getErrorMsg());
		}

		@Override
		public void onADStatusChanged() {

		}
	};

	/**
	 * Entry point for both paths and the delayed target of loadBanner. In classic mode it stops
	 * the old BannerView's refresh, clears the container and loads a new BannerView sized
	 * MATCH_PARENT by defaultHeight. In native mode it only asks the existing loader for more
	 * data, and does nothing when there is no loader.
	 */
	@Override
	public void loadAd() {
		if (handler != null) {
			handler.removeCallbacks(foregroundChecker);
		}
		fallbackEnabled = true;
		if (!this.nativeLoading) {
			if (bannerView != null && bannerView instanceof BannerView) {
				((BannerView) bannerView).setRefresh(0);
			}
			if (bannerContainer.getChildCount() > 0) bannerContainer.removeAllViews();

			//开始加载广点通传统banner
			String posId = getBannerPosId(activity);
			// An empty slot ID is replaced by a fixed fallback ID so that the request is still
			// made.
			if (TsUtil.isEmpty(posId)) {
				// 代码位为空时使用默认值
				posId = "11111111";
			}
			BannerView banner = new BannerView(activity, ADSize.BANNER,
					ADShow.getInstance().getAppId(activity, 0, target, 1),
					posId);
			// The BannerView refreshes itself at the interval of the refresh field.
			banner.setRefresh(refresh);
			banner.setShowClose(showClose);
			banner.setADListener(new BannerAdListener());
			if (bannerContainer != null) bannerContainer.removeAllViews();
			bannerView = banner;
			bannerContainer.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));
			try {
				bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
			} catch (Exception e) {
			}
			// The 0 passed to the reports here, and 10 on the native path, match the slot type
			// used in that path's getPOSID lookup.
			if (isReport)
				ReportUtil.reportRequest(activity, 1, 0, posId);
			((BannerView) bannerView).loadAD();
		} else {
			if (nativeAd != null) {
				if (isReport) ReportUtil.reportRequest(activity, 1, 10, getNativePosId(activity));
				nativeAd.loadData(this.loadCount);
			}
		}
	}

	/**
	 * Runs on handler's thread and does nothing when the activity is gone or there is no native
	 * loader, which ends the refresh loop. Process importance is read on a new thread, and the
	 * result comes back to handler as a message.
	 */
	private Runnable foregroundChecker = new Runnable() {
		@Override
		public void run() {

			boolean errorCond = activity == null || activity.isFinishing();
			// isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so on older devices
			// isFinishing is the only check.
			if (!errorCond && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				errorCond = activity.isDestroyed();
			}
			if (nativeAd != null && !errorCond) {
				//检测应用是否在后台
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							ActivityManager am =
									(ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
							List<ActivityManager.RunningAppProcessInfo> processList =
									am.getRunningAppProcesses();
							for (ActivityManager.RunningAppProcessInfo process : processList) {
								if (process.processName.equals(activity.getPackageName())) {
									// Both foreground and visible importance count as on screen;
									// any other importance level is treated as background.
									if (process.importance
											!= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
											&& process.importance
											!= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
										handler.sendEmptyMessage(0);
										Log.e("========", "BACKGROUND");
									} else {
										handler.sendEmptyMessage(1);
										Log.e("========", "FOREGROUND");
									}
									// Only the first process named after the package is checked.
									// If none matches, no message is sent and the loop stops until
									// something posts the checker again.
									break;
								}
							}
						} catch (Exception e) {
							// Any failure here, including a null process list, is handled like
							// background.
							handler.sendEmptyMessage(-1);
							Log.e("========", e + "");
						}
					}
				}).start();
			}
		}
	};

	/**
	 * Stores the flag for views built later and applies it to the current view: the SDK's close
	 * option for a BannerView, or otherwise the layout's close button. Any exception is logged and
	 * not rethrown.
	 */
	@Override
	public void setShowClose(boolean showClose) {
		this.showClose = showClose;
		View bannerView = this.bannerView;
		try {
			if (bannerView != null) {
				if (bannerView instanceof BannerView) {
					((BannerView) bannerView).setShowClose(showClose);
				} else {
					((AdNativeBanner) bannerView).buttonView.setVisibility(showClose ? View.VISIBLE : View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			NSLog.e("ad", "banner setShowClose:", e);
		}
	}

	/**
	 * Chooses the path once per instance: a non-empty native slot ID starts native loading,
	 * otherwise the classic banner loads. isReport is read first because both paths report their
	 * first request.
	 */
	private void initAd() throws Exception {
		isReport = ADShow.isRt(activity);
		String nativePosId = getNativePosId(activity);
		if (nativePosId != null && nativePosId.length() > 0) {
			loadNativeAd(nativePosId);
		} else {
			loadBanner();
		}
	}

	/**
	 * nativeLoading is set before checkPrecondition, so a failed check still leaves the instance
	 * in native mode; the exception goes back to the constructor.
	 */
	private void loadNativeAd(String posId) throws Exception {
		nativeLoading = true;
		checkPrecondition();
		nativeAd = new NativeUnifiedAD(activity,
				ADShow.getInstance().getAppId(activity, 10, target, 1),
				posId,
				new NativeADUnifiedListener() {
					@Override
					public void onADLoaded(List<NativeUnifiedADData> list) {
						// An empty list is not treated as an error: the checker is simply
						// rescheduled for 30 s.
						if (list == null || list.size() == 0) {
							try {
								handler.removeCallbacks(foregroundChecker);
								handler.postDelayed(foregroundChecker,  30 * 1000);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// Cleared before an item is picked, so even when no usable item
							// follows, later native no-ad results retry instead of falling back.
							fallbackEnabled = false;
							//取出非视频类型的
							for (int i = 0; i < list.size(); i++) {
								if (list.get(i).getAdPatternType() != 2) {
									nativeAdData = list.get(i);
									break;
								}
							}
							// No usable item: another request is made after 30 s.
							if (nativeAdData == null) {
								try {
									handler.removeCallbacks(foregroundChecker);
									handler.postDelayed(foregroundChecker,  30 * 1000);
									return;
								} catch (Exception e) {
									e.printStackTrace();
								}
								return;
							}
							if (isReport)
								ReportUtil.reportRequestSucc(activity, 1, 10, getNativePosId(activity));
							// Rendering is posted to handler, so the views are built on its
							// thread.
							handler.post(new Runnable() {
								@Override
								public void run() {
									renderNativeAd();
								}
							});
						}
					}

					@Override
					public void onNoAD(AdError adError) {
						handler.removeCallbacks(foregroundChecker);
						NSLog.i("ad", "原生自渲染onNoAD:" + adError.getErrorCode() + ";" + adError.getErrorMsg());
						if (isReport) ReportUtil.reportRequestError(activity, 1, 10, getNativePosId(activity), adError.getErrorMsg());
						try {
							// Only a no-ad that comes after a loadAd call, with no ad received
							// since, switches to the classic banner. loadBanner clears
							// nativeLoading, so later loadAd calls stay classic.
							if (fallbackEnabled) {
								NSLog.i("ad", "没有原生自渲染，取原生banner");
								loadBanner();
							} else {
								handler.postDelayed(foregroundChecker,  30 * 1000);
							}
						} catch (Exception e) {
							e.printStackTrace();
							// If loadBanner throws, for example from checkPrecondition, the
							// listener gets this original no-ad error, which can follow the error
							// that checkPrecondition already sent.
							if (listener != null && activity != null) {
								listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
							}
						}
					}
				});
		if (nativeAd == null) {
			loadBanner();
		} else {
			if (isReport) ReportUtil.reportRequest(activity, 1, 10, getNativePosId(activity));
			nativeAd.loadData(loadCount);
		}
	}

	/**
	 * Looks up the type-10 slot and caches it. A successful lookup also sets showClose from the
	 * slot's isShowClose == 1, so the slot setting replaces an earlier setShowClose value.
	 */
	private String getNativePosId(Context context) {
		if (TextUtils.isEmpty(nativePosId)) {
			nativePosId = ADShow.getInstance().getPOSID(context, 10, this.target, 1);
			if (TextUtils.isEmpty(nativePosId)) {
				NSLog.i("ad", "广告条ID空 1->10-> null");
			} else {
				com.calvoria.ij.ads.AdConfig adConfig = ADShow.getInstance().getSlot(context, 10, target, 1);
				if (adConfig != null) {
					showClose = adConfig.isShowClose == 1;
				}
			}
		}
		return nativePosId;
	}

	/**
	 * Switches to classic mode and delays the BannerView creation in loadAd by 100 ms through the
	 * container's message queue. If anything here throws, the banner is released and a generic
	 * exception goes up to the caller.
	 */
	private void loadBanner() throws Exception {
		this.nativeLoading = false;
		checkPrecondition();
		try {
			if (handler != null) {
				handler.removeCallbacks(foregroundChecker);
			}
			// With autoShow false the container is hidden before loading, and onADReceiv only
			// shows it again when autoShow is true.
			if (!autoShow) {
				setVisible(false);
			}

			bannerContainer.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadAd();
				}
			}, 100);
		} catch (Exception e) {
			NSLog.e("ad", "init", e);
			if (bannerView != null) {
				releaseBanner();
			}
			throw new Exception("初始化失败");
		}
	}

	/**
	 * 渲染原生模板
	 */
	private void renderNativeAd() {
		//添加view
		if (bannerContainer != null) bannerContainer.removeAllViews();
		// Only one image source is used: the icon URL when present, else the single image URL,
		// else the whole image list.
		List<String> images = new ArrayList<String>();
		if (!TsUtil.isEmpty(nativeAdData.getIconUrl())) {
			images.add(nativeAdData.getIconUrl());
		} else if (!TsUtil.isEmpty(nativeAdData.getImgUrl())) {
			images.add(nativeAdData.getImgUrl());
		} else {
			images.addAll(nativeAdData.getImgList());
		}
		// The AdNativeBanner layout sits inside a NativeAdContainer. bindAdToView receives the
		// container, and the container, not the layout, becomes bannerView.
		NativeAdContainer nativeLayout = new NativeAdContainer(activity);
		//样式
		AdNativeBanner bannerLayout = new AdNativeBanner(activity);
		bannerLayout.setHeight(defaultHeight);
		bannerLayout.setImages(images);
		bannerLayout.setTitle(nativeAdData.getTitle());
		bannerLayout.setText(nativeAdData.getDesc());

		bannerLayout.setTitleFontSize(titleFontSize);
		bannerLayout.setSubtitleFontSize(subtitleFontSize);
		bannerLayout.setTitleColor(titleColor);
		bannerLayout.setSubtitleColor(subtitleColor);

		bannerLayout.buttonView.setVisibility(showClose ? View.VISIBLE : View.GONE);
		// The listener is always attached, so the close button works when shown later through
		// setShowClose.
		bannerLayout.buttonView.setOnClickListener(new CloseClickListener(bannerLayout, nativeAdData));
		//背景图
		try {
			// A missing or failing background drawable only skips the background picture; the ad
			// still renders.
			int bigImageRes = ResoureExchange.getInstance(activity).getDrawableId(defaultBgImage);
			bannerLayout.bigView.setScaleType(ImageView.ScaleType.FIT_XY);
			bannerLayout.setBigImage(bigImageRes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only the banner layout is registered as clickable, so taps on it are handled by the SDK
		// as ad clicks.
		List<View> clickableViews = new ArrayList<View>();
		clickableViews.add(bannerLayout);
		nativeLayout.addView(bannerLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		nativeAdData.bindAdToView(activity, nativeLayout, null, clickableViews);
		nativeAdData.setNativeAdEventListener(nativeEventListener);
		bannerView = nativeLayout;
		try {
			bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
		} catch (Exception e) {
		}
		bannerContainer.addView(nativeLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));
		handler.removeCallbacks(foregroundChecker); //去刷新
		if (refresh > 0)//定时刷新
		{
			handler.postDelayed(foregroundChecker, refresh * 1000);
		}
		//广告加载成功
		if (listener != null && activity != null) {
			// Success is signalled only after the view is attached, and the container is shown
			// only when autoShow is set.
			listener.onSuccess();
		}
		if (autoShow) {
			setVisible(true);
		}
	}

	/**
	 * Stops both refresh mechanisms, the checker loop and the BannerView's own refresh, and
	 * empties the container. The native loader and nativeLoading are kept, so a later loadAd
	 * continues on the same path.
	 */
	private void releaseBanner() {
		if (handler != null) {
			handler.removeCallbacks(foregroundChecker);
		}
		if (bannerView != null && bannerView instanceof BannerView) {
			//将广告的刷新置为0
			((BannerView) bannerView).setRefresh(0);
		}
		if (bannerContainer != null) {
			bannerContainer.removeAllViews();
		}
	}

	/**
	 * Tells the listener and then throws so the caller stops. The activity check runs first, so a
	 * dead activity with no container reports only the activity error.
	 */
	private void checkPrecondition() throws Exception {
		if (!TsUtil.isValidActivity(activity)) {
			if (listener != null) {
				listener.onError(new ADError(-1, "Activity is not running"));
			}
			Exception ex = new Exception("Activity is not running");
			NSLog.e("ad", "adbanner.precondition", ex);
			throw ex;
		}
		if (bannerContainer == null) {
			if (listener != null) {
				listener.onError(new ADError(-1, "广告位置容器不能为null"));
			}
			Exception ex = new Exception("广告位置容器不能为null");
			NSLog.e("ad", "adbanner.precondition", ex);
			throw ex;
		}
	}

	@Override
	public void removeBanner() {
		try {
			releaseBanner();
		} catch (Exception e) {
			NSLog.e("ad", "remove banner", e);
		}
	}

	/**
	 * Same caching as getNativePosId but for slot type 0; the showClose setting is still read from
	 * the type-10 slot.
	 */
	private String getBannerPosId(Context context) {
		if (TextUtils.isEmpty(bannerPosId)) {
			bannerPosId = ADShow.getInstance().getPOSID(context, 0, this.target, 1);
			if (TextUtils.isEmpty(bannerPosId)) {
				NSLog.e("ad", "广告条ID空", new Exception("1->0-> null"));
			} else {
				com.calvoria.ij.ads.AdConfig adConfig = ADShow.getInstance().getSlot(context, 10, target, 1);
				if (adConfig != null) {
					showClose = adConfig.isShowClose == 1;
				}
			}
		}
		return bannerPosId;
	}

	/**
	 * Clamps the interval in seconds: 0 keeps refresh off, other values below 30 (negatives
	 * included) become 30, and values above 120 become 120, e.g. 10 gives 30, 45 stays 45, 300
	 * gives 120, -5 gives 30. The result goes to the BannerView or restarts the native checker
	 * loop.
	 */
	@Override
	public void setRefresh(int refresh) {
		this.refresh = refresh;
		if (this.refresh < 30 && this.refresh != 0) {
			this.refresh = 30;
		}
		if (this.refresh > 120) {
			this.refresh = 120;
		}
		if (bannerView != null) {
			if (bannerView instanceof BannerView) {
				((BannerView) bannerView).setRefresh(this.refresh);
			} else {
				handler.removeCallbacks(foregroundChecker);
				if (this.refresh > 0)//定时刷新
				{
					handler.postDelayed(foregroundChecker, this.refresh * 1000);
				}
			}
		}
	}

	/**
	 * Also stores the choice in autoShow, so later successful loads leave the container in the
	 * same state. Each call with true reports an exposure for the current path, even if the
	 * container is already visible.
	 */
	@Override
	public void setVisible(boolean isShow) {
		this.autoShow = isShow;
		if (isReport && isShow) {
			if (nativeLoading) {
				ReportUtil.reportExposured(activity, 1, 10, getNativePosId(activity));
			} else {
				ReportUtil.reportExposured(activity, 1, 0, getBannerPosId(activity));
			}
		}
		if (bannerContainer != null) {
			bannerContainer.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void setTitleFontSize(float fs) {
		this.titleFontSize = fs;
		if (bannerView != null && bannerView instanceof AdNativeBanner) {
			((AdNativeBanner) bannerView).setTitleFontSize(titleFontSize);
		}
	}

	@Override
	public void setSubtitleFontSize(float fs) {
		this.subtitleFontSize = fs;
		if (bannerView != null && bannerView instanceof AdNativeBanner) {
			((AdNativeBanner) bannerView).setSubtitleFontSize(subtitleFontSize);
		}
	}

	@Override
	public void setTitleColor(String titleColor) {
		this.titleColor = titleColor;
		if (bannerView != null && bannerView instanceof AdNativeBanner) {
			((AdNativeBanner) bannerView).setTitleColor(titleColor);
		}
	}

	@Override
	public void setSubtitleColor(String txtColor) {
		this.subtitleColor = txtColor;
		if (bannerView != null && bannerView instanceof AdNativeBanner) {
			((AdNativeBanner) bannerView).setSubtitleColor(subtitleColor);
		}
	}

	@Override
	public void setBackgroupColor(String backgroupColor) {
		// An empty colour resets to fully transparent. A string that cannot be parsed is skipped
		// for the current view but stays stored in defaultBgColor.
		defaultBgColor = TsUtil.isEmpty(backgroupColor)?"#00000000":backgroupColor;
		if(bannerView!=null){
			try {
				bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 广点通传统形式监听
	 */
	final class BannerAdListener extends AbstractBannerADListener {

		/**
		 * Only the first no-ad after a loadAd call reaches the listener, because that call clears
		 * fallbackEnabled. Later failures, such as from the BannerView's own refreshes, are only
		 * reported and logged.
		 */
		@Override
		public void onNoAD(AdError adError) {
			if (listener != null && fallbackEnabled) {
				fallbackEnabled = false;
				listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
			}
			if (isReport) ReportUtil.reportRequestError(activity, 1, 0, getBannerPosId(activity), adError.getErrorMsg());
			NSLog.e("ad", "adbanner.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
		}

		@Override
		public void onADReceiv() {
			// Clearing the flag here keeps later no-ad results from refreshes away from the
			// listener.
			fallbackEnabled = false;
			if (isReport) ReportUtil.reportRequestSucc(activity, 1, 0, getBannerPosId(activity));
			if (listener != null && bannerView != null) {
				listener.onSuccess();
				if (autoShow) {
					setVisible(true);
				}
			}
		}

		@Override
		public void onADExposure() {
			super.onADExposure();
			//不进行上报
		}

		@Override
		public void onADClosed() {
			// Only the listener is told; releaseBanner is not called here.
			super.onADClosed();
			if (listener != null) {
				listener.onClose();
			}
		}

		@Override
		public void onADClicked() {
			super.onADClicked();
			if (isReport) ReportUtil.reportClick(activity, 1, 0, getBannerPosId(activity));
		}

		@Override
		public void onADLeftApplication() {
			super.onADLeftApplication();

		}

		@Override
		public void onADOpenOverlay() {
			super.onADOpenOverlay();
		}

		@Override
		public void onADCloseOverlay() {
			super.onADCloseOverlay();
		}
	}

	/**
	 * 广点通原生形式关闭监听
	 */
	final class CloseClickListener implements View.OnClickListener {
		private ViewGroup container;
		private NativeUnifiedADData adData;

		private CloseClickListener(ViewGroup container, NativeUnifiedADData adData) {
			this.container = container;
			this.adData = adData;
		}

		/**
		 * Notifies the listener before tearing down. If either step throws, releaseBanner is tried
		 * once more so the checker loop and views are still cleared.
		 */
		@Override
		public void onClick(View view) {
			try {
				if (listener != null) {
					listener.onClose();
				}
				releaseBanner();
			} catch (Exception e) {
				NSLog.e("ad", "adnativecustombanner.closedClick", e);
				try {
					releaseBanner();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	private BannerAd2() {
	}

	/**
	 * releaseBanner runs before any container is set, so at most it cancels callbacks. The
	 * container is found by ID, and its layout height replaces the 50 dp default only when
	 * positive, so MATCH_PARENT or WRAP_CONTENT (negative constants) keep 50 dp. A lookup that
	 * throws raises an exception, while a null result goes on to checkPrecondition.
	 */
	private BannerAd2(Activity activity, int bannerContainerId, boolean autoShow, String target, ADListener listener) throws Exception {
		try {
			releaseBanner();
		} catch (Exception e) {
			NSLog.e("ad", "initBanner.destory", e);
		}
		this.activity = activity;
		this.autoShow = autoShow;
		this.listener = listener;
		this.target = target;
		defaultHeight = DeUtil.dip2px(activity, 50.0F);
		if (this.activity != null) {
			try {
				bannerContainer = (ViewGroup) this.activity.findViewById(bannerContainerId);
				if (bannerContainer != null) {
					int h = bannerContainer.getLayoutParams().height;
					if (h > 0) defaultHeight = h;
				}
			} catch (Exception e) {
				NSLog.e("ad", "initBanner", e);
				bannerContainer = null;
				throw new Exception("初始化失败,广告容器未找到");
			}
		}
		initAd();
	}

	/**
	 * Uses the given container directly; a null container goes on to checkPrecondition, which
	 * sends an error and throws.
	 */
	private BannerAd2(Activity activity, ViewGroup container, boolean autoShow, String target, ADListener listener) throws Exception {
		try {
			releaseBanner();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.activity = activity;
		this.autoShow = autoShow;
		this.bannerContainer = container;
		this.target = target;
		this.listener = listener;
		defaultHeight = DeUtil.dip2px(activity, 50.0F);
		if (this.bannerContainer != null && this.bannerContainer.getLayoutParams() != null) {
			int h = this.bannerContainer.getLayoutParams().height;
			if (h > 0) defaultHeight = h;
		}
		initAd();
	}

	/**
	 * Creates its own FrameLayout and adds it over the activity content, pinned to the top with
	 * topMargin space, or for any other position to the bottom with bottomMargin space. isWindow
	 * is set only on this path.
	 */
	private BannerAd2(Activity activity, BannerPosition location, int space, boolean autoShow, String target, ADListener listener) throws Exception {
		try {
			releaseBanner();
		} catch (Exception e) {
			NSLog.e("ad", "initBanner.destory", e);
		}
		this.activity = activity;
		this.autoShow = autoShow;
		this.listener = listener;
		this.target = target;
		defaultHeight = DeUtil.dip2px(activity, 50.0F);
		if (this.activity != null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight);
			if (location == BannerPosition.TOP) {
				params.topMargin = space;
				params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			} else {
				params.bottomMargin = space;
				params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			}

			bannerContainer = new FrameLayout(activity);
			this.activity.addContentView(bannerContainer, params);
			isWindow = true;
		}
		initAd();
	}
}
