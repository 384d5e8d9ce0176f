package net.ixroto.qualitystore.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import net.ixroto.qualitystore.R;
import net.ixroto.qualitystore.data.News_item;

/*
 * This class configures the array adapter for the news list view.
 * It idealy connects the news stored in the news instance array
 * with the views and its components.
 */
public class Item_news_adapter extends ArrayAdapter<News_item> {

	private ArrayList<News_item> news;
	private Context context;

	/*
	 * It stores the rapresented news list and the context
	 * object in local variables.
	 */
	public Item_news_adapter(Context context, ArrayList<News_item> news) {
		// The base class gets the same row layout that getView inflates below.
		super(context, R.layout.news_list_row, news);
		this.context = context;
		this.news = news;
	}

	/*
	 * This function is called every time the ListView needs to draw a new
	 * row of the list. It just sets the correct information.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder = null;
		// News instance corresponding to the adapter row.
		News_item it = news.get(position);
		// Inflates a new row and assigns to the viewholder its members.
		// This is performed only once.
		if(rowView==null){
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a null parent the root layout params of news_list_row are not applied, so the
			// row gets default list params.
			rowView = inflater.inflate(R.layout.news_list_row, null);
			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) rowView.findViewById(R.id.item_news_title);
			viewHolder.date = (TextView) rowView.findViewById(R.id.item_news_date);
			// Every inflated row gets its holder as tag, so the getTag cast below works for both
			// new and recycled rows.
			rowView.setTag(viewHolder);
		}
		// Retrive the view from the holder and sets the data.
		viewHolder = (ViewHolder) rowView.getTag();
		viewHolder.title.setText(it.getTitle());
		// The Date getters are deprecated: getMonth is zero based and getYear counts from 1900.
		// For 5 March 2014 they give 5, 2 and 114, shown as "5/3/2014" with no zero padding.
		viewHolder.date.setText(new StringBuilder().append(it.getDate().getDate()).append("/").append(it.getDate().getMonth()+1).append("/").append(it.getDate().getYear()+1900).toString());
		return rowView;
	}

	/*
	 * This class stores the components of every row. Thanks to
	 * this structure the inflating of the rows is performed only once.
	 */
	static class ViewHolder {
		public TextView title;
		public TextView date;
	}

	/*
	 * This function parses the downladed bitmap,
	 * and converts the URL in a Bitmap instance.
	 */
	private Bitmap parseImage(String url){
		Bitmap bitmap = null;
		try {
			URL newurl = new URL(url);
			// Blocks on a network read. Returns null on a malformed URL, an I/O failure, or data
			// BitmapFactory cannot decode.
			bitmap = BitmapFactory.decodeStream(newurl.openConnection().getInputStream());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

}
