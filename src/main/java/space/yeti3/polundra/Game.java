/*
 * Runs a bundled web game in one full-screen WebView, serving its files from the app's assets
 * under a virtual https origin. onCreate builds the view, tightens its settings and installs a
 * client that blocks navigation and answers every request from assets or with a 404, except one
 * fixed URL left to the network. The lifecycle methods pause, resume and destroy the view that
 * onCreate created.
 */
package space.yeti3.polundra;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.Collections;

public final class Game extends Activity
{
	private static final String ORIGIN = "https://appassets.androidplatform.net/";
	private WebView web;

	private WebResourceResponse denied()
	{
		// Shared reply with no body for every rejected request.
		return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", Collections.emptyMap(), null);
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		this.web = new WebView(this);
		this.setContentView(this.web);
		// On API 35 and up, padding by system-bar and cutout insets keeps content out from under
		// them, and returning CONSUMED stops them being applied again below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) this.web.setOnApplyWindowInsetsListener((view, insets) -> {
			var padding = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
			view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
			return WindowInsets.CONSUMED;
		});
		var settings = this.web.getSettings();
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		this.web.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				// Returning true cancels every navigation, so the page stays on its starting
				// origin.
				return true;
			}

			// Lets the rooms endpoint through and serves only plain asset files from the virtual origin.
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
			{
				var url = request.getUrl().toString();
				// Null lets the WebView fetch this one URL normally.
				if (url.equals("https://game-lobby.example/rooms")) return null;
				if (!url.startsWith(ORIGIN)) return denied();
				var file = url.substring(ORIGIN.length());
				// Allows one plain name with a listed extension, so "main.js" passes but "a/b.js"
				// or "main.js?v=1" gets a 404.
				if (!file.matches("[A-Za-z0-9_-]+[.](js|html|wasm|webmanifest|css|png|bin)")) return denied();
				var type = file.endsWith(".bin") ? "application/octet-stream" :
						file.endsWith(".js") ? "application/javascript" :
								file.endsWith(".css") ? "text/css" :
										file.endsWith(".wasm") ? "application/wasm" :
												file.endsWith(".png") ? "image/png" :
														file.endsWith(".webmanifest") ? "application/manifest+json" : "text/html";
				try
				{
					// Only text types get a charset, and a missing asset throws IOException, which
					// becomes a 404.
					return new WebResourceResponse(type, type.startsWith("text") ? "utf-8" : null, getAssets().open(file));
				} catch (IOException ignored)
				{
					return denied();
				}
			}
		});
		this.web.loadUrl(ORIGIN + "index.html");
	}

	@Override
	public void onPause()
	{
		this.web.onPause();
		// pauseTimers stops timers for every WebView in the process, not just this one.
		this.web.pauseTimers();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		this.web.resumeTimers();
		this.web.onResume();
	}

	@Override
	public void onDestroy()
	{
		this.web.destroy();
		super.onDestroy();
	}
}
