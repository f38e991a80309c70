/*
 * Loads and shows one interstitial ad through a fallback chain: a self-rendered native ad (type
 * 12), then a template express ad (type 11), then the SDK's plain unified interstitial (type 7 or
 * 1, chosen by screen orientation). The constructor and loadAd() both start at the native step
 * when a native position ID resolves; each step's no-ad or failure callback posts the next step to
 * the main thread. Native and express ads are placed in a FrameLayout container that show() wraps
 * in a dimmed, non-cancelable Dialog, while the plain interstitial is shown by the SDK itself.
 * destroyAds() releases the live ad, container and dialog, and each load step calls it first, so a
 * new attempt starts from cleared fields. When isReport is set, request, success, error, click and
 * exposure events are reported with the ad type number as the third argument.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.TextView;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AInterstitial;
import com.calvoria.ij.h.util.DeUtil;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ReportUtil;
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.h.view.AdNative1Image2Text;
import com.calvoria.ij.h.view.AdNative2Image2Text;
import com.calvoria.ij.h.view.AdNative3Image;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * 广告具体实现类
 */
public final class InterstitialAdManager extends AInterstitial{
	/**
	 * Plain interstitial of the last fallback step; while non-null, show() and showAsPopupWindow()
	 * use the SDK's own display instead of the dialog.
	 */
	private UnifiedInterstitialAD unifiedAd;
	private NativeExpressAD nativeExpressAd;
	/**
	 * First view from the last express load; it is rendered and added to the container.
	 */
	private NativeExpressADView expressAdView;
	private NativeUnifiedAD nativeUnifiedAd;
	/**
	 * Native data item bound into the container; destroyAds() clears it.
	 */
	private NativeUnifiedADData nativeAdData;
	/**
	 * Dialog that hosts the container for native and express ads; rebuilt on each showDialog()
	 * call.
	 */
	private Dialog dialog;
	/**
	 * Cached type-1 position ID. resolveInterstitialPosId() fills it, and resolveAppId() reads
	 * whether it is empty to pick the landscape app ID.
	 */
	private String posIdType1 = "";
	/**
	 * Cached position IDs use the empty string to mean unresolved, so an empty lookup result is
	 * fetched again on the next call.
	 */
	private String expressPosId = "";
	private String nativePosId = "";
	/**
	 * Cached type-7 position ID, preferred in portrait by resolveInterstitialPosId().
	 */
	private String posIdType7 = "";

	/**
	 * 创建插屏广告并开始加载
	 * 
	 * @param activity
	 * @param autoShow
	 * @param target
	 * @param listener
	 */
	public InterstitialAdManager(Activity activity, boolean autoShow,String target,
			ADListener listener) {
		
		// Any exception from the cleanup is only logged, so construction goes on to set the fields
		// and start loading.
		try {
			destroyAds();
		} catch (Exception e) {
			NSLog.e("ad", "initInterstitial.destory", e);
		}
		this.activity = activity;
		this.autoShow = autoShow;
		this.listener = listener;
		this.target = target;
		// Whether events are reported is decided once, at construction.
		isReport=ADShow.isRt(activity);
		// This lookup also fills the nativePosId field, so later calls reuse the cached value.
		String nativePosId = resolveNativePosId(activity);
		if (nativePosId != null && nativePosId.length() > 0) {
			loadNativeAd();
		} else {
			loadExpressOrPlain();
		}
	}

	/**
	 * Forwards a view click to the wrapped data reference; a null reference makes the click a
	 * no-op.
	 */
	final class ImageClickListener implements View.OnClickListener {
		private NativeADDataRef dataRef;

		private ImageClickListener(NativeADDataRef dataRef) {
			this.dataRef = dataRef;
		}

		@Override
		public void onClick(View v) {
			if (dataRef != null) {
				dataRef.onClicked(v);
			}
		}
	}

	/**
	 * 普通广告监听器
	 */
	final class InterstitialListener implements UnifiedInterstitialADListener {
		@Override
		public void onADClicked() {
			// Click reports for the plain interstitial use type 1 with whichever position ID the
			// orientation rules resolve.
			if (isReport){
				ReportUtil.reportClick(activity, 1, 1, resolveInterstitialPosId(activity));	
			}
		}

		@Override
		public void onADClosed() {
			// The listener is told before cleanup, so it runs while the ad objects still exist.
			if (listener != null) {
				listener.onClose();
			}
			try {
				destroyAds();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		/**
		 * 广告请求成功时调用
		 */
		@Override
		public void onADReceive() {
			if (isReport){
				ReportUtil.reportRequestSucc(activity, 1, 1, resolveInterstitialPosId(activity));
			}
			// With autoShow the ad opens as a popup as soon as it arrives. If the activity is
			// finishing, the overload without an activity is used instead.
			if (autoShow && unifiedAd != null) {
				if (activity != null && !activity.isFinishing()) {
					unifiedAd.showAsPopupWindow(activity);
				} else {
					unifiedAd.showAsPopupWindow();
				}
			}
			// onSuccess is skipped when unifiedAd was cleared, for example by a destroyAds() that
			// ran before this callback.
			if (listener != null && unifiedAd != null) {
				listener.onSuccess();
			}
		}

		@Override
		public void onNoAD(AdError error) {
			// The plain interstitial is the last step, so its no-ad result reaches the listener as
			// an error, and no further fallback is tried.
			if (listener != null) {
				listener.onError(new ADError(error.getErrorCode(),
						error.getErrorMsg()));
			}
			NSLog.e("ad", "adinterstitial.onNoAD", new Exception(error
					.getErrorCode() + "," + error.getErrorMsg()));
			
			if (isReport){
				ReportUtil.reportRequestError(activity, 1, 1, resolveInterstitialPosId(activity),error.getErrorMsg());	
			}
		}

		@Override
		public void onADExposure() {

		}

		@Override
		public void onADOpened() {

		}

		@Override
		public void onADLeftApplication() {

		}
	}

	/**
	 * 原生广告关闭按钮
	 */
	final class CloseClickListener implements View.OnClickListener {
		private NativeUnifiedADData adData;
		private boolean closed;

		private CloseClickListener(NativeUnifiedADData adData) {
			this.adData = adData;
		}

		/**
		 * Closing the native ad tells the listener and then tears everything down.
		 */
		@Override
		public void onClick(View view) {
			if (listener != null) {
				listener.onClose();
			}
			try {
				destroyAds();
			} catch (Exception e1) {
				NSLog.e("ad", "adnativecustom.closedClick", e1);
				// A failed cleanup is tried once more; a second failure is only printed.
				try {
					destroyAds();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	final class NativeUnifiedLoadListener implements NativeADUnifiedListener {
		@Override
		public void onADLoaded(final List<NativeUnifiedADData> list) {
			
			// The SDK may call this off the main thread, so view building in
			// addNativeAdToContainer() is posted to the main looper.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					addNativeAdToContainer(list);
				}
			});
		}

		@Override
		public void onNoAD(AdError error) {

			// No native ad moves on to the express/plain step; the listener only gets an error if
			// starting that step throws.
			NSLog.i("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板");
			if (isReport){
				ReportUtil.reportRequestError(activity, 1, 12,resolveNativePosId(activity), error.getErrorMsg());	
			}
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						loadExpressOrPlain();
					} catch (Exception e1) {
						e1.printStackTrace();
						NSLog.e("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板发生错误",
								e1);
						if (listener != null) {
							listener.onError(new ADError(error.getErrorCode(), error
									.getErrorMsg()));
						}
					}
				}
			});
		}
	}

	private void loadNativeAd() {
		
		// destroyAds() leaves container null, so a fresh FrameLayout is created below for this
		// attempt.
		destroyAds();
		// Throws (via SneakyThrows) when the activity is not usable, which stops the load before
		// any SDK object is built.
		checkActivity();
		if (container == null) {
			LayoutParams layoutParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;
			container = new FrameLayout(activity);
		}
		String posId = resolveNativePosId(activity);
		// Both the app ID and the position ID come from the type-12 configuration.
		nativeUnifiedAd = new NativeUnifiedAD(
				activity,
				ADShow.getInstance().getAppId(activity,
						12,target,1), posId, new NativeUnifiedLoadListener());
		if (isReport){
			ReportUtil.reportRequest(activity, 1, 12, resolveNativePosId(activity));
		}
		// new Handler() binds to the calling thread's looper. The null check skips loading if
		// destroyAds() ran during the 100 ms delay; loadData(1) asks for a single ad.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (nativeUnifiedAd != null) {
					nativeUnifiedAd.loadData(1);
				}
			}
		}, 100);
			
	}

	/**
	 * 原生自渲染的事件监听
	 */
	private NativeADEventListener nativeAdEventListener = new NativeADEventListener() {
		@Override
		public void onADExposed() {

		}

		@Override
		public void onADClicked() {
			if (isReport){
				ReportUtil.reportClick(activity, 1, 12, resolveNativePosId(activity));
			}
		}

		// An error after the native ad is bound restarts the chain at the express/plain step, just
		// like a no-ad result.
		@Override
		public void onADError(AdError error) {
			NSLog.i("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板");
			if (isReport){
				ReportUtil.reportRequestError(activity, 1, 12,resolveNativePosId(activity), error.getErrorMsg());	
			}
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						loadExpressOrPlain();
					} catch (Exception e) {
						e.printStackTrace();
						NSLog.e("ad",
								"adinterstitial.onNoAD无原生自渲染，取原生模板发生错误", e);
						if (listener != null) {
							listener.onError(new ADError(error
									.getErrorCode(), error.getErrorMsg()));
						}
					}
				}
			});
		}

		@Override
		public void onADStatusChanged() {

		}
	};

	/**
	 * Lazily fetches and caches the type-12 ID; an empty result is logged and not cached, so the
	 * next call queries ADShow again.
	 */
	private String resolveNativePosId(Context activity) {
		if (TextUtils.isEmpty(nativePosId)) {
			nativePosId = ADShow.getInstance().getPOSID(activity,
					12,target,1);
			if (TextUtils.isEmpty(nativePosId)) {
				NSLog.i("ad",
						"插屏ID空 1->12-> null");
			}
		}
		return nativePosId;
	}

	/**
	 * Same lazy lookup as the native ID, for type 11.
	 */
	private String resolveExpressPosId(Context activity) {
		if (TextUtils.isEmpty(expressPosId)) {
			expressPosId = ADShow.getInstance().getPOSID(activity,
					11,target,1);
			if (TextUtils.isEmpty(expressPosId)) {
				NSLog.i("ad",
						"插屏ID空 1->11-> null");
			}
		}
		return expressPosId;
	}
	
	/**
	 * Portrait prefers type 7 and falls back to type 1; landscape prefers type 1 and falls back to
	 * type 7. Example: portrait, type 7 empty, type 1 "X" returns "X" while posIdType7 stays
	 * empty, so the next call repeats both lookups. When both are empty the preferred (empty)
	 * field is returned.
	 */
	private String resolveInterstitialPosId(Context activity) {
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (TextUtils.isEmpty(posIdType7)) {
				posIdType7 = ADShow.getInstance().getPOSID(activity,
						7,target,1);
				if (TextUtils.isEmpty(posIdType7)) {
					NSLog.e("ad",
							"插屏ID空",
							new Exception("1->7-> null"));
					posIdType1 = ADShow.getInstance().getPOSID(activity,
							1,target,1);
					if (TextUtils.isEmpty(posIdType1)) {
						NSLog.e("ad",
								"插屏ID空",
								new Exception("1->1-> null"));
					} else {
						return posIdType1;
					}
				}
			}
			return posIdType7;
			
		} else {
			if (TextUtils.isEmpty(posIdType1)) {
				posIdType1 = ADShow.getInstance().getPOSID(activity,
						1,target,1);
				if (TextUtils.isEmpty(posIdType1)) {
					NSLog.e("ad",
							"插屏ID空",
							new Exception("1->1-> null"));
					posIdType7 = ADShow.getInstance().getPOSID(activity,
							7,target,1);
					if (TextUtils.isEmpty(posIdType7)) {
						NSLog.e("ad",
								"插屏ID空",
								new Exception("1->7-> null"));
					} else {
						return posIdType7;
					}
				}
			}
			return posIdType1;
		}

	}
	
	/**
	 * Mirrors the ID order only in portrait. In landscape the type-7 app ID is used when the
	 * position ID came from type 7.
	 */
	private String resolveAppId(Context activity) {
		// In portrait the choice depends only on whether the type-7 app ID is non-empty. In
		// landscape it reads posIdType1, so resolveInterstitialPosId() must run first;
		// loadPlainInterstitial() resolves the position ID before calling this.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			String appId = ADShow.getInstance().getAppId(activity,
					7,target,1);
			if (TextUtils.isEmpty(appId)) {
				return ADShow.getInstance().getAppId(activity,
						1,target,1);
			}
			return appId;
			
		} else {
			if (TextUtils.isEmpty(posIdType1)) {
				return ADShow.getInstance().getAppId(activity,
						7,target,1);
			}
			return ADShow.getInstance().getAppId(activity,
					 1,target,1);
		}

	}

	private void loadExpressOrPlain() {
		
		// A non-empty type-11 ID selects the express step; otherwise the chain skips straight to
		// the plain interstitial.
		String expressPosId = resolveExpressPosId(activity);
		if (expressPosId != null && expressPosId.length() > 0) {
			loadExpressAd();
		} else {
			loadPlainInterstitial();
		}

	}

	private void loadPlainInterstitial() {
		
		// Clears any native or express attempt before the plain interstitial takes over the shared
		// fields.
		destroyAds();
		nativeExpressAd = null;
		checkActivity();
		String posId = resolveInterstitialPosId(activity);
		// When a listener is present, an empty position ID ends the chain with error -1 and
		// nothing is loaded.
		if (TsUtil.isEmpty(posId) && listener != null) {
			listener.onError(new ADError(-1, "无普通广告位"));
		} else {
			unifiedAd = new UnifiedInterstitialAD(activity,
					resolveAppId(activity),
					posId, new InterstitialListener());
			if (isReport){
				ReportUtil.reportRequest(activity, 1, 1, posId);
			}
			// Loading is delayed by 100 ms; the null check skips it if cleanup ran in between.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (unifiedAd != null) {
						unifiedAd.loadAD();
					}
				}
			}, 100);
		}

	}
	
	/**
	 * 信息流监听
	 */
	final class ExpressAdListener implements NativeExpressAD.NativeExpressADListener  {
		@Override
		public void onADClicked(NativeExpressADView adView) {
			if (isReport){
				ReportUtil.reportClick(activity, 1, 11, resolveExpressPosId(activity));
			}
		}

		/**
		 * Closing the express ad tells the listener only while an activity is still held, and then
		 * tears down all ad state.
		 */
		@Override
		public void onADClosed(NativeExpressADView adView) {
			if (listener != null && activity != null) {
				listener.onClose();
			}
			try {
				destroyAds();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		@Override
		public void onADExposure(NativeExpressADView adView) {

		}
		@Override
		public void onADOpenOverlay(NativeExpressADView adView) {
		}

		@Override
		public void onADLeftApplication(NativeExpressADView adView) {

		}

		@Override
		public void onADCloseOverlay(NativeExpressADView adView) {
			
		}
		
		@Override
		public void onRenderSuccess(NativeExpressADView adView) {

		}

		/**
		 * A template that fails to render falls back to the plain interstitial on the main thread.
		 */
		@Override
		public void onRenderFail(NativeExpressADView adView) {
			NSLog.i("ad", "原生模板渲染失败，取原生interstitial");
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						loadPlainInterstitial();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void onADLoaded(List<NativeExpressADView> adList) {
			// An empty or null result counts as no ad and moves on to the plain interstitial.
			if (adList == null || adList.size() == 0) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							loadPlainInterstitial();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				if (isReport){
					ReportUtil.reportRequestSucc(activity, 1, 11, resolveExpressPosId(activity));
				}
				// Only the first view is used. It is rendered before being added, and any earlier
				// content in the container is replaced.
				expressAdView = adList.get(0);
				expressAdView.render();
				if (container != null) {
					if (container.getChildCount() > 0) {
						container.removeAllViews();
					}
					container.addView(expressAdView);
					// loadExpressAd() cleared unifiedAd, so show() here takes the dialog path.
					if (autoShow) {
						show();
					}
				}
				// onSuccess fires even when container is null and nothing was added.
				if (listener != null) {
					listener.onSuccess();
				}
			}
		}

		@Override
		public void onNoAD(AdError error) {
			NSLog.i("ad", "没有原生模板，取原生interstitial");
			if (isReport){
				ReportUtil.reportRequestError(activity, 1, 11, resolveExpressPosId(activity), error.getErrorMsg());	
			}
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						loadPlainInterstitial();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	private void loadExpressAd() {
		
		destroyAds();
		unifiedAd = null;
		checkActivity();
		if (container == null) {
			LayoutParams layoutParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;
			container = new FrameLayout(activity);
		}
		String posId = resolveExpressPosId(activity);
		// The width comes from getAdSize() with automatic height; the app ID comes from the
		// type-11 configuration.
		nativeExpressAd = new NativeExpressAD(
				activity,
				getAdSize(),
				ADShow.getInstance().getAppId(activity,
						11,target,1), 
						posId,
				new ExpressAdListener());

		nativeExpressAd.setVideoOption(new VideoOption.Builder()
				.setAutoPlayPolicy(0)
				.setAutoPlayMuted(false).build());
		nativeExpressAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
		if (isReport){
			ReportUtil.reportRequest(activity, 1, 11, posId);
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (nativeExpressAd != null) {
					nativeExpressAd.loadAD(1);
				}
			}
		}, 100);
		

	}

	/* 获取列表的真实宽度（去除左右间距，再换算成dp值） */
	private ADSize getAdSize() {
		
		// Width in dp is the screen width in portrait and the screen height in landscape, less 30.
		// Example: portrait, 1080 px at density 3 gives (int)(360 + 0.5) = 360, then 330. With no
		// activity, or an undefined orientation, the result is 340 - 30 = 310.
		int w = 340;
		if (activity != null) {
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int ort = activity.getResources().getConfiguration().orientation;
			if (ort == Configuration.ORIENTATION_LANDSCAPE) {
				w = (int) (dm.heightPixels / dm.density + 0.5f);
			} else if (ort == Configuration.ORIENTATION_PORTRAIT) {
				w = (int) (dm.widthPixels / dm.density + 0.5f);
			}
		}
		w = w - 30;
		ADSize adSize = new ADSize(w , ADSize.AUTO_HEIGHT);
		return adSize;
		
	}

	@Override
	public void loadAd() {
		// Reloading clears the current ad first; a cleanup failure is printed and the reload still
		// proceeds.
		try {
			destroyAds();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		try {
			// The exception that checkActivity() throws for an unusable activity is caught below
			// and only logged; the listener has already been given the error.
			checkActivity();
			String nativePosId = resolveNativePosId(activity);
			if (nativePosId != null && nativePosId.length() > 0) {
				loadNativeAd();
			} else {
				loadExpressOrPlain();
			}
		} catch (Exception e) {
			NSLog.e("ad", "AInterstitial.loadAd", e);
		}
	}

	@Override
	public void show() {
		
		// The plain interstitial takes priority; otherwise the container is shown in a dialog,
		// which reports its own exposure. With neither, nothing happens.
		if (unifiedAd != null) {
			if (activity != null && !activity.isFinishing()) {
				unifiedAd.show(activity);
			} else {
				unifiedAd.show();
			}
			if (isReport){
				ReportUtil.reportExposured(activity, 1, 1, resolveInterstitialPosId(activity));	
			}
		} else if (container != null) {
			showDialog();
		}
		
	}

	@Override
	public void showAsPopupWindow() {
		
		// Same priority as show(), but the plain interstitial opens as a popup.
		if (unifiedAd != null) {
			if (activity != null && !activity.isFinishing()) {
				unifiedAd.showAsPopupWindow(activity);
			} else {
				unifiedAd.showAsPopupWindow();
			}
			if (isReport){
				ReportUtil.reportExposured(activity, 1, 1, resolveInterstitialPosId(activity));	
			}
		} else if (container != null) {
			showDialog();
		}
		
	}

	@Override
	public void closeAd() {
		try {
			destroyAds();
		} catch (Exception e) {
			NSLog.e("ad", "closeAd", e);
		}
	}

	/**
	 * Synchronized and run on the main thread. An empty list makes get(0) throw; the outer catch
	 * only logs it, so the listener hears nothing.
	 */
	private synchronized void addNativeAdToContainer(List<NativeUnifiedADData> list) {
		
		try {
			checkActivity();
			if (isReport){
				ReportUtil.reportRequestSucc(activity, 1, 12, resolveNativePosId(activity));	
			}
			nativeAdData = null;
			nativeAdData = list.get(0);
			if (container != null) {
				if (nativeAdData != null) {
					ViewGroup view = null;
					// Pattern 3 uses the three-image layout; patterns 1 and 2 use the big-image
					// layout with the media view hidden; pattern 4 shows the icon as its big
					// image. Any other pattern leaves view null.
					if (nativeAdData.getAdPatternType() == 3) {
						AdNative3Image adNative3Image = new AdNative3Image(
								activity);
						view = adNative3Image;
						adNative3Image.setText(nativeAdData.getDesc());
						adNative3Image.setTitle(nativeAdData.getTitle());
						adNative3Image.setImages(nativeAdData.getImgList());
						adNative3Image
								.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
						adNative3Image.buttonView.setVisibility(View.GONE);
					} else if (nativeAdData.getAdPatternType() == 2
							|| nativeAdData.getAdPatternType() == 1) {
						AdNative2Image2Text adNative2Image2Text = new AdNative2Image2Text(
								activity);
						view = adNative2Image2Text;
						adNative2Image2Text.setTitle(nativeAdData.getTitle());
						adNative2Image2Text.setText(nativeAdData.getDesc());
						adNative2Image2Text.setBigImage(nativeAdData
								.getImgUrl());
						adNative2Image2Text
								.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
						adNative2Image2Text.mediaView.setVisibility(View.GONE);
						adNative2Image2Text.imageView
								.setVisibility(View.VISIBLE);
						adNative2Image2Text.buttonView.setVisibility(View.GONE);
					} else if (nativeAdData.getAdPatternType() == 4) {
						AdNative1Image2Text adNative1Image2Text = new AdNative1Image2Text(
								activity);
						view = adNative1Image2Text;
						adNative1Image2Text.setBigImage(nativeAdData
								.getIconUrl());
						adNative1Image2Text
								.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
						adNative1Image2Text.setTitle(nativeAdData.getTitle());
						adNative1Image2Text.setText(nativeAdData.getDesc());
						adNative1Image2Text.buttonView.setVisibility(View.GONE);
					}
					if (view != null) {
						if (container != null
								&& container.getChildCount() > 0) {
							container.removeAllViews();
						}
						// bindAdToView() needs a NativeAdContainer, so it wraps the layout inside
						// the plain FrameLayout.
						NativeAdContainer nativeAdContainer=new NativeAdContainer(activity);
						container.addView(nativeAdContainer,createContainerLayoutParams());
						
						view.setBackgroundResource(android.R.color.white);
						
						List<View> clickableViews = new ArrayList<>();
						// The whole layout is the only clickable view, so a tap anywhere on it
						// counts as an ad click.
						clickableViews.add(view);
						
						nativeAdContainer.addView(view, new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
						
						// The close button is added after the layout, so it is drawn on top at the
						// top-right.
						TextView close = createCloseButton(nativeAdContainer);
						close.setOnClickListener(new CloseClickListener(
								nativeAdData));
						
						nativeAdData.bindAdToView(activity, nativeAdContainer,
								null, clickableViews);
						nativeAdData.setNativeAdEventListener(nativeAdEventListener);
						if (autoShow) {
							show();
						}
					} else {
						// An unsupported pattern is only logged, and onSuccess below still fires
						// with an empty container.
						NSLog.i("ad", "不支持的原生广告模板类型："+nativeAdData.getAdPatternType());
					}
				}
				if (listener != null && nativeUnifiedAd != null) {
					listener.onSuccess();
				}
			} else {
				// Without a container the attempt fails with -1, but only while nativeUnifiedAd is
				// still set.
				if (listener != null && nativeUnifiedAd != null) {
					listener.onError(new ADError(-1, "广告容器为null"));
				}
				try {
					destroyAds();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		} catch (Exception e) {
			NSLog.e("ad", "addAd", e);
		}
		
	}
	
	private ViewGroup.LayoutParams createContainerLayoutParams() {
		// Turns the dp width from getAdSize() into pixels. The -1 and -2 checks map those values
		// to MATCH_PARENT and WRAP_CONTENT; height always wraps the content.
		int w =  getAdSize().getWidth() ;
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		if (w == -1) {
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		} else if (w == -2) {
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else if (w > 0) {
			lp.width = DeUtil.dip2px(activity, w);
		}
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		return lp;
	}
	
	/**
	 * Builds a 30 dp round close button with a dark translucent fill, adds it to the given
	 * container at the top-right with 2 dp margins, and returns it so the caller can attach a
	 * click handler.
	 */
	private TextView createCloseButton(ViewGroup container) {
		TextView close = new TextView(activity);
		close.setTextColor(Color.WHITE);
		close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		close.setText("╳");
		close.setGravity(Gravity.CENTER);
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.OVAL);
		gd.setColor(Color.parseColor("#4D000000"));
		gd.setCornerRadius(DeUtil.dip2px(activity, 15));
		// setBackground exists from API 16; older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			close.setBackground(gd);
		} else {
			close.setBackgroundDrawable(gd);
		}
		int size= DeUtil.dip2px(activity, 30);
		LayoutParams lp =  new LayoutParams(
				size, size);
		lp.gravity=Gravity.RIGHT|Gravity.TOP;
		lp.topMargin = DeUtil.dip2px(activity, 2);
		lp.rightMargin = DeUtil.dip2px(activity, 2);
		container.addView(close, lp);
		return close;
	}

	private void showDialog() {

		// Any dialog already showing is dismissed so two dialogs never stack.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// A view can have only one parent, so the container is detached from any earlier dialog
		// before it is added again.
		if (container.getParent() instanceof ViewGroup) {
			((ViewGroup) container.getParent()).removeView(container);
		}
		dialog = new Dialog(activity);
		// The dialog can't be dismissed by back or an outside tap; only the ad's own close control
		// ends it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
		dialog.setContentView(container);
		// On API 14 and later the dim is set directly; older versions set dimAmount on the
		// attributes and add FLAG_DIM_BEHIND.
		if (Build.VERSION.SDK_INT >= 14) {
			dialog.getWindow().setDimAmount(0.5f);
		} else {
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.dimAmount = 0.5f;
			dialog.getWindow().setAttributes(lp);
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		// A transparent window background leaves only the ad and its close button visible over the
		// dimmed screen.
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		if (isReport){
			// Exposure is reported as native (12) while nativeUnifiedAd is set, and otherwise as
			// express (11).
			if (nativeUnifiedAd != null) {
				ReportUtil.reportExposured(activity, 1, 12, resolveNativePosId(activity));	
			} else {
				ReportUtil.reportExposured(activity, 1, 11, resolveExpressPosId(activity));
			}
		}
	}
	

	/**
	 * Safe to call repeatedly: each step checks or overwrites its field. The container is emptied
	 * and dropped, so each load builds a new one.
	 */
	private void destroyAds() {
		
		if (unifiedAd != null) {
			unifiedAd.destroy();
			unifiedAd = null;
		}
		if (expressAdView != null) {
			expressAdView.destroy();
		}
		nativeAdData = null;
		if (container != null) {
			container.removeAllViews();
			container = null;
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
		nativeExpressAd = null;
		nativeUnifiedAd = null;
		
		
	}

	@SneakyThrows
	private void checkActivity() {
		if (!TsUtil.isValidActivity(activity)) {
			Exception e = new Exception("Activity is not running");
			if (listener != null) {
				listener.onError(new ADError(-1,
						e.getMessage()));
			}
			NSLog.e("ad", "adinterstitial.precondition", e);
			throw e;
		}
	}


}
