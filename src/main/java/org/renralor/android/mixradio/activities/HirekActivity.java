/*
 * Shows a page fetched from the radio API in a WebView. onCreate configures the view and its
 * clients, then starts a background task that downloads the HTML fragment, wraps it in a full
 * document and loads it. Links under the radio API prefix load inside the WebView with the
 * progress bar shown, while any other link is passed to openLink. Back steps through the WebView
 * history; once that is empty, both Back and the close button leave through onStreamClick.
 */
package org.renralor.android.mixradio.activities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.renralor.android.mixradio.CustomHttpClient;
import org.renralor.android.mixradio.R;

public class HirekActivity extends TabbedActivityBase {

    private View root;
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed with true, so the default finish never runs; vissza closes via
        // onStreamClick with RESULT_CLOSE and no animation. Other keys go to ActivityBase, where
        // the menu key opens the menu.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                vissza();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContent(R.layout.infok);

        setCurrent(R.id.rl_info);
        setHeaderContent(true);
        setHeaderCloseText(R.string.tv_stream);

        root = findViewById(R.id.rl_info);
        // A transparent root, so the WebView's own white background is what shows.
        root.setBackgroundColor(Color.TRANSPARENT);

        progressBar = findViewById(R.id.progressBar);

        webView = findViewById(R.id.webView);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setBackgroundColor(Color.WHITE);
        // Renders the WebView in software rather than with a hardware layer.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setWebChromeClient(new WebChromeClient());

        WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDefaultTextEncodingName("utf-8");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for the initial load and for every in-app navigation, hiding the bar that
                // shouldOverrideUrlLoading showed.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Returning false lets the WebView load the page itself; returning true stops the
                // load. For example, a mailto: link fails the prefix test and goes to openLink.
                if (url.startsWith("https://api.appmaker.example/radio/")) {
                    progressBar.setVisibility(View.VISIBLE);
                    return false;
                }
                openLink(url);

                return true;
            }
        });

        // The download runs in doInBackground off the main thread, and onPostExecute updates the
        // WebView back on the main thread.
        new ContentLoaderTask().execute("https://api.appmaker.example/radio/hirfolyam.php?os=android");
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.slide_in_up, R.anim.fade_out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.fade, R.anim.slide_out_down);
    }

    /**
     * Returns 0 when the package has no resource with this name and type.
     */
    public static int getResourceId(Context context, String name, String defType) {
        Resources r = context.getResources();
        String pkg = context.getPackageName();

        return r.getIdentifier(name, defType, pkg);
    }


    private class ContentLoaderTask extends AsyncTask<String, Object, String> {

        /**
         * Set in the background and read in onPostExecute as the history URL.
         */
        String urlToLoad = "";

        @Override
        protected String doInBackground(String... params) {
            urlToLoad = params[0];
            String htmlString = "";
            try {
                // If an exception is thrown, htmlString stays empty and the fallback below is
                // used.
                htmlString = CustomHttpClient.executeHttpGet(urlToLoad);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An empty body, whether from the server or after an exception, is replaced with a
            // fixed fallback block, so a failed fetch still shows content.
            if (htmlString.length() == 0)
                htmlString = "<center><b><a href='https://appmaker.example' style='text-decoration: none; color: #000000; '>Alkalmazás fejlesztés:</b><br>AppMaker.example ~ MobilApp.example</a></center>";

            return htmlString;
        }

        @Override
        protected void onPostExecute(String htmlString) {
            super.onPostExecute(htmlString);

            // Wraps the fragment in a full document whose style makes body text and links black.
            String data = "<html><head><style>body, a { color: #000000; }</style></head><body>" + htmlString + "</body></html>";
            // A null base URL makes relative links resolve against about:blank; the fetched URL is
            // recorded only as the history entry.
            webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", urlToLoad);
        }
    }

    private void vissza() {
        super.onStreamClick(null);
    }

    /**
     * The close button leaves the same way Back does when there is no history.
     */
    @Override
    public void onCloseClick(View view) {
        super.onStreamClick(null);
    }

}
