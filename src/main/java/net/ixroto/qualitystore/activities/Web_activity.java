package net.ixroto.qualitystore.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import net.ixroto.qualitystore.R;

/**
 * Web_activity
 * Una webview per visitare in/fuori il negozio. Response una Url fornita con EXTRAS
 *
 */
public class Web_activity extends Activity 
{
	private WebView webView;
	private String url;
	
	private ProgressBar pBar;
	
	 @SuppressLint("NewApi")
	@Override
	 protected void onCreate(Bundle savedInstanceState)
	 {
	  super.onCreate(savedInstanceState);
	  //Il tema va impostato prima del layout
	  if(!getResources().getBoolean(R.bool.isTablet))
		  setTheme(R.style.AppTheme);
	  // On tablets no theme is set here, so the activity keeps the theme it is declared with.
	  setContentView(R.layout.activity_web);
	  
	  //Blocca il portrait se non tablet
	  if(!getResources().getBoolean(R.bool.isTablet))
	  {
		  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		  
			//Actionbar setup
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
		 	{
				// Title color
				ActionBar bar = getActionBar();
				TextView mTextView = (TextView) findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
				if(mTextView != null)
					mTextView.setTextColor(Color.BLACK);
				
				//Actionbar setup
				if(bar != null)
				{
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
			}
	  }	  
	  
	  //Tablet - imposta larghezza
	  if(getResources().getBoolean(R.bool.isTablet))
	  {
		  // Only the window width is changed; the height keeps its existing value.
		  WindowManager.LayoutParams params = getWindow().getAttributes();
		  params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		  getWindow().setAttributes(params); 
	  }
	  
	  Bundle extras = getIntent().getExtras();
	  // Without extras no URL is loaded and the progress bar stays visible.
	  if(extras != null)
	  {
		  //Recupera url da caricare
		  url = extras.getString("url");
		  	  	  
		  //Progress bar
		  pBar = (ProgressBar) findViewById(R.id.web_pbar);
		  
		  //Imposta callbacks e opzioni
		  webView = (WebView) findViewById(R.id.web_view);  
		  webView.setWebViewClient(new WebViewClient()
		  {
			   @Override
			   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			   {				 
				   Toast.makeText(Web_activity.this, getString(R.string.error_loading_page), Toast.LENGTH_SHORT).show();
			   }				
			   
			   // The progress bar is hidden after the first finished page and never shown again
			   // for later navigation in the same view.
			   @Override
			   public void onPageFinished(WebView view, String url)
			   {
				 //Scompare preloader
				pBar.setVisibility(ProgressBar.GONE);
				 
			   }
			   
			   @Override
			   public void onPageStarted(WebView view, String url, Bitmap favicon)
			   {
				  // A toast appears at every page start, including redirects and links followed
				  // inside the view.
				  Toast.makeText(Web_activity.this, getString(R.string.loading), Toast.LENGTH_SHORT).show();
			   } 
	   });
		
       webView.getSettings().setBuiltInZoomControls(true);
       webView.getSettings().setSupportZoom(true);
       webView.getSettings().setJavaScriptEnabled(true);
       // JavaScript is on and file access is off. The wide viewport with overview mode zooms pages
       // out to fit the screen width.
       webView.getSettings().setAllowFileAccess(false);
       webView.getSettings().setUseWideViewPort(true);
       webView.getSettings().setLoadWithOverviewMode(true);
       webView.clearCache(true);
	   
       //Se l'indirizzo non contiene lo schema http/https
	   if(!url.contains("http://") && !url.contains("https://"))
		   url = "http://" + url;
       
	   //Carica
	   webView.loadUrl(url);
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
	  
	  /**
	   * Ottiene la scalatura corretta per ogni divice
	   */
	  @SuppressWarnings("deprecation")
	private int getScale()
	  {
		  // The default display width is divided by 1.0 and multiplied by 100, so a 720 pixel wide
		  // display gives 72000.
		  Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		  
		  int width = display.getWidth();
		   
		  Double val = new Double(width)/new Double(1.0);
		  val = val * 100d;
		  return val.intValue();
	  }
}
