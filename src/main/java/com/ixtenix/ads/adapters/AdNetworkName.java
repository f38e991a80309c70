/*
 * Names each ad network with its display text, which toString returns. A static map built once
 * from values() turns that text back into a constant, and lookups are exact and case-sensitive.
 */
package com.ixtenix.ads.adapters;

import java.util.HashMap;
import java.util.Map;

public enum AdNetworkName {
    /**
     * Its text is the empty string, so get("") returns NONE.
     */
    NONE(""),
    S2S("s2s"),
    _360("360"),
    WOOBI("Woobi"),
    INNERACTIVE("Inneractive"),
    APPSFLYER("AppsFlyer"),
    DOMOB("Domob"),
    IRONSOURCE("Ironsource"),
    BEE7("Bee7"),
    INMOBI("InMobi"),
    APPLIFIER("Applifier"),
    POKKT("Pokkt"),
    THIRDPRESENCE("Thirdpresence"),
    SPONSORPAY("SponsorPay"),
    MYTARGET("MyTarget"),
    APPGRADE("Appgrade"),
    TAPJOY("Tapjoy"),
    ADX("Adx"),
    IQZONE("IQzone"),
    TAPSENSE("TapSense"),
    WAPSTART("WapStart"),
    LIFESTREET("LifeStreet"),
    MICROSOFT("Microsoft"),
    FACEBOOK("Facebook"),
    MDOTM("MdotM"),
    VSERV("Vserv"),
    MACHINEZONE("MachineZone"),
    NASMEDIA("Nasmedia"),
    LENOVO("Lenovo"),
    JINKEADX("JinkeAdx"),
    ADCOLONY("AdColony"),
    OPENX("OpenX"),
    SMARTSTREAM("SmartStream"),
    ZPLAY("Zplay"),
    MOPUB("MoPub"),
    SEVENTYNINE("SeventyNine"),
    FYBER("Fyber"),
    UC("Uc"),
    ADMARVEL("AdMarvel"),
    SPOTX("SpotX"),
    OUTFIT7("Outfit7"),
    ADWORDS("AdWords"),
    BAIDU("Baidu"),
    VUNGLE("Vungle"),
    SNW("SnW"),
    GIONE("Gione"),
    DUOKU("Duoku"),
    NEXAGE("Nexage"),
    NAZARA("Nazara"),
    NATIVEX("NativeX"),
    PUBNATIVE("PubNative"),
    MPOINT("MPoint"),
    WANDOUJIA("Wandoujia"),
    XIAOMI("Xiaomi"),
    CHARTBOOST("Chartboost"),
    JINKE("Jinke"),
    APPLIFT("AppLift"),
    REVMOB("RevMob"),
    AARKI("Aarki"),
    ADSYOLO("AdsYolo"),
    DELIADS("DeliAds"),
    APPONBOARD("AppOnboard"),
    MOBVISTA("Mobvista"),
    AERSERV("AerServ"),
    SUPERAWESOME("SuperAwesome"),
    MEZZOMEDIA("MezzoMedia"),
    SMAATO("Smaato"),
    TODACELL("Todacell"),
    APPLOVIN("AppLovin"),
    DMG("Dmg"),
    SMADEX("Smadex"),
    IGAWORKS("Igaworks"),
    MOBFOX("MobFox"),
    HYPRMX("HyprMX"),
    TAPTICA("Taptica"),
    TREMOR("Tremor"),
    VIVO("Vivo"),
    OPPO("Oppo"),
    APPRECIATE("Appreciate"),
    LIVERAIL("LiveRail"),
    MANAGE("Manage"),
    IAD("iAd"),
    SUPERSONICADS("SupersonicAds"),
    CHEETAH("Cheetah"),
    PML("Pml"),
    VDOPIA("Vdopia"),
    YUMI("Yumi"),
    LEADBOLT("Leadbolt"),
    MADHOUSE("Madhouse"),
    DISPLAYIO("DisplayIO"),
    LOOPME("LoopMe"),
    ADMOB("AdMob"),
    LETV("Letv"),
    O7HB("o7hb");

    private final String text;
    /**
     * Java initializes enum constants before the other static fields, so values() is complete by
     * the time the static block below fills this map.
     */
    private static final Map<String, AdNetworkName> lookup = new HashMap<>();

    static{
        for(AdNetworkName s : values()){
            // Keys are the display texts, not the constant names; if two constants shared a text,
            // the later one would replace the earlier in the map.
            lookup.put(s.toString(), s);
        }
    }

    AdNetworkName(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Gives null for any text that no constant uses: get("AdMob") returns ADMOB, but get("ADMOB")
     * and get("admob") return null.
     */
    public static AdNetworkName get(String abbreviation){
        return lookup.get(abbreviation);
    }
}
