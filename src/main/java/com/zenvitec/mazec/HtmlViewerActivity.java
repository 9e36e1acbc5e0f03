/*
 * Displays a web page whose title and URL come from the "title" and "url" extras of the launching
 * intent.
 */
package com.zenvitec.mazec;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class HtmlViewerActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout and view IDs are looked up by name through RHelper.
        setContentView(RHelper.getResource("layout.html_viewer"));
        
        String title = null;
        String url = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            title = extras.getString("title");
            url = extras.getString("url");
        }
        
        // When an extra is absent, the activity's default title is kept, or no page is loaded.
        if (title != null)
        	setTitle(title);
        if (url != null) {
	        WebView webView = (WebView)findViewById(RHelper.getResource("id.webView"));
	        if (webView != null)
	        	webView.loadUrl(url);
        }
    }
}
