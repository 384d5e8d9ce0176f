/*
 * Drives the search tab under Robolectric against the local store API that the helper starts once
 * per class. openSearchTab must run first: it launches the app, picks tab 5 and keeps the
 * activity, fragment and result list in fields that search and both tests share. search types a
 * word, fires it from the button or the keyboard action, then waits until the list holds a
 * different adapter object. The tests check result rows, saving to the wishlist, opening a product
 * and paging on scroll.
 */
package net.ixroto.qualitystore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.ixroto.qualitystore.activities.Frag_search;
import net.ixroto.qualitystore.activities.MainTabActivity;
import net.ixroto.qualitystore.activities.Product_activity;
import net.ixroto.qualitystore.controllers.Db_helper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@BeforeClass
	public static void server() throws Exception {
		TestHelper.startStoreApi();
	}

	private MainTabActivity main;
	private Frag_search fragment;
	private ListView list;

	private void openSearchTab() throws Exception {
		main = TestHelper.startApp();
		fragment = (Frag_search) TestHelper.chooseTab(main, 5);
		list = (ListView) fragment.getView().findViewById(R.id.lst_src);
	}

	/** Types the word, then presses the search button or the keyboard's search action. */
	private void search(String word, boolean withButton) throws Exception {
		// The old adapter is kept so the wait can tell a new result from the last one; counts
		// alone would not do, since the paging test runs two searches that both give 20 rows.
		final Adapter before = list.getAdapter();
		EditText field = (EditText) fragment.getView().findViewById(R.id.sTxt);
		field.setText(word);
		if (withButton)
			fragment.getView().findViewById(R.id.sBut).performClick();
		else
			field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Compares adapter identity, so even a search with no matches ends the wait, because its
		// empty result still replaces the adapter.
		TestHelper.await(() -> list.getAdapter() != before);
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void searchListsMatchingProductsThatOpenAndCanBeSaved() throws Exception {
		openSearchTab();
		search("LAMPADA", true);
		// The query is upper case while the title reads "Lampada Stelo", so this count expects the
		// match to ignore case.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Lampada Stelo", text(row, R.id.item_cat_title));
		// String.format uses the JVM's default locale, so the expected text follows it, e.g.
		// "159,00 €" or "159.00 €".
		assertEquals(String.format("%.2f", 159.0) + " €", text(row, R.id.item_cat_txt));

		row.findViewById(R.id.item_add_wishlist_but).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_wishstar).getVisibility());
		// The click both shows the star on the row and stores the product in the database under id
		// 301.
		assertEquals("Lampada Stelo", new Db_helper(main).getWish(301).getName());

		// Clicking position 0 must start the product screen with the same id, 301, that the
		// wishlist row was saved under.
		list.performItemClick(row, 0, 0);
		Intent product = shadowOf(main).getNextStartedActivity();
		assertEquals(Product_activity.class.getName(), product.getComponent().getClassName());
		assertEquals(301, product.getIntExtra("id", 0));

		search("nessuna corrispondenza", false);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void scrollingToTheEndOfAFullPageAppendsTheNextOne() throws Exception {
		openSearchTab();
		// 20 matches: the next page is empty and ends this search's paging
		search("imbottita", true);
		assertEquals(20, list.getAdapter().getCount());
		// firstVisible 14 plus 6 visible rows equals the 20 in the list, so the last row is on
		// screen and the fragment asks for the next page.
		fragment.onScroll(list, 14, 6, 20);
		TestHelper.await(() -> "Caricamento completato".equals(ShadowToast.getTextOfLatestToast()));
		// The empty page adds nothing, so the count stays at 20.
		assertEquals(20, list.getAdapter().getCount());

		// a new search pages again, also after a page that got no reply
		search("sedia", false);
		// Kept so the test can show that the next page is appended to this adapter rather than
		// replacing it.
		final Adapter adapter = list.getAdapter();
		assertEquals(20, adapter.getCount());
		TestHelper.withoutAReply(main, () -> fragment.onScroll(list, 14, 6, 20));
		// The same scroll, repeated after the failed request, must still ask again: 25 rows below
		// only come if the failure did not stop paging.
		fragment.onScroll(list, 14, 6, 20);
		// 25 is the first page's 20 plus 5 rows from the second.
		TestHelper.await(() -> adapter.getCount() == 25);
		assertEquals(adapter, list.getAdapter());
		// Position 20 is the first appended row.
		assertEquals("Sedia modello 21", text(adapter.getView(20, null, list), R.id.item_cat_title));
	}
}
