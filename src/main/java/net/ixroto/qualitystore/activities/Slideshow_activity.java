/*
 * Shows a product's images as a gallery strip with one large image. The images arrive as a JSON
 * array of base64 strings in the "images" extra. The same parsed array feeds Gallery_adapter and,
 * by index, the large view whenever the gallery selection changes. The first image is shown large
 * at start, and every large image is decoded at reduced resolution.
 */
package net.ixroto.qualitystore.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import net.ixroto.qualitystore.R;
import net.ixroto.qualitystore.controllers.Gallery_adapter;

import org.json.JSONArray;
import org.json.JSONException;

public class Slideshow_activity extends Activity implements AdapterView.OnItemSelectedListener 
{
	private Gallery gallery;    
    private ImageView big_img;
    private JSONArray images;
	
	 @SuppressLint("NewApi")
	@Override
	 public void onCreate(Bundle savedInstanceState)
	 {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.activity_slideshow);
	  
	  //Blocca il portrait se non tablet
	  if(!getResources().getBoolean(R.bool.isTablet))
	 		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	  
	  //Actionbar setup
	  if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
	  {
		// Title color
		ActionBar bar = getActionBar();
		TextView mTextView = (TextView) findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
		if(mTextView != null)
			mTextView.setTextColor(Color.BLACK);
				
		bar.setTitle("KatLog");
				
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
	  	  	   
      gallery = (Gallery) findViewById(R.id.gallery);
      // Each selection change calls onItemSelected, which shows the matching image large.
      gallery.setOnItemSelectedListener(this);
	  
      //Immagine grande
      big_img = (ImageView) findViewById(R.id.img_big);
      
	  Bundle extras = getIntent().getExtras();
	  if(extras != null)
	  {
		  try 
		  {
			//Vettore di immagini
			images = new JSONArray(extras.getString("images"));
			if(images != null)
			{				
			  //Imposta l'adapter con le immagini in stringbase64
		      gallery.setAdapter(new Gallery_adapter(this, images));
		      
		      //Setta la prima immagine nella grande
		      setBigImage(images.getString(0));
			}
		  } 
		  catch (JSONException e) 
		  {
		    e.printStackTrace();
		  } 
	  }  
	 }
	 
	 /**
	  * Gestione pulsante "up" menu
 	  */
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) 
	  {   
	    switch (item.getItemId()) 
	    {
	    	case android.R.id.home:
        		finish();
        		return true;
	    	default:
	          return false;
	    }
	  }

	  public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	  {
		  try 
		  {
			// position indexes the same array given to the adapter, so the large image matches the
			// selected thumbnail.
			setBigImage(images.getString(position));
		  } 
		  catch (JSONException e) 
		  {
		    e.printStackTrace();
		  }
	  }

	  /**
	   * When nothing is selected, the current large image is kept.
	   */
	  public void onNothingSelected(AdapterView<?> parent) 
	  {}
	  
	  /**
	   * Inserisce un'immagine base64 nell'imageview dell'activity
	   * @param img dati base64
	   */
	 public void setBigImage(String img)
	 {	
		 //Decodifica immagine Base64
		 byte[] decodedString = Base64.decode(img, Base64.DEFAULT); 
		 
		 //Setta minore qualità per salvare memoria
		 BitmapFactory.Options options = new BitmapFactory.Options();
	     // A sample size of 2 halves each dimension, so an 800x600 image is decoded as 400x300, a
	     // quarter of the pixels.
	     options.inSampleSize = 2;
	     Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);	  
	     	     
	     big_img.setImageBitmap(decodedByte);
	 }	  
}
