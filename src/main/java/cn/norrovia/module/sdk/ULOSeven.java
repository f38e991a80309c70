/*
 * Connects the game's module lifecycle and server events to O7SDK. The constructor registers this
 * object on the SDK EventBus for fourteen event ids, which onEvent only logs, and on the
 * dispatcher's "/c/megadataServer" event. onInitModule starts the SDK with cross-promo callbacks
 * that only log, then reads the privacy URL, country code and UDID hash and saves the country.
 * Server events go to megadataAccount, which turns the age and gender popup choices into SDK user
 * data and sends insight events when those selection screens open. The SDK calls rely on
 * mainActivity, so they need onInitModule to have run first.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import cn.norrovia.core.ULLog;
import cn.norrovia.core.ULModuleBase;
import cn.norrovia.core.NorroViaManager;
import cn.norrovia.core.myinterface.ULILifeCycle;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.ixtenix.o7sdk.O7CrossPromoController;
import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

/**
 * O7SDK
 */

public class ULOSeven extends ULModuleBase implements ULILifeCycle, EventListener {

    private static final String TAG = "ULOSeven";
    /**
     * Null until onInitModule sets it; megadataAccount and the resume, pause and activity-result
     * forwards pass it to O7SDK.
     */
    private Activity mainActivity;

    public ULOSeven() {
        // The listener is registered before O7SDK.onCreate, so server events that arrive during
        // init can still reach megadataAccount. If they arrive before onCreate finishes, they
        // would call the SDK before it is ready. It is registered once: a relaunch of the game
        // inits the module again.
        addListener();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onInitModule() {
        // Initialize O7SDK.
        mainActivity = NorroViaManager.getGameActivity();

        // Enable O7SDK logs.
        O7SDK.setEnableLogs(true);

        // All four cross-promo callbacks only write to the log.
        O7SDK.onCreate(mainActivity,
                new O7CrossPromoController() {
                    @Override
                    public void onAutoNewsReady(boolean flag) {
                        ULLog.i(TAG, "onInitModule----onAutoNewsReady:" + flag);
                    }

                    @Override
                    public void onManualNewsReady(boolean flag) {
                        ULLog.i(TAG, "onInitModule----onManualNewsReady:" + flag);
                    }

                    @Override
                    public void onAutoNewsClosed() {
                        ULLog.i(TAG, "onInitModule----onAutoNewsClosed");
                    }

                    @Override
                    public void onManualNewsClosed() {
                        ULLog.i(TAG, "onInitModule----onManualNewsClosed");
                    }
                });

        // The same privacy link is later written into the channel info by onResultChannelInfo.
        String privacyURL = O7SDK.getPrivacyURL(true);
        ULLog.i(TAG, "privacyURL:" + privacyURL);

        boolean isCountryCodeOverride = O7SDK.isCountryCodeOverrideEnabled();
        ULLog.i(TAG, "countryCodeOverrideEnabled:" + isCountryCodeOverride);

        O7SDK.getValidCountryCodes();

        String country = O7SDK.getCountryCode();
        ULLog.i(TAG, "countryCode:" + country);

        // Saves country and sends events
        O7SDK.saveCountryAndSendEvent(country, mainActivity);

        // 获取UDID哈希
        String udidHash = O7SDK.getUDIDHash(mainActivity);
        ULLog.i(TAG, "udidHash:" + udidHash);
    }

    /**
     * Subscribes on two buses: the SDK's EventBus, which delivers to onEvent, and the game's
     * dispatcher, which delivers server notifications to megadataAccount.
     */
    private void addListener() {
        // the SDK's events that onEvent logs
        for (int eventId : new int[]{-1, -2, -3, -4, -5, -6, -13, -9, -200, -202, -205, -1200, -1100, -1101}) {
            EventBus.getInstance().addListener(eventId, this);
        }

        ULEventDispatcher.getInstance().addEventListener("/c/megadataServer", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent evt) {
                //服务器通知
                try {
                    // Any exception here, including a wrong data type, too short an array or a too
                    // short tag, is swallowed and the event is dropped.
                    megadataAccount((JsonValue) evt.data);
                } catch (Exception e) {
                }
            }
        });
    }

    private void megadataAccount(JsonValue data) {
        // Expects a JSON array of fields; each becomes a plain string before matching.
        JsonArray jsonArray = data.asArray();
        String[] paramsStr = new String[jsonArray.size()];
        for (int i = 0; i < jsonArray.size(); i++) {
            try {
                // Strips the quotes a JSON string keeps in toString, e.g. "uiInfo" with quotes
                // becomes uiInfo; for a one-character value such as 5, substring(1, 0) throws and
                // the raw text is kept.
                paramsStr[i] = jsonArray.get(i).toString().substring(1, jsonArray.get(i).toString().length() - 1);
            } catch (Exception e) {
                paramsStr[i] = jsonArray.get(i).toString();
            }
        }
        // Field layout used: [0] event name, [2] category, [3] screen or popup name, [4] tag;
        // field [1] is not read.
        if ("commonEventMultiField".equals(paramsStr[0])) {
            if ("uiInfo".equals(paramsStr[2])) {
                if ("弹窗_年龄性别".equals(paramsStr[3])) {
                    try {
                        String tag = paramsStr[4];
                        // The tag's first four characters name the choice and the rest is the
                        // value, e.g. "选择年龄2010" gives type "选择年龄" and value "2010".
                        String type = tag.substring(0, 4);
                        if ("选择年龄".equals(type)) {
                            String val = tag.substring(4, tag.length());
                            ULLog.i(TAG, "age:" + val);

                            // The birth year is passed only when the SDK reports a positive
                            // age-gate requirement; the gate result is logged either way.
                            int mustShowAgeGate = O7SDK.mustShowAgeGate(mainActivity);
                            ULLog.i(TAG, "mustShowAgeGate:" + mustShowAgeGate);
                            if (mustShowAgeGate > 0) {
                                // A non-numeric value throws NumberFormatException, caught below
                                // so the gate state is then not logged.
                                O7SDK.setUserBirthYear(mainActivity, Integer.valueOf(val));
                            }

                            boolean isAgeGatePassed = O7SDK.isAgeGatePassed();
                            ULLog.i(TAG, "ageGatePassed:" + isAgeGatePassed);
                        } else if ("选择性别".equals(type)) {
                            String val = tag.substring(4, tag.length());
                            ULLog.i(TAG, "sex:" + val);
                            // Gender codes sent: "女" gives 2, "男" gives 1 and any other value
                            // gives 0, all only when the SDK asks for a gender gate.
                            if (O7SDK.mustShowGenderGate()) {
                                if ("女".equals(val)) {
                                    O7SDK.setUserGender(2);
                                } else if ("男".equals(val)) {
                                    O7SDK.setUserGender(1);
                                } else {
                                    O7SDK.setUserGender(0);
                                }
                            }
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            } else if ("startedUI".equals(paramsStr[2])) {
                if ("年龄选择界面".equals(paramsStr[3])) {
                    // 年龄选择界面  Insight
                    ULLog.i(TAG, "addAndSendEvent");
                    // Fired when the age selection screen opens, before any age is chosen; the
                    // gender screen below sends the same shape of event.
                    O7SDK.addAndSendEvent("sharing-question", "app-features", null, null, null, null, null, null, null, false);
                } else if ("性别选择界面".equals(paramsStr[3])) {
                    // 性别选择界面  Insight
                    O7SDK.addAndSendEvent("gender-question", "app-features", null, null, null, null, null, null, null, false);
                }
            }
        }
    }

    @Override
    public void onDisposeModule() {
        // Clean up O7SDK.
        O7SDK.onDestroy();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
        // Continue O7SDK (e.g. process background events).
        O7SDK.onResume(mainActivity);
    }

    @Override
    public void onPause() {
        // Pause O7SDK (e.g. halt background events).
        O7SDK.onPause(mainActivity);
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onAttachedToWindow() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every activity result to the SDK unchanged.
        O7SDK.onActivityResult(mainActivity, requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public String onJsonRpcCall(String jsonRpcStr) {
        return null;
    }

    @Override
    public String onJsonAPI(String jsonAPIStr) {
        return null;
    }

    @Override
    public JsonObject onResultChannelInfo(JsonObject channelInfo) {
        // 保存当前隐私更新的link
        channelInfo.add("privacyUrl", O7SDK.getPrivacyURL(true));
        return null;
    }

    @Override
    public void onEvent(int eventType, Object data) {
        // The cases are the same fourteen ids registered in addListener; any other id falls
        // through to default and is ignored.
        switch (eventType) {
            case -1:
                ULLog.d(TAG, "MAIN_ACTIVITY_ON_RESUME");
                break;
            case -2:
                ULLog.d(TAG, "MAIN_ACTIVITY_ON_PAUSE");
                break;
            case -3:
                ULLog.d(TAG, "MAIN_ACTIVITY_ON_START");
                break;
            case -4:
                ULLog.d(TAG, "MAIN_ACTIVITY_ON_STOP");
                break;
            case -5:
                ULLog.d(TAG, "MAIN_ACTIVITY_ON_CREATE");
                break;
            case -6:
                ULLog.d(TAG, "MAIN_ACTIVITY_ON_DESTROY");
                break;
            case -13:
                ULLog.d(TAG, "MAIN_ACTIVITY_ON_NEW_INTENT");
                break;
            case -9:
                ULLog.d(TAG, "MAIN_ACTIVITY_ON_ACTIVITY_RESULT_AFTER_RESUME");
                break;
            case -200:
                ULLog.d(TAG, "BILLING_BECOMES_AVAILABLE");
                break;
            case -202:
                ULLog.d(TAG, "BILLING_PURCHASE_STATE_CHANGE");
                break;
            case -205:
                ULLog.d(TAG, "BILLING_RECEIPT_DATA");
                break;
            case -1200:
                ULLog.d(TAG, "AGEGATE_STATE_CHANGED");
                break;
            case -1100:
                ULLog.d(TAG, "BACKEND_CONFIGURATION_RESPONSE_READY");
                break;
            case -1101:
                ULLog.d(TAG, "BACKEND_CONFIGURATION_RESPONSE_ERROR");
                break;
            default:
                break;
        }
    }

}
