/*
 * Keeps the user's age-gate answer, birth year and gender in a private preferences file, and uses
 * them with a cached backend JSON response to decide whether sharing, tracking and ads providers
 * are allowed. The cached response, read through Util.JSONToObj under the key "jsonResponse",
 * supplies the age limit, a force-show id and details about the user. setUserBirthYear is the
 * central path: it judges the stored year against the backend limit, rewrites the stored state,
 * reports first decisions and limit changes to the analytics tracker, and posts a main-thread
 * event. Static helpers read the same preference keys without an instance, so ad selection code
 * can check age, device limit-ad-tracking, consent and the in-app opt-out in that order.
 */
package com.ixtenix.funnetworks.agegate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixtenix.ads.selectors.AdapterSkipReason;
import com.ixtenix.funnetworks.ads.AdvertisingIdUtils;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventBus;

import java.io.IOException;
import java.util.Calendar;

import org.codehaus.jackson.annotate.JsonProperty;

public class AgeGateInfo implements NonObfuscatable {

	private static final String TAG = AgeGateInfo.class.getSimpleName();
	/**
	 * Fallback age limit used by the local check and as the default when the backend limit section
	 * omits its field; a user must be older than this, not equal to it.
	 */
	private static final int COMMON_AGE_ADULT = 13;

	/**
	 * Preferences file that holds only the in-app ad tracking switch, separate from the age-gate
	 * preferences.
	 */
	private static final String TRACKING_PREF_FILE = "AdTracking";
	private static final String CANT_TRACK_ENABLED_KEY = "enabled";

	/**
	 * Maps the stored state to a display code: 1 when the gate was never answered, 2 when a
	 * backend force id asked for it again, and 0 for every other state, meaning no gate is needed.
	 */
	public static int mustShowAgeGate(Context act) {

		int showType = 0;

		switch (AgeGateInfo.getAgeGateState(act)) {
		case AGE_GATE_NEVER_USED:
			Logger.debug("==AgeGate==", "Show AgeGate");
			// Show age gate with standard welcome text.
			showType = 1;
			break;
		case AGE_GATE_FORCE_SHOW:
			Logger.debug("==AgeGate==", "AgeGate forced");
			showType = 2;
			break;
		default:
			break;
		}
		return showType;
	}

	/**
	 * apply() writes to disk in the background, but later reads in this process see the new value
	 * at once.
	 */
	public static void setAdTrackingEnabledStatus(
			boolean adTrackingEnabledStatus, Context context) {
		SharedPreferences trackingPrefs = context.getSharedPreferences(
				TRACKING_PREF_FILE, Context.MODE_PRIVATE);

		trackingPrefs.edit()
				.putBoolean(CANT_TRACK_ENABLED_KEY, adTrackingEnabledStatus)
				.apply();
	}

	/**
	 * True as soon as any force id has been stored, even after the forced gate was answered,
	 * because the id is only ever overwritten, not removed.
	 */
	private boolean isForceAgeGate() {
		SharedPreferences settings = mContext.getSharedPreferences(
				"com.ixtenix.agegate", 0);
		return settings.getString("forceAgeGateId", null) != null;
	}

	/**
	 * Uses the fixed fallback limit rather than the backend one; a stored year of 0, as after a
	 * failed gate, always gives false.
	 */
	public boolean mustShowGenderGate() {
		return isUserOldEnoughLocal(getAgeGateYearOfBirth());
	}

	public void setUserGender(int userGenderValue) {
		setAgeGateUserGender(GenderGateState
				.getGenderGateStateByValue(userGenderValue));
	}

	public boolean getAgeGatePassed() {
		return getAgeGateState().equals(AgeGateState.AGE_GATE_PASSED);
	}

	/**
	 * Context for every preference and cached-response read by instance methods; only the public
	 * constructor sets it, so the private one leaves it null.
	 */
	protected Context mContext;

	/**
	 * Returns the backend age limit, or 0 when the response cannot be read or lacks the limit
	 * section, since the resulting NullPointerException is caught too. setUserBirthYear treats 0
	 * as no limit known.
	 */
	public int getGridAgeTreshold() {
		int treshold = 0;
		try {
			GridJSON grid = Util.JSONToObj(mContext, "jsonResponse",
					GridJSON.class);
			treshold = grid.ageLimit.ageLimitYears;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return treshold;
	}

	/**
	 * A force id that differs from the stored one is saved, the state is set to force-show with
	 * year 0, and the method returns, so the gate is shown again on the next run. Otherwise, or
	 * when reading fails (a missing limit section is caught as an exception), the stored year is
	 * run through setUserBirthYear again so a changed backend limit can flip pass or fail.
	 */
	public void verifyAgeGateStateFromGrid(Activity act, BigQueryTracker bqTracker) {
		try {
			GridJSON grid = Util.JSONToObj(mContext, "jsonResponse",
					GridJSON.class);
			if (grid.ageLimit.forceAgeGateId != null) {
				SharedPreferences settings = mContext.getSharedPreferences(
						"com.ixtenix.agegate", 0);
				String forceAgeGateIdStored = settings.getString(
						"forceAgeGateId", "");
				if (!forceAgeGateIdStored.equals(grid.ageLimit.forceAgeGateId)) {
					settings.edit()
							.putString("forceAgeGateId",
									grid.ageLimit.forceAgeGateId).apply();
					// Year 0 clears the stored birth year along with the old answer.
					setAgeGateState(AgeGateState.AGE_GATE_FORCE_SHOW, 0);
					Logger.debug("==AgeGate==",
							"Going to forcibly show AgeGate on the next run!");
					return;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		int year = getAgeGateYearOfBirth();
		setUserBirthYear(act, bqTracker, year);
	}

	/**
	 * Negative years are clamped to 0, the unknown value. Without a readable limit section the
	 * state becomes pending; with one, the year is judged against it. Example: a backend limit of
	 * 16 and a birth year 20 years back gives age 20, above 16, so passed; a year 16 back gives
	 * 16, not above 16, so failed, and then gender and year are wiped. Returns whether the gender
	 * gate should follow.
	 */
	public boolean setUserBirthYear(Context context, BigQueryTracker bqTracker, int year) {

		int yearVerified = year;
		if (yearVerified < 0) {
			yearVerified = 0;
		}
		Logger.debug("==AgeGate==", "Setting user birth year: %s", yearVerified);

		GridJSON grid = null;
		try {
			grid = Util.JSONToObj(mContext, "jsonResponse",
					GridJSON.class);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// A failed read leaves grid null and is handled the same as a missing limit section.
		boolean gotGridAgeLimit = grid != null && grid.ageLimit != null;

		AgeGateState ageGateState = AgeGateState.AGE_GATE_GRID_LIMIT_PENDING;

		if (gotGridAgeLimit) {
			if (isUserOldEnough(yearVerified, grid)) {
				ageGateState = AgeGateState.AGE_GATE_PASSED;
			} else {
				ageGateState = AgeGateState.AGE_GATE_FAILED;
			}
		}

		// On failure the year and gender are forgotten, so every later age check sees 0 and fails.
		if (ageGateState == AgeGateState.AGE_GATE_FAILED && gotGridAgeLimit) {
			Logger.debug("==AgeGate==",
					"User is underaged in particular country, forgetting age and gender");
			setAgeGateUserGender(GenderGateState.GENDER_GATE_UNDEFINED);
			yearVerified = 0;
		}

		// The old state is read before writing so the transition can be detected below;
		// setAgeGateState leaves storage untouched, year included, when the state is unchanged.
		AgeGateState ageGateStateOld = getAgeGateState();
		setAgeGateState(ageGateState, yearVerified);
		boolean ageGatePassed = getAgeGatePassed();

		if (ageGateStateOld != ageGateState) {

			// sharing-enabled is sent only for the first decision after an unanswered, pending or
			// forced gate; a later move between passed and failed does not send it.
			if ((ageGateStateOld.equals(AgeGateState.AGE_GATE_NEVER_USED)
					|| ageGateStateOld.equals(AgeGateState.AGE_GATE_GRID_LIMIT_PENDING) 
					|| ageGateStateOld.equals(AgeGateState.AGE_GATE_FORCE_SHOW))
					&& (ageGateState.equals(AgeGateState.AGE_GATE_PASSED) || ageGateState
							.equals(AgeGateState.AGE_GATE_FAILED))) {
				if (Logger.isDebugEnabled()) {
					Logger.debug(
							"==AgeGate==",
							"eid:sharing-enabled, p1:%s p3:%s p4:%s",
							ageGatePassed ? "yes" : "no",
							ageGatePassed ? getAgeGateYearOfBirth() : "null",
							getGridAgeTreshold());
				}

				BigQueryEvent.Builder bqEvent = new BigQueryEvent.Builder("app-features",
						"sharing-enabled");
				bqEvent.setElapsedTime(GridManager.getGts(context));
				bqEvent.setP1(ageGatePassed ? "yes" : "no");
				if (ageGatePassed) {
					bqEvent.setP3(getAgeGateYearOfBirth());
				}
				bqEvent.setP4(getGridAgeTreshold());
				// p5 marks decisions that followed a backend force request.
				if(ageGateStateOld.equals(AgeGateState.AGE_GATE_FORCE_SHOW)) {
					bqEvent.setP5("force");
				}
				bqTracker.addEvent(bqEvent.build(context), true);
				bqTracker.sendEventsToBackend(true);
			}

			(new Handler(Looper.getMainLooper())).post(new Runnable() {
				@Override
				public void run() {
					// Runs later on the main thread and rereads the stored state at that moment,
					// firing event -1200 with whether it is passed.
					EventBus.getInstance().fireEvent(-1200,
							getAgeGateState().equals(AgeGateState.AGE_GATE_PASSED));
				}
			});
		}

		// preGridAgeGateThreshold remembers the limit seen on the previous call; -1 means none
		// recorded yet.
		SharedPreferences settings = context.getSharedPreferences(
				"com.ixtenix.agegate", 0);
		int threshold = settings.getInt("preGridAgeGateThreshold", -1);
		// sharing-changed needs an earlier positive limit and a current limit that is known and
		// different: a stored 13 and a new limit of 16 sends it, while a current limit of 0 does
		// not.
		if (threshold > 0 && getGridAgeTreshold() != threshold && getGridAgeTreshold() != 0) {
			if (Logger.isDebugEnabled()) {
				Logger.debug(
						"==AgeGate==",
						"eid:sharing-changed, p1:%s p3:%s p4:%s",
						ageGatePassed ? "yes" : "no",
						ageGatePassed ? getAgeGateYearOfBirth() : "null",
						getGridAgeTreshold());
			}

			BigQueryEvent.Builder bqEvent = new BigQueryEvent.Builder("app-features",
					"sharing-changed");
			bqEvent.setElapsedTime(GridManager.getGts(context));
			bqEvent.setP1(ageGatePassed ? "yes" : "no");
			if (ageGatePassed) {
				bqEvent.setP3(getAgeGateYearOfBirth());
			}
			bqEvent.setP4(getGridAgeTreshold());
			bqTracker.addEvent(bqEvent.build(context), true);
			bqTracker.sendEventsToBackend(true);
		}
		// The current limit, even 0, is stored on every call, so the next call compares against
		// it.
		settings.edit().putInt("preGridAgeGateThreshold", getGridAgeTreshold()).apply();

		// return true if gender gate needs to be shown
		return mustShowGenderGate();
	}

	/**
	 * Defaults to true, so tracking counts as enabled until the user switches it off.
	 */
	public static boolean getAdTrackingEnabledStatus(Context context) {
		SharedPreferences trackingPrefs = context.getSharedPreferences(
				TRACKING_PREF_FILE, Context.MODE_PRIVATE);

		return trackingPrefs.getBoolean(CANT_TRACK_ENABLED_KEY, true);
	}

	public AgeGateInfo(Context context) {
		mContext = context;
	}

	private AgeGateInfo() {

	}

	/**
	 * Maps the fields this class reads from the cached backend response; the annotations bind the
	 * short JSON keys to these field names.
	 */
	protected static class GridJSON implements NonObfuscatable {
		public static class UserDetails implements NonObfuscatable {
			@JsonProperty("aGBY")
			public String birthYearGate = null;
			@JsonProperty("aGG")
			public String genderGate = null;
		}

		public static class LegalAgeLimit implements NonObfuscatable {
			@JsonProperty("aGL")
			public int ageLimitYears = COMMON_AGE_ADULT;
			@JsonProperty("ePLT")
			public boolean policyLimited = false;
			@JsonProperty("fAG")
			public String forceAgeGateId = null;
		}

		@JsonProperty("uD")
		public UserDetails userDetails = null;
		@JsonProperty("pC")
		public LegalAgeLimit ageLimit = null;
	}

	public boolean didFailAgeGateInOtherApps() {
		return didFailAgeGateInOtherApps(mContext);
	}

	/**
	 * Returns true when the cached response, its user details or the birth-year entry is missing;
	 * false when the entry exists or the read throws an IOException.
	 */
	public static boolean didFailAgeGateInOtherApps(Context context) {
		try {
			GridJSON grid = Util.JSONToObj(context, "jsonResponse",
					GridJSON.class);
			if (grid == null || grid.userDetails == null
					|| grid.userDetails.birthYearGate == null)
			{
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Judges the stored year against the backend limit without changing any state; false when the
	 * response or its limit section is missing.
	 */
	public boolean canPassAge() {
		try {
			GridJSON grid = Util.JSONToObj(mContext, "jsonResponse",
					GridJSON.class);
			if (grid != null && grid.ageLimit != null) {
				return isUserOldEnough(getAgeGateYearOfBirth(), grid);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * True only when the response carries a gender entry under user details; the entry's value is
	 * not inspected.
	 */
	public boolean canPassGender() {
		try {
			GridJSON grid = Util.JSONToObj(mContext, "jsonResponse",
					GridJSON.class);
			if (grid != null && grid.userDetails != null
					&& grid.userDetails.genderGate != null) {
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Writes the state and birth year together. When the state equals the stored one the write is
	 * skipped and the old year stays, even if birthYear differs.
	 */
	public void setAgeGateState(AgeGateState opt, int birthYear) {
		Logger.debug("==AgeGate==", "Setting Age gate state: %s; Year of birth: %s", opt, birthYear);

		SharedPreferences settings = mContext.getSharedPreferences(
				"com.ixtenix.agegate", 0);

		if (opt.getValue() == settings.getInt("ageGateResponse",
				AgeGateState.AGE_GATE_NEVER_USED.getValue())
				|| (opt == AgeGateState.AGE_GATE_CANCELLED && settings
						.getInt("ageGateResponse",
								AgeGateState.AGE_GATE_NEVER_USED.getValue()) != AgeGateState.AGE_GATE_NEVER_USED
						.getValue())) {
			// Nothing changes, and AGE_GATE_CANCELLED cannot override an already stored answer
			return;
		}

		SharedPreferences.Editor editor = settings.edit();

		editor.putInt("ageGateResponse", opt.getValue());
		editor.putInt("ageGateYearOfBirth", birthYear);
		editor.apply();
	}

	/**
	 * Returns 0 when no year was stored or after a failed gate cleared it.
	 */
	public int getAgeGateYearOfBirth() {
		Logger.debug("==AgeGate==", "Getting year of birth from shared prefs");
		SharedPreferences settings = mContext.getSharedPreferences(
				"com.ixtenix.agegate", 0);
		return settings.getInt("ageGateYearOfBirth", 0);
	}

	public void setAgeGateUserGender(GenderGateState gender) {
		Logger.debug("==AgeGate==", "Setting gender: %s", gender);
		SharedPreferences settings = mContext.getSharedPreferences(
				"com.ixtenix.agegate", 0);

		// Undefined is kept by removing the key, so the getter's default reads it back as
		// undefined.
		if (gender != GenderGateState.GENDER_GATE_UNDEFINED)
			settings.edit().putInt("ageGateGender", gender.getValue()).apply();
		else
			settings.edit().remove("ageGateGender").apply();
	}

	public GenderGateState getAgeGateUserGender() {
		SharedPreferences settings = mContext.getSharedPreferences(
				"com.ixtenix.agegate", 0);
		int responseValue = settings.getInt("ageGateGender",
				GenderGateState.GENDER_GATE_UNDEFINED.getValue());
		return GenderGateState.getGenderGateStateByValue(responseValue);
	}

	public AgeGateState getAgeGateState() {
		SharedPreferences settings = mContext.getSharedPreferences(
				"com.ixtenix.agegate", 0);
		int responseValue = settings.getInt("ageGateResponse",
				AgeGateState.AGE_GATE_NEVER_USED.getValue());

		AgeGateState ageGateState = AgeGateState
				.getAgeGateStateByValue(responseValue);

		Logger.debug("==AgeGate==", "Response: %s", ageGateState);

		return ageGateState;
	}

	/**
	 * Static twin of the instance getter, reading the same key, for callers that have only a
	 * Context.
	 */
	public static AgeGateState getAgeGateState(Context act) {
		SharedPreferences settings = act.getSharedPreferences(
				"com.ixtenix.agegate", 0);
		int responseValue = settings.getInt("ageGateResponse",
				AgeGateState.AGE_GATE_NEVER_USED.getValue());

		AgeGateState ageGateState = AgeGateState
				.getAgeGateStateByValue(responseValue);

		Logger.debug("==AgeGate==", "Response: %s", ageGateState);

		return ageGateState;
	}

	/**
	 * Age is current year minus birth year, ignoring month and day, so it can be one more than the
	 * real age. Passing needs an age strictly above the backend limit: with limit 13, a year 14
	 * back gives 14 and passes, 13 back gives 13 and fails.
	 */
	private boolean isUserOldEnough(int age, GridJSON grid) {

		boolean result = true;
		// a year of birth of 0 means no age is known
		if (age == 0) {
			result = false;
		} else {
			if (grid == null || grid.ageLimit == null) {
				Logger.debug("==AgeGate==",
						"isUserOldEnough BE data missing, age gate should fail");
				return false;
			}
			int user_age = Calendar.getInstance().get(Calendar.YEAR) - age;

			if (user_age <= grid.ageLimit.ageLimitYears) {
				result = false;
			}

		}
		return result;
	}
	
	/**
	 * Same year arithmetic against the fixed fallback limit; needs no backend data.
	 */
	private boolean isUserOldEnoughLocal(int age) {

		boolean result = true;
		// a year of birth of 0 means no age is known
		if (age == 0) {
			result = false;
	
		} else {
			
			int user_age = Calendar.getInstance().get(Calendar.YEAR) - age;

			if (user_age <= COMMON_AGE_ADULT) {
				result = false;
			}

		}
		return result;
	}

	/**
	 * Reads the raw stored value, so only passed gives true; pending, forced, cancelled and
	 * never-used all count as not passed.
	 */
	public static boolean getStoredAgeGatePassed(Context activity) {
		SharedPreferences settings = activity.getSharedPreferences(
				"com.ixtenix.agegate", 0);
		int responseValue = settings.getInt("ageGateResponse",
				AgeGateState.AGE_GATE_NEVER_USED.getValue());
		return responseValue == AgeGateState.AGE_GATE_PASSED.getValue();
	}

	public static boolean getStoredAgeGateForceShow(Context activity) {
		SharedPreferences settings = activity.getSharedPreferences(
				"com.ixtenix.agegate", 0);
		int responseValue = settings.getInt("ageGateResponse",
				AgeGateState.AGE_GATE_NEVER_USED.getValue());
		return responseValue == AgeGateState.AGE_GATE_FORCE_SHOW.getValue();
	}
	
	/**
	 * A limit of 0 or below means no limit and passes even with no stored year. Otherwise the age
	 * must be above the limit: a limit of 18 needs a birth year at least 19 years back.
	 */
	public boolean isProviderAgeGatePassed(int ageLimit) {
		if (ageLimit > 0) {
			int year = getAgeGateYearOfBirth();
			if (year == 0) {
				return false;
			} else {
				int userAge = Calendar.getInstance().get(Calendar.YEAR) - year;
				if (userAge <= ageLimit) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * An empty name is logged with an exception for its stack trace and denied. Names starting
	 * with s2s:, in any letter case, pass here and are left to a later check; all others go to the
	 * consent tool.
	 */
	public boolean haveConsentForProvider(String adNetworkName) {
		
		if (TextUtils.isEmpty(adNetworkName)) {
			String message = "Provider name is null or empty. Missing setNetworkName() call in AdapterList when registering provider";			
			Logger.error("Consent", message, new Exception(message + "."));
			return false;
		}
		
		if (adNetworkName.toLowerCase().startsWith("s2s:")) {
			Logger.debug(TAG, "S2S provider - skipping consent check. Must be checked later");
			return true;
		} else {
			return ConsentTool.getInstance(mContext).haveConsent(adNetworkName);
		}
	}
	
	public boolean isGdprCountry() {
		return ConsentTool.getInstance(mContext).isGdprCountry();
	}

	/**
	 * Runs the checks in a fixed order and returns the first failing reason: stored age gate,
	 * device limit-ad-tracking, then per-network consent in GDPR countries or the in-app tracking
	 * switch elsewhere. In GDPR countries the in-app switch is not consulted.
	 */
	public static AdapterSkipReason canTrackAppsFlyer(String networkName, Context context) {
		// --- Step 1: Check for age ---
		// Always start with age check. If user gets to 13 and under, he can never be tracked
		if (!AgeGateInfo.getStoredAgeGatePassed(context)) {
			Logger.debug(TAG, "User did not pass age by being over 13. Returning false for age gate");
			return AdapterSkipReason.AGE_GATE_FAILED;
		}

		// --- Step 2: Check for ad tracking enabled/disabled ---
		if (AdvertisingIdUtils.isLimitAdTrackingEnabled()) {
			Logger.debug(TAG, "AdTracking is disabled. Returning false for age gate");
			return AdapterSkipReason.IBA_OPT_OUT_PHONE;
		}

		// --- Step 3: Check for GDPR consent or IBA opt out ---
		ConsentTool consentTool = ConsentTool.getInstance(context);
		if (consentTool.isGdprCountry()) {
			Logger.debug(TAG, "Checking for GDPR consent");
			if (!consentTool.haveConsent(networkName)) {
				Logger.debug(TAG, "User not consented");
				return AdapterSkipReason.CONSENT_FAILED;
			}
		} else {
			Logger.debug(TAG, "Checking for IBA opt out");
			if (!AgeGateInfo.getAdTrackingEnabledStatus(context)) {
				Logger.debug(TAG, "AdTracking is disabled in app settings. Returning false for age gate");
				return AdapterSkipReason.IBA_OPT_OUT_SETTINGS;
			}
		}

		return AdapterSkipReason.PASSED;
	}
}
