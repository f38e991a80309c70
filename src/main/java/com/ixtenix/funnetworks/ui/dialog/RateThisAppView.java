/*
 * Hosts a two-step rating dialog. The user taps across a row of five stars and presses rate. The
 * dialog then shows either a page that opens the stored store link or a page with a feedback box
 * whose text is sent to the server. onFinishInflate looks up the child views, and init must follow
 * it: the shared preferences and all touch listeners are only set there. The dialog writes to
 * shared preferences at two points: dismiss bumps a display count and timestamp, while pressing
 * rate forces the count to 3 and marks the app rated.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

public class RateThisAppView extends RelativeLayout implements
		O7DialogInterface, NonObfuscatable {
	/**
	 * Star views in left-to-right order; the touch handler maps an x position onto this order, so
	 * index i means i+1 stars.
	 */
	private static final int[] STAR_IDS = new int[] { R.id.rate_star1,
			R.id.rate_star2, R.id.rate_star3, R.id.rate_star4, R.id.rate_star5 };

	private static final String TAG = RateThisAppView.class.getSimpleName();

	// background alpha of the send button while it is disabled
	private static final int SEND_BUTTON_DISABLED_ALPHA_VALUE = 100;

	private ViewGroup mainLayout;

	private SharedPreferences settings;

	private View buttonClose;

	private ViewGroup rateMainLayout;
	private View[] stars;
	/**
	 * Zero-based index of the last selected star, or -1 until the star row is touched; the server
	 * receives it as index+1.
	 */
	private int selectedStarIndex = -1;
	private ViewGroup starsLayout;
	private View rateButton;

	private ViewGroup rateBadRatingLayout;
	private EditText rateBadRatingEditText;
	private View rateBadRatingButton;

	private ViewGroup rateGoodRatingLayout;
	private TextView rateGoodRatingOnMarketText;
	private View rateGoodRatingButton;

	private boolean initialised = false;

	public RateThisAppView(Context context) {
		super(context);
	}

	public RateThisAppView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RateThisAppView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mainLayout = (ViewGroup) findViewById(R.id.o7DialogMainLayout);
		buttonClose = findViewById(R.id.rateButtonClose);

		rateMainLayout = (ViewGroup) findViewById(R.id.rateMainLayout);
		stars = new View[STAR_IDS.length];
		for (int i = 0; i < stars.length; ++i) {
			stars[i] = findViewById(STAR_IDS[i]);
		}
		starsLayout = (ViewGroup) findViewById(R.id.rateMainStarLayout);
		rateButton = findViewById(R.id.rateMainButton);

		rateGoodRatingLayout = (ViewGroup) findViewById(R.id.rateGoodRatingLayout);
		rateGoodRatingOnMarketText = (TextView) findViewById(R.id.rateGoodRatingOnMarketText);
		rateGoodRatingButton = findViewById(R.id.rateGoodRatingButton);

		rateBadRatingLayout = (ViewGroup) findViewById(R.id.rateBadRatingLayout);
		rateBadRatingEditText = (EditText) findViewById(R.id.rateBadRatingEditText);
		rateBadRatingButton = findViewById(R.id.rateBadRatingButton);

		// Only in the layout editor, forces the rate button visible so the preview shows it
		// without a star selection.
		if (isInEditMode()) {
			rateButton.setVisibility(VISIBLE);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is capped (AT_MOST) at the larger of two values: the background's intrinsic width,
		// or the stars at intrinsic size plus the background's left and right padding. For
		// example, 60px stars with 20px padding each side give 5*60+40 = 340. The parent's width
		// spec is not consulted, and height passes through unchanged. The padding field is reused
		// on each measure pass.
		mainLayout.getBackground().getPadding(padding);
		int starsWidth = ((ImageView) stars[0]).getDrawable()
				.getIntrinsicWidth()
				* stars.length + padding.left + padding.right;
		super.onMeasure(
				MeasureSpec.makeMeasureSpec(
						Math.max(mainLayout.getBackground()
								.getIntrinsicWidth(), starsWidth),
						MeasureSpec.AT_MOST), heightMeasureSpec);
	}

	@Override
	public View getDialogView() {
		return this;
	}

	@Override
	public void cancel() {}

	@Override
	public void dismiss() {
		// Runs on every dismissal, rated or not: increments the stored display count and stamps
		// the current time. Requires init to have run, because settings is assigned there.
		int displayedCount = settings.getInt("rateDialogDisplayedCount", 0);
		settings.edit()
				.putInt("rateDialogDisplayedCount", ++displayedCount)
				.putLong("rateDialogLastDisplayedTimestamp",
						System.currentTimeMillis()).apply();
		Util.hideSoftKeyboard(getContext(), RateThisAppView.this);
	}

	public void init(final Dialog dialog, final String rateMarketMessage) {
		settings = Util.getGridSharedPreferences(getContext());
		buttonClose.setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				dialog.dismiss();
			}
		});

		starsLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Rect drawRect = new Rect();
				v.getDrawingRect(drawRect);
				// Maps x across the row's width onto a star index. With a 500px row and a touch at
				// x=320, 320/500*5 = 3.2 truncates to 3, selecting four stars. Touches outside the
				// view's rect are ignored. Returning true keeps move events coming, so dragging
				// updates the selection.
				if (drawRect.contains((int) event.getX(), (int) event.getY())) {
					RateThisAppView.this.selectStars((int) (event.getX()
							/ v.getWidth() * stars.length));
				}
				return true;
			}
		});
		rateButton.setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				onRateButtonPressed();
			}
		});
		rateGoodRatingOnMarketText.setText(rateMarketMessage);
		rateGoodRatingButton
				.setOnTouchListener(new ButtonOnActionTouchListener() {
					@Override
					public void onRelease(View v, MotionEvent event) {
						super.onRelease(v, event);
						rateOnMarket();
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				});
		rateBadRatingEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Whitespace-only feedback keeps send disabled and dimmed; any other character
				// enables it at full opacity.
				if (s.toString().trim().length() > 0) {
					rateBadRatingButton.getBackground().setAlpha(255);
					rateBadRatingButton.setEnabled(true);
				} else {
					rateBadRatingButton.getBackground().setAlpha(
							SEND_BUTTON_DISABLED_ALPHA_VALUE);
					rateBadRatingButton.setEnabled(false);
				}
			}
		});
		// Starts disabled because the box is empty and no text change has fired yet.
		rateBadRatingButton.getBackground().setAlpha(
				SEND_BUTTON_DISABLED_ALPHA_VALUE);
		rateBadRatingButton.setEnabled(false);
		rateBadRatingButton
				.setOnTouchListener(new ButtonOnActionTouchListener() {
					@Override
					public void onRelease(View v, MotionEvent event) {
						super.onRelease(v, event);
						// Sends the feedback on a background thread so the network call stays off
						// the UI thread. Failures are only printed, and the dialog closes at once
						// without waiting for the result.
						new Thread() {

							@Override
							public void run() {
								try {
									RESTClient.getString(
											FunNetworks.getRateUrl(
													FunNetworks
															.getBaseUrl(getContext()),
													selectedStarIndex + 1,
													getContext()),
											rateBadRatingEditText.getText()
													.toString());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}.start();

						Util.hideSoftKeyboard(getContext(),
								rateBadRatingEditText);
						dialog.dismiss();
					}
				});

		initialised = true;
	}

	private void selectStars(int starIndex) {
		// Selects every star up to and including starIndex, clears the rest, and reveals the rate
		// button.
		selectedStarIndex = starIndex;
		rateButton.setVisibility(VISIBLE);
		for (int i = 0; i < stars.length; ++i) {
			stars[i].setSelected(i <= starIndex);
		}
	}

	private void onRateButtonPressed() {
		rateMainLayout.setVisibility(GONE);
		// The threshold is compared with the zero-based index, so the default of 4 sends only a
		// five-star rating (index 4) to the store page; four stars (index 3) opens the feedback
		// page.
		if (selectedStarIndex >= minimumStarsForGPlay) {
			rateGoodRatingLayout.setVisibility(VISIBLE);
		} else {
			rateBadRatingLayout.setVisibility(VISIBLE);
		}
		// Overwrites the display count with 3 and sets rateDialogRated, whichever page is shown
		// next.
		int maxCount = 3;
		settings.edit()
				.putInt("rateDialogDisplayedCount", maxCount)
				.putBoolean("rateDialogRated", true).apply();
	}

	private void rateOnMarket() {
		String storeUrl = getStoreUrl();
		// Does nothing when no rateAppUrl is stored.
		if (storeUrl == null) {
			return;
		}
		Uri marketUri = Uri.parse(storeUrl);
		Intent marketIntent = new Intent(Intent.ACTION_VIEW)
				.setData(marketUri);
		getContext().startActivity(marketIntent);
	}

	public String getStoreUrl() {
		return Util.getGridSharedPreferences(getContext()).getString(
				"rateAppUrl", null);
	}

	public boolean isInitialised() {
		return initialised;
	}

	private Rect padding = new Rect();
	private int minimumStarsForGPlay = 4;

	public void setMinimumStarsForGPlay(int minimumStarsForGPlay) {
		this.minimumStarsForGPlay = minimumStarsForGPlay;
	}

	public boolean setTextColor(String colorRGB) {
		try {
			// Color.parseColor throws on a string it cannot read. That error, or a missing or
			// non-TextView id, is logged and reported by returning false, possibly after some
			// views were already recoloured.
			int color = Color.parseColor(colorRGB);
			int[] viewIds = { R.id.rateDialogTitle, R.id.rateBadRatingTitleText,
					R.id.rateGoodRatingOnMarketText, R.id.rateGoodRatingOnMarketTitleText };
			for (int viewId : viewIds) {
				TextView textview = (TextView) findViewById(viewId);
				textview.setTextColor(color);
			}
			return true;
		} catch (Exception e) {
			Logger.error(TAG, "", e);
		}
		return false;
	}

}
