/*
 * Robolectric tests of the catalogue tab and its cache, run against the local store API that
 * TestHelper starts once for the class. Most tests launch the app and wait for the first tab's
 * list to get an adapter. They then drive it through item clicks, scroll callbacks, menu items and
 * key events, and check rows freshly built by the adapter. Others feed JSON straight to
 * Thread_items.parseResult, or write Request rows under ROOT_KEY to make the cache missing, fresh
 * or stale before launching.
 */
package net.ixroto.qualitystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.ixroto.qualitystore.activities.Frag_items;
import net.ixroto.qualitystore.activities.MainTabActivity;
import net.ixroto.qualitystore.activities.Product_activity;
import net.ixroto.qualitystore.controllers.Custom_functions;
import net.ixroto.qualitystore.controllers.Db_helper;
import net.ixroto.qualitystore.controllers.Thread_items;
import net.ixroto.qualitystore.data.GVars;
import net.ixroto.qualitystore.data.Item;
import net.ixroto.qualitystore.data.Request;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	/**
	 * Cache key of the root request, for category 1 at offset 0 with pages of 20; the tests assume
	 * Thread_items stores the root reply under this md5.
	 */
	private static final String ROOT_KEY = Thread_items.md5("http://127.0.0.1:8765/api?call=getCategoryChildren" + "1" + "0" + "20");

	@BeforeClass
	public static void server() throws Exception {
		TestHelper.startStoreApi();
	}

	private MainTabActivity activity;
	private ListView list;

	/** Starts the app; the catalogue is its first tab. */
	private Frag_items launch() throws Exception {
		activity = TestHelper.startApp();
		// The catalogue is the fragment tagged "0"; the wait is needed because its items arrive
		// after the launch returns.
		Frag_items fragment = (Frag_items) activity.getSupportFragmentManager().findFragmentByTag("0");
		list = (ListView) fragment.getView().findViewById(R.id.lst);
		TestHelper.await(() -> list.getAdapter() != null);
		return fragment;
	}

	private View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void tap(int position) throws Exception {
		// Each level change installs a new adapter, so a different adapter object means the next
		// level has loaded. A click that keeps the adapter would not satisfy this wait, which is
		// why empty categories are clicked directly.
		final Adapter before = list.getAdapter();
		list.performItemClick(row(position), position, position);
		TestHelper.await(() -> list.getAdapter() != before);
	}

	@Test
	public void browsesDownIntoACategoryAndBackUpToTheRootWhichCloses() throws Exception {
		Frag_items fragment = launch();
		View header = fragment.getView().findViewById(R.id.header);
		// root: its categories, the separator row, its products
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("Sedie", text(row(0), R.id.item_cat_title));
		assertEquals("Illuminazione", text(row(1), R.id.item_cat_title));
		assertEquals("Prodotti", text(row(2), R.id.item_cat_sep));
		assertEquals("Tavolo Rovere", text(row(3), R.id.item_cat_title));
		assertEquals("Tavolo in rovere massello", text(row(3), R.id.item_cat_desc));
		// The expected price is formatted with the JVM's default locale, so the check holds
		// whatever decimal separator that locale uses.
		assertEquals(String.format("%.2f", 349.9) + " €", text(row(3), R.id.item_cat_txt));
		assertEquals(View.GONE, header.getVisibility());

		tap(1);
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals("Illuminazione", text(fragment.getView(), R.id.h_cat_txt));
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Lampade da tavolo", text(row(0), R.id.item_cat_title));
		assertEquals("Lampada Stelo", text(row(3), R.id.item_cat_title));

		// an empty category only toasts: the level on screen keeps its name
		list.performItemClick(row(1), 1, 1);
		TestHelper.await(() -> activity.getString(R.string.no_items).equals(ShadowToast.getTextOfLatestToast()));

		// a product opens its screen
		list.performItemClick(row(3), 3, 3);
		Intent product = shadowOf(activity).getNextStartedActivity();
		assertEquals(Product_activity.class.getName(), product.getComponent().getClassName());
		// The intent carries the product id and, as its category, the name of the level on screen.
		assertEquals(301, product.getIntExtra("id", 0));
		assertEquals("Illuminazione", product.getStringExtra("category"));

		// down one more level, then the home button and the header's back button go up
		tap(0);
		assertEquals("Lampade da tavolo", text(fragment.getView(), R.id.h_cat_txt));
		assertEquals("Lampada Scrivania", text(row(1), R.id.item_cat_title));
		list.performItemClick(row(1), 1, 1);
		assertEquals("Lampade da tavolo", shadowOf(activity).getNextStartedActivity().getStringExtra("category"));
		// A menu item with android.R.id.home acts as the action bar's up button and goes up one
		// level.
		fragment.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		assertEquals("Illuminazione", text(fragment.getView(), R.id.h_cat_txt));
		// The header's back button also goes up; reaching the root hides the header again and
		// restores the root's 6 rows.
		fragment.getView().findViewById(R.id.h_back_but).performClick();
		assertEquals(View.GONE, header.getVisibility());
		assertEquals("Sedie", text(row(0), R.id.item_cat_title));
		assertEquals(6, list.getAdapter().getCount());

		// the back key at the root closes the activity
		assertFalse(activity.isFinishing());
		fragment.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rowButtonSavesTheProductAndInCartModeRaisesItsQuantity() throws Exception {
		launch();
		View row = row(3);
		assertEquals(View.INVISIBLE, row.findViewById(R.id.item_wishstar).getVisibility());
		row.findViewById(R.id.item_add_wishlist_but).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_wishstar).getVisibility());
		Db_helper db = new Db_helper(activity);
		assertEquals("Tavolo Rovere", db.getWish(101).getName());
		assertEquals(1, db.getWish(101).getQuantity());
		row(3).findViewById(R.id.item_add_wishlist_but).performClick();
		assertEquals(2, db.getWish(101).getQuantity());
	}

	@Test
	public void nextPageIsAskedOnlyAfterAFullPageAndIsAppended() throws Exception {
		Frag_items fragment = launch();
		// the root holds 5 rows and a separator: no next page
		fragment.onScroll(list, 0, 6, 6);
		assertNotEquals("Caricamento altri elementi...", ShadowToast.getTextOfLatestToast());

		tap(0); // Sedie: 2 subcategories and 25 products, 18 on the first page after the separator
		assertEquals(21, list.getAdapter().getCount());
		// a page that gets no reply toasts the error, and a later scroll asks again
		TestHelper.withoutAReply(activity, () -> fragment.onScroll(list, 13, 8, 21));
		// after a tap on the empty subcategory, scrolling still asks for the next page
		list.performItemClick(row(1), 1, 1);
		TestHelper.await(() -> activity.getString(R.string.no_items).equals(ShadowToast.getTextOfLatestToast()));
		scrollToTheEndAndAwait(28);
		// Rows 0-1 are subcategories and row 2 is the separator, so rows 3-20 hold models 1-18 and
		// row 21 is the first appended one.
		assertEquals("Sedia modello 18", text(row(20), R.id.item_cat_title));
		assertEquals("Sedia modello 19", text(row(21), R.id.item_cat_title));

		// and so it does after back from a subcategory, with no second separator
		fragment.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		tap(0);
		tap(0); // Sgabelli
		assertEquals("Sgabello Alto", text(row(1), R.id.item_cat_title));
		fragment.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		assertEquals(21, list.getAdapter().getCount());
		scrollToTheEndAndAwait(28);
		assertEquals("Sedia modello 19", text(row(21), R.id.item_cat_title));

		// 27 is not a full page: scrolling to the end asks for nothing more
		ShadowToast.reset();
		fragment.onScroll(list, 20, 8, 28);
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	/** Scrolls through the listener the list holds now, so a detached one fails. */
	private void scrollToTheEndAndAwait(int rows) throws Exception {
		// Reading the private field gives the listener actually installed; if the fragment left it
		// detached, the null would fail on the next line.
		final Adapter adapter = list.getAdapter();
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		listener.onScroll(list, 13, 8, 21);
		// The loading toast shows that a request was sent; the same adapter object must then grow
		// to the given row count, so the page is appended rather than swapped in.
		assertEquals("Caricamento altri elementi...", ShadowToast.getTextOfLatestToast());
		TestHelper.await(() -> adapter.getCount() == rows);
		assertEquals(adapter, list.getAdapter());
	}

	@Test
	public void separatorFollowsCategoriesOnceAndNeverInAGrid() throws Exception {
		JSONArray mixed = new JSONArray("[" + product(7) + "," + category(3) + "," + product(8) + "]");
		ArrayList<Item> items = new Thread_items(null, 1, 0, 20, false).parseResult(mixed);
		assertEquals(4, items.size());
		assertEquals(3, items.get(0).getId());
		assertTrue(items.get(1).isSeparator());
		assertEquals(7, items.get(2).getId());
		assertEquals(8, items.get(3).getId());
		// a level that has its separator already (next page), or a grid: products only
		assertEquals(3, new Thread_items(null, 1, 20, 20, true, true, false).parseResult(mixed).size());
		assertEquals(3, new Thread_items(null, 1, 0, 20, true).parseResult(mixed).size());
		// only categories: no separator
		assertEquals(1, new Thread_items(null, 1, 0, 20, false).parseResult(new JSONArray("[" + category(3) + "]")).size());
	}

	private static String category(int id) {
		return "{\"type\":\"category\",\"categoryId\":" + id + ",\"name\":\"c\",\"thumb\":\"null\",\"descriptionShort\":\"\"}";
	}

	private static String product(int id) {
		return "{\"type\":\"product\",\"productId\":" + id + ",\"name\":\"p\",\"thumb\":\"null\",\"descriptionShort\":\"\","
				+ "\"price\":1.5,\"availability\":2,\"productUrl\":\"u\"}";
	}

	private static void cacheRoot(long ageSeconds, String rows) {
		Context ctx = RuntimeEnvironment.getApplication();
		// The timestamp uses the app's own pattern and lies ageSeconds before now, so controlCache
		// sees a row of exactly that age.
		String timestamp = new SimpleDateFormat(ctx.getString(R.string.timestamp_pattern))
				.format(new Date(System.currentTimeMillis() - ageSeconds * 1000));
		new Db_helper(ctx).addRequest(new Request(ctx, ROOT_KEY, timestamp,
				"{\"result\":\"OK\",\"items\":[" + rows + "]}"));
	}

	@Test
	public void cacheRowIsMissingFreshOrStale() {
		Context ctx = RuntimeEnvironment.getApplication();
		// The codes as this test shows them: 0 for no row, 1 for a row written 60 seconds ago, 2
		// once the timestamp lies far in the past.
		assertEquals(0, Custom_functions.controlCache(ctx, ROOT_KEY));
		cacheRoot(60, category(9));
		assertEquals(1, Custom_functions.controlCache(ctx, ROOT_KEY));
		new Db_helper(ctx).updateRequest(new Request(ctx, ROOT_KEY, "2000-01-01 00:00:00", "{}"));
		assertEquals(2, Custom_functions.controlCache(ctx, ROOT_KEY));
	}

	@Test
	public void aLoadWithinTheHourComesFromTheCacheAndAStaleRowIsReloaded() throws Exception {
		cacheRoot(60, category(9));
		launch();
		// A single row, category 9, means the screen was built from the cached reply instead of
		// the server's 6 rows.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(9, ((Item) list.getAdapter().getItem(0)).getId());

		new Db_helper(activity).updateRequest(new Request(activity, ROOT_KEY, "2000-01-01 00:00:00", "{}"));
		launch();
		assertEquals(6, list.getAdapter().getCount());
		assertEquals(1, Custom_functions.controlCache(activity, ROOT_KEY));
	}

	@Test
	public void aRootThatDoesNotLoadToastsTheErrorAndBackCloses() throws Exception {
		// A cached category with no id cannot become a row, so the root fails to load and only the
		// error toast shows.
		cacheRoot(60, "{\"type\":\"category\",\"name\":\"senza id\"}");
		activity = TestHelper.startApp();
		TestHelper.await(() -> activity.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
		activity.getSupportFragmentManager().findFragmentByTag("0").getView()
				.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aReplyWithoutItemsToastsTheErrorKeepsTheLevelAndIsNotCached() throws Exception {
		Frag_items fragment = launch();
		// the news list call answers OK with no "items"
		String api = "http://127.0.0.1:8765/api?call=getNewsList&for=";
		((GVars) activity.getApplication()).setApi_url(api);
		list.performItemClick(row(0), 0, 0);
		TestHelper.await(() -> activity.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, fragment.getView().findViewById(R.id.header).getVisibility());
		assertEquals(6, list.getAdapter().getCount());
		// The key is built the way ROOT_KEY is, for category 2 at offset 0; code 0 means the
		// failed reply left no cache row.
		assertEquals(0, Custom_functions.controlCache(activity, Thread_items.md5(api + "getCategoryChildren" + "2" + "0" + "20")));
	}

	/**
	 * The sw600dp-land qualifier selects the tablet layout with a GridView, which has no separator
	 * row, so position 2 is the first product.
	 */
	@Test
	@Config(qualifiers = "sw600dp-land")
	public void onATabletInLandscapeACategoryRowReusedForAProductDropsItsRules() throws Exception {
		activity = TestHelper.startApp();
		final GridView grid = (GridView) activity.getSupportFragmentManager().findFragmentByTag("0").getView().findViewById(R.id.grd);
		TestHelper.await(() -> grid.getAdapter() != null);
		View category = grid.getAdapter().getView(0, null, grid);
		assertEquals(RelativeLayout.TRUE, rules(category, R.id.item_cat_thumb)[RelativeLayout.ALIGN_PARENT_RIGHT]);
		// Passing the category view as convertView forces reuse; the 0 shows that the product row
		// clears the ALIGN_PARENT_RIGHT rule the category set on its thumb.
		View product = grid.getAdapter().getView(2, category, grid);
		assertEquals("Tavolo Rovere", text(product, R.id.item_cat_title));
		assertEquals(0, rules(product, R.id.item_cat_thumb)[RelativeLayout.ALIGN_PARENT_RIGHT]);
	}

	private static int[] rules(View row, int id) {
		return ((RelativeLayout.LayoutParams) row.findViewById(id).getLayoutParams()).getRules();
	}

	@Test
	public void withoutANetworkTheTabShowsTheDialogWhoseOkCloses() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		activity = TestHelper.startApp();
		TestHelper.await(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.string_no_intenet), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHelper.await(() -> activity.isFinishing());
	}
}
