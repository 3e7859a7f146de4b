/*
 * Hosts a local HTML game in a WebView with a banner ad and an interstitial ad, and exposes the
 * activity to the page's JavaScript as "APP". The page calls Exec with JSON text naming a method
 * and a callback. Exec runs the matching declared method on that JSON and sends the JSONObject
 * result back through a javascript: URL. The reachable methods read and write strings in the
 * "HexagonCfg" preferences, or add to a stored counter that starts an interstitial load once it
 * reaches 9, tracked by m_AD_Step.
 */
package com.galretec.free.hexagonmerge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    public WebView m_WebView;
    /**
     * Created with the activity on the main thread, so runnables posted here, such as ShowNote's
     * toasts, run on that thread.
     */
    public Handler mHandler = new Handler();

    /**
     * Volatile because Exec runs on the WebView's JavaScript bridge thread, while the ad listener
     * and the runOnUiThread blocks change it on the UI thread.
     */
    private volatile int m_AD_Step = 0;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AdView adView = findViewById(R.id.ADView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.bringToFront();

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // m_AD_Step runs 0 (idle), 1 (loading), 2 (loaded and shown); a failed load returns it to 0,
        // and a close returns it to 0 and resets the persisted counter.
        mInterstitialAd.setAdListener(new AdListener() {
            public void onAdLoaded() {
                mInterstitialAd.show();
                m_AD_Step = 2;
            }

            public void onAdClosed() {
                m_AD_Step = 0;
                ClearADChkCnt();
            }

            public void onAdFailedToLoad(int errorCode) {
                m_AD_Step = 0;
            }
        });

        m_WebView = findViewById(R.id.webview);

        WebSettings webSettings = m_WebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The setting exists from API 16. It lets the page loaded from a file URL reach content
        // from any origin.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }

        // On API 17 and above, only @JavascriptInterface methods, here just Exec, are callable
        // from the page.
        m_WebView.addJavascriptInterface(this, "APP");

        m_WebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
            }
        });

        m_WebView.loadUrl("file:///android_asset/game.html");
    }

    /**
     * Swallows any failure so the ad-closed callback cannot throw.
     */
    private void ClearADChkCnt() {
        try {
            SetAPPData("ADChkCnt", "0");
        } catch (Exception ex) {

        }
    }

    private void AddAdChkCnt(int iCnt) {
        // The counter is stored as text. A stored "7" plus 3 gives 10, which reaches 9 and
        // requests an ad if idle. A non-numeric stored value makes parseInt throw, and AddChkCnt
        // swallows that.
        int ADChkCnt = Integer.parseInt(GetAPPData("ADChkCnt", "0")) + iCnt;
        SetAPPData("ADChkCnt", "" + ADChkCnt);
        if (ADChkCnt >= 9) {
            // Only an idle state starts a request, so counts added during a load do not start
            // another. The counter keeps growing until the ad is closed.
            if (m_AD_Step == 0) {
                m_AD_Step = 1;
                requestNewInterstitial();
            }
        }
    }

    private void requestNewInterstitial() {
        // Ad calls must run on the UI thread, and this is reached from the bridge thread. Any
        // exception returns the state to idle.
        this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (m_AD_Step == 2) {
                        mInterstitialAd.show();
                    } else {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mInterstitialAd.loadAd(adRequest);
                        m_AD_Step = 1;
                    }
                } catch (Exception ex) {
                    m_AD_Step = 0;
                }
            }
        });
    }

    /**
     * Reads "Cnt" as text, e.g. {"Func":"AddChkCnt","Cnt":"3"}. A missing or non-numeric value is
     * ignored, and the page still gets "{}".
     */
    protected JSONObject AddChkCnt(JSONObject Data) throws Exception {
        try {
            AddAdChkCnt(Integer.parseInt(JSON_GetData(Data, "Cnt").trim()));
        } catch (Exception ex) {
        }

        return new JSONObject();
    }

    /**
     * A missing key makes getString throw, so the result is "".
     */
    protected String JSON_GetData(JSONObject Data, String Name) {
        String s = "";
        try {
            s = Data.getString(Name);
        } catch (JSONException e) {
        }

        return s;
    }

    /**
     * Exec looks methods up with a JSONObject parameter, so this String overload and the one below
     * are not callable from the page.
     */
    protected String GetAPPData(String key, String defaultVal) {
        SharedPreferences settings = getSharedPreferences("HexagonCfg", Context.MODE_PRIVATE);
        return settings.getString(key, defaultVal);
    }

    /**
     * commit writes synchronously and reports success, which the JSON overload turns into "Y" or
     * "N".
     */
    protected boolean SetAPPData(String key, String val) {
        SharedPreferences settings = getSharedPreferences("HexagonCfg", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, val);
        return editor.commit();
    }

    protected JSONObject GetAPPData(JSONObject Data) throws Exception {
        String kind = JSON_GetData(Data, "kind").trim();
        String key = JSON_GetData(Data, "key").trim();
        Object o;

        // "json" matches in any case. With key "best" stored as {"s":5}, the result is
        // {"value":{"s":5}}. Empty or invalid stored text yields {"value":{}}.
        if (kind.toUpperCase().compareTo("JSON") == 0) {
            try {
                o = new JSONObject(GetAPPData(key, ""));
            } catch (Exception ex) {
                o = new JSONObject();
            }
        } else o = GetAPPData(key, "");

        JSONObject Ret = new JSONObject();
        Ret.put("value", o);

        return Ret;
    }

    protected JSONObject SetAPPData(JSONObject Data) throws Exception {
        JSONObject Ret = new JSONObject();
        // Both key and value are trimmed and stored as text.
        Ret.put("Ret", SetAPPData(JSON_GetData(Data, "key").trim(), JSON_GetData(Data, "value").trim()) ? "Y" : "N");
        return Ret;
    }


    protected void ShowNote(final String Message) {
        mHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), Message, Toast.LENGTH_LONG).show();
            }
        });
    }


    protected void LoadURL(final String URL, final String Args) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                // Exec passes the literal "", which takes the plain loadUrl branch. Any other Args
                // is POSTed as its Base64-encoded bytes.
                if (Args == "") m_WebView.loadUrl(URL);
                else
                    m_WebView.postUrl(URL, Args == "" ? null : Base64.encode(Args.getBytes(), Base64.DEFAULT));
            }
        });
    }

    // Called from JavaScript: invokes the declared method named by "Func" and passes its result to the "CallBack" function.
    @JavascriptInterface
    public void Exec(String iText) {
        String Func = "";
        String CallBackFun = "";
        JSONObject Ret = null;
        JSONObject Data = null;
        String ErrMsg = "";

        try {
            Data = new JSONObject(iText);
            Func = JSON_GetData(Data, "Func");
            CallBackFun = JSON_GetData(Data, "CallBack");
        } catch (JSONException e) {
            // Func and CallBack stay "", so this error never reaches the page.
            ErrMsg = "資料格式有誤！";
        }

        if (ErrMsg == "") {
            try {
                // Exactly three methods here take one JSONObject: AddChkCnt, GetAPPData and
                // SetAPPData. An unknown name, or an exception thrown inside the method, produces
                // the error message and a toast of the exception text.
                Method Call_Method = getClass().getDeclaredMethod(Func, JSONObject.class);
                Ret = (JSONObject) Call_Method.invoke(MainActivity.this, Data);
            } catch (Exception e) {
                ErrMsg = "執行 " + Func + " 失敗！";
                ShowNote(e.toString());
            }
        }

        if (ErrMsg != "") {
            try {
                Ret = new JSONObject();
                // The callback then receives {"ErrMsg": ...} instead of a result.
                Ret.put("ErrMsg", ErrMsg);
            } catch (JSONException e) {
                Ret = null;
            }
        }

        // A method returning null results in no callback.
        if (Ret != null) {
            if (CallBackFun != "") {
                // Escape for a single-quoted JavaScript string literal
                String RetText = Ret.toString().replace("\\", "\\\\").replace("'", "\\'");
                // With CallBack "onRet" and result {"a":"it's"}, this loads javascript:try{
                // onRet('{"a":"it\'s"}'); } catch(err) {};. The page gets a string to parse, and
                // errors in the callback are swallowed.
                this.LoadURL(
                        String.format("javascript:try{ %s('%s'); } catch(err) {};",
                                CallBackFun, RetText), "");
            }
        }
    }
}
