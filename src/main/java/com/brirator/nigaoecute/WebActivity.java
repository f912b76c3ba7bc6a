/*
 * Shows the page named by the url extra in a WebView. When a link starting with the url_scheme
 * extra is followed, the activity returns that link as the url result extra with RESULT_OK and
 * finishes. Every other link loads in the view.
 */
package com.brirator.nigaoecute;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// WEBページ表示 (url_scheme で始まるリンクは呼び出し元へ返す)
public class WebActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String scheme = getIntent().getStringExtra("url_scheme");

		WebView web = new WebView(this);
		web.setWebViewClient(new WebViewClient() {
			@Override
			@SuppressWarnings("deprecation")
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if(!url.startsWith(scheme)) return false;
				setResult(RESULT_OK, new Intent().putExtra("url", url));
				finish();
				return true;
			}
		});
		setContentView(web);
		web.loadUrl(getIntent().getStringExtra("url"));
	}
}
