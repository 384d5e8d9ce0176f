/*
 * Shows one news item whose id arrives in the launching Intent's extras. onCreate styles the
 * action bar with an up button, binds the views and starts a Thread_news task with this activity
 * and the id, showing an indeterminate progress dialog meanwhile. The result map comes back
 * through show, which fills the title, HTML body, date, cover image and browse link, or calls
 * alertError on failure; either way the dialog is dismissed there. show therefore depends on
 * onCreate having bound the views and created the dialog.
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
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import net.ixroto.qualitystore.R;
import net.ixroto.qualitystore.controllers.Thread_news;
import net.ixroto.qualitystore.data.News;

/*
 * NEWS DETAILS:
 * shows news title, content, date and (perhaps) an image
 */

public class News_activity extends Activity implements View.OnClickListener {
	/**
	 * Taken from the "id" extra; Bundle.getInt gives 0 if the key is absent.
	 */
	private int news_id;
	private ProgressDialog pD;
	private TextView news_title,news_date;
	private WebView news_txt;
	private ImageView news_cover;
	/**
	 * newsUrl holds the link set by show and read by onClick.
	 */
	private String title, txt, date, img, newsUrl;
	private Button but_browse;
	
	/**
	 * MIME type and charset passed to loadDataWithBaseURL for the news body.
	 */
	private String mime = "text/html";
	private String encoding = "utf-8";

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		if(!getResources().getBoolean(R.bool.isTablet))
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // style the ActionBar and enable its home button (closes this activity)
			ActionBar ab = getActionBar();
			TextView titleView = (TextView)findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
			if(titleView!=null)
				titleView.setTextColor(Color.BLACK);
			ab.setTitle("KatLog");
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				ab.setIcon(R.drawable.abar_logo);
				ab.setTitle("");
				// The home icon acts as an up button; its click arrives as android.R.id.home in
				// onOptionsItemSelected.
				ab.setHomeButtonEnabled(true);
			}
			ab.setDisplayShowHomeEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			Drawable backgr = getResources().getDrawable(R.drawable.abar);
			ab.setBackgroundDrawable(backgr);
		}
		
		Bundle extras = getIntent().getExtras();
		// Without extras nothing is bound or loaded and no dialog appears, so the screen stays
		// empty.
		if (extras != null) {
			news_id = extras.getInt("id");
			news_title = (TextView)findViewById(R.id.news_title);
			news_txt = (WebView)findViewById(R.id.news_txt);
			news_date = (TextView)findViewById(R.id.news_date);
			news_cover = (ImageView)findViewById(R.id.news_cover);
			but_browse = (Button) findViewById(R.id.but_n_browse); // button that opens the news link (url)
			but_browse.setOnClickListener(this); // define Listener
			pD = new ProgressDialog(this); // status progress dialog
			pD.setIndeterminate(true);
			pD.setTitle(R.string.waiting);
			pD.setMessage(getString(R.string.loading));
			Thread_news thread = new Thread_news(this,news_id);
			thread.execute();
			// The dialog is shown after execute; show dismisses it whether the load succeeded or
			// not.
			pD.show();
		}
	}
	
	
	/**
	 * Handles only home, which closes the screen; returning false for other items leaves them to
	 * default handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item) { // menu behaviour definition
		boolean isOK = true;
		switch (item.getItemId()) {
        case android.R.id.home:
            finish();
        	break;
        default:
            isOK = false;
        	break;
		}
		return isOK;
	}

	public void show(Map<String,Object> map){
		// show news details: title, description, date, image?
		if(map.get("result").equals("OK")) {
			News news = (News)map.get("news");
			news_title.setText(news.getTitle());
			// Transparent, so the layout background shows behind the HTML.
			news_txt.setBackgroundColor(Color.TRANSPARENT);
			// The body is an HTML string rendered directly, with no base URL for relative links.
			news_txt.loadDataWithBaseURL(null, news.getTxt(), mime, encoding, null);
			// getMonth counts from 0 and getYear from 1900, hence the +1 and +1900; month index 0
			// prints as 1, with no zero padding.
			news_date.setText(news.getDate().getDate() +"/"+ (news.getDate().getMonth()+1) +"/"+ (news.getDate().getYear()+1900));
			newsUrl = news.getUrl();
			// The thumbnail is a Base64 string decoded to a bitmap; if it is null or empty, the
			// cover view is removed from the layout.
			if(news.getThumb() != null && !news.getThumb().equals("")){
				byte[] decodedString = Base64.decode(news.getThumb(),Base64.DEFAULT);
				Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
				news_cover.setImageBitmap(decodedByte);
			} else {
				news_cover.setVisibility(View.GONE);
			}
		}
		else alertError();
		pD.dismiss();
	}


	@Override
	public void onClick(View v) {
		// newsUrl is only set by a successful show(); until then the button does nothing.
		if(v.getId() == but_browse.getId() && newsUrl != null){ // open the news link (url)
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newsUrl));
			startActivity(browserIntent); // call default browser
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so OK, which finishes the activity, is the only way out.
	 */
	public void alertError(){ // on reading error, shows an error alert and closes the activity
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.warning));
		alertDialogBuilder.setMessage(getString(R.string.error)).setCancelable(false).setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				News_activity.this.finish();}});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
