/*
 * Shows a banner ad inside an Activity, preferring a self-rendered native ad and falling back to
 * the SDK's unified banner view. Each constructor sets up the container (looked up by id, passed
 * in, or added over the window at the top or bottom) and then calls startLoad, which picks native
 * mode when a native slot id is configured. The native path renders the first non-video result
 * into an AdNativeBanner and refreshes itself through foregroundCheckTask. That task checks on a
 * worker thread whether the app is in the foreground and messages handler to reload. The unified
 * path leaves refresh to the SDK view, and allowFallback, shared by both listeners, decides
 * whether a native failure switches to the unified banner or retries later.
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

import com.calvoria.ij.ads.AdConfig;
import com.calvoria.ij.sdk.ADError;
import com.calvoria.ij.sdk.ADListener;
import com.calvoria.ij.sdk.ADShow;
import com.calvoria.ij.sdk.BannerPosition;
import com.calvoria.ij.sdk.ao.ABanner;
import com.calvoria.ij.sdk.util.DeUtil;
import com.calvoria.ij.sdk.util.NSLog;
import com.calvoria.ij.sdk.util.ReportUtil;
import com.calvoria.ij.sdk.util.ResoureExchange;
import com.calvoria.ij.sdk.util.TsUtil;
import com.calvoria.ij.sdk.view.AdNativeBanner;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/* 广告条 */
public final class BannerAd extends ABanner {
	
	private NativeAD nativeAd;
	private String unifiedPosId = "";
	private String nativePosId = "";
	/**
	 * Ad chosen from the last non-empty native load; it is kept across refresh rounds.
	 */
	private NativeADDataRef nativeData = null;
	private int loadCount = 1;					// 一次拉取广告的个数。
	private boolean nativeMode = false;
	/**
	 * Set to true by each loadAd call. It is cleared once a native load returns ads, once the
	 * unified view receives an ad, or when the first unified failure reaches the listener.
	 */
	private boolean allowFallback = true;																		// 是否允许回退到Fallback广告
	
	private BannerAd() {}
	
	/**
	 * @param activity 上下文，建议传入Activity
	 * @param relativePosition 广告容器在activity中的View id
	 * @param autoShow 初始化完成之后，是否自动展示广告
	 * @param listener 相关广告回调接口
	 * @throws Exception 广告容器未找到时抛出
	 */
	public BannerAd(Activity activity, int relativePosition, boolean autoShow, String adtype, ADListener listener) throws Exception {
		// Clears any pending refresh before the fields are set. The handler and task fields
		// already exist here because Java runs field initialisers before the constructor body.
		try {
			destroyBanner();
		} catch (Exception e) {
			NSLog.e("ad", "initBanner.destory", e);
		}
		this.activity = activity;
		this.autoShow = autoShow;
		this.listener = listener;
		this.target = adtype;
		// The default is 50 dp in pixels. A container with a fixed positive layout height
		// overrides it, while MATCH_PARENT or WRAP_CONTENT, both negative constants, keep the
		// default.
		defaultHeight = DeUtil.dip2px(activity, 50.0F);
		if (this.activity != null) {
			// A view that is not a ViewGroup, or one without layout params, lands in the catch and
			// construction fails. A missing id yields null here, and the failure surfaces later in
			// checkPreconditions instead.
			try {
				// 查找广告容器,如果有则直接使用
				bannerContainer = (ViewGroup) this.activity.findViewById(relativePosition);
				if (bannerContainer != null) {
					int h = bannerContainer.getLayoutParams().height;
					if (h > 0) {
						defaultHeight = h;
					}
				}
			} catch (Exception e) {
				NSLog.e("ad", "initBanner", e);
				bannerContainer = null;
				throw new Exception("初始化失败,广告容器未找到");
			}
		}
		
		// Through SneakyThrows, startLoad can throw from checkPreconditions, so an invalid
		// Activity or container aborts construction after the listener's onError.
		startLoad();
	}
	
	/**
	 * @param activity 上下文，建议传入Activity
	 * @param container 广告容器
	 * @param autoShow 初始化完成之后，是否自动展示广告
	 * @param listener 相关广告回调接口
	 */
	public BannerAd(Activity activity, ViewGroup container, boolean autoShow, String adtype, ADListener listener) {
		try {
			destroyBanner();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.activity = activity;
		this.autoShow = autoShow;
		this.bannerContainer = container;
		this.target = adtype;
		this.listener = listener;
		defaultHeight = DeUtil.dip2px(activity, 50.0F);
		// Layout params are checked for null because a container that has not yet been added to a
		// parent has none.
		if (this.bannerContainer != null && this.bannerContainer.getLayoutParams() != null) {
			int h = this.bannerContainer.getLayoutParams().height;
			if (h > 0) {
				defaultHeight = h;
			}
		}
		
		startLoad();
	}
	
	/**
	 * @param activity 上下文，建议传入Activity
	 * @param position 显示位置
	 * @param space 与显示位置一边间距
	 * @param autoShow 初始化完成之后，是否自动展示广告
	 * @param listener 相关广告回调接口
	 */
	public BannerAd(Activity activity, BannerPosition position, int space, boolean autoShow, String adtype, ADListener listener) {
		try {
			destroyBanner();
		} catch (Exception e) {
			NSLog.e("ad", "initBanner.destory", e);
		}
		this.activity = activity;
		this.autoShow = autoShow;
		this.listener = listener;
		this.target = adtype;
		defaultHeight = DeUtil.dip2px(activity, 50.0F);
		if (this.activity != null) {
			// The window-level container spans the full width at defaultHeight and is pinned to
			// one edge. Any position other than TOP, null included, uses the bottom edge with
			// space as its bottom margin.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight);
			if (position == BannerPosition.TOP) {
				lp.topMargin = space;
				lp.gravity = Gravity.TOP | Gravity.CENTER;
			} else {
				lp.bottomMargin = space;
				lp.gravity = Gravity.BOTTOM | Gravity.CENTER;
			}
			bannerContainer = new FrameLayout(activity);
			// addContentView layers the container over the existing content, so the layout needs
			// no slot for it; isWindow records that the container was added this way.
			this.activity.addContentView(bannerContainer, lp);
			isWindow = true;
		}
		
		startLoad();
	}
	
	/* 获取广告条广告位ID */
	private String getUnifiedPosId(Context activity) {
		// The id is cached after the first non-empty lookup. An empty result is not cached, so
		// each later call asks ADShow again. On success, the close-button flag is taken from the
		// slot config when one exists.
		if (TextUtils.isEmpty(unifiedPosId)) {
			unifiedPosId = ADShow.getInstance().getPOSID(activity, 0, target, 1);
			if (TextUtils.isEmpty(unifiedPosId)) {
				NSLog.e("ad", "广告条ID空", new Exception("1->0-> null"));
			} else {
				AdConfig config = ADShow.getInstance().getSlot(activity, 10, target, 1);
				if (config != null) {
					showClose = (config.isShowClose == 1);
				}
			}
		}
		return unifiedPosId;
	}
	
	/* 开始加载广告 */
	private void startLoad() {
		// Native mode is chosen only when a native slot id is configured; otherwise the unified
		// banner loads directly. isReport gates every ReportUtil call in this class.
		isReport = ADShow.isRt(activity);
		String posId = getNativePosId(activity);
		if (posId != null && posId.length() > 0) {
			loadNativeAd(posId);
		} else {
			loadUnifiedBanner();
		}
	}
	
	/* 初始化原生自渲染广告条 */
	private void loadNativeAd(String posId) {
		// Sets native mode and creates the native loader with the app id for the same slot
		// arguments; results arrive in NativeADListener. This first request bypasses loadAd, so
		// allowFallback keeps its initial true.
		nativeMode = true;
		checkPreconditions();
		nativeAd = new NativeAD(activity, ADShow.getInstance().getAppId(activity, 10, target, 1), posId, new NativeADListener());
		if (nativeAd == null) {
			loadUnifiedBanner();
		} else {
			if (isReport) {
				ReportUtil.reportRequest(activity, 1, 10, getNativePosId(activity));
			}
			nativeAd.loadAD(loadCount);
		}
	}
	
	/* 获取原生自渲染广告条广告位ID */
	private String getNativePosId(Context activity) {
		// Uses the same lazy caching as getUnifiedPosId. An empty id here makes startLoad choose
		// the unified banner.
		if (TextUtils.isEmpty(nativePosId)) {
			nativePosId = ADShow.getInstance().getPOSID(activity, 10, target, 1);
			if (TextUtils.isEmpty(nativePosId)) {
				NSLog.i("ad", "广告条ID空 1->10-> null");
			} else {
				AdConfig config = ADShow.getInstance().getSlot(activity, 10, target, 1);
				if (config != null) {
					showClose = (config.isShowClose == 1);
				}
			}
		}
		return nativePosId;
	}
	
	/* 初始化原生广告条 */
	@SneakyThrows
	private void loadUnifiedBanner() {
		// 前置条件校验
		nativeMode = false;
		// Switching to unified mode makes later loadAd calls and exposure reports use the unified
		// slot. checkPreconditions throws on failure, after it has notified the listener.
		checkPreconditions();
		try {
			// The native refresh timer is cancelled because the unified view refreshes itself at
			// the interval given through setRefresh.
			if (handler != null) {
				handler.removeCallbacks(foregroundCheckTask);
			}
			// When auto-show is off the container is hidden now, and a later setVisible(true)
			// reveals it.
			if (!autoShow) {
				setVisible(false);
			}
			// The load is posted on the container with a 100 ms delay. It therefore runs later on
			// the container's thread rather than inside the current call, such as a native error
			// callback.
			bannerContainer.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadAd();
				}
			}, 100);
			return;
		} catch (Exception e) {
			// A failure tears down any unified view already created and rethrows; SneakyThrows
			// lets the checked Exception escape without a throws clause.
			NSLog.e("ad", "init", e);
			if (bannerView != null) {
				destroyBanner();
			}
			throw new Exception("初始化失败");
		}
	}
	
	/* 销毁banner */
	private void destroyBanner(){
		// Cancels the pending refresh check, stops and destroys a unified view, and empties the
		// container; a native view is only detached. Called by the constructors, removeBanner and
		// the close button.
		if (handler != null) {
			handler.removeCallbacks(foregroundCheckTask);
		}
		if (bannerView != null && (bannerView instanceof UnifiedBannerView)) {
			((UnifiedBannerView) bannerView).setRefresh(0);
			((UnifiedBannerView) bannerView).destroy();
		}
		if (bannerContainer != null) {
			bannerContainer.removeAllViews();
		}
	}
	
	/* 前置条件 */
	@SneakyThrows
	private void checkPreconditions() {
		// Each failure reports to the listener first and then throws, so callers see both an
		// onError callback and an exception.
		if (!TsUtil.isValidActivity(activity)) {
			if (listener != null) {
				listener.onError(new ADError(-1, "Activity is not running"));
			}
			Exception e = new Exception("Activity is not running");
			NSLog.e("ad", "adbanner.precondition", e);
			throw e;
		}
		
		if (bannerContainer == null) {
			if (listener != null) {
				listener.onError(new ADError(-1, "广告位置容器不能为null"));
			}
			Exception e = new Exception("广告位置容器不能为null");
			NSLog.e("ad", "adbanner.precondition", e);
			throw e;
		}
	}
	
	/**
	 * Starts a fresh load in the current mode and re-enables fallback for this round. In unified
	 * mode the old view is destroyed and a new one replaces it. In native mode the existing loader
	 * is asked again, and the result arrives in onADLoaded.
	 */
	@Override
	public void loadAd() {
		if (handler != null) {
			handler.removeCallbacks(foregroundCheckTask);
		}
		allowFallback = true;
		if (!nativeMode) {
			if (bannerView != null && (bannerView instanceof UnifiedBannerView)) {
				((UnifiedBannerView) bannerView).setRefresh(0);
				((UnifiedBannerView) bannerView).destroy();
			}
			if (bannerContainer.getChildCount() > 0) {
				bannerContainer.removeAllViews();
			}
			String unifiedId = getUnifiedPosId(activity);
			if (TsUtil.isEmpty(unifiedId)) {
				unifiedId = "11111111";
			}
			final UnifiedBannerView tempBannerView = new UnifiedBannerView(activity, ADShow.getInstance().getAppId(activity, 0, target, 1), unifiedId, new BannerListener());
			// The current refresh interval, already clamped by setRefresh, is applied before
			// loading, so the SDK view reloads itself at that rate.
			tempBannerView.setRefresh(refresh);
			bannerView = tempBannerView;
			bannerContainer.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));
			try {
				// An unparsable defaultBgColor is ignored, leaving the view's own background.
				bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
			} catch (Exception e) {
			}
			if (isReport) {
				ReportUtil.reportRequest(activity, 1, 0, unifiedId);
			}
			tempBannerView.loadAD();
		} else {
			if (nativeAd != null) {
				if (isReport) {
					ReportUtil.reportRequest(activity, 1, 10, getNativePosId(activity));
				}
				nativeAd.loadAD(loadCount);
			}
		}
	}

	@Override
	public void removeBanner() {
		try {
			destroyBanner();
		} catch (Exception e) {
			NSLog.e("ad", "remove banner", e);
		}
	}
	
	@Override
	public void setBackgroupColor(String color) {
		// An empty color becomes fully transparent ARGB. The string is stored so later views get
		// it too, and a parse failure is silently ignored.
		defaultBgColor = (TsUtil.isEmpty(color) ? "#00000000" : color);
		if (bannerView != null) {
			try {
				bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void setRefresh(int rt) {
		// Clamps to 30..120 seconds while keeping 0 as off. 10 becomes 30, 200 becomes 120, 0
		// stays 0, and a negative value such as -5 becomes 30.
		refresh = rt;
		if (refresh < 30 && refresh != 0) {
			refresh = 30;
		}
		if (refresh > 120) {
			refresh = 120;
		}
		if (bannerView != null) {
			// A unified view refreshes internally. A native view relies on the foregroundCheckTask
			// timer, which is restarted here with the new interval.
			if (bannerView instanceof UnifiedBannerView) {
				((UnifiedBannerView) bannerView).setRefresh(refresh);
			} else {
				handler.removeCallbacks(foregroundCheckTask);
				if (refresh > 0) {
					handler.postDelayed(foregroundCheckTask, refresh * 1000);
				}
			}
		}
	}

	@Override
	public void setShowClose(boolean is) {
		// Only the native view has a close button to toggle. For a unified view the flag is just
		// stored, and the next native render uses it.
		showClose = is;
		if (bannerView != null) {
			try {
				if (!(bannerView instanceof UnifiedBannerView)) {
					((AdNativeBanner) bannerView).buttonView.setVisibility(showClose ? View.VISIBLE : View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				NSLog.e("ad", "banner setShowClose:", e);
			}
		}
	}

	@Override
	public void setSubtitleColor(String color) {
		// Each styling setter stores its value for the next native render and applies it to the
		// current view only when that view is an AdNativeBanner.
		subtitleColor = color;
		if (bannerView != null && (bannerView instanceof AdNativeBanner)) {
			((AdNativeBanner) bannerView).setSubtitleColor(subtitleColor);
		}
	}

	@Override
	public void setSubtitleFontSize(float size) {
		subtitleFontSize = size;
		if (bannerView != null && (bannerView instanceof AdNativeBanner)) {
			((AdNativeBanner) bannerView).setSubtitleFontSize(subtitleFontSize);
		}
	}

	@Override
	public void setTitleColor(String color) {
		titleColor = color;
		if (bannerView != null && (bannerView instanceof AdNativeBanner)) {
			((AdNativeBanner) bannerView).setTitleColor(titleColor);
		}
	}

	@Override
	public void setTitleFontSize(float size) {
		titleFontSize = size;
		if (bannerView != null && (bannerView instanceof AdNativeBanner)) {
			((AdNativeBanner) bannerView).setTitleFontSize(titleFontSize);
		}
	}
	
	@Override
	public void setVisible(boolean is) {
		// autoShow doubles as the visible state, so hiding also stops later successful loads from
		// showing the container. Each call with true sends an exposure report for the current
		// mode's slot when reporting is on.
		autoShow = is;
		if (isReport && autoShow) {
			if (nativeMode) {
				ReportUtil.reportExposured(activity, 1, 10, getNativePosId(activity));
			} else {
				ReportUtil.reportExposured(activity, 1, 0, getUnifiedPosId(activity));
			}
		}
		if (bannerContainer != null) {
			bannerContainer.setVisibility(autoShow ? View.VISIBLE : View.GONE);
		}
	}
	
	/* banner广告回调定义 */
	private final class BannerListener implements UnifiedBannerADListener {

		/**
		 * On a received ad, fallback error reporting is turned off for this round, success is
		 * reported, and the listener is notified. The container is shown when auto-show is on, but
		 * both the notification and the show need a listener and a current view.
		 */
		@Override
		public void onADReceive() {
			allowFallback = false;
			if (isReport) {
				ReportUtil.reportRequestSucc(activity, 1, 0, getUnifiedPosId(activity));
			}
			if (listener != null && bannerView != null) {
				listener.onSuccess();
				if (autoShow) {
					setVisible(true);
				}
			}
		}

		@Override
		public void onNoAD(com.qq.e.comm.util.AdError error) {
			// Only the first failure after loadAd reaches the listener. allowFallback is cleared
			// here, so later failures from SDK refreshes are only reported and logged.
			if (listener != null && allowFallback) {
				allowFallback = false;
				listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
			}
			if (isReport) {
				ReportUtil.reportRequestError(activity, 1, 0, getUnifiedPosId(activity), error.getErrorMsg());
			}
			NSLog.e("ad", "adbanner.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
		}

		@Override
		public void onADExposure() {
		}

		@Override
		public void onADClosed() {
			// The SDK's close event is only forwarded to the listener; the container and view stay
			// in place.
			if (listener != null) {
				listener.onClose();
			}
		}

		@Override
		public void onADClicked() {
			if (isReport) {
				ReportUtil.reportClick(activity, 1, 0, getUnifiedPosId(activity));
			}
		}

		@Override
		public void onADLeftApplication() {
		}

		@Override
		public void onADOpenOverlay() {
		}

		@Override
		public void onADCloseOverlay() {
		}
	}
	
	/**
	 * Callbacks for the native loader. Success renders a banner and schedules the next refresh.
	 * Failures either fall back to the unified banner or schedule a retry through
	 * foregroundCheckTask.
	 */
	private final class NativeADListener implements NativeAD.NativeAdListener {
		
		@Override
		public void onADError(NativeADDataRef adInListData, com.qq.e.comm.util.AdError error) {
			// Any pending check is cancelled first, so at most one retry or refresh timer is
			// queued from here.
			handler.removeCallbacks(foregroundCheckTask);
			if (isReport) {
				ReportUtil.reportRequestError(activity, 1, 10, getNativePosId(activity), error.getErrorMsg());
			}
			int errorCode = error.getErrorCode();
			// For these codes, fallback happens only before a native ad has succeeded this round;
			// after that the native request is retried later instead. For example, code 5005 after
			// a success gives timeout 1800, so the next check runs 1,800,000 ms later; 5009 gives
			// 60 s and the rest 30 s.
			if (errorCode == 5005 || 
				errorCode == 5004 || 
				errorCode == 5009 || 
				errorCode == 3001 || 
				errorCode == 3003) {
				if (allowFallback) {
					NSLog.i("ad", "没有原生自渲染，取原生banner");
					try {
						loadUnifiedBanner();
					} catch (Exception e) {
						e.printStackTrace();
						if (listener != null && activity != null) {
							listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
						}
					}
				} else {
					int timeout = 30;
					if (errorCode == 5005) {
						timeout = 1800;
					} else if (errorCode == 5009) {
						timeout = 60;
					}
					handler.postDelayed(foregroundCheckTask, timeout * 1000);
				}
			} else {
				// Any other error code always switches to the unified banner, whatever
				// allowFallback holds.
				NSLog.i("ad", "没有原生自渲染，取原生banner");
				try {
					loadUnifiedBanner();
				} catch (Exception e) {
					e.printStackTrace();
					if (listener != null && activity != null) {
						listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
					}
				}
			}
		}

		@Override
		public void onADLoaded(List<NativeADDataRef> adList) {
			// An empty result keeps the current banner and asks again after 30 s.
			if (adList == null || adList.size() == 0) {
				try {
					handler.removeCallbacks(foregroundCheckTask);
					handler.postDelayed(foregroundCheckTask, 30000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} else {
				// From here on fallback is off, so later native errors retry rather than switch to
				// the unified banner.
				allowFallback = false;
				for (int i = 0; i < adList.size(); i++) {
					// 跳过视频类型的广告
					if (adList.get(i).getAdPatternType() != 2) {
						nativeData = adList.get(i);
						break;
					}
				}
				// nativeData keeps the previous round's ad, so this branch runs only while no
				// usable ad has ever been picked; it requests again after 30 s.
				if (nativeData == null) {
					try {
						handler.removeCallbacks(foregroundCheckTask);
						handler.postDelayed(foregroundCheckTask, 30000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					if (isReport) {
						ReportUtil.reportRequestSucc(activity, 1, 10, getNativePosId(activity));
					}
					if (bannerContainer != null) {
						bannerContainer.removeAllViews();
					}
					// Image choice: the icon if present, else the single image, else the whole
					// image list.
					List<String> imgSrc = new ArrayList<String>();
					if (!TsUtil.isEmpty(nativeData.getIconUrl())) {
						imgSrc.add(nativeData.getIconUrl());
					} else if (!TsUtil.isEmpty(nativeData.getImgUrl())) {
						imgSrc.add(nativeData.getImgUrl());
					} else {
						imgSrc.addAll(nativeData.getImgList());
					}
					AdNativeBanner view = new AdNativeBanner(activity);
					view.setHeight(defaultHeight);
					view.setImages(imgSrc);
					view.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
					view.setTitle(nativeData.getTitle());
					view.setText(nativeData.getDesc());
					view.setTitleFontSize(titleFontSize);
					view.setSubtitleFontSize(subtitleFontSize);
					view.setTitleColor(titleColor);
					view.setSubtitleColor(subtitleColor);
					view.buttonView.setVisibility(showClose ? View.VISIBLE : View.GONE);
					// The close button always gets a handler, so it works when shown later
					// through setShowClose.
					view.buttonView.setOnClickListener(new CloseClickListener(view, nativeData));
					try {
						// The background image is looked up by resource name. Any failure leaves
						// the big image unset without stopping the render.
						int drawableId = ResoureExchange.getInstance(activity).getDrawableId(defaultBgImage);
						view.bigView.setScaleType(ImageView.ScaleType.FIT_XY);
						view.setBigImage(drawableId);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Exposure is reported to the SDK as soon as the view is built, before it is
					// attached or made visible.
					nativeData.onExposured(view);
					view.setOnClickListener(new NativeClickListener(nativeData));
					bannerView = view;
					try {
						bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
					} catch (Exception e) {
					}
					bannerContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));
					
					// The next native load is scheduled refresh seconds later, so refresh 45 posts
					// the check after 45,000 ms. With refresh 0 no further load happens until
					// loadAd is called.
					handler.removeCallbacks(foregroundCheckTask);
					if (refresh > 0) {
						handler.postDelayed(foregroundCheckTask, refresh * 1000);
					}
					// The listener is notified on every successful render, refreshes included.
					if (listener != null && activity != null) {
						listener.onSuccess();
					}
					if (autoShow) {
						setVisible(true);
					}
				}
			}
		}

		@Override
		public void onADStatusChanged(NativeADDataRef adData) {
		}

		@Override
		public void onNoAD(com.qq.e.comm.util.AdError adError) {
			// While fallback is still allowed the unified banner is tried; otherwise the native
			// request is retried after 30 s. The error report is sent either way.
			handler.removeCallbacks(foregroundCheckTask);
			NSLog.i("ad", "原生自渲染onNoAD:" + adError.getErrorCode() + ";" + adError.getErrorMsg());
			try {
				if (allowFallback) {
					NSLog.i("ad", "没有原生自渲染，取原生banner");
					loadUnifiedBanner();
				} else {
					handler.postDelayed(foregroundCheckTask, 30000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (isReport) {
				ReportUtil.reportRequestError(activity, 1, 10, getNativePosId(activity), adError.getErrorMsg());
			}
		}
	};
	
	private final class NativeClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Each click is reported and forwarded to the ad data that was current when this view
			// was built.
			if (isReport) {
				ReportUtil.reportClick(activity, 1, 10, getNativePosId(activity));
			}
			if (data != null) {
				data.onClicked(v);
			}
		}
		
		private NativeADDataRef data;
		
		private NativeClickListener(NativeADDataRef d) {
			data = d;
		}
	}
	
	private final class CloseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Notifies the listener, then cancels the refresh timer and clears the container.
			// Destroy is tried again if the callback or the first attempt throws. No reload is
			// scheduled, so the banner stays empty until loadAd is called.
			try {
				if (listener != null) {
					listener.onClose();
				}
				destroyBanner();
			} catch (Exception e) {
				NSLog.e("ad", "adnativecustombanner.closedClick", e);
				try {
					destroyBanner();
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
		}
		
		private ViewGroup container = null;
		private NativeADDataRef data;
		
		private CloseClickListener(ViewGroup container, NativeADDataRef data) {
			this.container = container;
			this.data = data;
		}
	}
	
	/* 广告条前后台定时处理任务 */
	private Handler handler = new Handler() {
		// Runs on the thread whose Looper was current when this object was created, so results
		// from the worker thread come back here. Message 1 (foreground) reloads the native ad if
		// the Activity is still valid. Messages 0 (background) and -1 (check failed) skip the load
		// and, unless a unified view is showing, check again after refresh seconds.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (nativeAd != null && TsUtil.isValidActivity(activity)) {
					nativeAd.loadAD(loadCount);
				}
				break;
			case -1:
			case 0:
				if (bannerView == null || !(bannerView instanceof UnifiedBannerView)) {
					try {
						handler.removeCallbacks(foregroundCheckTask);
						if (refresh > 0) {
							handler.postDelayed(foregroundCheckTask, refresh * 1000);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

			default:
				break;
			}
		}
	};
	
	/* 检查应用是否在前台, 结果通过handler发送 */
	private Runnable foregroundCheckTask = new Runnable() {
	        // Does nothing when the Activity is gone or no native loader exists; isDestroyed is
	        // only queried on API 17 and above. Otherwise a worker thread sends 1 if this app's
	        // process is foreground or visible, 0 if not, and -1 on an exception. If no process
	        // matches the package, no message is sent and the cycle stops until something
	        // reschedules it.
	        public void run() {
	            boolean destroyed = false;
	            if (activity != null && Build.VERSION.SDK_INT >= 17) {
	                destroyed = activity.isDestroyed();
	            }
	            if (activity == null || activity.isFinishing() || destroyed) {
	                return;
	            }
	            if (nativeAd != null) {
	                new Thread(new Runnable() {
	                    @Override
	                    public void run() {
	                        try {
	                            ActivityManager activityManager = (ActivityManager) activity
	                                    .getSystemService(Context.ACTIVITY_SERVICE);

	                            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	                            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	                                if (appProcess.processName.equals(activity.getPackageName())) {
	                                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
	                                            || appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
	                                        handler.sendEmptyMessage(1);
	                                        Log.e("========", "FOREGROUND");
	                                    } else {
	                                        handler.sendEmptyMessage(0);
	                                        Log.e("========", "BACKGROUND");
	                                    }
	                                    return;
	                                }
	                            }
	                        } catch (Exception e) {
	                            handler.sendEmptyMessage(-1);
	                            Log.e("========", String.valueOf(e));
	                        }
	                    }
	                }).start();
	            }
	        }
	    };
}
