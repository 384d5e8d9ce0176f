/*
 * Robolectric tests of the news tab and the single-news screen, run against the local store API.
 * They cover the list's first page, opening an item, the screen's fields and browse link, and
 * appending the next page on scroll. News_activity is built directly with Robolectric from an
 * intent that carries the id extra.
 */
package net.ixroto.qualitystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.ixroto.qualitystore.activities.Frag_news;
import net.ixroto.qualitystore.activities.MainTabActivity;
import net.ixroto.qualitystore.activities.News_activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	@BeforeClass
	public static void server() throws Exception {
		TestHelper.startStoreApi();
	}

	private MainTabActivity main;
	private Frag_news fragment;
	private ListView list;

	private void openNewsTab() throws Exception {
		main = TestHelper.startApp();
		fragment = (Frag_news) TestHelper.chooseTab(main, 1);
		list = (ListView) fragment.getView().findViewById(R.id.lst);
		TestHelper.await(() -> list.getAdapter() != null);
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private News_activity openNews(Intent intent) throws Exception {
		final News_activity news = Robolectric.buildActivity(News_activity.class, intent).setup().get();
		// A screen counts as loaded once its title text is non-empty; an id that never loads would
		// not end this wait, so the unknown id below is built without this helper.
		TestHelper.await(() -> text(news.getWindow().getDecorView(), R.id.news_title).length() > 0);
		return news;
	}

	@Test
	public void newsTabListsTheNewsAndATapOpensOne() throws Exception {
		openNewsTab();
		// The first page holds 20 of the 25 news, starting from number 25.
		assertEquals(20, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Novità numero 25", text(row, R.id.item_news_title));
		assertEquals("25/12/2026", text(row, R.id.item_news_date));

		list.performItemClick(row, 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(News_activity.class.getName(), intent.getComponent().getClassName());
		assertEquals(25, intent.getIntExtra("id", 0));

		News_activity news = openNews(intent);
		View screen = news.getWindow().getDecorView();
		assertEquals("Novità numero 25", text(screen, R.id.news_title));
		assertEquals("25/12/2026", text(screen, R.id.news_date));
		// The HTML body reaches the WebView unchanged through loadDataWithBaseURL.
		assertEquals("<p>Testo della novità 25.</p>", shadowOf((WebView) news.findViewById(R.id.news_txt)).getLastLoadDataWithBaseURL().data);
		ImageView cover = (ImageView) news.findViewById(R.id.news_cover);
		assertEquals(View.VISIBLE, cover.getVisibility());
		assertTrue(cover.getDrawable() instanceof BitmapDrawable);
		news.findViewById(R.id.but_n_browse).performClick();
		Intent browse = shadowOf(news).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		// Browse opens the news link outside the app through ACTION_VIEW.
		assertEquals(Uri.parse("http://127.0.0.1:8765/news/25"), browse.getData());

		// a news without a thumb hides the image
		News_activity plain = openNews(new Intent(main, News_activity.class).putExtra("id", 24));
		assertEquals(View.GONE, plain.findViewById(R.id.news_cover).getVisibility());

		// a news that has not loaded has no link yet: browse opens nothing
		News_activity unknown = Robolectric.buildActivity(News_activity.class, new Intent(main, News_activity.class).putExtra("id", 999)).setup().get();
		unknown.findViewById(R.id.but_n_browse).performClick();
		assertNull(shadowOf(unknown).getNextStartedActivity());
	}

	@Test
	public void scrollingToTheEndOfAFullPageAppendsTheNextOne() throws Exception {
		openNewsTab();
		final android.widget.Adapter adapter = list.getAdapter();
		// 14 + 6 = 20 brings the end of the list into view with offset 20, a full page, so the
		// next page is asked for; it adds the last 5 news, and row 20 is number 5.
		fragment.onScroll(list, 14, 6, 20);
		TestHelper.await(() -> adapter.getCount() == 25);
		// The same adapter object grew, so the page was appended in place.
		assertEquals(adapter, list.getAdapter());
		assertEquals("Novità numero 5", text(adapter.getView(20, null, list), R.id.item_news_title));
		// 25 is not a full page: nothing more is asked for
		ShadowToast.reset();
		// 19 + 6 = 25 is again the end of the list, but 25 is not a multiple of 20, so no request
		// is made and no toast appears.
		fragment.onScroll(list, 19, 6, 25);
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}
}
