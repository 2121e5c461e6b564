/*
 * Shows a web page for a request, with the mode set by the "zenekeres" intent extra: 0 leaves at
 * once, 1 downloads HTML with CustomHttpClient and shows it as a data page, and 2 loads a web page
 * directly. After every page finishes, JavaScript hides one element and, if the "kertzene" extra
 * was given, fills a form field with it. URLs under the fixed API prefix load inside the WebView
 * and the rest go to openLink. The back key walks the WebView history before leaving.
 */
package org.renralor.android.mixradio.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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

public class ZenekeresActivity extends TabbedActivityBase {
	private View root;

	private ProgressBar progressBar;
	private WebView webView;
	
	/**
	 * 0 means no mode was given; a 0 or missing extra makes onCreate leave.
	 */
	private int zenekeres = 0;
	private String kertZene = null;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        if (webView.canGoBack()) {
	            webView.goBack();
	        }else{
	        	vissza();
        	}
	    	
	        return true;
	    }
		
	    return super.onKeyDown(keyCode, event);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        //Load id
        setContent(R.layout.infok);
        setCurrent(R.id.rl_info);
        setHeaderContent(true);
        setHeaderCloseText(R.string.tv_stream);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("zenekeres")) {
            	zenekeres = extras.getInt("zenekeres",0);
            }
        }
        
        if (zenekeres == 0){
        	// The return skips all WebView setup, so webView stays null for this instance.
        	vissza();
        	return;
        }
        
        //zene ami a kérésbe szerepel
        if (extras != null) {
            if (extras.containsKey("kertzene")) {
            	kertZene = extras.getString("kertzene","");
    			Log.i("mixradio", "kertZene: " + kertZene);

            	// The value is later placed inside a single-quoted JavaScript string. Backslashes
            	// are doubled first so the backslashes added for quotes and line breaks are not
            	// doubled again; for example it's becomes it\'s.
            	kertZene = kertZene.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    			Log.i("mixradio", "kertZene: " + kertZene);
            }
        }

        //Load root view
        root = findViewById(R.id.rl_info);
        root.setBackgroundColor(Color.TRANSPARENT);
        
        progressBar = findViewById(R.id.progressBar);

        webView = findViewById(R.id.webView);
        // Cache and history are cleared so the back key walks only pages opened in this visit.
        webView.clearCache(true);
        webView.clearHistory();	

        webView.setBackgroundColor(Color.WHITE);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        final WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDefaultTextEncodingName("utf-8");

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// This runs on every finished page, not only the first; on a page without these
				// ids getElementById returns null and the script fails inside the page.
				webView.evaluateJavascript("document.getElementById('w357_cpnb_outer').style.display = 'none';", null);
				
				if (kertZene != null && kertZene.length() > 0){
	            	webView.evaluateJavascript("document.getElementById('1-jsn-uf-form-field').value = '"+kertZene+"';", null);
				}
				
				// Hides the spinner that shouldOverrideUrlLoading shows for in-app URLs.
				progressBar.setVisibility(View.GONE);
			}
			
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String url = request.getUrl().toString();
				
				// Returning false lets the WebView load the URL itself; returning true after
				// openLink keeps it out of the WebView.
				if (url.startsWith("https://api.appmaker.example/mixradio/")){
					progressBar.setVisibility(View.VISIBLE);
					
					return false;
				}else{
					openLink(url);

					return true;
				}
	        }
		});
        
        // Mode 1 fetches HTML in the background; mode 2 loads the page straight into the WebView,
        // and other values load nothing.
        if (zenekeres == 1)
        	new ContentLoaderTask().execute("https://api.appmaker.example/mixradio/zenekeres.php?os=android");

        if (zenekeres == 2)
        	webView.loadUrl("https://www.radiostation.example/index.php/zenekeres-uj");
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
    
    //Helpers
    public static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
    
	//----------------------
	private void vissza(){
		// Every exit from this screen goes through the base class's onStreamClick(null).
		super.onStreamClick(null);
	}
	
    @Override
    public void onCloseClick(View view) {
		vissza();
    }
    
    private class ContentLoaderTask extends AsyncTask<String, Object, String> {
    	String urlToLoad = "";
    	
        @Override
        protected String doInBackground(String... values) {
        	// The URL is kept as the history URL for loadDataWithBaseURL in onPostExecute.
        	urlToLoad = values[0];
        	String text = "";
        	
            try {
            	text = CustomHttpClient.executeHttpGet(values[0]);
            } catch(Exception e) {
                e.printStackTrace();
            }
            
            //Alapértelmezett, hogyha nincs internet kapcsolat ne maradjon fehér a tartalom
        	if (text.length() == 0){
        		// An empty response is replaced as well as a failed request.
        		text = "<center><b><a href='https://appmaker.example' style='text-decoration: none; color: #000000; '>Alkalmazás fejlesztés:</b><br>AppMaker.example ~ MobileApps.example</a></center>";
        	}
        	
            return text;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            
            // The result is wrapped in a minimal page that forces black text and links; with a
            // null base URL, relative links in the result have no address to resolve against.
            webView.loadDataWithBaseURL(null, "<html><head><style>body, a { color: #000000; }</style></head><body>" + result + "</body></html>", "text/html", "utf-8", urlToLoad);
        }
    }	
}
