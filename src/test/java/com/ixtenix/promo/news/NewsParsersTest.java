/*
 * Exercises the news JSON parsers directly. parser() wires a news data parser to its creative
 * parser and records every error callback, in order, into errors. Each test can thus check both
 * the parsed NewsData and which errors were reported. Values are read from short keys, among them
 * "cs" for the creatives (an array or a single object), "pS" for the precache strategy, "mCP" for
 * the maximum of concurrent prepares and "bIU" for a creative's image.
 */
package com.ixtenix.promo.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixtenix.promo.news.auto.AutoNewsCreativeDataParser;
import com.ixtenix.promo.news.auto.AutoNewsDataParser;
import com.ixtenix.promo.news.creative.PromoCreativeImagePosition;
import com.ixtenix.promo.news.manual.ManualNewsCreativeData;
import com.ixtenix.promo.news.manual.ManualNewsCreativeDataParser;
import com.ixtenix.promo.news.manual.ManualNewsData;
import com.ixtenix.promo.news.manual.ManualNewsDataParser;
import com.ixtenix.promo.news.manual.ManualNewsPlacementPolicy;
import com.ixtenix.promo.news.manual.ManualNewsShowPolicy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsParsersTest {

    /**
     * JUnit makes a new instance for each test method, so the list starts empty in every test.
     */
    private final List<String> errors = new ArrayList<>();

    private <P extends NewsDataParser> P parser(P parser, NewsCreativeDataParser creativeParser) {
        parser.setCreativeDataParser(creativeParser);
        // Errors at the news level are recorded as "news", and creative and button-text errors
        // under their own words below.
        parser.addNewsDataParserCallback((j, e) -> errors.add("news"));
        creativeParser.addCreativeDataParserCallback(new OnCreativeDataParser() {
            public void onCreativeParseError(JSONObject j, Exception e) { errors.add("creative"); }
            public void onButtonTextParseError(JSONObject j, Exception e) { errors.add("buttonText"); }
        });
        return parser;
    }

    @Test
    public void newsKeysAndCreativesAreParsedAndBadCreativesLeftOut() throws Exception {
        NewsDataParser parser = parser(new AutoNewsDataParser(), new AutoNewsCreativeDataParser());
        // Creative "x" has no "bIU" and is dropped with a "creative" error. Creative "b" has no
        // "btnTxt" and is reported as "buttonText". Creative "c" has no button, so its missing
        // text is not reported.
        NewsData data = parser.parseData(new JSONObject("{\"sD\":true,\"lM\":true,\"aL\":true,\"cs\":["
                + "{\"id\":\"x\",\"btnTxt\":\"Go\"},"
                + "{\"id\":\"a\",\"bIU\":\"http://h/a.png\",\"oIU\":\"http://h/o.png\",\"oIP\":\"bottom\",\"btnTxt\":\"Go\",\"btnTyp\":\"blue-white\",\"ts\":5},"
                + "{\"id\":\"b\",\"bIU\":\"http://h/b.png\",\"vU\":\"http://h/b.mp4\",\"btnTyp\":\"unknown\"},"
                + "{\"id\":\"c\",\"bIU\":\"http://h/c.png\",\"btnTyp\":\"no-button\"}]}"));

        // With neither "mCP" nor "pS" given, auto news defaults to a maximum of 2 concurrent
        // prepares and to FIRST_THEN_ALL.
        assertEquals(2, data.getMaxConcurrentPrepare());
        assertEquals(NewsPrecacheStrategy.FIRST_THEN_ALL, data.getPrecacheStrategy());
        assertFalse(data.isSwipingEnabled());
        assertTrue(data.isShouldCloseOnClick());
        assertTrue(data.isLandscapeMode() && data.isShowAdLabel() && data.isVideoMode());
        // the creative without its image is left out; a missing button text is reported, unless there is no button
        assertEquals(Arrays.asList("creative", "buttonText"), errors);
        assertEquals(3, data.getCreatives().size());
        NewsCreativeData a = (NewsCreativeData) data.getCreatives().get(0);
        // Positions count from 1 over the kept creatives only. "a" is second in the array but gets
        // 1 because "x" was dropped.
        assertEquals(1, a.getPosition());
        assertEquals(NewsButtonType.BLUE_WHITE, a.getButtonType());
        assertEquals(PromoCreativeImagePosition.BOTTOM, a.getOverlayImagePosition());
        // "ts":5 becomes a Date of 5 ms since the epoch.
        assertEquals(5L, a.getTimestamp().getTime());
        NewsCreativeData b = (NewsCreativeData) data.getCreatives().get(1);
        assertEquals(2, b.getPosition());
        // An unknown "btnTyp" falls back to LILA.
        assertEquals(NewsButtonType.LILA, b.getButtonType());
        assertNull(b.getButtonText());
        assertEquals(NewsButtonType.NO_BUTTON, ((NewsCreativeData) data.getCreatives().get(2)).getButtonType());
    }

    @Test
    public void newsWithoutUsableCreativesIsRejected() throws Exception {
        NewsDataParser parser = parser(new AutoNewsDataParser(), new AutoNewsCreativeDataParser());
        // When "cs" is a string it yields no creatives, and when "cs" is missing the news is
        // rejected. Together the two calls report creative, news, news.
        assertNull(parser.parseData(new JSONObject("{\"cs\":\"http://h/a.png\"}")));
        assertNull(parser.parseData(new JSONObject("{\"mCP\":3}")));
        assertEquals(Arrays.asList("creative", "news", "news"), errors);
    }

    @Test
    public void precacheStrategyNames() throws Exception {
        NewsDataParser parser = parser(new AutoNewsDataParser(), new AutoNewsCreativeDataParser());
        for (NewsPrecacheStrategy strategy : NewsPrecacheStrategy.values()) {
            // Each strategy is written by its enum name. "cs" is given as a single object and is
            // still accepted as one creative.
            NewsData data = parser.parseData(new JSONObject("{\"pS\":\"" + strategy
                    + "\",\"mCP\":4,\"cs\":{\"bIU\":\"http://h/a.png\",\"btnTxt\":\"Go\"}}"));
            assertEquals(strategy, data.getPrecacheStrategy());
            assertEquals(4, data.getMaxConcurrentPrepare());
        }
    }

    @Test
    public void manualNewsPoliciesAndButtons() throws Exception {
        NewsDataParser parser = parser(new ManualNewsDataParser(), new ManualNewsCreativeDataParser());
        // The unknown placement "bad" is left out without any error. Creative "a" lacks
        // "btnImgUrl" and is dropped, so "b" is at index 0.
        ManualNewsData data = (ManualNewsData) parser.parseData(new JSONObject("{\"sP\":\"none\",\"pP\":[\"pause\",\"bad\",\"end\"],\"cs\":["
                + "{\"id\":\"a\",\"bIU\":\"http://h/a.png\",\"btnTxt\":\"Go\"},"
                + "{\"id\":\"b\",\"bIU\":\"http://h/b.png\",\"btnTxt\":\"Go\",\"btnImgUrl\":\"http://h/btn.png\",\"gBIU\":\"http://h/i\",\"bE\":\"pulse\"}]}"));
        assertEquals(ManualNewsShowPolicy.NONE, data.getShowPolicy());
        assertEquals(Arrays.asList(ManualNewsPlacementPolicy.PAUSE, ManualNewsPlacementPolicy.END), data.getPlacementPolicy());
        // Manual news defaults to ALL_ON_OPEN, unlike FIRST_THEN_ALL for auto news.
        assertEquals(NewsPrecacheStrategy.ALL_ON_OPEN, data.getPrecacheStrategy());
        // a manual creative needs its button image
        assertEquals(Arrays.asList("creative"), errors);
        ManualNewsCreativeData b = (ManualNewsCreativeData) data.getCreatives().get(0);
        assertEquals("http://h/btn.png", b.getButtonImageUrl());
        assertEquals("pulse", b.getButtonEffect());

        // With no "sP" and no "pP", the show policy is ROLL_RIGHT and the placement is the single
        // DEFAULT.
        data = (ManualNewsData) parser.parseData(new JSONObject("{\"cs\":{\"bIU\":\"http://h/a.png\",\"btnTxt\":\"Go\",\"btnImgUrl\":\"http://h/btn.png\"}}"));
        assertEquals(ManualNewsShowPolicy.ROLL_RIGHT, data.getShowPolicy());
        assertEquals(Arrays.asList(ManualNewsPlacementPolicy.DEFAULT), data.getPlacementPolicy());
    }
}
