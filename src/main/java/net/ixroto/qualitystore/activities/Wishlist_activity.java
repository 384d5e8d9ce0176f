/*
 * Shows the saved wishlist, or the cart when the application object GVars has cart mode on, as a
 * list that the user can open, adjust, prune or clear. onCreate reads the GVars flags to decide
 * which send buttons, label and running total to show. Every edit is written through Db_helper
 * first and then applied to the in-memory wishes list, after which the total is recomputed and the
 * adapter is told to redraw. The purchase button packs the list into JSON for Thread_setCart,
 * which reports back through getResultFromSetCart; pD stays on screen for that round trip.
 */
package net.ixroto.qualitystore.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

import net.ixroto.qualitystore.R;
import net.ixroto.qualitystore.controllers.Db_helper;
import net.ixroto.qualitystore.controllers.Item_wish_adapter;
import net.ixroto.qualitystore.controllers.Thread_setCart;
import net.ixroto.qualitystore.data.GVars;
import net.ixroto.qualitystore.data.Wish;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Wishlist_activity extends ListActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	
	private Item_wish_adapter adapter;
	private Db_helper helper;
	private ArrayList<Wish> wishes;
	private TextView fullPrice;
	private Button send_wishlist_but;
	private Button send_purchase_but;
	/**
	 * Built once in onCreate and reused for every purchase; it is shown when a purchase starts and
	 * dismissed either when there is nothing to send or when the cart result arrives.
	 */
	private ProgressDialog pD;
	private TextView label;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wishlist);
		// Phones are locked to portrait, while layouts flagged as tablet keep free rotation.
		if(!getResources().getBoolean(R.bool.isTablet))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		//CUSTOMIZE ACTIONBAR
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			ActionBar bar = getActionBar();
			// Looks up the platform's own action bar title view by resource name; the null check
			// covers devices where that id is not found.
			int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title","id","android");
			TextView tv = (TextView) findViewById(actionBarTitle);
			if (tv != null)
				tv.setTextColor(Color.BLACK);
			bar.setTitle("KatLog");
			//SET LOGO IF APILEVEL >= 14
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				bar.setIcon(R.drawable.abar_logo);
				// The title is blanked so that only the logo shows, which leaves the text title
				// visible only on API 11 to 13.
				bar.setTitle("");
				bar.setHomeButtonEnabled(true);
			}
			bar.setDisplayShowHomeEnabled(true);
	    	bar.setDisplayHomeAsUpEnabled(true);
			
			Drawable backgr = getResources().getDrawable(R.drawable.abar);
			bar.setBackgroundDrawable(backgr);
	    }else{
	    	// Before the action bar existed, the window title names the screen as cart or wishlist
	    	// instead.
	    	if(((GVars) getApplication()).isCRT_enabled())
	    		setTitle(R.string.cart);
	    	else
	    		setTitle(R.string.wlist);
	    }
		label = (TextView)findViewById(R.id.label); 
    	send_wishlist_but = (Button) findViewById(R.id.btn_send_wishlist);
    	send_wishlist_but.setOnClickListener(this);
    	send_purchase_but = (Button) findViewById(R.id.btn_puchase_wishlist);
    	send_purchase_but.setOnClickListener(this);
		// Both buttons start hidden and only the enabled ones are revealed below; an empty list
		// hides them again regardless of the flags.
		send_wishlist_but.setVisibility(View.GONE);
		send_purchase_but.setVisibility(View.GONE);
		//CHECK CUSTOM BUTTONS VISIBILITY
		if(((GVars)getApplication()).isWL_enabled()){
			send_wishlist_but.setText(((GVars)getApplication()).getString("CART_REQUESTOFFER"));
			send_wishlist_but.setVisibility(View.VISIBLE);
		}
		if(((GVars)getApplication()).isCRT_enabled()){
			send_purchase_but.setText(((GVars)getApplication()).getString("CART_PURCHASE"));
			send_purchase_but.setVisibility(View.VISIBLE);
			label.setText(R.string.cart);
		}else{
			label.setText(R.string.wlist);
		}
		fullPrice = (TextView) findViewById(R.id.price_total);
		helper = new Db_helper(this);
		wishes = ((GVars)getApplication()).getWishlist();
		//IF WISHES NUMBER IS 0 SHOW NO WISH TOAST, ELSE SHOW WISHES
		if(wishes.size() == 0){
			send_wishlist_but.setVisibility(View.GONE);
			send_purchase_but.setVisibility(View.GONE);
			Toast.makeText(this, ((GVars) getApplication()).getString("WISHLIST_EMPTY"), Toast.LENGTH_SHORT).show();
		}else{
			// The total is only meaningful for a purchasable cart, so wishlist mode hides it.
			if(((GVars) getApplication()).isCRT_enabled())
				refreshFullPrice();
			else
				fullPrice.setVisibility(View.GONE);
			adapter = new Item_wish_adapter(this,wishes);
			getListView().setAdapter(adapter);
			getListView().setOnItemClickListener(this);
			getListView().setOnItemLongClickListener(this);
		}
		pD=new ProgressDialog(this);
		pD.setIndeterminate(true);
		pD.setTitle(R.string.waiting);
		pD.setMessage(getString(R.string.loading));
		pD.setCancelable(false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//Inflate the menu; this adds items to the action bar if it is present
		//Set labels dinamically
		getMenuInflater().inflate(R.menu.activity_wishlist,menu);
		menu.findItem(R.id.menu_clear).setTitle(((GVars) getApplication()).getString("WISHLIST_CLEAR"));
		// The clear item stays hidden when the menu is built over an empty list.
		if(wishes.size() == 0)
			menu.findItem(R.id.menu_clear).setVisible(false);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result = true;
		switch(item.getItemId()){
		// The up/home button simply closes this screen.
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_clear:
			createWipeoutDialog(item);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// Position indexes wishes directly because the adapter is built over that same list.
		Wish wish = wishes.get(position);
		Intent intent = new Intent(this,Product_activity.class);
		intent.putExtra("id", wish.getId());
		intent.putExtra("category", wish.getCategory());
		startActivity(intent);
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,int pos, long id) {
		createDeleteDialog(pos);
		// Returning true consumes the long press so that a normal click does not also open the
		// product.
		return true;
	}
	//DIALOG BUILDER
	public void createDeleteDialog(final int pos){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.delete));
		alertDialogBuilder.setMessage(((GVars)getApplication()).getString("WISHLIST_QUESTION_DELETE")).setCancelable(false)
		.setPositiveButton("Si",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				// The id must be read before remove shifts the list.
				helper.deleteWish(wishes.get(pos).getId());
				wishes.remove(pos);
				refreshFullPrice();
				((BaseAdapter)getListView().getAdapter()).notifyDataSetChanged();
				dialog.dismiss();
			}
		  })
		.setNegativeButton("No",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	//DIALOG BUILDER
	public void createWipeoutDialog(final MenuItem item){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			
		alertDialogBuilder.setTitle(getString(R.string.delete));
		alertDialogBuilder.setMessage(((GVars)getApplication()).getString("WISHLIST_QUESTION_CLEAR")).setCancelable(false)
		.setPositiveButton("Si",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				helper.wipeOutWishes();
				wishes.clear();
				((GVars)getApplication()).refreshWishlist();
				((BaseAdapter)getListView().getAdapter()).notifyDataSetChanged();
				Toast.makeText(Wishlist_activity.this, ((GVars)getApplication()).getString("WISHLIST_CLEARED"), Toast.LENGTH_SHORT).show();
				item.setVisible(false);
				dialog.dismiss();
				fullPrice.setVisibility(View.GONE);
				send_wishlist_but.setVisibility(View.GONE);
				send_purchase_but.setVisibility(View.GONE);
			}
		  })
		.setNegativeButton("No",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	//GET CHANGE QUANTITY FROM LISTITEM
	public void updateQuantity(Wish wish,boolean more){
		boolean stop = false;
		if(more)
			wish.setQuantity(wish.getQuantity()+1);
		else{
			if(wish.getQuantity()==1){
				for(int i=0;i<wishes.size();i++){
					if(wishes.get(i).getId()==wish.getId()){
						createDeleteDialog(i);
						break;
					}
				}
				stop = true;
			}else
				wish.setQuantity(wish.getQuantity()-1);
		}
		if(!stop){
			// The new quantity is saved first, then the total, the GVars copy and the visible rows
			// are brought in line.
			helper.updateQuantity(wish);
			refreshFullPrice();
			((GVars)getApplication()).refreshWishlist();
			((BaseAdapter)getListView().getAdapter()).notifyDataSetChanged();
		}
	}
	
	/**
	 * Sums price times quantity over all entries, e.g. 9.99 × 2 plus 5.00 × 1 gives 24.98, shown
	 * with two decimals and a euro sign; String.format uses the default locale, so the decimal
	 * separator may be a comma. It also hides the total and buttons once the list is empty.
	 */
	public void refreshFullPrice(){
		double price = 0;
		for(int i=0;i<wishes.size();i++)
			price += (wishes.get(i).getPrice()*wishes.get(i).getQuantity());
		fullPrice.setText(getString(R.string.total)+": "+String.format("%.2f", price)+"\u20ac");
		if(wishes.size() == 0){
			fullPrice.setVisibility(View.GONE);
			send_wishlist_but.setVisibility(View.GONE);
			send_purchase_but.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		//SEND EMAIL EVENT
		if(v.getId() == send_wishlist_but.getId()){
			// The single recipient is the store address held by GVars.
			String[] aEmailList={((GVars)getApplication()).getEmail()};
			StringBuilder builder = new StringBuilder();
			// Builds an HTML body: a bold header, then for each item its name and price, a
			// quantity line and its URL, with a blank gap between items but none after the last.
			builder.append("<b>"+((GVars)getApplication()).getString("WISHLIST_LABEL")+"</b><br><br>");
			for(int i = 0;i<wishes.size();i++){
				builder.append("*"+wishes.get(i).getName()+" ("+wishes.get(i).getPrice()+"\u20ac)<br>");
				builder.append("Quantit\u00e0: "+wishes.get(i).getQuantity()+"<br>");
				builder.append(wishes.get(i).getUrl());
				if((i+1)!=wishes.size())
					builder.append("<br><br>");
			}
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/rfc822");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
			// Html.fromHtml turns the markup into styled text, so mail apps receive formatting
			// rather than literal tags.
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,Html.fromHtml(builder.toString()));
			startActivity(Intent.createChooser(emailIntent, "Invia con..."));
		}
		//PURCHASE LIST EVENT
		if(v.getId() == send_purchase_but.getId()){
			// The progress dialog is raised before the request is built so the user cannot act
			// while the cart is being sent.
			pD.show();
			JSONArray array = new JSONArray();
			for(int i = 0;i<wishes.size();i++){
				Wish wish = wishes.get(i);
				JSONObject obj = new JSONObject();
				try {
					// The product id is sent as a string and the quantity as a number; a
					// JSONException only prints its trace, and the object is still appended.
					obj.put("productId", Integer.toString(wish.getId()));
					obj.put("quantity", wish.getQuantity());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				array.put(obj);
			}			
			// With no entries there is nothing to send, so the dialog is closed without starting
			// the thread.
			if(array.length()!=0){
				Thread_setCart thread = new Thread_setCart(this,array);
				thread.execute();
			}else
				pD.dismiss();
		}
	}

	public void getResultFromSetCart(Map<String, Object> map) {
		// On "OK" the map must hold an Integer "cartId". Otherwise an Integer "errorCode" of -900
		// shows the returned "errorDescription" in a dialog; any other error, or none given (no
		// reply), shows the generic toast.
		if(map.get("result").equals("OK")){
			int cartId = (Integer) map.get("cartId");
			// The cart page URL is the API base with openCart and the returned id appended, e.g.
			// id 42 yields a URL ending in openCart&cartId=42, opened inside Web_activity.
			String url = ((GVars)getApplication()).getApi_url()+"openCart&cartId="+Integer.toString(cartId);
			Intent browserIntent = new Intent(this,Web_activity.class);
			browserIntent.putExtra("url", url);
			startActivity(browserIntent);
			pD.dismiss();
		}else{
			// Comparing from the Integer side means a missing errorCode yields false instead of
			// failing on unboxing.
			if(Integer.valueOf(-900).equals(map.get("errorCode")))
				createSetCartTooMuchError(map);
			else
				Toast.makeText(this, ((GVars)getApplication()).getString("API_ERROR_MESSAGE"), Toast.LENGTH_SHORT).show();
			pD.dismiss();
		}
	}
	
	/**
	 * Shows the server's errorDescription as a warning with a single OK button that cannot be
	 * dismissed by tapping outside.
	 */
	public void createSetCartTooMuchError(Map<String, Object> map){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.warning));
		alertDialogBuilder.setMessage(map.get("errorDescription").toString())
		.setCancelable(false)
		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
