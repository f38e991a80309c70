/*
 * Builds hardcoded server-to-server provider entries for debug testing and appends them to an
 * existing provider list. A caller first checks shouldAddHardcodedS2SProviders, which needs both
 * the debug flag and a preference, and then passes the list and ad type to
 * addHardcodedS2SProvider. That method builds the entries for the ad type, always ending with a
 * NoFill entry, and appends only those not already present.
 */
package com.ixtenix.ads.utils.s2s;

import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.preferences.AdsPreferenceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Forcing hardcoded s2s providers in order to check if everything works.
 * Should give us more control in testing. 
 *
 */
public class S2SDebugSettings {

    public boolean shouldAddHardcodedS2SProviders(Context context, boolean IS_DEBUG) {
        // The preference is read only when IS_DEBUG is true, because && stops at the first false
        // operand.
        return IS_DEBUG && AdsPreferenceUtil.isAdsPreferenceChecked(context, "useHardcodedS2SProviders");
    }

    /**
     * Mutates and returns the same list it is given, so providers must be non-null and modifiable;
     * a null type throws NullPointerException at the enum switch.
     */
    public List<String> addHardcodedS2SProvider(List<String> providers, O7AdType type) {

        List<String> hardcodedS2SProviders = new ArrayList<String>();

        switch (type) {

            case REWARDED:
                hardcodedS2SProviders.add(convertS2SToFullJson("s2s:smartstream_13plus", "s2s:smartstream_13plus", "setup.clip-smartstream_13plus.9.html", "", "\"DE\":\"prec0-0%3D4621\",\"CH\":\"prec0-0%3D4631\",\"AT\":\"prec0-0%3D4627\",\"category\":\"13plus\""));
                hardcodedS2SProviders.add(convertS2SToFullJson("s2s:smaato", "s2s:smaato", "setup.clip-smaato.27.html", "", "\"adSpace\":0,\"pub\":\"0\""));
                break;

            case INTERSTITIAL:
                hardcodedS2SProviders.add(convertS2SToFullJson("s2s:superawesome", "s2s:superawesome", "setup.interstitial-superawesome.5.html", "", ""));
                hardcodedS2SProviders.add(convertS2SToFullJson("s2s:smaato", "s2s:smaato", "setup.interstitial-smaato.27.html", "", "\"adSpace\":0,\"pub\":\"0\""));
                break;

            case BANNER:
                hardcodedS2SProviders.add(convertS2SToFullJson("s2s:smaato", "s2s:smaato", "setup.banner-smaato.27.html", "", "\"adSpace\":0,\"pub\":\"0\""));
                break;

            // Any other ad type gets only the NoFill entry.
            default:
                break;
        }

        //Always add NoFill at the end
        hardcodedS2SProviders.add(convertS2SToFullJson("NoFill", "nofill", "nofill", "", ""));

        // Entries keep their order, type-specific ones first and NoFill last; the contains check
        // compares whole strings, so a second call adds nothing new.
        for (String s2SProvider : hardcodedS2SProviders) {
            if (!providers.contains(s2SProvider)) {
                providers.add(s2SProvider);
            }
        }

        return providers;
    }

    /**
     * Joins the arguments without escaping, so parameters must already be JSON members without
     * braces; for example ("NoFill","nofill","nofill","","") yields
     * hardcoded-NoFill:{"d":{"iT":"s2s", "sP":[], "iD":{"pI":"nofill","tN":"nofill"}}, "p":{}}.
     */
    private String convertS2SToFullJson(String debugProviderName, String providerId, String templateId, String specialParameters, String parameters) {
        String res = "hardcoded-" + debugProviderName + ":" + "{\"d\":{\"iT\":\"s2s\", " 
                + "\"sP\":[" + specialParameters + "], " 
                + "\"iD\":{\"pI\":\"" + providerId + "\",\"tN\":\"" + templateId + "\"}}, " 
                + "\"p\":{" + parameters + "}"
                + "}";
        return res;
    }
}
