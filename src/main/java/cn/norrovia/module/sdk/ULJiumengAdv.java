/*
 * Connects the ADShow ad library to the module framework for splash, reward video, interstitial
 * and banner ads. The constructor registers dispatcher listeners that route show, close and
 * startup events into the show methods and preLoadVideo. Each show path posts analytics rows,
 * either through ULAccountTask or the "eventULAccountTask" event. When a load fails, it calls
 * showNextAdv so the framework can try the next channel, and it dispatches a callback event.
 * Reward video state lives in fields shared between the preLoadVideo listener and showVideoAdv.
 * Splash removal waits for both the dismissal and a resumed splash activity, coordinated through
 * mSplashCanJump.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norrovia.core.ULLog;
import cn.norrovia.core.ULModuleBaseAdv;
import cn.norrovia.core.NorroViaManager;
import cn.norrovia.core.ULSplashActivity;
import cn.norrovia.core.myinterface.ULILifeCycle;
import cn.norrovia.core.myinterface.ULISplashLifeCycle;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.CPResourceUtil;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;

/**
 * 
 * 广告渠道插件
 *
 */
public class ULJiumengAdv extends ULModuleBaseAdv implements ULILifeCycle,ULISplashLifeCycle {
	/**
	 * Serves both as the log tag and as the second field of every analytics row this class sends.
	 */
	private static final String TAG = "ULJiumengAdv";

	public ULJiumengAdv() {
		// once: a relaunch of the game inits the module again
		addListener();
	}

	//一般的Handler
	public static class MyHandler extends Handler {
		/**
		 * Receives every message that handleMessage gets, so it must be non-null when messages
		 * arrive.
		 */
		private MyHandlerInterface handlerInterface;

		/**
		 * The no-argument Handler constructor binds to the Looper of the constructing thread, so
		 * this must be created on a thread that has one.
		 */
		public MyHandler(MyHandlerInterface myHandlerInterface){
			super();
			handlerInterface = myHandlerInterface;
		}
		@Override
		public void handleMessage(Message msg) {
			handlerInterface.handleMsg(msg);
		}
	}
	//Handler接口定义
	public interface MyHandlerInterface{
		void handleMsg(Message msg);
	}


	//开屏广告的父布局
	private RelativeLayout splashRelativeParent=null;

	/**
	 * Set by onSplashResume and calcCanJump and cleared by onSplashPause. The splash is removed on
	 * the second of two events: dismissal and a resume.
	 */
	private boolean mSplashCanJump = false;


	@Override
	public void initModuleAdv() {
		// Until this runs, the banner field stays null, and every banner show, hide, destroy,
		// resume and pause call below is skipped by its null check.
		ulJiumengBannerItem=new ULJiumengBannerItem();
	}

	/**
	 * 添加广告监听
	 */
	private void addListener() {
		// Each show listener stops immediate propagation so no later listener on the same event
		// handles it too. The event data must be a JsonValue or the cast throws.
		ULEventDispatcher.getInstance().addEventListener("eventShowJiumengInterAdv", -1, new ULEvent.EventCallBack() {
			@Override
			public void callEvent(ULEvent event) {
				event.stopImmediatePropagation();
				showInterstitialAdv((JsonValue) event.data);
			}
		});
		ULEventDispatcher.getInstance().addEventListener("eventShowJiumengBannerAdv", -1, new ULEvent.EventCallBack() {
			@Override
			public void callEvent(ULEvent event) {
				event.stopImmediatePropagation();
				showBannerAdv((JsonValue) event.data);
			}
		});
		ULEventDispatcher.getInstance().addEventListener("eventShowJiumengVideoAdv", -1, new ULEvent.EventCallBack() {
			@Override
			public void callEvent(ULEvent event) {
				event.stopImmediatePropagation();
				showVideoAdv((JsonValue) event.data);
			}
		});

		//关闭广告的事件
		ULEventDispatcher.getInstance().addEventListener("/c/closeAdv",-1,new ULEvent.EventCallBack() {
			@Override
			public void callEvent(ULEvent event) {
				closeAdv((JsonValue) event.data);
			}
		});

		//游戏启动的时候要缓存激励视频广告
		ULEventDispatcher.getInstance().addEventListener("eventOnInitSdkInMainActivity",-1,new ULEvent.EventCallBack(){
			@Override
			public void callEvent(ULEvent event) {
				preLoadVideo((Activity) event.data);
			}
		});


	}

	/**
	 * 自由构建渠道优先级的函数
	 */
	@Override
	public void onConstructorAdv() {
		//禁用某些渠道的某些类型.
		setDisableAdvPriority(advType.typeUrl,advType.typeIcon,advType.typeGift,advType.typeEmbedded);

	}


	/**
	 * 展示开屏广告
	 * @param paramJson 必备字段 "advId":"xxxx";可选字段 "tag","isStopDispatch"
	 */
	@Override
	public void showSplashAdv(final JsonValue paramJson) {
		// Requires "advId" to be present as a string, while "tag" and "isStopDispatch" fall back
		// to defaults through ULTool.
		final JsonObject jsonObjectIn=paramJson.asObject();
		final String advId=jsonObjectIn.get("advId").asString();
		// 根据advId找到groupAdvId
		final String groupAdvId = getBaseAdvInfoGroupIdById(advId);

		final String advEventDesc= ULTool.GetJsonVal(jsonObjectIn,"tag","");
		// Every analytics row has the same nine-field shape: a leading number, the tag, the ad
		// type, the stage, the error text, the group id, the ad id, the tag description and an
		// empty last field.
		ULAccountTask.postData(new String[]{String.valueOf(3),TAG,"splash","branchAdvRequest","",groupAdvId,advId,advEventDesc,""});

		//设置开屏广告的父布局
		splashRelativeParent=new RelativeLayout(ULSplashActivity.splashActivity);
		ViewGroup.LayoutParams relLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// Stays invisible until onSuccess shows it, so a failed load never exposes an empty
		// container or skip button over the splash screen.
		splashRelativeParent.setVisibility(View.INVISIBLE);

		// 广告适配方案建议开发者，根据实际情况进行调整
		DisplayMetrics dm = new DisplayMetrics();
		ULSplashActivity.splashActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int heightPixels = dm.heightPixels;

		// 跳过文字
		final TextView skipView = new TextView(ULSplashActivity.splashActivity);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);  // 位于右上方
		lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);    // 位于右上方
		// Margins are raw pixels, not density-independent units, so the skip button's offset from
		// the top-right corner shrinks visually on dense screens.
		lp1.setMargins(0, 16, 16, 0);
		skipView.setBackgroundResource(CPResourceUtil.getDrawableId(ULSplashActivity.splashActivity, "jiumengadv_background_circle"));  // 设置圆形背景
		skipView.setClickable(true);
		skipView.setText("点击跳过");
		skipView.setTextSize(12);
		skipView.setGravity(Gravity.CENTER);
		skipView.setTextColor(Color.WHITE);
		
		// 开屏广告加载后容器
		final RelativeLayout splashContainer = new RelativeLayout(ULSplashActivity.splashActivity);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, heightPixels * 5 / 6);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

		splashRelativeParent.addView(splashContainer,lp2);
		splashRelativeParent.addView(skipView,lp1);
		// Adds the overlay on top of the splash activity's existing content, not in place of it.
		ULSplashActivity.splashActivity.addContentView(splashRelativeParent,relLayoutParams);

		// 设置开屏广告监听
		ADShow.getInstance().addSplash(ULSplashActivity.splashActivity, splashContainer, skipView, 3000, false, new ADSplashListener() {
			@Override
			public void onError(ADError adError) {
				int errorCode = 0;
				String errorMsg = "";
				if (adError != null) {
					errorMsg = adError.getErrorMsg();
					errorCode = adError.getErrorCode();
				}

				ULLog.e(TAG,"showSplashAdv----onError:errorCode = "+errorCode+"; errorMsg = "+errorMsg);
				//移除开屏父布局
				removeSplashView();

				boolean isStopDispatch= ULTool.GetJsonValBoolean(jsonObjectIn,"isStopDispatch",false);
				// Passes the original request object on, so the next channel sees the same advId,
				// tag and isStopDispatch values.
				showNextAdv(advType.typeSplash,paramJson.asObject(),isStopDispatch);

				// 向sdk主工程发广播
				ULEventDispatcher.getInstance().dispatchEventWith("eventShowGdtAdvCallBack","errorCode = "+errorCode+"; errorMsg = "+errorMsg);

				ULAccountTask.postData(new String[]{String.valueOf(3),TAG,"splash","failed","errorCode = "+errorCode+"; errorMsg = "+errorMsg,groupAdvId,advId,advEventDesc,""});
			}

			@Override
			public void onSuccess() {
				ULLog.i(TAG,"showSplashAdv----onSuccess()");
				splashRelativeParent.setVisibility(View.VISIBLE);
				// Lets the splash activity know an ad is now on screen, in addition to making the
				// overlay visible.
				ULSplashActivity.onSplashAdShow();
				// 统计
				ULAccountTask.postData(new String[]{String.valueOf(3),TAG,"splash","success","",groupAdvId,advId,advEventDesc,""});

			}

			@Override
			public void onDismissed() {
				ULLog.i(TAG,"showSplashAdv----onDismissed()");
				// If the splash activity is currently resumed, the flag is already true and the
				// splash is removed now. If it is paused, for example after the user clicked the
				// ad, the flag is only set, and onSplashResume finishes the removal.
				calcCanJump();

			}

			@Override
			public void onTick(long millisUntilFinished) {
				ULLog.i(TAG,"showSplashAdv----onTick:"+millisUntilFinished);
				// Rounds the remaining time to whole seconds. For example, 2600 ms becomes 2.6 and
				// shows "点击跳过 3", while 400 ms becomes 0.4 and shows 0.
				skipView.setText(String.format(SKIP_TEXT, Math.round(millisUntilFinished / 1000f)));  // 用剩余时间刷新跳过按钮

			}

			@Override
			public void onClicked() {
				ULLog.i(TAG,"showSplashAdv----onClicked()");
				// 统计
				ULAccountTask.postData(new String[]{String.valueOf(3),TAG,"splash","clicked","",groupAdvId,advId,advEventDesc,""});
			}
		});
	}

	private static final String SKIP_TEXT = "点击跳过 %d";

	/**
	 * True only between the library's onSuccess and the next onError or onClose, and read by
	 * showVideoAdv to decide whether showAd can be called.
	 */
	private boolean isRewardVideoAdLoadSuccess = false;
	/**
	 * Holds the last onError text. It is null if no load has failed yet, and in that case the
	 * failure row and callback carry null.
	 */
	private String videoFailedReason;
	/**
	 * Kept as a field because onReward fires long after showVideoAdv returns. A newer show request
	 * overwrites it, so reward analytics use the latest request's values.
	 */
	private JsonObject videoJson;

	/**
	 * 显示激励视频广告
	 * @param paramJson 必备字段 "advId":"xxxx";可选字段 "tag","isStopDispatch"
	 */
	@Override
	public void showVideoAdv(final JsonValue paramJson) {
		videoJson= paramJson.asObject();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {

				String advId=videoJson.get("advId").asString();
				String groupAdvId = getBaseAdvInfoGroupIdById(advId);
				String advEventDesc= ULTool.GetJsonVal(videoJson,"tag","");
				boolean isStopDispatch = ULTool.GetJsonValBoolean(videoJson,"isStopDispatch",false);

				//埋点
				ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(3),TAG,"video","branchAdvRequest","",groupAdvId,advId,advEventDesc,""));

				// With no ad object yet, this request fails straight to the next channel, while
				// preLoadVideo builds and loads one for a later call.
				if (rewardVideoAD == null) {
					preLoadVideo(NorroViaManager.getGameActivity());
					ULLog.e(TAG, "adv not init");

					//埋点
					ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask",ULTool.getStrArray(String.valueOf(3),TAG,"video","failed","adv not init",groupAdvId,advId,advEventDesc,""));

					//失败后继续轮询下一个广告
					showNextAdv(advType.typeVideo,videoJson,isStopDispatch);

					ULEventDispatcher.getInstance().dispatchEventWith("eventShowJiumengAdvCallBack", "adv not init");
				} else {
					if (isRewardVideoAdLoadSuccess) {
						// showAdv reports the show to the framework right after asking the library
						// to play. The close report comes later, from onReward.
						rewardVideoAD.showAd();
						showAdv(advType.typeVideo,videoJson);
					} else {
						ULLog.e(TAG, "adv load fail");

						String defaultInfo = videoFailedReason;
						//埋点
						ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask",ULTool.getStrArray(String.valueOf(3),TAG,"video","failed",defaultInfo,groupAdvId,advId,advEventDesc,""));

						//失败后继续轮询下一个广告
						showNextAdv(advType.typeVideo,videoJson,isStopDispatch);

						ULEventDispatcher.getInstance().dispatchEventWith("eventShowJiumengAdvCallBack", defaultInfo);

						// Starts a fresh load after reporting the failure, so a later request may
						// find a ready ad.
						rewardVideoAD.loadAd();
					}
				}
			}
		});
	}

	private void preLoadVideo(Activity activity) {
		// Guards against building a second ad object, since both the startup event and the
		// fallback in showVideoAdv lead here.
		if (rewardVideoAD == null) {
			rewardVideoAD = ADShow.getInstance().addRewardVideo(activity, false, new ADRewardListener() {

				@Override
				public void onError(ADError adError) {
					int errorCode = 0;
					String errorMsg = "";
					if (adError != null) {
						errorMsg = adError.getErrorMsg();
						errorCode = adError.getErrorCode();
					}

					ULLog.e(TAG,"showVideoAdv----onError:errorCode = "+errorCode+"; errorMsg = "+errorMsg);
					videoFailedReason = "errorCode = "+errorCode+"; errorMsg = "+errorMsg;
					isRewardVideoAdLoadSuccess = false;
				}

				@Override
				public void onSuccess() {
					ULLog.i(TAG,"showVideoAdv----onSuccess");
					isRewardVideoAdLoadSuccess = true;
				}

				@Override
				public void onClose() {
					ULLog.i(TAG,"showVideoAdv----onClose");
					// Clears the ready flag before reloading, so a showVideoAdv call during the
					// reload takes the failure path instead of replaying the closed ad.
					isRewardVideoAdLoadSuccess = false;
					rewardVideoAD.loadAd();    //load next ad

				}

				@Override
				public void onReward() {
					ULLog.i(TAG,"showVideoAdv----onReward");
					// Only the reward callback reports the close and the success row. A video
					// closed without a reward reaches onClose alone and sends neither.
					showClose(advType.typeVideo,videoJson);
					String advId=videoJson.get("advId").asString();
					String groupAdvId = getBaseAdvInfoGroupIdById(advId);
					String advEventDesc= ULTool.GetJsonVal(videoJson,"tag","");
					//埋点
					ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask",ULTool.getStrArray(String.valueOf(3),TAG,"video","success","",groupAdvId,advId,advEventDesc,""));
				}

			});
			rewardVideoAD.loadAd();
		}
	}

	private ADShow.ADReward rewardVideoAD;

	/**
	 * 显示banner广告
	 * @param paramJson 必备字段 "advId":"xxxx";可选字段 "tag","isStopDispatch"
	 */
	@Override
	public void showBannerAdv(final JsonValue paramJson) {
		final JsonObject iJsonObject=paramJson.asObject();
		//要放到主线程中调用
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Unlike the video and interstitial paths, a missing advId here falls back to an
				// empty string instead of failing the lookup.
				String advId=ULTool.GetJsonVal(iJsonObject,"advId","");
				String groupAdvId = getBaseAdvInfoGroupIdById(advId);
				String advEventDesc= ULTool.GetJsonVal(iJsonObject,"tag","");
				boolean isStopDispatch = ULTool.GetJsonValBoolean(iJsonObject,"isStopDispatch",false);
				//埋点
				ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(3),TAG,"banner","branchAdvRequest","",groupAdvId,advId,advEventDesc,""));

				// This class only records the request. Loading, showing and failure handling for
				// banners happen inside ULJiumengBannerItem.
				if (ulJiumengBannerItem!=null){
					ulJiumengBannerItem.show(NorroViaManager.getGameActivity(),iJsonObject);
				}
			}
		});
	}

	//背景的layout
	private FrameLayout backFrameLayout=null;
	/**
	 * 显示插页广告
	 * @param paramJson 必备字段 "advId":"xxxx";可选字段 "tag","isStopDispatch"
	 */
	@Override
	public void showInterstitialAdv(final JsonValue paramJson) {
		final JsonObject interJson=paramJson.asObject();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String advId=interJson.get("advId").asString();
				String groupAdvId = getBaseAdvInfoGroupIdById(advId);
				String advEventDesc= ULTool.GetJsonVal(interJson,"tag","");
				boolean isStopDispatch = ULTool.GetJsonValBoolean(interJson,"isStopDispatch",false);
				//埋点
				ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(3),TAG,"interstitial","branchAdvRequest","",groupAdvId,advId,advEventDesc,""));
				backFrameLayout = new FrameLayout(NorroViaManager.getGameActivity());
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
				backFrameLayout.setBackgroundColor(Color.BLACK);
				backFrameLayout.setAlpha(0.3f); // 半透明黑色背景
				// The overlay layout is created first so that removeInterView has something to
				// clear on error or close. showAdv is reported only once the library signals
				// success.
				ADShow.getInstance().addInterstitial(NorroViaManager.getGameActivity(), true, new ADListener() {
					@Override
					public void onSuccess() {
						ULLog.d(TAG,"showInterstitialAdv-----onSuccess");

						showAdv(advType.typeInterstitial,interJson);
						//埋点
						ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(3),TAG,"interstitial","success","",groupAdvId,advId,advEventDesc,""));

					}

					@Override
					public void onError(ADError adError) {
						int errorCode = 0;
						String errorMsg = "";
						if (adError != null) {
							errorMsg = adError.getErrorMsg();
							errorCode = adError.getErrorCode();
						}
						ULLog.e(TAG,"showInterstitialAdv----onError:errorCode = "+errorCode+"; errorMsg = "+errorMsg);
						// The overlay is cleared before falling through to the next channel, so a
						// following interstitial is not covered by this dimmed layer.
						removeInterView(NorroViaManager.getGameActivity());
						//埋点
						ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(3),TAG,"interstitial","failed","errorCode = "+errorCode+"; errorMsg = "+errorMsg,groupAdvId,advId,advEventDesc,""));
						//失败后继续轮询下一个广告
						showNextAdv(advType.typeInterstitial,interJson,isStopDispatch);

						ULEventDispatcher.getInstance().dispatchEventWith("eventShowJiumengAdvCallBack","errorCode = "+errorCode+"; errorMsg = "+errorMsg);

					}

					@Override
					public void onClose() {
						//当广告关闭的时候
						ULLog.d(TAG,"showInterstitialAdv-----onClose");
						removeInterView(NorroViaManager.getGameActivity());
						// Reports the close to the framework after the overlay removal has been
						// queued on the UI thread.
						showClose(advType.typeInterstitial,interJson);

					}
				});

			}
		});

	}

	/**
	 * 移除插屏界面
	 * @param activity -
	 */
	private void removeInterView(Activity activity){
		// View removal runs through runOnUiThread, which executes at once when already on the UI
		// thread and otherwise queues the work there.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (backFrameLayout != null) {
					backFrameLayout.removeAllViews();
					backFrameLayout.removeAllViewsInLayout();
					ViewGroup parent = (ViewGroup)backFrameLayout.getParent();
					if (null != parent){
						parent.removeView(backFrameLayout);
					}
					// Nulling the field makes a repeated call, such as onError followed by
					// onClose, a no-op.
					backFrameLayout = null;
				}
			}
		});
	}

	/**
	 * The gift, icon, url and embedded show methods do nothing, because onConstructorAdv disables
	 * those types for this channel.
	 */
	@Override
	public void showGiftAdv(JsonValue paramInJson) {
		
	}

	@Override
	public void showIconAdv(JsonValue paramInJson) {
		
	}

	@Override
	public void showUrlAdv(JsonValue paramInJson) {

	}

	@Override
	public void showEmbeddedAdv(JsonValue paramJson) {

	}

	/**
	 * The show success, failure and cancel hooks are empty. Results are reported through the
	 * showAdv, showClose and showNextAdv calls in the listeners instead.
	 */
	@Override
	public void onShowSuccess(advType advType) {

	}

	@Override
	public void onShowFailed(advType advType) {

	}

	@Override
	public void onShowCancel(advType advType) {

	}

	/**
	 * 关闭广告
	 * @param paramJson 必备字段 "advId":"xxxx"
	 */
	@Override
	public void closeAdv(JsonValue paramJson) {
		JsonObject jsonObjectIn=paramJson.asObject();
		String advId=ULTool.GetJsonVal(jsonObjectIn,"advId","");
		// The ad type comes from the framework's record for this advId. Only "banner" is acted on,
		// and close requests for other types are ignored.
		String advType = getBaseAdvInfoTypeById(advId);
		if("banner".equals(advType)){
			if (ulJiumengBannerItem!=null){
				ulJiumengBannerItem.hide(NorroViaManager.getGameActivity(),jsonObjectIn);
			}
		}
	}



	/**
	 * 模块销毁的时候调用
	 */
	@Override
	public void onDisposeModule() {
		// Releases the banner through its helper when the module is disposed. A null helper,
		// meaning initModuleAdv never ran, is skipped.
		if (ulJiumengBannerItem!=null){
			ulJiumengBannerItem.destroy(NorroViaManager.getGameActivity());
		}
	}

	@Override
	public void onInitModule() {

	}

	@Override
	public String onJsonAPI(String paramInJson) {
		// These JSON API and channel-info hooks return null, so this module answers no API or RPC
		// calls.
		return null;
	}

	@Override
	public JsonObject onResultChannelInfo(JsonObject baseChannelInfo) {
		return null;
	}

	@Override
	public String onJsonRpcCall(String jsonRpcCallStr) {
		return null;
	}

	@Override
	public void onCreate() {
	
	}

	@Override
	public void onStart() {
	
	}

	@Override
	public void onRestart() {
	
	}

	@Override
	public void onResume() {
		// Forwards the game activity's resume and pause to the banner helper so it can follow the
		// activity's lifecycle.
		if (ulJiumengBannerItem!=null){
			ulJiumengBannerItem.onResume();
		}
	}

	@Override
	public void onPause() {
		if (ulJiumengBannerItem!=null){
			ulJiumengBannerItem.onPause();
		}
	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	/***
	 * 物理返回按钮
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	}

	@Override
	public void onAttachedToWindow() {
		
	}

	@Override
	public void onNewIntent(Intent intent) {
		
	}



	private ULJiumengBannerItem ulJiumengBannerItem;


	/**
	 * 》》》》》》》》下面是ULI闪屏的生命周期。
	 */

	@Override
	public void onSplashCreate() {

	}

	@Override
	public void onSplashStart() {

	}

	@Override
	public void onSplashResume() {
		// The first resume only arms the flag. A later resume, after a pause, finishes a removal
		// that a dismissal left pending while the activity was paused.
		if (mSplashCanJump) {
			calcCanJump();
		}
		mSplashCanJump = true;
	}

	@Override
	public void onSplashPause() {
		// Clearing the flag makes a dismissal during the pause wait for the next resume instead of
		// removing the splash in the background.
		mSplashCanJump = false;

	}

	@Override
	public void onSplashStop() {

	}

	@Override
	public void onSplashRestart() {

	}

	@Override
	public void onSplashDestroy() {

	}

	@Override
	public void onSplashActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * Removes the splash only on the second of two events; the first event just sets the flag,
	 * which the second then finds true.
	 */
	private void calcCanJump() {
		if (mSplashCanJump) {
			//移除splash
			ULSplashActivity.removeULSplash();

		} else {
			mSplashCanJump = true;
		}

	}

	//移除开屏父布局
	private void removeSplashView(){
		// Posted to the main looper because the library callback that triggers it may run on
		// another thread, and view changes must happen on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (splashRelativeParent != null) {
					splashRelativeParent.removeAllViews();
					splashRelativeParent.removeAllViewsInLayout();
					ViewGroup parent = (ViewGroup) splashRelativeParent.getParent();
					parent.removeView(splashRelativeParent);
					splashRelativeParent = null;
				}
			}
		});

	}


}
