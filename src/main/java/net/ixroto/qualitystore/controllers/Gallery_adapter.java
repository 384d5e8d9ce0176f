/*
 * Supplies a Gallery with one ImageView for each entry of a JSONArray of base64 images, decoding
 * an entry to a bitmap only when its view is asked for. The count and the items come straight from
 * the array, and the position also serves as the item id.
 */
package net.ixroto.qualitystore.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * Adapter of the slideshow's Gallery: one ImageView for every base64 image of the product.
 */
public class Gallery_adapter extends BaseAdapter {

	private Context context;
	private JSONArray images;

	public Gallery_adapter(Context context, JSONArray images) {
		this.context = context;
		this.images = images;
	}

	@Override
	public int getCount() {
		return images.length();
	}

	@Override
	public Object getItem(int position) {
		return images.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused, so every call sets its size, scale and bitmap again below.
		ImageView img = convertView == null ? new ImageView(context) : (ImageView) convertView;
		img.setLayoutParams(new Gallery.LayoutParams(150, 150));
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		try {
			// Same decoding as the product cover.
			byte[] decodedString = Base64.decode(images.getString(position), Base64.DEFAULT);
			Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			img.setImageBitmap(decodedByte);
		} catch (JSONException e) {
			// An entry that cannot be read as a string is only logged, and the view is returned
			// without a new bitmap.
			e.printStackTrace();
		}
		return img;
	}
}
