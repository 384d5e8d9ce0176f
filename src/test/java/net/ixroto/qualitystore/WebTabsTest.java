/*
 * Checks the two web tabs: tab 3 shows a page bundled in the assets with JavaScript and built-in
 * zoom on, and tab 4 loads the store server's root with a progress bar that hides when the page
 * finishes and a toast when loading fails.
 */
package net.ixroto.qualitystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.ixroto.qualitystore.activities.MainTabActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebTabsTest {

	@BeforeClass
	public static void server() throws Exception {
		TestHelper.startStoreApi();
	}

	@Test
	public void htmlTabShowsItsAssetPageWithZoomAndJavaScript() throws Exception {
		MainTabActivity main = TestHelper.startApp();
		WebView web = (WebView) TestHelper.chooseTab(main, 3).getView().findViewById(R.id.html_view);
		assertEquals("file:///android_asset/html/about.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertTrue(web.getSettings().getBuiltInZoomControls());
		// Opening the asset throws if html/about.html is not bundled, so the test also proves the
		// loaded url points at a real file.
		main.getAssets().open("html/about.html").close();
	}

	@Test
	public void webTabLoadsItsUrlHidesTheBarWhenDoneAndToastsAnError() throws Exception {
		MainTabActivity main = TestHelper.startApp();
		View tab = TestHelper.chooseTab(main, 4).getView();
		WebView web = (WebView) tab.findViewById(R.id.info_view);
		View bar = tab.findViewById(R.id.info_pbar);
		// The root of the same host and port the API runs on.
		assertEquals("http://127.0.0.1:8765/", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The test drives the WebViewClient that the tab registered, calling its callbacks itself
		// to act out a finished load and an error.
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageFinished(web, "http://127.0.0.1:8765/");
		assertEquals(View.GONE, bar.getVisibility());
		// Uses the four-argument onReceivedError form, with a connection error code.
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", "http://127.0.0.1:8765/");
		assertEquals(main.getString(R.string.error_loading_page), ShadowToast.getTextOfLatestToast());
	}
}
