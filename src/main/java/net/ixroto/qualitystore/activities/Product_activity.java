/*
 * Shows one product's details and lets the user browse its page, ask about it by email, open an
 * image slideshow, or add it to the wishlist. onCreate reads the product id and category from the
 * intent, binds the views, hides the content wrapper and, if the network is available, locks
 * orientation, starts Thread_product and shows a progress dialog. show(map) receives the loaded
 * result, fills the views, unlocks orientation and dismisses the dialog. The click handlers read
 * the name, price, productUrl and images fields that show stores. The wishlist lives both in the
 * GVars application list and in the Db_helper database, and the add path updates both.
 */
package net.ixroto.qualitystore.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Map;

import net.ixroto.qualitystore.R;
import net.ixroto.qualitystore.controllers.Custom_functions;
import net.ixroto.qualitystore.controllers.Db_helper;
import net.ixroto.qualitystore.controllers.Thread_product;
import net.ixroto.qualitystore.data.GVars;
import net.ixroto.qualitystore.data.Product;
import net.ixroto.qualitystore.data.Wish;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Product_activity
 * Mostra da un JSON il dettaglio dell'oggetto compresa la sua immagine di copertina
 *
 */
public class Product_activity extends Activity implements View.OnClickListener
{
	private TextView prod_name;
	private TextView prod_desc_s;
	private TextView prod_category;
	private WebView prod_desc_l;
	private TextView prod_price;
	private TextView prod_availability;
	private TextView prod_n_images;
	private ImageView prod_cover;
	private ImageView expand;
	private Button but_browse;	
	private Button but_ask_info;	
	private Button but_add_wishlist;
	private ImageView wish_star;
	private String category;
	private String productUrl;
	private JSONArray images;
	private int product_id;
	/**
	 * Hidden in onCreate and made visible only at the end of a fully successful show, so the
	 * action buttons never appear before product data is loaded.
	 */
	private LinearLayout sh; //Wrapper per tutto il contenuto
	/**
	 * Created in onCreate, shown only when loading starts, and dismissed at the end of show.
	 */
	private ProgressDialog pD;
	
	/**
	 * Passed to loadData together with encoding, so the description is read as UTF-8 HTML.
	 */
	private String mime = "text/html";
	private String encoding = "UTF-8";
	
	private String name;
	private double price;
	/**
	 * Restored from the saved state in onCreate, but show resets it and recomputes it from the
	 * wishlist anyway.
	 */
	private boolean inWishList = false;
	
	 @SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	 	super.onCreate(savedInstanceState);
	 	setContentView(R.layout.activity_product);		
	 	
	 	//Blocca l'orientamento in verticale se non tablet
	 	if(!getResources().getBoolean(R.bool.isTablet))
	 		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		//Actionbar setup
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
	 	{
			// Title color
			ActionBar bar = getActionBar();
			// Finds the platform action bar title view by its system id name; on some builds no
			// such view exists, hence the null check before recoloring.
			TextView mTextView = (TextView) findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
			if(mTextView != null)
				mTextView.setTextColor(Color.BLACK);
			
			bar.setTitle("KatLog");
			
			// From Ice Cream Sandwich on, the logo replaces the text, so the title set just above
			// is cleared again.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
			{
				bar.setIcon(R.drawable.abar_logo);
				bar.setTitle("");
				bar.setHomeButtonEnabled(true);
			}
			
			bar.setDisplayShowHomeEnabled(true);
			bar.setDisplayHomeAsUpEnabled(true);
			
			//Color background
			Drawable backgr = getResources().getDrawable(R.drawable.abar);
			bar.setBackgroundDrawable(backgr);
		}
	 	
		//Carica l'id dalla lista
	 	Bundle extras = getIntent().getExtras();
	 	// Without extras no view is bound and nothing is loaded, leaving only the bare layout on
	 	// screen.
	 	if(extras != null)
	 	{
	 		// getInt yields 0 when the "id" key is missing, and that 0 is then sent to the loader.
	 		product_id = extras.getInt("id");	
	 		category = extras.getString("category");
							
			sh = (LinearLayout) findViewById(R.id.sh);
			
			//Textviews
			prod_name = (TextView) findViewById(R.id.prod_name);
			prod_desc_s = (TextView) findViewById(R.id.prod_desc_s);
			prod_category = (TextView) findViewById(R.id.prod_category);
			prod_desc_l = (WebView) findViewById(R.id.prod_desc_l);
			prod_price = (TextView) findViewById(R.id.prod_price);
			prod_availability = (TextView) findViewById(R.id.prod_availability);
			prod_n_images = (TextView) findViewById(R.id.prod_n_images);
			prod_cover = (ImageView) findViewById(R.id.prod_cover);
			prod_cover.setOnClickListener(this);
			expand = (ImageView) findViewById(R.id.prod_expand);
			expand.setOnClickListener(this);
			
			//Buttons
			but_browse = (Button) findViewById(R.id.but_browse);
			but_browse.setOnClickListener(this);
			
			but_ask_info = (Button) findViewById(R.id.but_email);
			but_ask_info.setOnClickListener(this);
			
			but_add_wishlist = (Button) findViewById(R.id.but_add_wishlist);
			but_add_wishlist.setOnClickListener(this);						
			
			//Star
			wish_star = (ImageView) findViewById(R.id.wish_star);		
			
			//Nasconde i pulsanti
			sh.setVisibility(View.GONE);
						
			//Ripristina opzioni
			if (savedInstanceState != null)
				inWishList = savedInstanceState.getBoolean("inWishList");
			
			//Preloader iniziale
			pD = new ProgressDialog(this);
			pD.setIndeterminate(true);
			pD.setTitle(R.string.waiting);
			pD.setMessage(getString(R.string.loading));
			
			//Caricamento dati in thread separato (solo se la rete e disponibile)
			if(Custom_functions.isNetworkAvailable(this))
			{
				// Orientation stays locked from here until the end of show. The dialog is shown
				// only after the task has been started.
				Custom_functions.blockOrientation(this);
				Thread_product thread = new Thread_product(this, product_id);
				thread.execute();				
				pD.show();
			}
			else
			{
				// With no network the dialog is never shown and sh stays hidden, so the screen
				// shows no product content.
				Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
			}
	 	}
	}
	
	/**
	 * Menu setup
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.activity_product, menu);
		// The menu label comes from the GVars string table under "WISHLIST_LABEL", not from the
		// menu resource.
		menu.findItem(R.id.menu_wishlist_p).setTitle(((GVars)getApplication()).getString("WISHLIST_LABEL"));
		
		//Nasconde il wishlist se disabilitato
		if(!((GVars)getApplication()).isWL_enabled())
			menu.findItem(R.id.menu_wishlist_p).setVisible(false);
		
		return true;
	}
	
	/**
	 * Gestione menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
	        case R.id.menu_wishlist_p:
	        		Intent it_w = new Intent(this, Wishlist_activity.class);
	        		startActivity(it_w);
	            return true;
	        // The up/home button simply closes this screen and returns to whatever started it.
	        case android.R.id.home:
	        		finish();
	        		return true;
	        default:
	            return false;
	    }
	}
	
	/**
	 * Salva le opzioni nello stato
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
      // Only the wishlist flag is saved; product data is not, so a recreated activity loads it
      // again through onCreate.
      super.onSaveInstanceState(savedInstanceState);	 
      
      //Salva se in wishlist
      savedInstanceState.putBoolean("inWishList", inWishList);
    }
	
	/**
	 * Mostra i resultati del caricamento dei dati dal JSON
	 * @param map = risultato del caricamento con il prodotto parsato
	 */
	public void show(Map<String, Object> map)
	{
		// Any "result" other than "OK" shows the blocking error alert instead of product data.
		if(map.get("result").equals("OK"))
		{		
			try
			{	
				// A JSONException here can only come from reading the first image. It skips the
				// price, availability and wishlist steps, and sh stays hidden while the dialog is
				// still dismissed below.
				final Product prod = (Product) map.get("product");
				
				//Nome e descrizioni
				name = prod.getName();
				prod_name.setText(prod.getName());
				prod_desc_s.setText(prod.getDescriptionShort());				
				prod_category.setText(getString(R.string.category) + " " + category);				

				//Descrizione lunga caricata in html code all'interno di una webview
				prod_desc_l.getSettings().setJavaScriptEnabled(true);
				prod_desc_l.clearCache(true);				
				prod_desc_l.getSettings().setPluginState(WebSettings.PluginState.ON);
				prod_desc_l.getSettings().setAllowFileAccess(false);
				prod_desc_l.setWebChromeClient(new WebChromeClient());
				prod_desc_l.setWebViewClient(new WebViewClient()
				{
					@Override
					 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
					{
						Toast.makeText(Product_activity.this, "Error loading Page \n"+description, Toast.LENGTH_SHORT).show();
					}
					
					@Override
					public void onPageFinished(WebView view, String url)
					{
						// After each load the WebView is made transparent so the layout background
						// shows through the description.
						view.setBackgroundColor(Color.TRANSPARENT);			               
			            
						//Fix per hardware/software layering delle webview con plugin video abilitati
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						{	
				            // Only descriptions that contain neither "movie" nor "iframe" are
				            // switched to a software layer. setLayerType is called by reflection
				            // because it exists only from Honeycomb on, and any failure is
				            // ignored.
				            if(!prod.getDescriptionLong().contains("movie") && !prod.getDescriptionLong().contains("iframe"))
				            {
					           try
					           {
				             	Method method = View.class.getMethod("setLayerType", int.class, Paint.class);
				             	method.invoke(view, View.LAYER_TYPE_SOFTWARE, new Paint());
					           }
					           catch(Exception e)
					           {}
				            }
						}
					}
				});
				// Page content is the generic stylesheet text, then the phone or tablet
				// stylesheet, then the description HTML, concatenated in that order.
				prod_desc_l.loadData(getGenericStyle() + getDeviceStyle() + prod.getDescriptionLong(), mime, encoding);
				prod_desc_l.clearCache(true);
				
				//Indirrizzo del prodotto (per il pulsante visita online)
				productUrl = prod.getUrl();
				
				//Immagini
				images = prod.getImages();
				
				//Se esistono immagini, visualizza l'immagine di copertina
				if(images.length() != 0)
				{
					//Decodifica immagine Base64
					byte[] decodedString = Base64.decode(images.getString(0), Base64.DEFAULT); 
					// decodeByteArray returns null if the bytes are not a decodable image, which
					// leaves the cover empty.
					Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length); 
					
					prod_cover.setImageBitmap(decodedByte);
					// With three images this reads "3 immagini", and expand stays visible to open
					// the slideshow.
					prod_n_images.setText(Integer.toString(images.length()) + " immagini");
				}
				else
				{
					//Imposta drawable "immagine assente" e nasconde pulsante slideshow
					prod_cover.setImageResource(R.drawable.no_img);
					expand.setVisibility(View.GONE);
					prod_n_images.setVisibility(View.GONE);
				}
				
				//Prezzo
				price = prod.getPrice() ;
				// %.2f rounds to two decimals in the default locale, for example 12.5 becomes
				// "12.50 €", or "12,50 €" in an Italian locale. Next, availability above 0 shows
				// the count, exactly 0 shows unavailable, and a negative value such as -1 shows
				// available.
				prod_price.setText(String.format("%.2f", price ) + " €");
				
				//Disponibilita
				if(prod.getAvaiability() > 0)
					prod_availability.setText(getString(R.string.availability) + Integer.toString(prod.getAvaiability()));
				else
					if(prod.getAvaiability() == 0)
						prod_availability.setText(getString(R.string.unavailable));
					else
						prod_availability.setText(getString(R.string.available));
				
				//Controllo se in wishlist (di nuovo anche dopo una rotazione, per la star e il pulsante)
				wish_star.setVisibility(ImageView.GONE);
				// The first wishlist entry with this product id shows the star and sets
				// inWishList. The button stays enabled only when carts are enabled, so pressing it
				// again raises the quantity.
				inWishList = false;
				for(int i=0;i<((GVars)getApplication()).getWishlist().size();i++)
				{
					//Se in wishlist appare la star
					if(!inWishList)
					{
						Wish wish = ((GVars)getApplication()).getWishlist().get(i);													
						
						if(wish.getId() == product_id)
						{
							wish_star.setVisibility(ImageView.VISIBLE);
							
							//Se i carrelli sono attivi non blocco il pulsante
							if(((GVars)getApplication()).isCRT_enabled())
								but_add_wishlist.setEnabled(true);
							else
								but_add_wishlist.setEnabled(false);
							
							inWishList = true;
							break;
						}
					}
					else
						break;
				}
				
				// Reached only when every earlier step succeeded.
				sh.setVisibility(View.VISIBLE); //Mostra i pulsanti d'azione
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			alertError();
		}
		
		// Runs after success, after the error alert, and after a caught JSONException alike, so
		// the lock from onCreate is always released.
		Custom_functions.unlockOrientation(this);
		pD.dismiss();
	}
	
	/**
	 * AlertMessage di errore
	 */
	public void alertError()
	{
		// The alert cannot be dismissed by back or outside taps; its only button closes the
		// activity.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	 
		alertDialogBuilder.setTitle(getString(R.string.warning));
		alertDialogBuilder
			.setMessage(getString(R.string.error))
			.setCancelable(false)
			.setPositiveButton( getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog,int id)
				{
					Product_activity.this.finish();
				}
			});
	 
			AlertDialog alertDialog = alertDialogBuilder.create();
	 
			alertDialog.show();
	}
	
	/**
	 * OnClick
	 */
	public void onClick(View v)
	{
		//Avvia il browser con l'indirizzo del prodotto
		if(v.getId() == but_browse.getId())
		{
			Intent browserIntent = new Intent(this, Web_activity.class);
			browserIntent.putExtra("url", productUrl);
			startActivity(browserIntent);	
		}
		
		//Apre l'applicazione email
		if(v.getId() == but_ask_info.getId())
		{
			// The body is built as an HTML string with <br> and converted by Html.fromHtml.
			// toString drops any spans, so only the text matters.
			SpannableStringBuilder builder = new SpannableStringBuilder();
			
			builder.append(getString(R.string.ask_info_about) + ": ");
			builder.append(name + "<br>");	
			builder.append(productUrl);
						
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
		    // The single recipient is the store address from GVars.
		    String aEmailList[] = { ((GVars)getApplication()).getEmail() };
		  
		    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
		    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Info " + name);
		    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(builder.toString()));
		    // The message/rfc822 type lets the chooser offer apps that handle email messages.
		    emailIntent.setType("message/rfc822");
		    
		    startActivity(Intent.createChooser(emailIntent, "Chiedi con..."));
		}
		
		//Avvia la slide show
		if(v.getId() == expand.getId() || v.getId() == prod_cover.getId())
		{
			// The whole images array is passed as JSON text, and Slideshow_activity parses it
			// back.
			if(images.length()!= 0)
			{
				Intent intent = new Intent(this, Slideshow_activity.class);			
				intent.putExtra("images", images.toString());
				startActivity(intent);
			}
		}
		
		//Aggiunta/quantità prodotto
		if(v.getId() == but_add_wishlist.getId())
		{
			//Controllo se in wishlist
			boolean already = false;
			// Stays -1 unless a wishlist entry with this product id is found below.
			int indexOnArray = -1;
			Db_helper dH = new Db_helper(this);
			
			//Prima immagine in stringa base64
			String b64Thumb = null;

			// The thumbnail is the first image's base64 string, or null when the product has no
			// images.
			if(images != null) //Se esistono immagini
				if(images.length()!= 0)	
					try { b64Thumb = images.getString(0); } //Prende il primo elemento
					catch (JSONException e) { e.printStackTrace(); }	
									
			// A linear scan by product id; only the first match is used, because of the break.
			for(int i=0;i<((GVars)getApplication()).getWishlist().size();i++)
			{
				Wish wish = ((GVars)getApplication()).getWishlist().get(i);													
				if(wish.getId() == product_id) //Se già in array wishlist
				{
					indexOnArray = i; //Imposta l'indice di quel prodotto
					
					//Se wishlist abilitata, carrelli off
					if(((GVars)getApplication()).isWL_enabled() && !((GVars)getApplication()).isCRT_enabled())
						Toast.makeText(this, "Gia presente", Toast.LENGTH_SHORT).show(); //Avvisa gia tra i preferiti					
					
					already = true;
					break;
				}
			}
			
			//Se non gia presente
			if(!already)
			{
				//Crea oggetto per l'aggiunta
				Wish newWish = new Wish(product_id, name, category, b64Thumb, productUrl, price, 1);
				
				//Aggiunge al db
				boolean absent = dH.addWish(newWish);
				
				//Se opertaione nel db avvenuta correttamente, aggiungo al dataStore
				if(absent)
				{
					((GVars)getApplication()).getWishlist().add(newWish);
					
					//Mostra il risultato
					Toast.makeText(this, "Aggiunto", Toast.LENGTH_SHORT).show();
					// The star appears only after addWish returned true and the item was appended
					// to the in-memory list; the database is written first.
					wish_star.setVisibility(ImageView.VISIBLE);
					return;
				}
				else
				{
					// When addWish returns false, the in-memory list is left unchanged.
					Toast.makeText(this, "Gia presente", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			else
			{
				//Se wishlist abilitata, carrelli off
				if(((GVars)getApplication()).isWL_enabled() && !((GVars)getApplication()).isCRT_enabled())
					Toast.makeText(this, "Gia presente", Toast.LENGTH_SHORT).show(); //Avvisa gia tra i preferiti
				
				//Se carrelli abilitati aggiungo una quantita di prodotto
				if(((GVars)getApplication()).isCRT_enabled())
				{
					//Aggiungo quantita in memoria
					Wish wish = ((GVars)getApplication()).getWishlist().get(indexOnArray); //Recupera l'elemento dell'array
					// With carts enabled the quantity grows by one, for example from 2 to 3, and
					// is then saved; with carts off an existing entry is left unchanged.
					wish.setQuantity(wish.getQuantity()+1); //Aggiunge quantità
					
					//Salva il risultato nel db
					dH.updateQuantity(wish);
					
					Toast.makeText(this, "Aggiunto, nuova quantità: " + Integer.toString(wish.getQuantity()), Toast.LENGTH_SHORT).show();
					return;
				}
			}			
		}
	}
	
	/**
	  * Carica il css generico dal file di testo
	  */
	public String getGenericStyle() 
	{
		// Reads the asset line by line, appending a newline after each. On IOException it returns
		// whatever was read so far, possibly an empty string.
		StringBuilder text = new StringBuilder();
		InputStream in = null;

		try 
		{
			in = getAssets().open("html/productDescriptionStyle.html");

			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			String line;
			while ((line = reader.readLine()) != null) 
			{
				text.append(line);
				text.append('\n');
			}
			// The reader is closed only when reading completes without an exception.
			reader.close();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return text.toString();
	}
	
	/**
	 * Stile per tablet e telefoni
	 * @return String con style
	 */
	public String getDeviceStyle()
	{
		StringBuilder text = new StringBuilder();
		InputStream in = null;
		
		try
		{
			// Phones and tablets each get their own stylesheet asset, chosen by the same isTablet
			// flag that controls the orientation lock.
			if(!getResources().getBoolean(R.bool.isTablet))
				in = getAssets().open("html/productDescriptionStylePhone.html");
			else
				in = getAssets().open("html/productDescriptionStyleTablet.html");
			
			// getAssets().open either returns a stream or throws, so this guard only protects the
			// read loop.
			if(in != null)
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				
				String line;
				while ((line = reader.readLine()) != null) 
				{
					text.append(line);
					text.append('\n');
				}	
				reader.close();
			}
			
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}		
		
		return text.toString();
	}
}
