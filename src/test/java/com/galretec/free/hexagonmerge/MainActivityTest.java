/*
 * Drives MainActivity under Robolectric by passing JSON command strings to Exec, the method the
 * page reaches through the "APP" JavaScript interface, and by reading back the javascript: URL the
 * activity then loads into its WebView as the reply. Each test starts from an activity built and
 * set up in launch. Calling launch again mid-test builds a new activity while stored preferences
 * persist, which is how counts across launches are checked.
 */
package com.galretec.free.hexagonmerge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Calls Exec as the page does and returns what was loaded into the WebView last. */
    private String exec(String json) {
        activity.Exec(json);
        // Draining the main looper runs work that Exec leaves queued. The count test skips this
        // step once, so it can see the stored value before that work runs.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.m_WebView).getLastLoadedUrl();
    }

    private static String callback(String result) {
        // For example, callback("{}") gives "javascript:try{ cb('{}'); } catch(err) {};", with cb
        // being the CallBack name every call here uses.
        return "javascript:try{ cb('" + result + "'); } catch(err) {};";
    }

    private String stored(String key) {
        return activity.GetAPPData(key, null);
    }

    @Test
    public void launchShowsThePageUnderTheBanner() {
        assertEquals("file:///android_asset/game.html", shadowOf(activity.m_WebView).getLastLoadedUrl());
        WebSettings settings = activity.m_WebView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertTrue(settings.getAllowUniversalAccessFromFileURLs());
        assertSame(activity, shadowOf(activity.m_WebView).getJavascriptInterface("APP"));
        ViewGroup root = (ViewGroup) activity.m_WebView.getParent();
        // The banner must be the last child added to the WebView's parent.
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof AdView);
    }

    @Test
    public void storedValueIsReadBackPlainOrAsJson() {
        // The value is stored with surrounding spaces, but the reads below return it without them.
        assertEquals(callback("{\"Ret\":\"Y\"}"), exec("{'Func':'SetAPPData','key':'k','value':' {\"a\":1} ','CallBack':'cb'}"));
        // The page receives {"value":"{\\"a\\":1}"}. Inside its single-quoted literal that becomes
        // {"value":"{\"a\":1}"}, so the stored text comes back as a JSON string.
        assertEquals(callback("{\"value\":\"{\\\\\"a\\\\\":1}\"}"), exec("{'Func':'GetAPPData','key':'k','CallBack':'cb'}"));
        // Kind Json parses the stored text, so the value arrives as an object.
        assertEquals(callback("{\"value\":{\"a\":1}}"), exec("{'Func':'GetAPPData','key':'k','kind':'Json','CallBack':'cb'}"));
        assertEquals(callback("{\"value\":\"\"}"), exec("{'Func':'GetAPPData','key':'none','CallBack':'cb'}"));
        // The kind is matched without regard to case (Json, JSON, json), and a missing key gives
        // {}.
        assertEquals(callback("{\"value\":{}}"), exec("{'Func':'GetAPPData','key':'none','kind':'JSON','CallBack':'cb'}"));
        exec("{'Func':'SetAPPData','key':'k','value':'oops'}");
        // Text that cannot be parsed also gives {} under the json kind.
        assertEquals(callback("{\"value\":{}}"), exec("{'Func':'GetAPPData','key':'k','kind':'json','CallBack':'cb'}"));
    }

    @Test
    public void quoteAndBackslashAreEscapedForThePage() {
        exec("{'Func':'SetAPPData','key':'k','value':'it\\'s a\\\\b'}");
        // The page gets it\'s a\\\\b. Its JS literal turns this into it's a\\b, which JSON decodes
        // back to it's a\b.
        assertEquals(callback("{\"value\":\"it\\'s a\\\\\\\\b\"}"), exec("{'Func':'GetAPPData','key':'k','CallBack':'cb'}"));
    }

    @Test
    public void interstitialShowsOnceTheCountReachesNineAcrossLaunches() {
        assertEquals(callback("{}"), exec("{'Func':'AddChkCnt','Cnt':5,'CallBack':'cb'}"));
        // A Cnt that is not a number leaves the count unchanged.
        exec("{'Func':'AddChkCnt','Cnt':'x'}");
        assertEquals("5", stored("ADChkCnt"));
        launch();
        exec("{'Func':'AddChkCnt','Cnt':3}");
        assertEquals("8", stored("ADChkCnt"));
        // A numeric string counts. Reaching 9 is stored first, and then the queued work resets it
        // to 0.
        activity.Exec("{'Func':'AddChkCnt','Cnt':'1'}");
        assertEquals("9", stored("ADChkCnt"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", stored("ADChkCnt"));
    }

    @Test
    public void errorsCallBackOnlyWhenACallBackIsKnown() {
        assertEquals(callback("{\"ErrMsg\":\"執行 Nope 失敗！\"}"), exec("{'Func':'Nope','CallBack':'cb'}"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("NoSuchMethodException"));
        launch();
        // Input that is not JSON loads nothing new, so the page URL is still the last one.
        assertEquals("file:///android_asset/game.html", exec("not json"));
        // Without a CallBack no reply is loaded.
        assertEquals("file:///android_asset/game.html", exec("{'Func':'SetAPPData','key':'k','value':'v'}"));
    }
}
