/*
 * Shows the detail page for one product. onCreate reads the product id from the current tab's
 * parameter. onActivityCreated starts a Thread_product for that id and shows a progress dialog.
 * show then fills the views from a result map and dismisses that dialog. The fields that show
 * captures (name, URL, images, price) are what onClick later reads for browsing, email, the
 * slideshow and the wishlist, so those actions depend on show having run first.
 */
package net.ixroto.qualitystore.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import net.ixroto.qualitystore.R;
import net.ixroto.qualitystore.controllers.Db_helper;
import net.ixroto.qualitystore.controllers.Thread_product;
import net.ixroto.qualitystore.data.GVars;
import net.ixroto.qualitystore.data.Product;
import net.ixroto.qualitystore.data.Tab;
import net.ixroto.qualitystore.data.Wish;

import org.json.JSONArray;
import org.json.JSONException;

public class Frag_product extends Fragment implements View.OnClickListener{
    private ProgressDialog pD;
    
    private LinearLayout sh;
    private TextView prod_name, prod_desc_s, prod_category, prod_price, prod_availability;
    private WebView prod_desc_l;
    private ImageView prod_cover, expand, wish_star;
    private Button but_browse, but_ask_info, but_add_wishlist;
    
    /**
     * mime and encoding are passed to loadDataWithBaseURL in show, so the long description renders
     * as UTF-8 HTML. name, category and productUrl are read later by onClick.
     */
    private String mime = "text/html", encoding = "utf-8", name, category, productUrl;
	private int product_id;
	
	private JSONArray images;
	private double price;
	/**
	 * Set when a match is found in the shared wishlist or after a successful add. It also ends the
	 * search loop in show early.
	 */
	private boolean inWishList = false;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.frag_product,container,false);
		sh = (LinearLayout) v.findViewById(R.id.f_sh);
		prod_name=(TextView) v.findViewById(R.id.f_prod_name);
		prod_desc_s = (TextView) v.findViewById(R.id.f_prod_desc_s);
		prod_category=(TextView) v.findViewById(R.id.f_prod_category);
		prod_desc_l=(WebView) v.findViewById(R.id.f_prod_desc_l);
		prod_price=(TextView) v.findViewById(R.id.f_prod_price);
		prod_availability=(TextView) v.findViewById(R.id.f_prod_availability);
		prod_cover=(ImageView) v.findViewById(R.id.f_prod_cover);
		expand=(ImageView) v.findViewById(R.id.f_prod_expand);
		expand.setOnClickListener(this);
		
		but_browse=(Button) v.findViewById(R.id.f_but_browse);
		but_browse.setOnClickListener(this);
		but_ask_info=(Button) v.findViewById(R.id.f_but_email);
		but_ask_info.setOnClickListener(this);
		
		but_add_wishlist = (Button) v.findViewById(R.id.f_but_add_wishlist);
		but_add_wishlist.setOnClickListener(this);
		wish_star = (ImageView) v.findViewById(R.id.f_wish_star);
		// The content container stays hidden until show gets an OK result, so a pending or failed
		// load never shows a half-filled page.
		sh.setVisibility(View.GONE);
		
		return v;
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The tab spec is looked up by the host's current child index, so this fragment must be
        // hosted by MainTabActivity. The tab parameter must hold the product id as a decimal
        // string, or parseInt throws NumberFormatException.
        Tab tab = ((GVars)getActivity().getApplication()).getTabSpec(((MainTabActivity)getActivity()).getChild());
        product_id = Integer.parseInt(tab.getParam());    
    }
	
	@Override
    public void onStart(){super.onStart();}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		pD= new ProgressDialog(getActivity());
        pD.setIndeterminate(true);
        pD.setTitle(R.string.waiting);
        pD.setMessage(getString(R.string.loading));
        
        // An id saved by onSaveInstanceState takes precedence over the one read from the tab in
        // onCreate.
        if(savedInstanceState!=null){
			product_id=savedInstanceState.getInt("product_id");
		}
        
        
        // The dialog shown next is dismissed at the end of show, whatever the result.
        Thread_product thread= new Thread_product(this,product_id);
		thread.execute();
		pD.show();
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {	
	    super.onSaveInstanceState(outState);
	    outState.putInt("product_id",product_id);
	}
	
	public void show(Map<String,Object> map){
		// Only the exact string OK counts as success. Any other result skips filling the views and
		// just dismisses the dialog, which leaves the container hidden. The result key must be
		// present in the map.
		if(map.get("result").equals("OK")){
			try {
				Product prod = (Product)map.get("product");
				name = prod.getName();
				prod_name.setText(prod.getName());
				prod_desc_s.setText(prod.getDescriptionShort());
				// Transparent, so the container background shows through the HTML description.
				prod_desc_l.setBackgroundColor(Color.TRANSPARENT);
				prod_desc_l.loadDataWithBaseURL(null, prod.getDescriptionLong(), mime, encoding, null);
				productUrl = prod.getUrl();
				images = prod.getImages();
				// The first image is decoded from Base64 into the cover bitmap. With no images a
				// placeholder is used and the expand icon is hidden, since the slideshow would
				// have nothing to show.
				if(images.length()!=0){
					byte[] decodedString = Base64.decode(images.getString(0), Base64.DEFAULT);
					Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
					prod_cover.setImageBitmap(decodedByte);
				}else{
					prod_cover.setImageResource(R.drawable.no_img);
					expand.setVisibility(View.GONE);
				}
				price = prod.getPrice();
				// Formats to two decimals in the default locale and appends the euro sign, e.g.
				// 12.5 becomes 12.50 (or 12,50 in a comma locale).
				prod_price.setText(getString(R.string.price)+" "+String.format("%.2f", price)+" €");
				
				// -1 means there is no stock count, so generic available text is shown. Otherwise
				// the count is appended, e.g. 3 gives the availability label followed by 3.
				if(prod.getAvaiability()!=-1){
					prod_availability.setText(getString(R.string.availability)+Integer.toString(prod.getAvaiability()));
				}else{
					prod_availability.setText(getString(R.string.available));
				}
				
				// The star starts hidden and is shown only if the shared in-memory wishlist holds
				// an entry with this product id.
				wish_star.setVisibility(View.GONE);
				//Look if product is in wishlist
				for(int i=0;i<((GVars)getActivity().getApplication()).getWishlist().size() && inWishList==false;i++){
					Wish wish = ((GVars)getActivity().getApplication()).getWishlist().get(i);
					if(wish.getId()==product_id){
						wish_star.setVisibility(View.VISIBLE);
						inWishList =true;
						break;
					}
				}
				sh.setVisibility(View.VISIBLE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		pD.dismiss();
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==but_browse.getId()){
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(productUrl));
			startActivity(browserIntent);
		}
		
		if(v.getId()==but_ask_info.getId()){
			  Intent emailIntent = new Intent(Intent.ACTION_SEND);

			  String[] aEmailList = {getString(R.string.email_address)};

			  emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);

			  emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Info about "+name);

			  emailIntent.setType("message/rfc822");

			  startActivity(Intent.createChooser(emailIntent, "Email"));
		}
		
		if(v.getId()==expand.getId()){
			// Guarded because the slideshow receives the whole image array as one JSON string.
			if(images.length()!=0){
				Intent intent = new Intent(getActivity(),Slideshow_activity.class);
				intent.putExtra("images", images.toString());
				startActivity(intent);
			}
		}
		
		if(v.getId()==but_add_wishlist.getId()){
			Db_helper helper = new Db_helper(getActivity());
			String b64Thumb=null;
			
			// The first image, still in Base64, becomes the wish thumbnail. With no images the
			// thumbnail stays null.
			if(images!=null && images.length()!=0){
				try {
					b64Thumb = images.getString(0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Wish wish = new Wish(product_id, name, category, b64Thumb, productUrl, price, 1);
			// A false result from addWish is treated as the product already being stored. On
			// success the shared wishlist is reloaded, so the star check in show sees the new
			// entry.
			if(helper.addWish(wish)){
				((GVars)getActivity().getApplication()).refreshWishlist();
				Toast.makeText(getActivity(), "Aggiunto", Toast.LENGTH_SHORT).show();
				wish_star.setVisibility(View.VISIBLE);
				inWishList=true;
			}else{
				Toast.makeText(getActivity(), "Gia presente", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
