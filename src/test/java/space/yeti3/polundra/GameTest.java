/*
 * Robolectric tests that start the Game activity, take the WebView found as the first child of its
 * content view, and check its start URL, settings, asset serving, 404 answers, navigation
 * blocking, inset padding and lifecycle forwarding. JUnit builds a new instance per test, so each
 * test gets a fresh activity through the field initialisers.
 */
package space.yeti3.polundra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameTest
{
	private static final String ORIGIN = "https://appassets.androidplatform.net/";
	/**
	 * setup() takes the activity through create, start and resume, so the page load has already
	 * happened when the fields below run; they depend on each other in declaration order.
	 */
	private final ActivityController<Game> controller = Robolectric.buildActivity(Game.class).setup();
	private final WebView web = (WebView) ((ViewGroup) this.controller.get().findViewById(android.R.id.content)).getChildAt(0);
	private final WebViewClient client = shadowOf(this.web).getWebViewClient();

	private static WebResourceRequest request(String url)
	{
		// The handler returns the parsed Uri for whatever interface method is called, so the
		// request only answers getUrl correctly.
		return (WebResourceRequest) Proxy.newProxyInstance(GameTest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
	}

	@Test
	public void startLoadsTheIndexPageWithTightenedSettings()
	{
		assertEquals(ORIGIN + "index.html", shadowOf(this.web).getLastLoadedUrl());
		WebSettings settings = this.web.getSettings();
		assertFalse(settings.getAllowFileAccess());
		assertFalse(settings.getAllowContentAccess());
		assertTrue(settings.getJavaScriptEnabled());
		assertTrue(settings.getDomStorageEnabled());
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
	}

	@Test
	public void servesThePackedIndexPage() throws Exception
	{
		var response = this.client.shouldInterceptRequest(this.web, request(ORIGIN + "index.html"));
		assertEquals("text/html", response.getMimeType());
		assertEquals("utf-8", response.getEncoding());
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/index.html")), response.getData().readAllBytes());
	}

	@Test
	public void answersFoldersQueriesUnlistedMissingAndForeignWith404()
	{
		// The framework's assets hold images/android-logo-mask.png: a folder 404s even so.
		for (var url : new String[] {"images/android-logo-mask.png", "index.html?v=1", "index.txt", "missing.js", "https://other.example/index.html"})
		{
			// Relative entries get the asset origin prefixed, while the https entry stays as is to
			// test a foreign host. The url is the failure message, so a broken case names itself.
			var response = this.client.shouldInterceptRequest(this.web, request(url.startsWith("https") ? url : ORIGIN + url));
			assertEquals(url, 404, response.getStatusCode());
		}
	}

	@Test
	public void leavesTheLobbyToTheNetwork()
	{
		// Null lets the WebView fetch the request itself, unlike the other.example host above,
		// which gets a 404.
		assertNull(this.client.shouldInterceptRequest(this.web, request("https://game-lobby.example/rooms")));
	}

	@Test
	public void cancelsEveryNavigation()
	{
		assertTrue(this.client.shouldOverrideUrlLoading(this.web, request(ORIGIN + "index.html")));
	}

	@Test
	public void padsBySystemBarAndCutoutInsetsAndConsumesThem()
	{
		var insets = new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).setInsets(WindowInsets.Type.displayCutout(), Insets.of(5, 0, 0, 0)).build();
		assertTrue(this.web.dispatchApplyWindowInsets(insets).isConsumed());
		// Combining both inset types gives each side the larger value: left is max(1, 5) = 5, and
		// top, right and bottom keep the system bar values 2, 3 and 4.
		assertArrayEquals(new int[] {5, 2, 3, 4}, new int[] {this.web.getPaddingLeft(), this.web.getPaddingTop(), this.web.getPaddingRight(), this.web.getPaddingBottom()});
	}

	@Test
	public void lifecycleReachesTheWebView()
	{
		// Each step is checked right after it, in the order the activity lifecycle allows.
		this.controller.pause();
		assertTrue(shadowOf(this.web).wasOnPauseCalled());
		this.controller.resume();
		assertTrue(shadowOf(this.web).wasOnResumeCalled());
		this.controller.destroy();
		assertTrue(shadowOf(this.web).wasDestroyCalled());
	}
}
