/*
 * Loads the page at `sp.webfilestr` into the `newsweb` `WebView` with JavaScript enabled and
 * copies each finished page's title into `titletxt`.
 */
package com.raltenex.znsign.mainface;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.raltenex.znsign.R;
import com.raltenex.znsign.common.SourcePanel;

public class Web_file {
	public Web_file(Context context, View v, SourcePanel sp,TextView titletxt) {
		WebView mWebView = (WebView) v.findViewById(R.id.newsweb);
	    mWebView.getSettings().setJavaScriptEnabled(true);  
	    mWebView.loadUrl(sp.webfilestr);
	    // Set after `loadUrl`; the title is updated on every finished load, later navigations
	    // included.
	    mWebView.setWebViewClient(new WebViewClient() {
	        @Override
	        public void onPageFinished(WebView view, String url) {
	            titletxt.setText(view.getTitle());
	        }
	    });
	}

}
