/*
 * Exercises the wishlist screen on wishes that open writes straight into the database before
 * building Wishlist_activity. Tests cover row texts and totals, raising a quantity, sending the
 * list by email, buying through the API and checking the cart page it returns, an API refusal and
 * a missing reply, and deleting or clearing with confirmation dialogs. Row order is never assumed;
 * each test finds the row of a given id first.
 */
package net.ixroto.qualitystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import net.ixroto.qualitystore.activities.Web_activity;
import net.ixroto.qualitystore.activities.Wishlist_activity;
import net.ixroto.qualitystore.controllers.Db_helper;
import net.ixroto.qualitystore.data.GVars;
import net.ixroto.qualitystore.data.Wish;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WishlistTest {

	@BeforeClass
	public static void server() throws Exception {
		TestHelper.startStoreApi();
	}

	private Wishlist_activity activity;
	private ListView list;

	/** Saves the wishes as the catalogue does, starts the app, then opens the wishlist screen. */
	private void open(Wish... wishes) {
		// Uses the application context, so the activity later reads the same database these rows
		// go to.
		Db_helper db = new Db_helper(RuntimeEnvironment.getApplication());
		for (Wish wish : wishes) {
			db.addWish(wish);
			db.updateQuantity(wish);
		}
		// The launcher runs first so GVars holds the config and strings that the wishlist screen
		// reads, such as the API url and API_ERROR_MESSAGE.
		TestHelper.startApp();
		activity = Robolectric.buildActivity(Wishlist_activity.class).setup().get();
		list = activity.getListView();
	}

	private static Wish table(int quantity) {
		// table passes the string "null" as the fourth argument and lamp passes null, so both
		// forms reach the screen.
		return new Wish(101, "Tavolo Rovere", "Catalogo", "null", "http://127.0.0.1:8765/prodotti/101", 349.9, quantity);
	}

	private static Wish lamp(int quantity) {
		return new Wish(301, "Lampada Stelo", "Illuminazione", null, "http://127.0.0.1:8765/prodotti/301", 159.0, quantity);
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Idling the main looper lets work posted by the dialog button, such as refreshing the
		// list, run before the test checks anything.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void cartListsTotalsRaisesAQuantityAndPurchasesThroughTheApi() throws Exception {
		open(table(1), lamp(1));
		assertEquals("Carrello", text(activity.getWindow().getDecorView(), R.id.label));
		assertEquals(2, list.getAdapter().getCount());
		// Index of the table's row, 0 or 1, since the adapter's order is not assumed.
		int first = ((Wish) list.getAdapter().getItem(0)).getId() == 101 ? 0 : 1;
		View row = row(first);
		assertEquals("Tavolo Rovere", text(row, R.id.item_wish_name));
		assertEquals("Categoria: Catalogo", text(row, R.id.item_wish_category));
		assertEquals("Quantità: 1", text(row, R.id.item_wish_quantity));
		assertEquals("Prezzo: " + String.format("%.2f", 349.9) + "€", text(row, R.id.item_wish_subprice));
		TextView total = (TextView) activity.findViewById(R.id.price_total);
		// 349.9 + 159.0 = 508.9.
		assertEquals("Totale: " + String.format("%.2f", 508.9) + "€", total.getText().toString());

		row.findViewById(R.id.item_wish_plus_but).performClick();
		assertEquals(2, new Db_helper(activity).getWish(101).getQuantity());
		assertEquals("Quantità: 2", text(row(first), R.id.item_wish_quantity));
		// After the plus click: 2 × 349.9 + 159.0 = 858.8.
		assertEquals("Totale: " + String.format("%.2f", 858.8) + "€", total.getText().toString());

		activity.findViewById(R.id.btn_send_wishlist).performClick();
		// The started intent carries the email intent in EXTRA_INTENT, as a chooser does.
		Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("ordini@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// Each wish has its own block with the raw price, the current quantity (2 after the plus
		// click) and its link.
		assertTrue(body, body.contains("*Tavolo Rovere (349.9€)\nQuantità: 2\nhttp://127.0.0.1:8765/prodotti/101"));
		assertTrue(body, body.contains("*Lampada Stelo (159.0€)\nQuantità: 1\nhttp://127.0.0.1:8765/prodotti/301"));

		activity.findViewById(R.id.btn_puchase_wishlist).performClick();
		// The purchase call runs in the background, so the test waits until an activity has been
		// started.
		TestHelper.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Web_activity.class.getName(), web.getComponent().getClassName());
		String url = web.getStringExtra("url");
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:8765/api\\?call=openCart&cartId=\\d+"));
		// The cart url is fetched from the running API to show the cart holds both products with
		// quantities 2 and 1.
		try (InputStream in = new URL(url).openStream()) {
			// The "\A" delimiter makes the whole stream a single token.
			String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			assertTrue(page, page.contains("<td>Tavolo Rovere</td><td>2</td>"));
			assertTrue(page, page.contains("<td>Lampada Stelo</td><td>1</td>"));
		}
	}

	@Test
	public void quantityOverTheAvailabilityShowsTheApiDescriptionAndNoReplyAToast() throws Exception {
		// Quantity 3 of product 301 is expected to exceed what the API allows, so the API answers
		// with a description that names the product.
		open(lamp(3));
		activity.findViewById(R.id.btn_puchase_wishlist).performClick();
		// the progress dialog is an AlertDialog too, so wait for the one after it
		TestHelper.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		assertTrue(message, message.contains("Lampada Stelo"));
		// After the refusal no web page may open.
		assertNull(shadowOf(activity).getNextStartedActivity());

		((GVars) activity.getApplication()).setApi_url(TestHelper.NO_REPLY_API);
		activity.findViewById(R.id.btn_puchase_wishlist).performClick();
		// The expected toast is the GVars string API_ERROR_MESSAGE, not the R.string.error that
		// TestHelper waits for.
		String apiError = ((GVars) activity.getApplication()).getString("API_ERROR_MESSAGE");
		TestHelper.await(() -> apiError.equals(ShadowToast.getTextOfLatestToast()));
		// The progress dialog must be closed once the call fails.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void deleteAndClearAskFirstAndTheTableFollows() throws Exception {
		open(table(1), lamp(1));
		Db_helper db = new Db_helper(activity);
		// minus at 1 asks to delete; No keeps the wish
		int lampRow = ((Wish) list.getAdapter().getItem(0)).getId() == 301 ? 0 : 1;
		row(lampRow).findViewById(R.id.item_wish_minus_but).performClick();
		// At quantity 1 the minus button asks first; No leaves both rows.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, list.getAdapter().getCount());
		// a long press asks, and takes the press so that no click opens the product; Si removes it
		// from the screen and the table
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row(lampRow), lampRow, lampRow));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, list.getAdapter().getCount());
		// getWish gives null once the row is gone, while the table's row stays.
		assertNull(db.getWish(301));
		assertEquals(101, db.getWish(101).getId());

		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem clear = menu.findItem(R.id.menu_clear);
		assertEquals("Svuota lista", clear.getTitle().toString());
		activity.onOptionsItemSelected(clear);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(db.retrieveWishes().isEmpty());
		assertEquals("Lista svuotata", ShadowToast.getTextOfLatestToast());
		// After clearing, the clear item, the total and the purchase button all hide.
		assertFalse(clear.isVisible());
		assertEquals(View.GONE, activity.findViewById(R.id.price_total).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.btn_puchase_wishlist).getVisibility());

		// an empty list says so and offers nothing to send
		activity = Robolectric.buildActivity(Wishlist_activity.class).setup().get();
		assertEquals("La lista è vuota", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.btn_send_wishlist).getVisibility());
		menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// The clear item is hidden from the start on an empty list.
		assertFalse(menu.findItem(R.id.menu_clear).isVisible());
	}
}
