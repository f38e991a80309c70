/*
 * Shows a grid page in a WebView inside a holder view and removes it again on hide. The holder is
 * looked up by includeID in the dialog when there is one, otherwise in the activity. showInternal
 * builds the grid only when a load URL is set and the holder is empty. It may force portrait,
 * loads the URL and wires the close button to hideImpl. hideInternal undoes the rotation, empties
 * the holder and calls GridManager. setupURL may swap a remote index.html for a copy extracted
 * from a cached zip, and a JS interface saves paging progress to shared preferences.
 */
package com.ixtenix.funnetworks.grid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * GridSoftViewHelper is a helper class that manages life cycle of show / hide grid.
 */
public abstract class GridSoftViewHelper extends AbstractSoftViewHelper {

	static private final String TAG = GridSoftViewHelper.class.getSimpleName();
	
	/**
	 * Activity that supplies views, resources, shared preferences and orientation control.
	 */
	protected Activity main;
	
	private String urlToOpen;
	/**
	 * Set only when showInternal forced portrait; hideInternal reads it to restore landscape and
	 * then clears it.
	 */
	private boolean rotated = false;	
	private int includeID;
	
	
    /**
     * Constructor of GridSoftViewHelper
     * @param main Activity to manage resources
     * @param newsReportingClient unused
     * @param includeID id of the holder layout
     */
    public GridSoftViewHelper(Activity main, Object newsReportingClient, int includeID){
    	// newsReportingClient is not stored anywhere.
    	this.main = main;
    	this.includeID = includeID;
	}
    
	public GridSoftViewHelper(Activity main, int includeID) {
		this(main, null, includeID);
	}

	public void init(){
	
	}
	
	public void showInstruction() {}

	public void setUrlToOpen(String urlToOpen){
		this.urlToOpen = urlToOpen;
	}
	
	public String getUrlToOpen(){
		return urlToOpen;
	}
	
	/**
	 * Passes whatever setUrlToOpen last stored, so setUrlToOpen must be called first.
	 */
	public void openUrl(){
		openUrl(getUrlToOpen());
	}
	
	/**
	 * Returns true whatever ActionUtils.openByUri does.
	 */
	public boolean openUrl(String urlToOpen) {
		ActionUtils.openByUri(main, Uri.parse(urlToOpen));
		
		return true;
	}
	
	public GridSoftViewHelper setRows(int rows) {
		return this;
	}
	
	public GridSoftViewHelper setCols(int cols) {
		return this;
	}
	
	public GridSoftViewHelper setBgnd(int ... bgnd) {
		return this;
	}
	
	/**
	 * A null loadUrl means there is nothing to show: canShowInternal returns false and
	 * showInternal does nothing.
	 */
	private String loadUrl = null;
	/**
	 * When true, the URL goes through setupURL and gets the landscape, requestTs and startAt query
	 * parameters appended.
	 */
	private boolean passParams = true;
	
    /**
     * Configures grid to be shown
     */
	public void setLoadUrl(String url) {
		setLoadUrl(url, true);
	}

	public void setLoadUrl(String url, boolean passParams) {
		loadUrl = url;
		this.passParams = passParams;
	}
	
	/**
	 * Applied to the close ImageView each time the grid is built.
	 */
	private int closeButton = R.drawable.close_news;
	
	public void setCloseButton(int closeButton) {
		this.closeButton = closeButton;
	}
	
	/**
	 * The holder is searched in the dialog when there is one, otherwise in the activity;
	 * hideInternal repeats the same lookup.
	 */
	@SuppressLint("NewApi") @Override
	protected void showInternal() {
		if(loadUrl != null){
			ViewGroup gridTopLevel;
			if (getDialog() == null) {
				gridTopLevel = (ViewGroup) main.findViewById(includeID);
			} else {
				gridTopLevel = (ViewGroup) getDialog().findViewById(includeID);
			}
			
			//only build the grid if the holder is still empty
			if (gridTopLevel.getChildCount() <= 0) { 
				
				// consume touches so they don't reach the views underneath
				gridTopLevel.setOnTouchListener(new OnTouchListener()  {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
			
				// Portrait is forced only for a landscape activity whose scaleFactor string
				// resource is exactly "1.0"; rotated records this so hideInternal can turn it
				// back.
				if (main.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && main.getString(R.string.scaleFactor).equals("1.0")) {
					rotated = true;
					main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				
				}
				
				if (getDialog() == null) {
					main.getLayoutInflater().inflate(R.layout.grid_html, gridTopLevel);
				} else {
					getDialog().getLayoutInflater().inflate(R.layout.grid_html, gridTopLevel);
				}
				
				
				WebView gridWebView = (WebView)gridTopLevel.findViewById(R.id.gridWebView);
				
				// A new client per build, so its once-only Init() call runs once for each shown
				// grid.
				gridWebView.setWebViewClient(new O7WebViewClient());
				
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        gridWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                gridWebView.getSettings().setJavaScriptEnabled(true);
                // startAt is added only when the "buttons" key exists, and it is the saved
                // gridPage plus one, e.g. a saved 3 gives "&startAt=4" and a missing value gives
                // "&startAt=1".
                String startAt = "";
                SharedPreferences settings = main.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                if (settings.contains("buttons")) {
                	startAt = "&startAt=" + (settings.getInt("gridPage", 0) + 1);
                }
                // The page reaches JSInterface through the JavaScript object name "O7".
                gridWebView.addJavascriptInterface(new JSInterface(), "O7");
				
				// With passParams and landscape not forced to portrait, this gives
				// setupURL(loadUrl) + "&landscape=true&requestTs=<ms>" + startAt; with passParams
				// false, loadUrl is used unchanged. Because every parameter starts with '&',
				// loadUrl must already carry a query string.
				gridWebView.loadUrl((passParams ? setupURL(loadUrl): loadUrl) + (passParams ? (main.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !rotated ? "&landscape=true": "") 
						+ "&requestTs="+System.currentTimeMillis()+startAt : ""));
				
				((ImageView)gridTopLevel.findViewById(R.id.closeGridHtml)).setImageResource(closeButton);
				// Releasing the close button goes through the subclass's hideImpl, not straight to
				// hideInternal.
				gridTopLevel.findViewById(R.id.closeGridHtml).setOnTouchListener(new ButtonOnActionTouchListener() {
					
					@Override
					public void onRelease(View v, MotionEvent event) {
						super.onRelease(v, event);
						hideImpl();
					}
				});
				
				gridTopLevel.setVisibility(View.VISIBLE);
				
				// Called only after the holder is visible.
				notifyGridShown();
			}
		}
	}
	
	/**
	 * Returns the URL unchanged unless it targets index.html, a stored response gives a SHA-1, and
	 * the zip named by that hash extracts with a matching index.html hash. The URL must contain
	 * '?', because its query is copied onto the local file URL.
	 */
	public String setupURL(String url) {
		GridResponse gridResponse = null;
		
		try {
			// A read failure is ignored and an empty GridResponse takes its place, whose null hash
			// leaves the URL remote.
			gridResponse = Util.JSONToObj(main, "jsonResponse", GridResponse.class);
		} catch(IOException e) {
		}
		
		if(gridResponse == null) { //no gridResponse
			gridResponse = new GridResponse();
		}
		Logger.debug("==080==", "gridResponse = %s", gridResponse);
		String newsContainerSha1 = gridResponse.newsContainerSha1;
		
		if(url.contains("/index.html")) {
			if(newsContainerSha1 != null) { //check if current html is in cache
				File htmlDownloadFolder = new File(Util.getExternalFilesDir(main), "html/download");
				htmlDownloadFolder.mkdirs();
				
				File htmlFolder = new File(Util.getExternalFilesDir(main), "html/extract");
				htmlFolder.mkdirs();
				
				final int BUFFER = 16384;
				
				// The cached archive is found by name, e.g. hash "ab12…" means
				// html/download/ab12….zip.
				String zip = newsContainerSha1+".zip";
				
				File zippedIndex = new File(htmlDownloadFolder, zip);
				if(zippedIndex.exists()) {
					try {
						MessageDigest md = MessageDigest.getInstance("SHA1");;
						ZipInputStream zis = new ZipInputStream(new FileInputStream(zippedIndex));
						ZipEntry ze = zis.getNextEntry();
						while(ze != null){
							// Entry names pass through Util.sanitizeZipEntryName before they are
							// joined to the extract folder.
							String name = Util.sanitizeZipEntryName(ze.getName());
							// Only the bytes of index.html feed the digest; all other entries are
							// just copied.
							boolean calcHash = "index.html".equals(name);
							
							File newFile = new File(htmlFolder, name);
							// Creates the parent folders of nested entries, such as css/a.css.
							new File(newFile.getParent()).mkdirs();
							FileOutputStream fos  = new FileOutputStream(newFile);       
							try{
								byte[] buffer = new byte[BUFFER];
	
								int len = 0;
								while ((len = zis.read(buffer)) > 0) {
									fos.write(buffer, 0, len);
									if(calcHash) {
										md.update(buffer, 0, len);
									}
								}
								
								if(calcHash) {
									String hash = Util.convToHex(md.digest());
									Logger.debug("==080==", "hash = %s", hash);
									Logger.debug("==080==", "sha1 = %s", newsContainerSha1);
									// Hex digests are compared ignoring case; on a mismatch the
									// exception skips the URL rewrite below.
									if(!hash.equalsIgnoreCase(newsContainerSha1)) {
										throw new IOException("index.html hash does not match");
									}
								}
							}
							finally {
								fos.close();
							}
							ze = zis.getNextEntry();
						}
	
						zis.closeEntry();
						zis.close();
						
						url = "file://" + new File(htmlFolder, "index.html") + url.substring(url.indexOf('?'));
					}
					catch(Exception e) {
						// Any failure is logged and the remote URL is returned.
						Logger.error("==080==", "", e);
					}
				}
			}
		}
		
		return url;
	}
	
	/**
	 * Hooks for subclasses, called at the end of a build and at the end of a hide.
	 */
	protected void notifyGridShown() {}
	protected void notifyGridHidden() {}
	
	public boolean isRotated() {
		return rotated;
	}

	
	@Override
	protected void hideInternal() {
		// Restores landscape only if showInternal forced portrait, using sensor landscape on API 9
		// and later.
		if(rotated) {
			rotated = false;
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		
		ViewGroup grid;
		if (getDialog() == null) {
			grid = (ViewGroup) main.findViewById(includeID);
		} else {
			grid = (ViewGroup) getDialog().findViewById(includeID);
		}
		
		grid.setVisibility(View.GONE);
		
		// Emptying the holder matters because showInternal only builds into a holder with no
		// children.
		if (grid.getChildCount() > 0) {
			grid.removeAllViews();
		}
		
		GridManager.showFreeGridAtStartup(main, true);
		
		notifyGridHidden();
	}
	
	/**
	 * Subclass hide path, used by the close button, back press and clicked links.
	 */
	protected abstract void hideImpl();

	@Override
	protected boolean canShowInternal() {
		return loadUrl != null;
	}
	
	@Override
	protected void cancelInternal() {
		
	}
	
	@Override
	protected boolean onBackPressedInternal() {
		// Back presses are always consumed while the grid handles them.
		hideImpl();
		return true;
	}
	
	private class O7WebViewClient extends WebViewClient {
		
		private boolean jsInitCalled = false;
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(url.startsWith("o7urlhttp://")) {
				url = url.replace("o7urlhttp://", "http://");
			}
			
			// The grid closes on a link click unless the "gridCloseAfterClick" preference is
			// false.
			if(main.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("gridCloseAfterClick", true)) {
				hideImpl();
			}
			
			openUrl(url);
			
			// Returning true keeps the WebView from navigating itself; the link opens through
			// openUrl.
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Init() runs once, after the first page load of this client.
			if(!jsInitCalled) {
				jsInitCalled = true;
				try {
					view.loadUrl("javascript:Init();");
				}
				catch(Exception e) {}
			}
		}
	}

	/**
	 * Shape of the stored "jsonResponse" JSON; only the archive hash is read.
	 */
	public static class GridResponse implements NonObfuscatable {
		
		public String newsContainerSha1;
		
		@Override
		public String toString() {
			String s = "";
			s += "newsContainerSha1 = " + newsContainerSha1;
			return s;
		}
	}

	public class JSInterface {

		SharedPreferences settings = main.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		/**
		 * Starts from the saved page, or 1 when none is saved.
		 */
		int gridPage = settings.getInt("gridPage", 1);
		boolean stop = false;

		@JavascriptInterface
		public void preload(final String url) {
		}

		/**
		 * Ratchets the saved page upward: each page at or above the current one is saved, and the
		 * first lower page sets stop for good. For example, from 2, pages 2, 3, 1, 4 save 2 and 3,
		 * then stop, so 4 is ignored.
		 */
		@JavascriptInterface
		public void imp(String url) {
			Logger.debug(TAG, "imp(): %s", url);
			try {
				Uri uri = Uri.parse(url);
				String page = uri.getQueryParameter("page");
				if (page != null) {
					int newPage = Integer.parseInt(page);
					Logger.debug("imp(): gridPage = %s, newPage = %s, stop = %s", gridPage, newPage, stop);
					if (!stop) {
						if (newPage >= gridPage) {
							gridPage = newPage;
							settings.edit().putInt("gridPage", newPage).apply();
						} else {
							stop = true;
						}
					}
				}
			} catch (Exception e) {
				// Bad URLs and non-numeric page values end up here.
				e.printStackTrace();
			}
		}


	}


}
