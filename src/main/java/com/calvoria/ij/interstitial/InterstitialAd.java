/*
 * Loads one interstitial ad through a cascade of three ad-SDK formats and shows it either through
 * the SDK's own interstitial or inside a dialog. The constructor and loadAd first try a
 * self-rendered native ad for the type-12 position ID. If that ID is empty, or the SDK reports no
 * ad or an error, loadExpressOrUnified tries a template ad for type 11; if that ID is empty, or
 * the template has no ad or fails to render, it falls back to the unified interstitial whose ID
 * getPosId picks by orientation. Each load path starts with releaseAds, so earlier SDK objects,
 * the container and the dialog are dropped first. SDK callbacks that switch paths are posted to
 * the main looper, and report calls run only when isReport is set.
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
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvoria.ij.core.ADError;
import com.calvoria.ij.core.ADListener;
import com.calvoria.ij.core.ADShow;
import com.calvoria.ij.core.base.AInterstitial;
import com.calvoria.ij.core.util.DeUtil;
import com.calvoria.ij.core.util.NSLog;
import com.calvoria.ij.core.util.ReportUtil;
import com.calvoria.ij.core.util.TsUtil;
import com.calvoria.ij.core.view.AdNative1Image2Text;
import com.calvoria.ij.core.view.AdNative2Image2Text;
import com.calvoria.ij.core.view.AdNative3Image;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;

/**
 * 插屏广告
 */
public final class InterstitialAd extends AInterstitial {

	/**
	 * Position IDs cached per type number by the getters. An empty value is looked up again on the
	 * next call, so a missing ID keeps being retried.
	 */
	private String posIdType1 = "";
	private String posIdType11 = "";
	private String posIdType12 = "";
	private String posIdType7 = "";
	/**
	 * When non-null, show() goes through the SDK interstitial; otherwise the container is shown in
	 * a dialog.
	 */
	private UnifiedInterstitialAD unifiedAd;
	private NativeADDataRef adDataRef;
	/**
	 * Hosts the container for the native and template paths; showDialog dismisses it and builds a
	 * new one on every call.
	 */
	private Dialog dialog;
	private NativeAD nativeAd;
	private NativeExpressAD nativeExpressAd;
	private NativeExpressADView nativeExpressView;

	/**
	 * Fields are assigned before a path is chosen because the loaders and every callback read
	 * activity, target, listener and isReport. Any exception from loading, including the one
	 * checkActivity throws, is logged here rather than propagated.
	 */
	public InterstitialAd(Activity activity, boolean autoShow, String target, ADListener listener) {

		try {
			releaseAds();
		} catch (Exception e) {
			NSLog.e("ad", "initInterstitial.destory", e);
		}

		this.activity = activity;
		this.autoShow = autoShow;
		this.listener = listener;
		this.target = target;
		// Captured once per instance; every ReportUtil call in this class checks it.
		this.isReport = ADShow.isRt(activity);

		try {
			// The native path is taken whenever a type-12 ID exists; the lookup also fills the
			// posIdType12 cache used by later report calls.
			String posId = getNativePosId(activity);
			if (posId != null && posId.length() > 0) {
				loadNativeAd();
			} else {
				loadExpressOrUnified();
			}
		} catch (Exception e) {
			NSLog.e("ad", "InterstitialAd.init", e);
		}
	}

	/** 创建关闭按钮 */
	private TextView createCloseButton(ViewGroup parentContainer) {
		// Builds a 30 dp round, translucent "╳" label pinned to the top-right with 2 dp margins
		// and adds it to parentContainer. onNativeAdLoaded builds the same label inline.
		TextView closeView = new TextView(activity);
		closeView.setTextColor(Color.WHITE);
		closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15); // 关闭大小
		closeView.setText("╳");// 关闭文字

		closeView.setGravity(Gravity.CENTER);

		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setShape(GradientDrawable.OVAL);
		// Black at alpha 0x4D, that is 77 of 255 or about 30 % opacity.
		gradientDrawable.setColor(Color.parseColor("#4D000000")); // 关闭颜色
		gradientDrawable.setCornerRadius(DeUtil.dip2px(activity, 15)); // 按钮圆角
		// setBackground exists only from API 16; older devices use the deprecated
		// setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			closeView.setBackground(gradientDrawable);
		} else {
			closeView.setBackgroundDrawable(gradientDrawable);
		}

		int size = DeUtil.dip2px(activity, 30); // 关闭尺寸
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
		lp.gravity = Gravity.RIGHT | Gravity.TOP;
		lp.topMargin = DeUtil.dip2px(activity, 2); // 关闭上边距
		lp.rightMargin = DeUtil.dip2px(activity, 2); // 关闭右边距
		parentContainer.addView(closeView, lp);
		return closeView;
	}

	/**
	 * 获取posID
	 *
	 * @param context 内容
	 * @return posID
	 */
	private String getPosId(Context context) {

		// Portrait prefers type 7 and landscape prefers type 1; if the preferred ID is empty, the
		// other type is fetched and returned when non-empty. Example: portrait, type 7 gives ""
		// and type 1 gives "X", so "X" is returned and cached in posIdType1. posIdType7 stays
		// empty, so the next portrait call repeats the type-7 lookup before falling back again.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (TextUtils.isEmpty(posIdType7)) {
				posIdType7 = ADShow.getInstance().getPOSID(context, 7, target, 1);
				if (TextUtils.isEmpty(posIdType7)) {
					NSLog.e("ad", "插屏ID空", new Exception("1->7-> null"));
					posIdType1 = ADShow.getInstance().getPOSID(context, 1, target, 1);
					if (TextUtils.isEmpty(posIdType1)) {
						NSLog.e("ad", "插屏ID空", new Exception("1->1-> null"));
					} else {
						return posIdType1;
					}
				}
			}

			// Reached with a cached type-7 ID, or with an empty value when both lookups came back
			// empty.
			return posIdType7;
		} else {
			if (TextUtils.isEmpty(posIdType1)) {
				posIdType1 = ADShow.getInstance().getPOSID(context, 1, target, 1);
				if (TextUtils.isEmpty(posIdType1)) {
					NSLog.e("ad", "插屏ID空", new Exception("1->1-> null"));
					posIdType7 = ADShow.getInstance().getPOSID(context, 7, target, 1);
					if (TextUtils.isEmpty(posIdType7)) {
						NSLog.e("ad", "插屏ID空", new Exception("1->7-> null"));
					} else {
						return posIdType7;
					}
				}
			}
			return posIdType1;
		}
	}

	/**
	 * Second and third stages of the cascade: template ad when a type-11 ID exists, otherwise the
	 * unified interstitial.
	 */
	private void loadExpressOrUnified() {
		String posId = getExpressPosId(activity);
		if (posId != null && posId.length() > 0) {
			loadExpressAd();
		} else {
			loadUnifiedAd();
		}
	}

	/** 当原生广告被加载成功时调用 */
	@SuppressWarnings("deprecation")
	private synchronized void onNativeAdLoaded(List<NativeADDataRef> adList) {
		// checkActivity throws if the activity is no longer valid; the outer catch then logs it
		// and the ad is dropped. An empty adList makes get(0) throw, which is caught and logged
		// the same way without any listener callback.
		try {
			checkActivity();
			if (isReport) // 上报成功
				ReportUtil.reportRequestSucc(activity, 1, 12, getNativePosId(activity));
			adDataRef = null;
			adDataRef = adList.get(0);
			// A null container means releaseAds ran after loadNativeAd created it. The listener
			// hears of it only while nativeAd is still set.
			if (container == null) {
				if (listener != null && nativeAd != null)
					listener.onError(new ADError(-1, "广告容器为null"));
				try {
					releaseAds();
				} catch (Exception e) {
					ThrowableExtension.printStackTrace(e);
				}
			} else {
				if (adDataRef != null) {
					NativeADDataRef finalNativeAD = adDataRef;
					ViewGroup appAdView = null;
					// The layout is chosen by pattern type: 3 uses the image list in a three-image
					// view; 1 or 2 shows the big image with the media view hidden; 4 puts the icon
					// URL into the single-image view. Any other type leaves appAdView null.
					if (finalNativeAD.getAdPatternType() == 3) {
						AdNative3Image adNative3Image = new AdNative3Image(activity);
						adNative3Image.setText(finalNativeAD.getDesc());
						adNative3Image.setTitle(finalNativeAD.getTitle());
						adNative3Image.setImages(finalNativeAD.getImgList());
						adNative3Image.setLogoImage(
							"http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
						// The action button is hidden in every layout; the whole ad view takes
						// clicks through AdClickListener instead.
						adNative3Image.buttonView.setVisibility(View.GONE);
						appAdView = adNative3Image;
					} else if (
						finalNativeAD.getAdPatternType() == 1 ||
							finalNativeAD.getAdPatternType() == 2
					) {
						AdNative2Image2Text adNative2Image2Text = new AdNative2Image2Text(activity);
						adNative2Image2Text.setTitle(finalNativeAD.getTitle());
						adNative2Image2Text.setText(finalNativeAD.getDesc());
						adNative2Image2Text.setBigImage(finalNativeAD.getImgUrl());
						adNative2Image2Text.setLogoImage(
							"http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");

						adNative2Image2Text.mediaView.setVisibility(View.GONE);
						adNative2Image2Text.imageView.setVisibility(View.VISIBLE);

						adNative2Image2Text.buttonView.setVisibility(View.GONE);
						appAdView = adNative2Image2Text;
					} else if (finalNativeAD.getAdPatternType() == 4) {
						AdNative1Image2Text adNative1Image2Text = new AdNative1Image2Text(activity);
						adNative1Image2Text.setBigImage(finalNativeAD.getIconUrl());
						adNative1Image2Text.setLogoImage(
							"http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
						adNative1Image2Text.setTitle(finalNativeAD.getTitle());
						adNative1Image2Text.setText(finalNativeAD.getDesc());
						adNative1Image2Text.buttonView.setVisibility(View.GONE);
						appAdView = adNative1Image2Text;
					}

					if (appAdView != null) {
						// Clears views left from a previous load so the container holds exactly
						// one ad.
						if (container != null && container.getChildCount() > 0) {
							container.removeAllViews();
						}

						TextView closeView = new TextView(activity);
						closeView.setTextColor(Color.WHITE);
						closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15); // 关闭大小
						closeView.setText("╳");// 关闭文字

						closeView.setGravity(Gravity.CENTER);

						GradientDrawable gradientDrawable = new GradientDrawable();
						gradientDrawable.setShape(GradientDrawable.OVAL);
						gradientDrawable.setColor(Color.parseColor("#4D000000")); // 关闭颜色
						gradientDrawable.setCornerRadius(DeUtil.dip2px(activity, 15)); // 按钮圆角
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							closeView.setBackground(gradientDrawable);
						} else {
							closeView.setBackgroundDrawable(gradientDrawable);
						}

						int size = DeUtil.dip2px(activity, 30); // 关闭尺寸
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
						lp.gravity = Gravity.RIGHT | Gravity.TOP;
						lp.topMargin = DeUtil.dip2px(activity, 2); // 关闭上边距
						lp.rightMargin = DeUtil.dip2px(activity, 2); // 关闭右边距
						// The label is added to the ad view itself, so it sits at the ad's
						// top-right corner, not the dialog's.
						appAdView.addView(closeView, lp);

						// Closing notifies the listener and then runs releaseAds, which dismisses
						// the dialog.
						closeView.setOnClickListener(new CloseClickListener(appAdView, finalNativeAD));
						// Width comes from buildAdSize, so the native layout uses the same width
						// as the template ad.
						ViewGroup.LayoutParams buildParkLayout = buildLayoutParams();
						container.addView(appAdView, buildParkLayout);
						appAdView.setBackgroundResource(android.R.color.white);

						// 作为Native广告，要把 广告View 注册到 SDK
						finalNativeAD.onExposured(appAdView);
						appAdView.setOnClickListener(new AdClickListener(finalNativeAD));
						// Without autoShow the caller must call show() or showAsPopupWindow() to
						// open the dialog.
						if (autoShow) {
							show();
						}
					} else {
						NSLog.i("ad", "不支持的原生广告模板类型：" + finalNativeAD.getAdPatternType());
					}
				}

				// onSuccess fires for any non-null first item, including an unsupported pattern
				// type that added nothing to the container.
				if (listener != null && nativeAd != null)
					listener.onSuccess();
			}
		} catch (Exception e) {
			NSLog.e("ad", "addAd", e);
		}
	}

	/**
	 * 获取APPID
	 *
	 * @param context 内容
	 * @return appID
	 */
	private String getAppId2(Context context) {
		// Returns the app ID that matches the type getPosId chose. Portrait tries type 7 and falls
		// back to type 1. Landscape uses type 1 when posIdType1 is non-empty, else type 7, so
		// getPosId must run first. Example: landscape with posIdType1 = "" gives getAppId(context,
		// 7, …).
		String appId;
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			String appIdType7 = ADShow.getInstance().getAppId(context, 7, target, 1);
			if (TextUtils.isEmpty(appIdType7)) {
				appId = ADShow.getInstance().getAppId(context, 1, target, 1);
			} else {
				appId = appIdType7;
			}
		} else {
			appId = ADShow.getInstance().getAppId(context, TextUtils.isEmpty(posIdType1) ? 7 : 1, target, 1);
		}

		return appId;
	}

	/** 加载统一插屏广告 */
	private void loadUnifiedAd() {
		// releaseAds nulls the container, so on this path show() always goes through unifiedAd.
		releaseAds();
		nativeExpressAd = null;
		checkActivity();
		String posId = getPosId(activity);
		// An empty ID with a listener reports an error and stops here.
		if (TsUtil.isEmpty(posId) && listener != null) {
			listener.onError(new ADError(-1, "无普通广告位"));
		} else {
			// getAppId2 is evaluated after getPosId above, so in landscape it sees posIdType1
			// already filled.
			unifiedAd = new UnifiedInterstitialAD(activity, getAppId2(activity), posId, new UnifiedListener());
			if (isReport)
				ReportUtil.reportRequest(activity, 1, 1, posId);
			// new Handler() binds to the calling thread's looper. The load runs 100 ms later and
			// is skipped if a releaseAds in between nulled unifiedAd.
			new Handler().postDelayed(
				new Runnable() {
					@Override
					public void run() {
						if (unifiedAd != null)
							unifiedAd.loadAD();
					}
				},
				100
			);
		}
	}

	/**
	 * 获取posID
	 *
	 * @param context 内容
	 * @return posID
	 */
	private String getExpressPosId(Context context) {
		// Lazily cached. Report calls use this same getter to read the ID again, which re-queries
		// while the ID is still empty.
		if (TextUtils.isEmpty(posIdType11)) {
			posIdType11 = ADShow.getInstance().getPOSID(context, 11, target, 1);
			if (TextUtils.isEmpty(posIdType11)) {
				NSLog.i("ad", "插屏ID空 1->11-> null");
			}
		}
		return posIdType11;
	}

	/** 加载原生模板广告 */
	private void loadExpressAd() {
		// releaseAds nulls the container, so a fresh FrameLayout is always created below; it is
		// attached to a window only later, by setContentView in showDialog.
		releaseAds();
		unifiedAd = null;
		checkActivity();
		if (container == null) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
			);
			lp.gravity = Gravity.CENTER;
			container = new FrameLayout(activity);
		}
		String posId = getExpressPosId(activity);
		// The app ID is fetched for type 11 to match the type-11 position ID.
		nativeExpressAd = new NativeExpressAD(
			activity,
			buildAdSize(),
			ADShow.getInstance().getAppId(activity, 11, target, 1),
			posId,
			new NativeExpressAD.NativeExpressADListener() {
				@Override
				public void onADLoaded(List<NativeExpressADView> list) {

					// Posting to the main looper keeps view changes and listener calls on the main
					// thread whatever thread the SDK calls from.
					new Handler(Looper.getMainLooper()).post(
						new Runnable() {
							@Override
							public void run() {
								// A null or empty list is treated like no ad and falls back to the
								// unified interstitial.
								if (list != null && list.size() != 0) {
									if (isReport) // 上报成功
										ReportUtil.reportRequestSucc(
											activity,
											1,
											11,
											getExpressPosId(activity)
										);
									nativeExpressView = list.get(0);
									// Render is requested before the view is attached; a render
									// failure arrives in onRenderFail, whose fallback runs
									// releaseAds and drops this view.
									nativeExpressView.render();
									// A null container means the ad was released while loading;
									// the view is then not attached, but onSuccess below still
									// fires.
									if (container != null) {
										if (container.getChildCount() > 0) {
											container.removeAllViews();
										}

										container.addView(nativeExpressView);

										if (autoShow) {
											InterstitialAd.this.show();
										}
									}

									if (listener != null) {
										listener.onSuccess();
									}
								} else {
									new Handler().post(
										new Runnable() {
											@Override
											public void run() {
												try {
													loadUnifiedAd();
												} catch (Exception e) {
													ThrowableExtension.printStackTrace(e);
												}
											}
										}
									);
								}
							}
						}
					);
				}

				@Override
				public void onRenderFail(NativeExpressADView nativeExpressADView) {
					// Falls back to the unified interstitial, which releases this template ad
					// first.
					NSLog.i("ad", "原生模板渲染失败，取原生interstitial");

					new Handler(Looper.getMainLooper()).post(
						new Runnable() {
							@Override
							public void run() {
								try {
									loadUnifiedAd();
								} catch (Exception e) {
									ThrowableExtension.printStackTrace(e);
								}
							}
						}
					);
				}

				@Override
				public void onRenderSuccess(NativeExpressADView nativeExpressADView) {}

				@Override
				public void onADExposure(NativeExpressADView nativeExpressADView) {}

				@Override
				public void onADClicked(NativeExpressADView nativeExpressADView) {
					if (isReport) {
						ReportUtil.reportClick(activity, 1, 11, getExpressPosId(activity));
					}
				}

				@Override
				public void onADClosed(NativeExpressADView nativeExpressADView) {
					// Notifies the listener before teardown, so listener code runs while the
					// dialog is still present.
					new Handler(Looper.getMainLooper()).post(
						new Runnable() {
							@Override
							public void run() {
								if (listener != null && activity != null) {
									listener.onClose();
								}
								try {
									releaseAds();
								} catch (Exception e) {
									ThrowableExtension.printStackTrace(e);
								}
							}
						}
					);
				}

				@Override
				public void onADLeftApplication(NativeExpressADView nativeExpressADView) {}

				@Override
				public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {}

				@Override
				public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {}

				@Override
				public void onNoAD(AdError adError) {
					// The listener is not told here; the unified path that follows reports its own
					// success or error.
					NSLog.i("ad", "没有原生模板，取原生interstitial");
					if (isReport) {
						ReportUtil.reportRequestError(
							activity,
							1,
							11,
							getExpressPosId(activity),
							adError.getErrorMsg()
						);
					}
					new Handler(Looper.getMainLooper()).post(
						new Runnable() {
							@Override
							public void run() {
								try {
									loadUnifiedAd();
								} catch (Exception e) {
									ThrowableExtension.printStackTrace(e);
								}
							}
						}
					);
				}
			}
		);
		// Videos autoplay with sound, since muted is false.
		nativeExpressAd.setVideoOption(
			new VideoOption.Builder()
				.setAutoPlayPolicy(0)
				.setAutoPlayMuted(false)
				.build()
		);
		nativeExpressAd.setDownAPPConfirmPolicy(
			DownAPPConfirmPolicy.Default
		); // 使用SDK的下载二次确认弹窗功能
		// The request report is sent before the delayed load, so it is counted even if releaseAds
		// cancels the load.
		if (isReport)
			ReportUtil.reportRequest(activity, 1, 11, posId);
		// nativeExpressAd is checked again inside because a releaseAds during the 100 ms delay
		// may already have cleared it.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (nativeExpressAd != null)
					nativeExpressAd.loadAD(1); // 拉取广告个数为1
			}
		}, 100);
	}

	/**
	 * 获取posID
	 *
	 * @param context 内容
	 * @return posID
	 */
	private String getNativePosId(Context context) {
		// Lazily cached like getExpressPosId; an empty result is fetched again on every call.
		if (TextUtils.isEmpty(posIdType12)) {
			posIdType12 = ADShow.getInstance().getPOSID(context, 12, target, 1);
			if (TextUtils.isEmpty(posIdType12)) {
				NSLog.i("ad", "插屏ID空 1->12-> null");
			}
		}
		return posIdType12;
	}

	/** 加载native广告 */
	private void loadNativeAd() {
		// releaseAds runs before checkActivity, so an invalid activity leaves nothing loaded, and
		// checkActivity throws before any SDK object is created.
		releaseAds();
		checkActivity();
		if (container == null) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
			);
			lp.gravity = Gravity.CENTER;
			container = new FrameLayout(activity);
		}
		String posId = getNativePosId(activity);
		nativeAd = new NativeAD(
			activity,
			ADShow.getInstance().getAppId(activity, 12, target, 1),
			posId,
			new NativeListener()
		);
		// 加载1条广告
		if (isReport)
			ReportUtil.reportRequest(activity, 1, 12, getNativePosId(activity));
		// Same 100 ms delayed load as the other paths; a nulled nativeAd cancels it.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (nativeAd != null)
					nativeAd.loadAD(1);
			}
		}, 100);
	}

	/** 根据屏幕方向和设备尺寸，设置广告的区域 */
	private ADSize buildAdSize() {
		// Width in dp is heightPixels in landscape and widthPixels in portrait, divided by density
		// and rounded, then reduced by 30. Example: portrait, 1080 px wide at density 3.0, gives
		// 360 dp, so ADSize(330, -2). Without an activity, or with another orientation, the result
		// is 340 − 30 = 310.
		final int DEFAULT_WIDTH = 340; // 默认宽度，单位dp
		final int AUTO_HEIGHT = -2;
		int adWidth = DEFAULT_WIDTH;
		if (activity != null) {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int orientation = activity.getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// 横屏时，处理逻辑...
				adWidth = (int) ((metrics.heightPixels / metrics.density) + 0.5f);
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				// 竖屏时，处理逻辑...
				adWidth = (int) ((metrics.widthPixels / metrics.density) + 0.5f);
			}
		}
		return new ADSize(adWidth - 30, AUTO_HEIGHT);
	}

	/** 根据广告尺寸，设置布局参数 */
	private ViewGroup.LayoutParams buildLayoutParams() {
		final int FULL_WIDTH = -1; // 全屏宽共通的常量
		final int AUTO_HEIGHT = -2;
		int adWidth = buildAdSize().getWidth();
		ViewGroup.LayoutParams rlp = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		if (adWidth == FULL_WIDTH) {
			rlp.width = ViewGroup.LayoutParams.MATCH_PARENT; // 全屏宽时，layout尺寸设置MATCH_PARENT
		} else if (adWidth == AUTO_HEIGHT) { // 视图宽度设置为WRAP_CONTENT
			rlp.width = ViewGroup.LayoutParams.WRAP_CONTENT; // 此时视图的尺寸设置为WRAP_CONTENT
		} else if (adWidth > 0) {
			rlp.width = DeUtil.dip2px(activity, adWidth);
		}
		rlp.height = ViewGroup.LayoutParams.WRAP_CONTENT; // 高度，和广告尺寸比例适配
		return rlp;
	}

	/**
	 * 显示插屏广告
	 */
	private void showDialog() {
		// Precondition: container is non-null, which show() and showAsPopupWindow() check before
		// calling.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		// A view can have only one parent, so the container is detached first; setContentView
		// would otherwise throw IllegalStateException.
		if (container.getParent() instanceof ViewGroup) {
			((ViewGroup) container.getParent()).removeView(container);
		}

		dialog = new Dialog(activity);
		// Back and outside touches do nothing, so the dialog ends only through the native close
		// label or the template ad's close callback, both of which call releaseAds.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.show();
		dialog.setContentView(container); // 自定义内容

		// dialog背景半透明
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Dims the activity behind the dialog to 50 %; older APIs set dimAmount and the dim
			// flag on the window attributes.
			dialog.getWindow().setDimAmount(0.5f);
		} else {
			android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.dimAmount = 0.5f;
			dialog.getWindow().setAttributes(lp);
			dialog
				.getWindow()
				.addFlags(
					android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND
				);
		}
		// A transparent window background leaves only the ad's own bounds visible.
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		if (isReport) {
			// nativeAd is null on the template path, so exposure is reported for type 12 or type
			// 11 by which loader ran.
			if (nativeAd != null) {
				ReportUtil.reportExposured(activity, 2, 12, getNativePosId(activity));
			} else {
				ReportUtil.reportExposured(activity, 2, 11, getExpressPosId(activity));
			}
		}
	}

	/** 释放广告实例 */
	private void releaseAds() {
		// Central teardown, run before every load, on every close and from closeAd. Destroying and
		// nulling the SDK objects makes pending delayed loads and later callbacks find null and
		// skip their work.
		if (unifiedAd != null) {
			unifiedAd.destroy();
			unifiedAd = null;
		}

		if (nativeExpressView != null) {
			nativeExpressView.destroy();
		}

		adDataRef = null;

		// With the container nulled, show() does nothing afterwards unless a new load sets
		// unifiedAd or a container.
		if (container != null) {
			container.removeAllViews();
			container = null;
		}

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
		nativeExpressAd = null;
		nativeAd = null;
	}

	/** 检查状态 */
	private void checkActivity() {
		// Notifies the listener and logs, then throws a checked Exception without declaring it.
		// Each caller's catch (Exception) ends the current load there.
		if (!TsUtil.isValidActivity(activity)) {
			if (listener != null)
				listener.onError(new ADError(-1, "Activity is not running"));
			Exception e = new Exception("Activity is not running");
			NSLog.e("ad", "adinterstitial.precondition", e);
			throw sneakyThrow(e);
		}
	}

	/** 抛出受检异常而无需在方法签名中声明 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	@Override
	public void closeAd() {

		try {
			releaseAds();
		} catch (Exception e) {
			NSLog.e("ad", "closeAd", e);
		}
	}

	@Override
	public void loadAd() {

		try {
			releaseAds();
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		try {
			checkActivity();
			String posId = getNativePosId(activity);
			if (posId != null && posId.length() > 0) {
				loadNativeAd();
			} else {
				loadExpressOrUnified();
			}
		} catch (Exception e) {
			NSLog.e("ad", "AInterstitial.loadAd", e);
		}
	}

	@Override
	public void show() {
		// A null or finishing activity uses the no-argument SDK overload. If neither unifiedAd nor
		// a container exists, for example after a close, nothing is shown.
		if (unifiedAd != null) {
			if (activity == null || activity.isFinishing()) {
				unifiedAd.show();
			} else {
				unifiedAd.show(activity);
			}
			if (isReport) {
				ReportUtil.reportExposured(activity, 2, 1, getPosId(activity));
			}
		} else if (container != null) {
			showDialog();
		}
	}

	@Override
	public void showAsPopupWindow() {
		// Same choice as show(), using the SDK's popup-window display instead of the full
		// interstitial.
		if (unifiedAd != null) {
			if (activity == null || activity.isFinishing()) {
				unifiedAd.showAsPopupWindow();
			} else {
				unifiedAd.showAsPopupWindow(activity);
			}

			if (isReport) {
				ReportUtil.reportExposured(activity, 2, 1, getPosId(activity));
			}
		} else if (container != null) {
			showDialog();
		}
	}

	/**
	 * Forwards clicks on the native ad view to its data ref so the SDK handles them, then reports
	 * a type-12 click.
	 */
	final class AdClickListener implements View.OnClickListener {

		private NativeADDataRef dataRef;

		private AdClickListener(NativeADDataRef dataRef) {

			this.dataRef = dataRef;
		}

		@Override
		public void onClick(View v) {
			if (dataRef != null)
				dataRef.onClicked(v);

			if (isReport) {
				ReportUtil.reportClick(activity, 1, 12, getNativePosId(activity));
			}
		}
	}

	/**
	 * Close handler for the native dialog's "╳" label.
	 */
	final class CloseClickListener implements View.OnClickListener {

		private ViewGroup group;
		private NativeADDataRef dataRef;
		private boolean clicked;

		private CloseClickListener(ViewGroup group, NativeADDataRef dataRef) {

			this.group = group;
			this.dataRef = dataRef;
		}

		@Override
		public void onClick(final View view) {

			// If releaseAds throws partway, the second attempt resumes with the fields already
			// cleared by the first.
			if (listener != null)
				listener.onClose();
			try {
				releaseAds();
			} catch (Exception e) {
				NSLog.e("ad", "adnativecustom.closedClick", e);
				try {
					releaseAds();
				} catch (Exception e1) {
					ThrowableExtension.printStackTrace(e1);
				}
			}
		}
	}

	/**
	 * First-stage callbacks. Both failure callbacks report the error and move on to the template
	 * or unified stage on the main looper.
	 */
	final class NativeListener implements NativeAD.NativeAdListener {

		@Override
		public void onADLoaded(List<NativeADDataRef> list) {
			onNativeAdLoaded(list);
		}

		@Override
		public void onNoAD(AdError adError) {
			// The listener gets an error only if the fallback itself throws, for example from
			// checkActivity.
			NSLog.i("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板");
			if (isReport)
				ReportUtil.reportRequestError(
					activity,
					1,
					12,
					getNativePosId(activity),
					adError.getErrorMsg()
				);

			new android.os.Handler(Looper.getMainLooper()).post(
				new Runnable() {
					@Override
					public void run() {
						try {
							loadExpressOrUnified();
						} catch (Exception e) {
							ThrowableExtension.printStackTrace(e);
							NSLog.e(
								"ad",
								"adinterstitial.onNoAD无原生自渲染，取原生模板发生错误",
								e
							);
							if (listener != null) {
								listener.onError(
									new ADError(adError.getErrorCode(), adError.getErrorMsg())
								);
							}
						}
					}
				}
			);
		}

		@Override
		public void onADStatusChanged(NativeADDataRef nativeADDataRef) {
			// 处理广告状态变化
			if (!nativeADDataRef.isAPP() || nativeADDataRef.getAPPStatus() != 4) {
				NSLog.d("ad", TsUtil.getNativeADSts(nativeADDataRef));
			}
		}

		@Override
		public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
			// Handled exactly like onNoAD: report, then fall back to the next stage.
			NSLog.i("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板");
			if (isReport)
				ReportUtil.reportRequestError(
					activity,
					1,
					12,
					getNativePosId(activity),
					adError.getErrorMsg()
				);

			new android.os.Handler(Looper.getMainLooper()).post(
				new Runnable() {
					@Override
					public void run() {
						try {
							loadExpressOrUnified();
						} catch (Exception e) {
							ThrowableExtension.printStackTrace(e);
							NSLog.e(
								"ad",
								"adinterstitial.onNoAD无原生自渲染，取原生模板发生错误",
								e
							);
							if (listener != null) {
								listener.onError(
									new ADError(adError.getErrorCode(), adError.getErrorMsg())
								);
							}
						}
					}
				}
			);
		}
	}

	/**
	 * Callbacks for the unified interstitial, the last stage. Its no-ad callback goes straight to
	 * the listener because no further fallback exists.
	 */
	final class UnifiedListener implements UnifiedInterstitialADListener {

		@Override
		public void onADReceive() {

			if (isReport) {
				ReportUtil.reportRequestSucc(activity, 1, 1, getPosId(activity));
			}
			// With autoShow this path opens the popup-window style at once; without it the caller
			// picks show() or showAsPopupWindow().
			if (autoShow) {
				if (unifiedAd != null) {
					if (activity == null || activity.isFinishing()) {
						unifiedAd.showAsPopupWindow();
					} else {
						unifiedAd.showAsPopupWindow(activity);
					}
				}
			}
			// onSuccess is skipped when unifiedAd was released while the ad was loading.
			if (listener != null && unifiedAd != null)
				listener.onSuccess();
		}

		@Override
		public void onNoAD(AdError adError) {
			// As the final stage, the SDK's code and message are passed to the listener unchanged.
			if (listener != null) {
				listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
			}
			if (isReport) {
				ReportUtil.reportRequestError(
					activity,
					1,
					1,
					getPosId(activity),
					adError.getErrorMsg()
				);
			}
			NSLog.e(
				"ad",
				"adinterstitial.onNoAD",
				new Exception(adError.getErrorCode() + "," + adError.getErrorMsg())
			);
		}

		@Override
		public void onADOpened() {}

		@Override
		public void onADExposure() {}

		@Override
		public void onADClicked() {
			if (isReport) {
				ReportUtil.reportClick(activity, 1, 1, getPosId(activity));
			}
		}

		@Override
		public void onADLeftApplication() {}

		@Override
		public void onADClosed() {
			// Notifies the listener, then drops the SDK object so a later show() does nothing
			// until loadAd runs again.
			if (listener != null) {
				listener.onClose();
			}
			try {
				releaseAds();
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		}

	}

}
