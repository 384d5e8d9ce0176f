/*
 * Robolectric tests of the product screen, the product tab, the image slideshow and the web
 * screen, run against the local store API that TestHelper starts once for the class.
 * Product_activity is built directly from an intent with an id and a category name, and
 * showProduct waits until the screen shows either its content or an error dialog. Clicks are
 * checked through the intents the shadow activity records, and the wishlist is checked in the
 * database through Db_helper.
 */
package net.ixroto.qualitystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import net.ixroto.qualitystore.activities.Frag_product;
import net.ixroto.qualitystore.activities.MainTabActivity;
import net.ixroto.qualitystore.activities.Product_activity;
import net.ixroto.qualitystore.activities.Slideshow_activity;
import net.ixroto.qualitystore.activities.Web_activity;
import net.ixroto.qualitystore.activities.Wishlist_activity;
import net.ixroto.qualitystore.controllers.Db_helper;
import net.ixroto.qualitystore.controllers.Thread_product;
import net.ixroto.qualitystore.data.GVars;
import net.ixroto.qualitystore.data.Request;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProductTest {

	@BeforeClass
	public static void server() throws Exception {
		TestHelper.startStoreApi();
	}

	private static Product_activity openProduct(int id) throws Exception {
		TestHelper.startApp();
		return showProduct(id);
	}

	/**
	 * Every product screen gets the category "Catalogo", which later shows up in the category text
	 * and in the stored Wish.
	 */
	private static Product_activity showProduct(int id) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Product_activity.class)
				.putExtra("id", id).putExtra("category", "Catalogo");
		final Product_activity activity = Robolectric.buildActivity(Product_activity.class, intent).setup().get();
		// The wait ends on either outcome: content shown, or an AlertDialog that is not a
		// ProgressDialog. The second check is needed because ProgressDialog is a subclass of
		// AlertDialog, so the loading dialog alone would otherwise end the wait. && binds tighter
		// than ||, so the two dialog checks go together.
		TestHelper.await(() -> activity.findViewById(R.id.sh).getVisibility() == View.VISIBLE
				|| ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return activity;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Intent clickAndGetStarted(Activity activity, View view) {
		view.performClick();
		// Removes and returns the next start the shadow recorded, or null when the click started
		// nothing.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void productScreenShowsTheProductAndItsButtonsWork() throws Exception {
		Product_activity activity = openProduct(101);
		assertEquals("Tavolo Rovere", text(activity, R.id.prod_name));
		assertEquals("Tavolo in rovere massello", text(activity, R.id.prod_desc_s));
		assertEquals("Categoria: Catalogo", text(activity, R.id.prod_category));
		assertEquals(String.format("%.2f", 349.9) + " €", text(activity, R.id.prod_price));
		assertEquals("Disponibilità: 4", text(activity, R.id.prod_availability));
		assertEquals("3 immagini", text(activity, R.id.prod_n_images));
		assertTrue(((ImageView) activity.findViewById(R.id.prod_cover)).getDrawable() instanceof BitmapDrawable);
		String html = shadowOf((WebView) activity.findViewById(R.id.prod_desc_l)).getLastLoadData().data;
		// The WebView's HTML is the two style blocks followed by the product's long description.
		assertTrue(html.startsWith(activity.getGenericStyle() + activity.getDeviceStyle()));
		assertTrue(html.endsWith("<p>Tavolo <b>in rovere massello</b>, 160 x 90 cm.</p>"));

		// On this screen browse opens the in-app Web_activity with the url as an extra, unlike the
		// tab below, which uses ACTION_VIEW.
		Intent web = clickAndGetStarted(activity, activity.findViewById(R.id.but_browse));
		assertEquals(Web_activity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8765/prodotti/101", web.getStringExtra("url"));

		// The mail intent comes wrapped in a chooser, so it is read from EXTRA_INTENT.
		Intent chooser = clickAndGetStarted(activity, activity.findViewById(R.id.but_email));
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "ordini@example.com" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

		Intent slideshow = clickAndGetStarted(activity, activity.findViewById(R.id.prod_cover));
		assertEquals(Slideshow_activity.class.getName(), slideshow.getComponent().getClassName());
		// The images travel as the JSON array's string form and parse back into all 3.
		assertEquals(3, new JSONArray(slideshow.getStringExtra("images")).length());

		assertEquals(View.GONE, activity.findViewById(R.id.wish_star).getVisibility());
		activity.findViewById(R.id.but_add_wishlist).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.wish_star).getVisibility());
		Db_helper db = new Db_helper(activity);
		assertEquals(1, db.getWish(101).getQuantity());
		assertEquals("Catalogo", db.getWish(101).getCategory());
		activity.findViewById(R.id.but_add_wishlist).performClick();
		assertEquals(2, db.getWish(101).getQuantity());

		// A RoboMenu filled by onCreateOptionsMenu supplies the real wishlist item to select.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_wishlist_p));
		assertEquals(Wishlist_activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unavailableProductWithoutImagesAndOneWithoutACount() throws Exception {
		// Product 102 is unavailable and has no images, so the expand control and the image count
		// are hidden and the cover falls back to the no_img drawable. Product 103 keeps no count
		// and shows the plain available label.
		Product_activity activity = openProduct(102);
		assertEquals("Non disponibile", text(activity, R.id.prod_availability));
		assertEquals(View.GONE, activity.findViewById(R.id.prod_expand).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.prod_n_images).getVisibility());
		assertEquals(R.drawable.no_img, shadowOf(((ImageView) activity.findViewById(R.id.prod_cover)).getDrawable()).getCreatedFromResId());
		assertEquals("Disponibile", text(openProduct(103), R.id.prod_availability));
	}

	@Test
	public void unknownProductShowsTheErrorDialogWhoseOkCloses() throws Exception {
		Product_activity activity = openProduct(999);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.error), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHelper.await(() -> activity.isFinishing());

		// so does a stale cached product whose reload gets no reply
		Context ctx = RuntimeEnvironment.getApplication();
		((GVars) ctx).setApi_url(TestHelper.NO_REPLY_API);
		// A row for the product's key under the no-reply API, dated far in the past, is stale. The
		// screen therefore reloads, gets no reply, and must show the same error dialog.
		new Db_helper(ctx).addRequest(new Request(ctx, Thread_product.md5(TestHelper.NO_REPLY_API + "getProduct101"), "2000-01-01 00:00:00", "{}"));
		showProduct(101);
		assertEquals(activity.getString(R.string.error), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void productTabShowsItsProductBrowsesAndMailsTheStore() throws Exception {
		MainTabActivity activity = TestHelper.startApp();
		// The product tab is index 2; its views carry the f_ ids and its container is f_sh.
		final View tab = ((Frag_product) TestHelper.chooseTab(activity, 2)).getView();
		TestHelper.await(() -> tab.findViewById(R.id.f_sh).getVisibility() == View.VISIBLE);
		assertEquals("Tavolo Rovere", ((TextView) tab.findViewById(R.id.f_prod_name)).getText().toString());
		assertEquals("Prezzo: " + String.format("%.2f", 349.9) + " €", ((TextView) tab.findViewById(R.id.f_prod_price)).getText().toString());
		assertEquals("Disponibilità: 4", ((TextView) tab.findViewById(R.id.f_prod_availability)).getText().toString());

		// In the tab, browse fires ACTION_VIEW with the product url as its data.
		Intent browse = clickAndGetStarted(activity, tab.findViewById(R.id.f_but_browse));
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(Uri.parse("http://127.0.0.1:8765/prodotti/101"), browse.getData());

		Intent chooser = clickAndGetStarted(activity, tab.findViewById(R.id.f_but_email));
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { activity.getString(R.string.email_address) }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

		tab.findViewById(R.id.f_but_add_wishlist).performClick();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.f_wish_star).getVisibility());
		assertEquals("Tavolo Rovere", new Db_helper(activity).getWish(101).getName());
	}

	@Test
	public void slideshowShowsEachImageAndTheChosenOneBig() throws Exception {
		JSONArray images = new JSONArray();
		// Two solid-color images make each bitmap identifiable by its top-left pixel.
		for (int color : new int[] { 0xFFC82828, 0xFF2850C8 })
			images.put(png(color));
		TestHelper.startApp();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Slideshow_activity.class).putExtra("images", images.toString());
		Slideshow_activity activity = Robolectric.buildActivity(Slideshow_activity.class, intent).setup().get();
		Gallery gallery = (Gallery) activity.findViewById(R.id.gallery);
		ImageView big = (ImageView) activity.findViewById(R.id.img_big);
		assertEquals(2, gallery.getAdapter().getCount());
		// Position 1 decodes to the second color, while the big image shows the first one until
		// onItemSelected picks position 1.
		ImageView second = (ImageView) gallery.getAdapter().getView(1, null, gallery);
		assertEquals(0xFF2850C8, ((BitmapDrawable) second.getDrawable()).getBitmap().getPixel(0, 0));
		assertEquals(0xFFC82828, ((BitmapDrawable) big.getDrawable()).getBitmap().getPixel(0, 0));
		activity.onItemSelected(gallery, second, 1, 1);
		assertEquals(0xFF2850C8, ((BitmapDrawable) big.getDrawable()).getBitmap().getPixel(0, 0));
	}

	/**
	 * Encodes a 4x4 bitmap of one color as PNG, which is lossless so the pixel reads back exactly,
	 * and then as base64 with NO_WRAP so the string has no line breaks.
	 */
	private static String png(int color) {
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		return android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP);
	}

	@Test
	public void webScreenAddsHttpWhenTheUrlHasNoScheme() {
		for (String[] urls : new String[][] { { "127.0.0.1:8765/prodotti/1", "http://127.0.0.1:8765/prodotti/1" },
				{ "https://127.0.0.1:8765/x", "https://127.0.0.1:8765/x" } }) {
			TestHelper.startApp();
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), Web_activity.class).putExtra("url", urls[0]);
			Web_activity activity = Robolectric.buildActivity(Web_activity.class, intent).setup().get();
			assertEquals(urls[1], shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
		}
	}
}
