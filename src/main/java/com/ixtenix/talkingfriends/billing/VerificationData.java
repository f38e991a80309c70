/*
 * Holds two spending totals pulled from a receipt verification reply; verifyIap parses it and
 * fires it on the event bus.
 */
package com.ixtenix.talkingfriends.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationData {

    private double moneySpentInRequestedApp;
    private double moneySpentInAllApps;

    /**
     * Reads rVD.pI.mSIRA and rVD.pI.mSIAAs; any missing object, missing key or non-numeric value
     * returns null. The response must be non-null, because only JSONException is caught.
     */
    public static VerificationData parseVerificationResponse(JSONObject response) {
        final VerificationData data;
        try {
            data = new VerificationData();

            JSONObject requestVerificationData = response.getJSONObject("rVD");
            JSONObject paymentsInfo = requestVerificationData.getJSONObject("pI");

            data.moneySpentInRequestedApp = paymentsInfo.getDouble("mSIRA");
            data.moneySpentInAllApps = paymentsInfo.getDouble("mSIAAs");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return data;
    }

    public double getMoneySpentInRequestedApp() {
        return moneySpentInRequestedApp;
    }

    public double getMoneySpentInAllApps() {
        return moneySpentInAllApps;
    }
}
