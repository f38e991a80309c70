/*
 * Preloads a full-screen interstitial page into an off-screen WebView and later attaches it into a
 * holder layout. preload resets state and starts loading data.fullScreenNewsHtmlUrl. The client's
 * first onPageFinished marks it preloaded, stores closeUrl, records the load time and invokes the
 * callback. showInternal goes on only when preloaded and the holder is empty. It inflates the
 * layout, shows the close button after a second, sizes the placeholder and adds the WebView. A
 * close button press or a link click ends in markAsShown, which destroys the WebView so the next
 * preload builds a new one.
 */
package com.ixtenix.funnetworks.o7interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.QueueDispatcher;
import com.ixtenix.funnetworks.util.RESTClient;

/**
 * O7InterstitialViewHelper is a helper class that manages preloading, showing and hiding of the full screen interstitial.
 */
public abstract class O7InterstitialViewHelper extends AbstractSoftViewHelper {

	private static final String	TAG = O7InterstitialViewHelper.class.getName();
	
	/**
	 * Same values as the platform's sensor-landscape orientation constant and API level 9.
	 */
	public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;
	public static final int ANDROID_BUILD_GINGERBREAD = 9;
	/**
	 * Preference key holding the time of the last show in milliseconds; read by getLastAdShown.
	 */
	private static final String KEY_O7INTERSTITIAL_LASTSHOWN = "Interstital.lastO7InterstitialShown";

	final private Activity main;
	final private int includeID;
	/**
	 * Built in preload, attached in showInternal and destroyed and nulled by markAsShown.
	 */
	private WebView webView;
	/**
	 * Reset by preload and markAsShown, and set by the first onPageFinished.
	 */
	private volatile boolean preloaded = false;
	/**
	 * Shared with the WebView's onLayout; showInternal clears it so Init() runs again once the
	 * view is laid out in the holder.
	 */
	private boolean jsInitCalled = false;
	private boolean rotated = false;
	private String closeUrl;
	private O7InterstitialLoadedCallback callback;
	/**
	 * Millisecond timestamps used for the dtLoad, dtWait and dtClose close-callback values.
	 */
	private long requestTs, creativeLoadedTs;
	
    /**
     * Constructor of O7InterstitialViewHelper
     * @param main Activity to manage resources
     * @param includeID id of the holder layout
     */
    public O7InterstitialViewHelper(Activity main, int includeID){
    	this.main = main;
    	this.includeID = includeID;
	}
    
	/**
	 * Returns true only when a load was started; nothing is reset while shown, though the callback
	 * is always replaced.
	 */
	public boolean preload(O7InterstitialData data, O7InterstitialLoadedCallback callback) {
		boolean preloading = false;
		this.callback = callback;
		
		if(!isShown()) {
			// Cleared first so a show attempted before the new page finishes is refused.
			preloaded = false;
			closeUrl = null;
			
			if(data == null) {
				Logger.debug(TAG, "O7InterstitialData was null");
			}
			else if(data.fullScreenNewsHtmlUrl != null) {
				Logger.debug(TAG, "Preloading");
				if(webView == null) {
					webView = new WebView(main) {
						@Override
						protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
							super.onLayout(changed, left, top, right, bottom);
							// Runs Init() on the first layout and after every size change, posted
							// so it runs after the layout pass.
							if(changed || !jsInitCalled) {
								jsInitCalled = true;
								post(new Runnable() {
									@Override
									public void run() {
										Logger.debug(TAG, "Reloading from cache to rescale content");
										try {
											loadUrl("javascript:Init();");
										}
										catch(Exception e) {}
									}
								});
							}
						}
					};
					
					webView.setWebViewClient(new O7WebViewClient(data));
					
		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		            	webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		            }
		            webView.getSettings().setJavaScriptEnabled(true);
				} else {
					// A reused WebView gets a new client so the new data is the one reported when
					// loading finishes.
					webView.setWebViewClient(new O7WebViewClient(data));
				}
				
				requestTs = System.currentTimeMillis();
				// The '&' means the URL must already have a query string.
				webView.loadUrl(data.fullScreenNewsHtmlUrl+"&requestTs="+requestTs);
				
				preloading = true;
			}
		}

		return preloading;
	}
	
	/**
	 * After this, webView is null and a new preload is needed before another show.
	 */
	private void markAsShown() {
		webView.destroy();
		webView = null;
		preloaded = false;
		closeUrl = null;
	}
	
	@Override
	protected void showInternal() {
		// Every refusal path goes through reportWontShow, which does nothing unless overridden.
		if(!preloaded) {
			reportWontShow();
		}
		else {
			ViewGroup fullScreen;
			if (getDialog() == null) {
				fullScreen = (ViewGroup) main.findViewById(includeID);
			} else {
				fullScreen = (ViewGroup) getDialog().findViewById(includeID);
			}
			
			//if child view contains something
			if (fullScreen.getChildCount() > 0) { 
				reportWontShow();
			}
			else {
				// Portrait is forced only when the activity is landscape and scaleFactor is "1.0";
				// rotated lets hideInternal undo it.
				if (main.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && main.getString(R.string.scaleFactor).equals("1.0")) {
					rotated = true;
					main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				
				}

				if (getDialog() == null) {
					main.getLayoutInflater().inflate(R.layout.news_html_fullscreen, fullScreen);
				} else {
					getDialog().getLayoutInflater().inflate(R.layout.news_html_fullscreen, fullScreen);
				}
				
				final long creativeDisplayedTs = System.currentTimeMillis();
				final ViewGroup group = fullScreen;
				
				View closeView = fullScreen.findViewById(R.id.closeNewsHtml);
				// Kept hidden so the close button cannot be pressed during the first second.
				closeView.setVisibility(View.GONE);
				closeView.setOnTouchListener(new ButtonOnActionTouchListener() {
					@Override
					public void onRelease(View v, MotionEvent event) {
						super.onRelease(v, event);
						hideImpl();
						if(closeUrl != null) {
							// For example, closing at 13000 ms after a show at 10000, a load at
							// 9000 and a request at 8000 appends
							// "&dtClose=3000&dtWait=1000&dtLoad=1000".
							String callbackUrl = closeUrl+"&dtClose="+(System.currentTimeMillis()-creativeDisplayedTs);
							callbackUrl += "&dtWait="+(creativeDisplayedTs-creativeLoadedTs);
							callbackUrl += "&dtLoad="+(creativeLoadedTs-requestTs);
							final String callbackUrl_ = callbackUrl;
							// Sent on the QueueDispatcher queue; errors are only logged and the
							// connection is closed in finally.
							QueueDispatcher.getInstance().post(new Runnable() {
								@Override
								public void run() {
									MyHttpResponse response = null;
									try {
										response = RESTClient.getResponse(callbackUrl_);
										Logger.info(TAG, "Close button callback success: %s", callbackUrl_);
									}
									catch(Exception e) {
										e.printStackTrace();
										Logger.error(TAG, "Close button callback failed!");
									}
									finally {
										if(response != null) {
											response.closeConnection();
										}
									}
								}
							});
						}
						markAsShown();
					}
				});
			
				fullScreen.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Checks that it is still shown, so a close within the second does not
						// reveal the button.
						if(isShown() && group != null && group.findViewById(R.id.closeNewsHtml) != null) {
							group.findViewById(R.id.closeNewsHtml).setVisibility(View.VISIBLE);
						}
					}
				}, 1000);
				
				jsInitCalled = false;
				ViewGroup newsWebViewPlaceholder = (ViewGroup)fullScreen.findViewById(R.id.newsWebViewPlaceholder);
				if (newsWebViewPlaceholder == null) {
					reportWontShow();
				} else {
					// When landscape is kept and scaleFactor is not "1.0", the width becomes two
					// thirds of the screen height, e.g. 720 px gives 480 px.
					if (main.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
							!main.getString(R.string.scaleFactor).equals("1.0")) {
						LayoutParams lp = (RelativeLayout.LayoutParams)newsWebViewPlaceholder.getLayoutParams();
						DisplayMetrics dm = new DisplayMetrics();
						main.getWindowManager().getDefaultDisplay().getMetrics(dm);
						lp.width = Math.round(dm.heightPixels * 0.666666666666667f);
						newsWebViewPlaceholder.setLayoutParams(lp);
					}
					
					LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					
					if(webView == null) {
						reportWontShow();
					} else {
						newsWebViewPlaceholder.addView(webView, params);
						
						fullScreen.setVisibility(View.VISIBLE);
						
						// Saved only when the WebView was actually attached.
						setLastAdShown();
						notifyO7InterstitialShown();
					}
				}
			}
		}
	}
	
	public void reportWontShow() {
	}
	
	
	@Override
	protected void hideInternal() {
		if(rotated) {
			rotated = false;
			
			if (Build.VERSION.SDK_INT >= ANDROID_BUILD_GINGERBREAD) {
				main.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		
		ViewGroup fullScreen;
		if (getDialog() == null) {
			fullScreen = (ViewGroup) main.findViewById(includeID);
		} else {
			fullScreen = (ViewGroup) getDialog().findViewById(includeID);
		}
		
		ViewGroup newsWebViewPlaceholder = (ViewGroup)fullScreen.findViewById(R.id.newsWebViewPlaceholder);
		if(newsWebViewPlaceholder != null) {
			// Detaches the WebView before the holder is cleared, so it is not removed along with
			// the inflated layout.
			newsWebViewPlaceholder.removeView(webView);
		}
		
		fullScreen.setVisibility(View.GONE);
		
		if (fullScreen.getChildCount() > 0) {
			fullScreen.removeAllViews();
		}
		
		notifyO7InterstitialHidden();
	}
	
	protected boolean isPreloaded() {
		return preloaded;
	}
	
	protected abstract void hideImpl();

	@Override
	protected boolean canShowInternal() {
		// Readiness is checked in showInternal instead, which refuses when nothing is preloaded.
		return true;
	}
	
	@Override
	protected void cancelInternal() {
		
	}
	
	@Override
	protected boolean onBackPressedInternal() {
		hideImpl();
		return true;
	}
	
	private class O7WebViewClient extends WebViewClient {
		
		private O7InterstitialData data;
		
		public O7WebViewClient(O7InterstitialData data) {
			super();
			this.data = data;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(url.startsWith("o7urlhttp://")) {
				url = url.replace("o7urlhttp://", "http://");
			}
			
			// A link click hides the interstitial, destroys the WebView and opens the link
			// outside; returning true stops in-view navigation.
			hideImpl();
			markAsShown();
			ActionUtils.openByUri(main, Uri.parse(url));
			
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Only the first finish after each preload counts, since preloaded is cleared only by
			// preload and markAsShown.
			if(!preloaded) {
				Logger.debug(TAG, "Is preloaded");
				preloaded = true;
				closeUrl = data.closeUrl;
				creativeLoadedTs = System.currentTimeMillis();
				if(callback != null) {
					callback.onInterstitialLoaded(data);
				}
			}
		}
	}
	
	private void setLastAdShown() {
		Logger.debug(TAG, "setLastAdShown");
		// save timestamp
		main.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putLong(KEY_O7INTERSTITIAL_LASTSHOWN, System.currentTimeMillis()).apply();	
	}
	
	/**
	 * Returns 0 when no show has been saved.
	 */
	static public long getLastAdShown(Context context) {
		Logger.debug(TAG, "getLastAdShown");
		return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getLong(KEY_O7INTERSTITIAL_LASTSHOWN, 0);	
	}
	
	protected void notifyO7InterstitialShown() {
	}
	
	protected void notifyO7InterstitialHidden() {
	}
	
	public boolean isRotated() {
		return rotated;
	}
}
