/*
 * Shows a full-screen native media ad that onCreate looks up in the ADShow registry under the
 * intent's "key" extra, and reports the outcome to the listener stored with it. onStart builds the
 * ad view once, chosen by pattern type. It moves that view's countdown and close button into the
 * root layout and adds a volume toggle. For app ads it also adds a bottom card that appears 3
 * seconds after playback starts. A video ad plays at once if already loaded; otherwise it is
 * preloaded and played when a broadcast whose action equals the key arrives without an "appstatus"
 * extra. Lifecycle callbacks forward stop, resume, configuration and destroy to the ad data, and
 * onDestroy drops the registry entry and unregisters the receiver.
 */
package com.calvoria.ij.h.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeMediaPasterListener;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.ResoureExchange;
import com.calvoria.ij.h.util.RewardNativeWrap;
import com.calvoria.ij.h.util.TsUtil;
import com.calvoria.ij.h.widget.RoundRelativeLayout;
import com.qq.e.ads.nativ.NativeMediaADData;

public class AdVideoActivity extends Activity {

	private final String tag = AdVideoActivity.class.getSimpleName();

	private RelativeLayout contentLayout;
	/**
	 * Read from the intent in onCreate and used three ways: as the registry lookup key, as the
	 * only action the status receiver listens for, and as the entry removed in onDestroy.
	 */
	private String adKey;
	
	/**
	 * Null when the registry had no entry, and set back to null by releaseAd; every lifecycle
	 * callback checks it before use.
	 */
	private NativeMediaADData adData;
	
	/**
	 * Built once in onStart; it stays null when the pattern type is not 1, 2 or 3, and playVideo
	 * then fails with an error.
	 */
	private AdNativePasterView pasterView = null;
	private ADRewardListener rewardListener;
	private RelativeLayout controlLayout;
	private TextView volumeButton;
	// 音量标识
	private boolean volumeOn = true;
	private ImageView volumeIcon;

	// 视频播放完成
	private boolean playCompleted = false;
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver statusReceiver;
	private TextView downloadButton;
	/**
	 * Stays null for non-app ads or when createAdLayout throws, so the delayed reveal in
	 * onPlayStart checks it.
	 */
	private RoundRelativeLayout adLayout;

	/**
	 * Resolves an id resource by name; it throws when the name is unknown, which aborts
	 * createAdLayout.
	 */
	private int findIdByName(String name) throws IllegalAccessException, NoSuchFieldException {
		return ResoureExchange.getInstance(this).getIdId(name);
	}

	/**
	 * Builds the bottom app card: icon on the left, download button on the right, and title and
	 * description between them. The title and description are positioned by RelativeLayout rules
	 * that reference the ids set on the icon, button and title. It needs contentLayout and adData
	 * to be set first.
	 */
	private void createAdLayout() throws IllegalAccessException, NoSuchFieldException {
		RoundRelativeLayout m_adLayout = new RoundRelativeLayout(this);

		m_adLayout.setBackgroundColor(Color.parseColor("#ccffffff"));
		ImageView m_ivLog = new ImageView(this);
		m_ivLog.setScaleType(ImageView.ScaleType.FIT_XY);
		m_ivLog.setId(findIdByName("n1_t2_img"));
		int m = dip2px(this, 15);
		int wh = dip2px(this, 64);

		RelativeLayout.LayoutParams ivLayout = new RelativeLayout.LayoutParams(wh, wh);
		ivLayout.setMargins(m, m, dip2px(this, 10), m);
		ivLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		ivLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		m_adLayout.addView(m_ivLog, ivLayout);

		downloadButton = new TextView(this);
		downloadButton.setId(findIdByName("n1_t2_btn"));
		downloadButton.setTextColor(Color.WHITE);
		downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		downloadButton.setText("下载");
		downloadButton.setGravity(Gravity.CENTER);
		// setBackground exists from API 16; older devices take the deprecated setter with the same
		// drawable.
		if (Build.VERSION.SDK_INT >= 16) {
			downloadButton.setBackground(createButtonBackground());
		} else {
			downloadButton.setBackgroundDrawable(createButtonBackground());
		}

		RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(dip2px(this, 70), dip2px(this, 30));
		btnLayoutParams.setMargins(0, 0, dip2px(this, 10), 0);
		btnLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		m_adLayout.addView(downloadButton, btnLayoutParams);

		TextView title = new TextView(this);
		title.setText(adData.getTitle());
		title.setId(findIdByName("n1_t2_title"));
		title.setTextColor(Color.BLACK);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		title.setMaxLines(1);
		title.setEllipsize(TextUtils.TruncateAt.END);
		RelativeLayout.LayoutParams reTitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		reTitle.addRule(RelativeLayout.ALIGN_TOP, findIdByName("n1_t2_img"));
		reTitle.addRule(RelativeLayout.RIGHT_OF, findIdByName("n1_t2_img"));
		reTitle.addRule(RelativeLayout.LEFT_OF, findIdByName("n1_t2_btn"));
		reTitle.setMargins(0, 0, 0, 0);
		m_adLayout.addView(title, reTitle);

		TextView desc = new TextView(this);
		desc.setText(adData.getDesc());
		desc.setId(findIdByName("n1_t2_desc"));
		desc.setTextColor(Color.BLACK);
		desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		desc.setMaxLines(2);
		desc.setEllipsize(TextUtils.TruncateAt.END);
		RelativeLayout.LayoutParams reDesc = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		reDesc.addRule(RelativeLayout.ALIGN_LEFT, findIdByName("n1_t2_title"));
		reDesc.addRule(RelativeLayout.ALIGN_BOTTOM, findIdByName("n1_t2_img"));
		reDesc.addRule(RelativeLayout.LEFT_OF, findIdByName("n1_t2_btn"));
		reDesc.setMargins(0, 0, 0, dip2px(this, 2));
		m_adLayout.addView(desc, reDesc);

		adLayout = m_adLayout;
		
		// Fallback width in raw pixels, kept when the orientation is neither landscape (2) nor
		// portrait (1).
		int w = 340;
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int ver = getResources().getConfiguration().orientation;
		if(ver == 2){
			w = metric.heightPixels;
		}else if(ver == 1){
			w = metric.widthPixels;
		}
		// Card size is the chosen width minus two margins by icon height plus two margins; at
		// density 2 on a 1080 px portrait screen, m = 30 and wh = 128, giving 1020 x 188 px.
		RelativeLayout.LayoutParams aparams = new RelativeLayout.LayoutParams(w-m*2, wh+m*2);
		aparams.setMargins(0, 0, m, m);
		aparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		aparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		contentLayout.addView(adLayout, aparams);
		
		// Hidden until onPlayStart's delayed runnable shows it.
		adLayout.setVisibility(View.INVISIBLE);
		adLayout.setClickable(true);
		adLayout.setOnClickListener(new AdClick(adData));
		
		AQuery aQuery = new AQuery(this);
		try {
			// An icon load failure is only printed, so the card still appears, just without an
			// icon.
			aQuery.find(findIdByName("n1_t2_img")).image(adData.getIconUrl(), false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 绑定媒体视图并播放视频
	 */
	private void playVideo() {
		// Reached when no view was built for the pattern type; the listener gets error -1 and the
		// activity closes.
		if (pasterView == null) {
			if (rewardListener != null) {
				rewardListener.onError(new ADError(-1, "播放视频失败"));
			}
			this.finish();
		} else {
			volumeButton.setVisibility(View.VISIBLE);
			// Reset before binding so that onResume resumes the new playback.
			playCompleted = false;
			pasterView.bindMediaView(adData, true, true, false, new ADNativeMediaPasterListener() {

				@Override
				public void onPlayStop() {
					
				}

				@Override
				public void onPlayStart() {
					// Skipped when the card is missing or already visible; otherwise the card is
					// shown 3000 ms after playback begins.
					if (adLayout != null && adLayout.getVisibility() != View.VISIBLE) {
						Handler h = new Handler();
						Runnable r = new Runnable() {
							@Override
							public void run() {
								// Checked again because the runnable runs on the main thread 3
								// seconds later.
								if (adLayout != null) {
									adLayout.setVisibility(View.VISIBLE);
								}
							}
						};
						h.postDelayed(r, 3000);
					}
				}

				@Override
				public void onError(ADError error) {
					if (rewardListener != null) {
						rewardListener.onError(error);
					}
				}

				@Override
				public void onClose() {
				}

				@Override
				public void onSuccess() {
				}

				@Override
				public void onPlayError(ADError adError) {
					if (rewardListener != null) {
						rewardListener.onError(adError);
					}
				}

				// Completion is the only path in this class that grants the reward; setting
				// playCompleted keeps onResume from resuming the finished video.
				@Override
				public void onPlayComplete() {
					if (rewardListener != null) {
						rewardListener.onReward();
					}
					playCompleted = true;
				}
			});
		}
	}
	
	/**
	 * Listens on the adKey action. An intent without "appstatus" means the video is ready and
	 * starts playback; with it, the status code (default 0) is turned into download-button text by
	 * TsUtil.
	 */
	class VideoLoadedBroadcast extends BroadcastReceiver {

		public void onReceive(Context paramContext, Intent paramIntent) {
			if (paramIntent == null || !paramIntent.hasExtra("appstatus")) {
				playVideo();
			}else{
				int stsCode = paramIntent.getIntExtra(
						"appstatus", 0);
				if(downloadButton != null){
					downloadButton.setText(TsUtil.getNativeADSts(stsCode));
				}
			}
		}
	}
	
	/**
	 * Destroys the ad data at most once, logging any exception from destroy, then finishes.
	 * Because adData is null afterwards, onDestroy skips a second destroy.
	 */
	private synchronized void releaseAd(){
		if (adData != null) {
			try{
				adData.destroy();
			}catch (Exception e) {
				NSLog.e(tag, "destroy", e);
			}
			adData = null;
		}
		finish();
	}

	/**
	 * 下载按钮圆角背景
	 */
	private GradientDrawable createButtonBackground() {
		GradientDrawable buttonDrawable = new GradientDrawable();
		buttonDrawable.setShape(GradientDrawable.RECTANGLE);
		buttonDrawable.setColor(Color.parseColor("#ff097fff"));
		buttonDrawable.setCornerRadius(dip2px(this, 15));
		return buttonDrawable;
	}

	/**
	 * Left empty, so the back key does nothing; the ad closes through the close button, an error
	 * or a missing view.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Forwards taps to the ad data captured at construction, passing the tapped view.
	 */
	class AdClick implements View.OnClickListener {
		private NativeMediaADData adData;
		private AdClick(NativeMediaADData adData) {
			this.adData = adData;
		}

		@Override
		public void onClick(View v) {
			if (adData != null) {
				adData.onClicked(v);
			}
		}
	}

	/**
	 * Reports onClose to the reward listener before releasing the ad and finishing.
	 */
	class ClosedClick implements View.OnClickListener {
		private ViewGroup container;
		private NativeMediaADData adData;

		private ClosedClick(ViewGroup container, NativeMediaADData adData) {
			this.container = container;
			this.adData = adData;
		}

		@Override
		public void onClick(View view) {
			if (rewardListener != null) {
				rewardListener.onClose();
			}
			releaseAd();
		}
	}

	/**
	 * Forwards the new configuration to the ad data before the framework handles it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(tag, "onConfigurationChanged");
		if (adData != null) {
			adData.onConfigurationChanged(newConfig);
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 *调用dip2px方法将点转换为像素点 
	 */
	protected static int dip2px(Context context, float dpValue) {
		// Rounds to the nearest pixel by adding 0.5 before truncating; for example, 15 dp at
		// density 1.5 gives 22.5 + 0.5 = 23.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Throws when no drawable has that name; the volume code catches this and falls back to text
	 * labels.
	 */
	protected int getDrawableId(String name) throws IllegalAccessException, NoSuchFieldException {
		return ResoureExchange.getInstance(this).getDrawableId(name);
	}
	
	/**
	 * 音量按钮圆角背景
	 */
	protected GradientDrawable getRoundDrawable() {
		GradientDrawable mGroupDrawable = new GradientDrawable();
		mGroupDrawable.setShape(GradientDrawable.RECTANGLE);
		mGroupDrawable.setColor(Color.parseColor("#80000000"));
		// A 45 dp radius gives the 40 x 30 dp volume button fully rounded ends.
		mGroupDrawable.setCornerRadius(dip2px(this, 45));
		return mGroupDrawable;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features cannot be requested once content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		contentLayout = new RelativeLayout(this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		contentLayout.setBackgroundColor(Color.parseColor("#000000"));
		setContentView(contentLayout, layoutParams);
		
		adKey = this.getIntent().getStringExtra("key");
		// Without an entry, adData and rewardListener stay null and onStart finishes the activity.
		Object obj = ADShow.getInstance().gRNM(adKey);
		if(obj != null){
			RewardNativeWrap rnw = (RewardNativeWrap) obj;
			adData = rnw.adData;
			rewardListener = rnw.listener;
		}

		statusReceiver = new VideoLoadedBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction(adKey);
		// RECEIVER_NOT_EXPORTED exists from API 33 and limits delivery to broadcasts from this
		// app.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(statusReceiver, filter);
		}
	}
	
	@Override
	protected void onDestroy() {
		Log.i(tag, "onDestroy");
		// Removes the registry entry so the wrapper is not kept after the activity ends.
		ADShow.getInstance().rRNM(adKey);
		if (adData != null) {
			adData.destroy();
		}
		
		if(statusReceiver != null){
			unregisterReceiver(statusReceiver);
			
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (adData != null) {
			// Stops playback while the activity is not in the foreground.
			adData.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// A completed video is not resumed, so returning to the activity does not replay it.
		if (adData != null && !playCompleted) {
			adData.resume();
		}
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The activity finishes first, and the listener then gets error -1.
		if (adData == null) {
			this.finish();
			if (rewardListener != null) {
				rewardListener.onError(new ADError(-1, "无视频数据"));
			}
		} else {

			// onStart runs again whenever the activity returns from the background; this guard
			// builds the views and records the exposure only once.
			if (pasterView == null) {
				// 3: 三图广告
				if (adData.getAdPatternType() == 3) {
					final AdNative3I adView = new AdNative3I(this);
					adView.setImages(adData.getImgList());
					adView.mediaView.setVisibility(View.GONE);
					adView.imgLayout.setVisibility(View.VISIBLE);
					adView.buttonView.setOnClickListener(new ClosedClick(adView, adData));
					pasterView = adView;
				// 1: 图文广告, 2: 视频广告
				} else if (adData.getAdPatternType() == 1
						|| adData.getAdPatternType() == 2) {
					final AdNative2I2T adView = new AdNative2I2T(this);
					adView.setMediaImage(adData.getImgUrl());
					adView.mediaView.setVisibility(View.GONE);
					adView.imageView.setVisibility(View.VISIBLE);
					adView.buttonView.setOnClickListener(new ClosedClick(adView, adData));
					pasterView = adView;
				}

				if (pasterView != null) {
					
					
					RelativeLayout.LayoutParams nativeContentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);

					nativeContentLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

					contentLayout.addView(pasterView, nativeContentLayoutParams);

					TextView textCountDown = (TextView) pasterView.mTextCountDown;
					ViewGroup parent = (ViewGroup) textCountDown.getParent();
					// A view that still has a parent cannot be added elsewhere, so the countdown
					// is detached first and placed top-right with a 10 dp margin.
					parent.removeView(textCountDown);
					RelativeLayout.LayoutParams componentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					int padding = dip2px(this, 10);
					componentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					componentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					componentLayoutParams.setMargins(padding, padding, padding, padding);

					try{
						contentLayout.addView(textCountDown, componentLayoutParams);
					}catch (Exception e) {
						e.printStackTrace();
					}
					
					TextView closeButton = (TextView) pasterView.buttonView;
					
					ViewGroup closeButtonParent = (ViewGroup) closeButton.getParent();
					// The close button is likewise detached and re-added as a 28 dp square in the
					// top-left corner.
					closeButtonParent.removeView(closeButton);
					RelativeLayout.LayoutParams componentLayoutParams2 = new RelativeLayout.LayoutParams(dip2px(this, 28), dip2px(this, 28));
					componentLayoutParams2.topMargin = dip2px(this, 10);
					componentLayoutParams2.leftMargin = dip2px(this, 10);
					componentLayoutParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					componentLayoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);


					try{
						contentLayout.addView(closeButton, componentLayoutParams2);
					}catch (Exception e) {
						e.printStackTrace();
					}
					
					
					// Holds the volume controls, placed at the top just left of the countdown by
					// referencing the countdown's id.
					controlLayout = new RelativeLayout(this);
					RelativeLayout.LayoutParams controlLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					controlLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					controlLayoutParam.addRule(RelativeLayout.LEFT_OF, textCountDown.getId());
					controlLayoutParam.topMargin = dip2px(this, 5);
					contentLayout.addView(controlLayout, controlLayoutParam);
					
					RelativeLayout.LayoutParams volumLayoutParam = new RelativeLayout.LayoutParams(dip2px(this, 40), dip2px(this, 30));
					volumLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
					
					
					volumeButton = new TextView(this);
					volumeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					volumeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(adData != null){
								// Toggles the flag and passes it to the ad; when the drawable
								// lookup fails, the icon is hidden and the button shows a text
								// label instead.
								volumeOn = !volumeOn;
								adData.setVolumeOn(volumeOn);
								try{
									volumeIcon.setBackgroundResource(volumeOn ? getDrawableId("gdt_ic_volume_off"):getDrawableId("gdt_ic_volume_on"));
									volumeIcon.setVisibility(View.VISIBLE);
								}catch (Exception e) {
									volumeIcon.setVisibility(View.GONE);
									volumeButton.setText(volumeOn ? "关":"开");
								}
								
							}
						}
					});
					if (Build.VERSION.SDK_INT >= 16) {
						volumeButton.setBackground(getRoundDrawable());
					} else {
						volumeButton.setBackgroundDrawable(getRoundDrawable());
					}
					controlLayout.addView(volumeButton, volumLayoutParam);
					
					volumeIcon = new ImageView(this);
					
					try{
						// The initial icon matches volumeOn = true and uses the same resource the
						// toggle picks for that state.
						volumeIcon.setBackgroundResource(getDrawableId("gdt_ic_volume_off"));
					}catch (Exception e) {
						e.printStackTrace();
						volumeIcon.setVisibility(View.GONE);
						volumeButton.setText("关");
					}
					RelativeLayout.LayoutParams volumLayoutParamIco = new RelativeLayout.LayoutParams(dip2px(this, 23), dip2px(this, 20));
					volumLayoutParamIco.addRule(RelativeLayout.CENTER_IN_PARENT);
					controlLayout.addView(volumeIcon, volumLayoutParamIco);
					
					
					// App ads get the bottom card, which takes the clicks; otherwise the whole ad
					// view forwards clicks. A card failure leaves adLayout null and the ad without
					// a click target.
					if(adData.isAPP()){
						try {
							
							createAdLayout();
						} catch (Exception e) {
							e.printStackTrace();
							adLayout = null;
						}
					}else{
						pasterView.setOnClickListener(new AdClick(adData));
					}
					
					// Lets the ad view size its media area for the current orientation.
					pasterView.setMediaViewLayoutParams(getResources().getConfiguration().orientation);
					// Reported once, after every view is in place.
					adData.onExposured(pasterView);
					// 非视频广告延迟显示关闭按钮，视频广告加载完成后播放
					if (adData.getAdPatternType() != 2) {
						pasterView.setDelayShowClosed(5);
						volumeButton.setVisibility(View.INVISIBLE);
					} else {
						// For video ads, -1 is passed instead of 5. When the video is not loaded
						// yet, the receiver later starts playback.
						pasterView.setDelayShowClosed(-1);
						if(adData.isVideoLoaded()){
							playVideo();
						}else{
							adData.preLoadVideo();
						}
					}
				} else {
					// Pattern types other than 1, 2 and 3 build no views, report a close and finish.
					if(rewardListener != null){
						rewardListener.onClose();
					}
					releaseAd();
				}
			}
		}
	}
}
