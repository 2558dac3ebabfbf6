/*
 * Inflates the example layout, then builds an app for a delivery server, a page under one context
 * name and a wrap-content placeholder with one keyword. It adds that placeholder's ad view to the
 * layout's ads group.
 */
package com.melvafen.client.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melvafen.client.android.MMApp;
import com.melvafen.client.android.MMPage;
import com.melvafen.client.android.MMPlaceHolder;

/**
 * The host app's part: one ad declared in the layout, and a second one built in code.
 */
public class ExampleActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, because findViewById for the ads group finds nothing until
		// it is inflated.
		setContentView(R.layout.example);

		MMApp app = new MMApp("127.0.0.1:18766");
		MMPage page = app.createPage("Example.Sports");
		MMPlaceHolder placeHolder = page.createPlaceHolder("sports",
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		placeHolder.setKeywords(new String[] { "football" });
		placeHolder.showAd(this, (ViewGroup) findViewById(R.id.ads));
	}
}
