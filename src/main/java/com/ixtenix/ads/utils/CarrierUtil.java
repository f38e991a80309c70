/*
 * Looks up the name of the mobile network operator through the platform's telephony service.
 */
package com.ixtenix.ads.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class CarrierUtil {

    /**
     * The network operator's name, or null when there is no telephony.
     */
    public static String getCarrier(Context context) {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSystemService can return null on devices without telephony, so the check returns null
        // instead of throwing.
        return telephonyManager == null ? null : telephonyManager.getNetworkOperatorName();
    }
}
