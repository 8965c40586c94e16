package com.alleren.base.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alleren.base.AllerenApp;
import com.alleren.base.R;
import com.alleren.base.layouts.BaseActivity;

/**
 * Shows the support page, or, when a web address comes in XTRAS_ACTION, that page (News).
 */
public class Support extends BaseActivity
{
	/** True when this screen shows the page passed in XTRAS_ACTION; the side menu reads it. */
	public boolean isNews = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support);

		String action = getIntent().getStringExtra("XTRAS_ACTION");
		isNews = action != null;
		WebView wvPage = (WebView) findViewById(R.id.support_wvPage);
		wvPage.setWebViewClient(new WebViewClient());
		wvPage.loadUrl(isNews ? action : AllerenApp.getSupportUrl());
	}
}
