/*
 * Launches the app once and checks what start-up sets up: the API url read from config into the
 * GVars application object, the six tab labels in order, the wishlist menu item opening its
 * screen, the catalogue list loading, and how GVars.setStrings parses a strings file. All steps
 * share the one activity.
 */
package net.ixroto.qualitystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import net.ixroto.qualitystore.activities.MainTabActivity;
import net.ixroto.qualitystore.activities.Wishlist_activity;
import net.ixroto.qualitystore.data.GVars;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void server() throws Exception {
		TestHelper.startStoreApi();
	}

	@Test
	public void launcherReadsConfigShowsTabsAndOpensWishlistFromMenu() throws Exception {
		final MainTabActivity activity = TestHelper.startApp();
		GVars gvars = (GVars) activity.getApplication();
		// Host and port are the ones TestHelper starts the API on.
		assertEquals("http://127.0.0.1:8765/api?call=", gvars.getApi_url());

		// Robolectric's TabHost keeps the tab specs instead of filling the TabWidget
		ShadowTabHost tabHost = shadowOf((TabHost) activity.findViewById(android.R.id.tabhost));
		// Each tab's tag is its index as a string, "0" to "5", in this order.
		String[] names = { "Catalogo", "News", "Offerta", "Chi siamo", "Sito", "Cerca" };
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], ((TextView) shadowOf(tabHost.getSpecByTag(Integer.toString(i))).getIndicatorAsView()).getText().toString());
		// Tag "6" must be absent, so there are exactly six tabs.
		assertNull(tabHost.getSpecByTag(Integer.toString(names.length)));

		RoboMenu menu = new RoboMenu(activity);
		// The menu is built by calling onCreateOptionsMenu directly on a RoboMenu, so its items
		// can be looked up and selected by id.
		activity.onCreateOptionsMenu(menu);
		MenuItem wishlist = menu.findItem(R.id.menu_wishlist);
		assertEquals("Lista desideri", wishlist.getTitle().toString());
		assertTrue(wishlist.isVisible());
		activity.onOptionsItemSelected(wishlist);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Wishlist_activity.class.getName(), started.getComponent().getClassName());

		// the first tab, the catalogue, has loaded its list from the stand-in
		TestHelper.await(() -> {
			// The list can be null until the catalogue fragment's view exists, and its adapter
			// stays null until the load finishes.
			ListView list = (ListView) activity.findViewById(R.id.lst);
			return list != null && list.getAdapter() != null;
		});

		// a blank line, or one without a value, in a strings file is passed over
		gvars.setStrings("\"A\"=\"uno\";\n\nnota\n\"B\"=\"due\";");
		// "B" comes after the blank line and the "nota" line, so reading it shows parsing goes on
		// past them instead of stopping.
		assertEquals("due", gvars.getString("B"));
	}
}
