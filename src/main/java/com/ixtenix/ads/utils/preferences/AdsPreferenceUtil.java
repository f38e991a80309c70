package com.ixtenix.ads.utils.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.R;
import com.ixtenix.ads.managers.CommonAdManager;
import com.ixtenix.ads.models.AdProviderGridPayload;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsHelper;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.S2STemplate;
import com.ixtenix.talkingfriends.gui.LongTitleCheckBoxPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AdsPreferenceUtil implements NonObfuscatable {

    public static final String KEY_DEBUG_PREFERENCES = "debugMode";
    public static final String KEY_CDN_TEMPLATE_PREFERENCES = "useCDNS2STemplates";
    public static final String KEY_HARDCODED_S2S_PROVIDERS = "useHardcodedS2SProviders";
    public static final String KEY_AD_TRACKING_DISABLED = "adTrackingDisabled";
    public static final String KEY_TEST_PREFERENCES = "adsInTestMode";
    public static final String KEY_BANNER_PREFERENCES = "bannerProvidersManualList";
    public static final String KEY_INTERSTITIAL_PREFERENCES = "interstitialProvidersManualList";
    public static final String KEY_REWARDED_PREFERENCES = "clipProvidersManualList";
    public static final String KEY_NATIVE_ADS_PREFERENCES = "nativeProvidersManualList";
    /**
     * Stored value and first list entry meaning that the grid decides the provider order;
     * readAdsWaterfallPreference turns it into null.
     */
    public static final String GRID_ORDER = "Grid defined";
    private static final String KEY_IGNORE_ADS_TIMEOUT = "ignoreAdsTimeouts";
    private static final String KEY_ENABLE_ADS_ID_CHECKING = "enableAdsIdChecking";
    private static final String KEY_DISABLE_HARD_CODED_AD_IDS = "disableHardCodedAdIds";
    private static final String TAG = Logger.createTag(AdsPreferenceUtil.class, "AdsDebugUiUtils");

    public enum PreferenceEntry {
        AD_TRACKING,
        REFRESH_GRID,
        REFRESH_PROVIDERS,
        DELETE_S2S_TEMPLATE,
        ENABLE_CLIP_FALLBACK,
        GENERATE_THREAD_DUMP,
        ADS_ID_CHECK,
        IGNORE_ADS_TIMEOUT,
        DISABLE_HARD_CODED_AD_IDS
    }

    /**
     * Each ad format pairs the preference key that stores its selected provider with the title of
     * its list dialog.
     */
    public enum ProvidersList {
        BANNERS(KEY_BANNER_PREFERENCES, "Select the banner provider"),
        INTERSTITIALS(KEY_INTERSTITIAL_PREFERENCES, "Select the interstitial provider"),
        REWARDED_INTERSTITIALS(KEY_REWARDED_PREFERENCES, "Select the clip provider"),
        NATIVE_ADS(KEY_NATIVE_ADS_PREFERENCES, "Select the native provider");

        private final String mKey;
        private final String mTitle;

        ProvidersList(String key, String title) {
            mKey = key;
            mTitle = title;
        }

        /**
         * Takes the provider list from the manager matching this format and puts GRID_ORDER in
         * front of it. Example: providers [A, B] give {"Grid defined", A, B}, an array one longer
         * than the list. All four managers are fetched and cast, whichever format is asked for.
         */
        private String[] getIntersectedGridAndRegisteredProviderNames() {
            List<String> gridAndRegisteredProviders = new ArrayList<>();
            CommonAdManager banners = (CommonAdManager) O7Ads.getBanners();
            CommonAdManager interstitials = (CommonAdManager) O7Ads.getInterstitials();
            CommonAdManager rewardedVideos = (CommonAdManager) O7Ads.getRewardedVideos();
            CommonAdManager nativeAds = (CommonAdManager) O7Ads.getNativeAds();

            switch (this) {
                case BANNERS:
                    gridAndRegisteredProviders = banners.getPreferencesProviders();
                    break;
                case INTERSTITIALS:
                    gridAndRegisteredProviders = interstitials.getPreferencesProviders();
                    break;
                case REWARDED_INTERSTITIALS:
                    gridAndRegisteredProviders = rewardedVideos.getPreferencesProviders();
                    break;
                case NATIVE_ADS:
                    gridAndRegisteredProviders = nativeAds.getPreferencesProviders();
                    break;
            }


            String[] adProviderNames = new String[gridAndRegisteredProviders.size() + 1];
            adProviderNames[0] = AdsPreferenceUtil.GRID_ORDER;
            for (int i = 0; i < gridAndRegisteredProviders.size(); i++) {
                adProviderNames[i + 1] = gridAndRegisteredProviders.get(i);
            }

            return adProviderNames;
        }

        public String getKey() {
            return mKey;
        }

        /**
         * Rebuilds this format's provider list inside the named category, or only logs a warning
         * when the category is missing.
         */
        void execute(PreferenceActivity c, String category) {
            PreferenceCategory devCategory =
                    (PreferenceCategory) c.getPreferenceScreen().getPreferenceManager().findPreference(category);
            if (devCategory == null) {
                Logger.warning(TAG, "Unable to find preference category %s", category);
                return;
            }

            // Removing any preference with the same key first means calling this again replaces
            // the list instead of adding a second one.
            Preference existingPreference = c.findPreference(mKey);
            if (existingPreference != null) {
                devCategory.removePreference(existingPreference);
            }

            AdsPreferenceProviderArray adsPreferenceProviderArray = new AdsPreferenceProviderArray();
            String[] entries = getIntersectedGridAndRegisteredProviderNames();

            for (String entry : entries) {
                adsPreferenceProviderArray.add(new AdsPreferenceProviderItem(entry));
            }

            adsPreferenceProviderArray.sort();

            // Entries shown to the user are the provider names, while the values that get stored
            // are the matching payload strings, both in the sorted order.
            ListPreference listPreference = new ListPreference(c);
            listPreference.setKey(mKey);
            listPreference.setTitle(mTitle);
            listPreference.setEntries(adsPreferenceProviderArray.getNames());
            listPreference.setEntryValues(adsPreferenceProviderArray.getPayloads());
            // With no entry selected, the first entry after sorting becomes the selection.
            if (listPreference.getEntry() == null) {
                listPreference.setValueIndex(0);
            }

            // The stored string is a payload; its backend identifier is pulled out and looked up
            // by name so the summary shows the provider name. If nothing matches, the summary is
            // left unset.
            String summary = c.getPreferenceManager()
                    .getSharedPreferences()
                    .getString(mKey, (String) listPreference.getEntry());

            AdsPreferenceProviderItem selectedItem = adsPreferenceProviderArray.getItemByName(
                    AdProviderGridPayload.getBEIdentifierFromJson(summary));

            if (selectedItem != null) {
                listPreference.setSummary(selectedItem.getProviderName());
            }

            // Shows the raw new value as the summary. Any '%' is doubled because ListPreference
            // treats its summary as a format string, and a lone '%' would break that formatting.
            // Returning true lets the new value be saved.
            listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String newString = ((String) newValue).replace("%", "%%");
                    preference.setSummary(newString);

                    return true;
                }
            });

            devCategory.addPreference(listPreference);
        }
    }

    public enum GameType {
        UNITY,
        NATIVE
    }

    /**
     * Returns the stored provider override for the key, or null when the key is unset or holds
     * GRID_ORDER in any letter case. A null result means no provider was forced.
     */
    public static String readAdsWaterfallPreference(final Context context, String preferenceKey) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String providerName = sharedPreferences.getString(preferenceKey, GRID_ORDER);
        if (providerName.equalsIgnoreCase(GRID_ORDER)) {
            providerName = null;
        }

        return providerName;
    }

    /**
     * A missing key counts as unchecked.
     */
    public static boolean isAdsPreferenceChecked(Context context, final String preferenceKey) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isChecked = sharedPreferences.getBoolean(preferenceKey, false);

        return isChecked;
    }

    /**
     * Uses GameType.NATIVE, so the Unity-only timeout checkbox is not added.
     */
    public static void setupProviderPreferenceList(final PreferenceActivity preferenceActivity,
                                                   final String category, final ProvidersList... providers) {
        setupProviderPreferenceList(preferenceActivity, GameType.NATIVE, category, providers);
    }

    /**
     * Adds the refresh-providers and thread-dump actions for every game type, and the
     * ignore-timeouts checkbox only for UNITY. It then builds one provider list per given format,
     * in argument order, all in the same category.
     */
    public static void setupProviderPreferenceList(final PreferenceActivity preferenceActivity,
                                                   final GameType gameType, final String category,
                                                   final ProvidersList... providers) {
        addPreferenceEntry(preferenceActivity, category, PreferenceEntry.REFRESH_PROVIDERS);
        addPreferenceEntry(preferenceActivity, category, PreferenceEntry.GENERATE_THREAD_DUMP);

        if (GameType.UNITY == gameType) {
            addPreferenceEntry(preferenceActivity, category, PreferenceEntry.IGNORE_ADS_TIMEOUT);
        }

        for (ProvidersList provider : providers) {
            provider.execute(preferenceActivity, category);
        }
    }

    /**
     * Appends the preference for one entry type to the category. An empty or null category key
     * falls back to "settings_category", and a category that can't be found stops the method after
     * a warning. A case that leaves preference null adds nothing.
     */
    public static void addPreferenceEntry(final PreferenceActivity preferenceActivity,
                                          String categoryKey,
                                          final PreferenceEntry preferenceEntry) {
        if (TextUtils.isEmpty(categoryKey)) {
            categoryKey = "settings_category";
        }

        final PreferenceCategory preferenceCategory = (PreferenceCategory) preferenceActivity
            .getPreferenceScreen()
            .getPreferenceManager()
            .findPreference(categoryKey);

        if (preferenceCategory == null) {
            Logger.warning(TAG, "Unable to find preference category %s", categoryKey);
            return;
        }

        Preference preference = null;
        switch (preferenceEntry) {
            case AD_TRACKING:
                // The tracking checkbox appears only after the age gate has passed and outside
                // GDPR countries; otherwise this entry adds nothing.
                if (O7Ads.isAgeGatePassed()) {
                    boolean disabled =
                            ConsentTool.getInstance(preferenceActivity.getApplicationContext()).isGdprCountry();

                    if (!disabled) {
                        preference = new LongTitleCheckBoxPreference(preferenceActivity);
                        preference.setTitle(R.string.ad_tracking_title);
                        preference.setKey(KEY_AD_TRACKING_DISABLED);
                    }
                }
                break;
            case REFRESH_GRID:
                preference = new Preference(preferenceActivity);
                preference.setTitle("Refresh GRID");
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The click asks the ad manager callback for a fresh grid check and
                        // reports it with a toast; returning true marks the click as handled.
                        AdManager.getAdManagerCallback().forceGridCheck();
                        Toast.makeText(preferenceActivity, "Fetching new GRID", Toast.LENGTH_SHORT)
                                .show();

                        return true;
                    }

                });

                preferenceCategory.addPreference(preference);

                break;
            case REFRESH_PROVIDERS:
                preference = new Preference(preferenceActivity);
                preference.setTitle("Refresh Periodic Ad Providers");
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The completion runnable switches to the UI thread before showing its
                        // toast, so the toast works whichever thread runs the download callback.
                        GridManager.periodicAdListDownloadMaybe(new Runnable() {
                            @Override
                            public void run() {
                                preferenceActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(preferenceActivity, "Ad providers are refreshed",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }, preferenceActivity, true, null);

                        return true;
                    }

                });

                break;
            case DELETE_S2S_TEMPLATE:
                preference = new Preference(preferenceActivity);
                preference.setTitle("Delete S2S templates");
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        final List<String> deletedTemplates = new ArrayList<String>();
                        // listFiles() returns null when the templates directory is missing or not
                        // a directory, in which case nothing is deleted. Only files whose delete()
                        // succeeded are listed, so the toast reads "Deleted: []" when none could
                        // be removed.
                        File[] templates = S2STemplate.getTemplatesDir().listFiles();
                        if (templates != null) {
                            for (File template : templates) {
                                if (template.delete()) {
                                    deletedTemplates.add(template.getName());
                                }
                            }
                        }
                        Toast.makeText(preferenceActivity, "Deleted: " + deletedTemplates, Toast.LENGTH_LONG)
                                .show();
                        return true;
                    }
                });

                break;
            case ENABLE_CLIP_FALLBACK:
                // The checkbox persists its boolean under "useClipFallback".
                preference = new CheckBoxPreference(preferenceActivity);
                preference.setTitle("Enable CLIP fallback");
                preference.setKey("useClipFallback");

                break;
            case GENERATE_THREAD_DUMP:
                preference = new Preference(preferenceActivity);
                preference.setTitle("Generate a thread dump");
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Toast.makeText(preferenceActivity, "Generating a thread dump", Toast.LENGTH_SHORT).show();
                        // Sends signal 3 (SIGQUIT) to the app's own process; the Android runtime
                        // answers it by writing a thread dump instead of exiting.
                        android.os.Process.sendSignal(android.os.Process.myPid(), 3);

                        return true;
                    }

                });

                preferenceCategory.addPreference(preference);
                break;
            case ADS_ID_CHECK:
                // Stored under KEY_ENABLE_ADS_ID_CHECKING, which isAdsIdCheckingEnabled reads
                // back.
                preference = new CheckBoxPreference(preferenceActivity);
                preference.setTitle("Show errors if ADS ids are missing");
                preference.setSummary("This will disable banners!!!");
                preference.setKey(KEY_ENABLE_ADS_ID_CHECKING);
                break;
            case IGNORE_ADS_TIMEOUT:
                // Stored under KEY_IGNORE_ADS_TIMEOUT, which isIgnoreAdsTimeoutsEnabled reads
                // back.
                preference = new CheckBoxPreference(preferenceActivity);
                preference.setTitle("Ignore Unity ads timeouts");
                preference.setSummary("Combined with DEBUG mode, this will load ads regardless of the Unity's timeout " +
                    "settings");
                preference.setKey(KEY_IGNORE_ADS_TIMEOUT);
                break;
            case DISABLE_HARD_CODED_AD_IDS:
                // Stored under KEY_DISABLE_HARD_CODED_AD_IDS, which isDisableHardCodedAdIdsEnabled
                // reads back through the ad manager callback.
                preference = new CheckBoxPreference(preferenceActivity);
                preference.setTitle("Disable HardCoded AD ids.");
                preference.setSummary("For Dynamic placement testing. This will disable the HardCoded AD ids, " +
                    "so only the ones in GRID are used.");
                preference.setKey(KEY_DISABLE_HARD_CODED_AD_IDS);
        }

        if (preference != null) {
            preferenceCategory.addPreference(preference);
        }
    }

    /**
     * Reads the checkbox from the package's "_preferences" file and logs a warning each time it
     * returns true; an unset key gives false.
     */
    public static boolean isAdsIdCheckingEnabled(Context context) {
        boolean isAdsIdChecking =
                AdsPreferenceUtil.getPreferencesActivityStorage(context).getBoolean(KEY_ENABLE_ADS_ID_CHECKING, false);

        if (isAdsIdChecking) {
            Logger.warning(TAG, "AdsIdChecking is enabled. This will disable banners");
        }

        return isAdsIdChecking;
    }

    /**
     * Opens "<package>_preferences", the same file that PreferenceManager's default shared
     * preferences use, so values saved from the settings screen are visible here.
     */
    private static SharedPreferences getPreferencesActivityStorage(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Any exception while reading, such as a non-boolean value under the key, gives false.
     */
    public static boolean isIgnoreAdsTimeoutsEnabled(Context context) {
        boolean result = false;
        try {
            result = AdsPreferenceUtil.getPreferencesActivityStorage(context).getBoolean(KEY_IGNORE_ADS_TIMEOUT,
                    false);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Reads from the callback's own preferences rather than the package file. Any failure is
     * logged and reported as false.
     */
    public static boolean isDisableHardCodedAdIdsEnabled(AdManager.AdManagerCallback mAdManagerCallback) {
        boolean isDisableHardCodedAdIdsEnabled = false;
        try {
            isDisableHardCodedAdIdsEnabled = mAdManagerCallback.getPreferences().
                    getBoolean(KEY_DISABLE_HARD_CODED_AD_IDS, false);
        } catch (Exception e) {
            Logger.error(TAG, "", e);
        }
        return isDisableHardCodedAdIdsEnabled;
    }

    /**
     * Shows the buttons only when the callback reports debug mode.
     */
    public static void showDebugBtns(final View.OnClickListener interstitialBtnListener,
                                     final View.OnClickListener settingsBtnListener,
                                     final View.OnClickListener videoBtnListener,
                                     final AdManager.AdManagerCallback adManagerCallback) {
        showDebugBtns(interstitialBtnListener, settingsBtnListener, videoBtnListener, adManagerCallback, false);

    }

    public static void showDebugBtns(final View.OnClickListener interstitialBtnListener,
                                     final View.OnClickListener settingsBtnListener,
                                     final View.OnClickListener videoBtnListener,
                                     final AdManager.AdManagerCallback adManagerCallback,
                                     final boolean alwaysShow) {

        // The views are built on the activity's UI thread because view changes must happen there.
        if (alwaysShow || adManagerCallback.isInDebugMode()) {

            final Activity activity = adManagerCallback.getActivity();
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    FrameLayout rootView = (FrameLayout) activity.findViewById(android.R.id.content);
                    // The layout tag marks the overlay, so later calls find the existing row
                    // instead of adding another one.
                    LinearLayout ll = (LinearLayout) rootView.findViewWithTag("debug_ads_btns_layout");
                    if (ll == null) {
                        Button adsBtn = new Button(activity);
                        adsBtn.setTag("debug_interstitial_btn");
                        adsBtn.setText("ads");
                        adsBtn.setOnClickListener(interstitialBtnListener);

                        Button settingsBtn = new Button(activity);
                        settingsBtn.setText("...");
                        settingsBtn.setOnClickListener(settingsBtnListener);

                        Button videoBtn = new Button(activity);
                        videoBtn.setText("clip");
                        videoBtn.setOnClickListener(videoBtnListener);

                        ll = new LinearLayout(activity);
                        ll.setTag("debug_ads_btns_layout");
                        ll.addView(adsBtn);
                        ll.addView(settingsBtn);
                        ll.addView(videoBtn);

                        FrameLayout.LayoutParams llParams =
                                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);

                        // A positive safe-area top is used as a top margin, which keeps the
                        // centred row below any top obstruction; zero or less leaves the row at
                        // the top edge.
                        int topOffset = DisplayObstructionsHelper.getSafeAreaTop();
                        if (topOffset > 0) {
                            llParams.setMargins(0, topOffset, 0, 0);
                        }
                        ll.setLayoutParams(llParams);

                        rootView.addView(ll);
                    } else {
                        Button button = (Button) ll.findViewWithTag("debug_interstitial_btn");
                    }
                }
            });
        }
    }
}
