/*
 * Reads the title and url extras from the starting intent, sets the title, and loads the url in a
 * WebView created in code. Setting a plain WebViewClient keeps followed links inside this view.
 */
package tw.valnolix.bus.fcm;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.busprice.ThemedAdActivity;

/**
 * Shows the page a push notice links to, titled with the notice's title.
 */
public class NotificationViewer extends ThemedAdActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
		setContentView(webView);
	}
}
