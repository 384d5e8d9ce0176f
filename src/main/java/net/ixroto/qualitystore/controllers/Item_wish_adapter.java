package net.ixroto.qualitystore.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.ixroto.qualitystore.R;
import net.ixroto.qualitystore.activities.Wishlist_activity;
import net.ixroto.qualitystore.data.GVars;
import net.ixroto.qualitystore.data.Wish;

/*
 * This class configures the array adapter for the wishlist view.
 * It idealy connects the wishes stored in the wishes instance array
 * with the views and its components.
 */
public class Item_wish_adapter extends ArrayAdapter<Wish> {

	private ArrayList<Wish> wishes;
	private Context context;
	// Father activity.
	private Wishlist_activity father;
	// Thumb height and width in pixel.
	private int img_height;
	private int img_width;

	/*
	 * It stores the rapresented wishes list and the context
	 * object in local variables.
	 * Also gets from the resources the thumb dimensions for tablet and phones.
	 */
	public Item_wish_adapter(Wishlist_activity father, ArrayList<Wish> wishes) {
		// The application context serves the base adapter and the resource lookups. father is kept
		// for the GVars application object and the updateQuantity callbacks.
		super(father.getApplicationContext(), R.layout.news_list_row, wishes);
		this.father = father;
		this.context = father.getApplicationContext();
		this.wishes = wishes;
		// On tablets 20 px are added to each configured thumb dimension, so 150 x 100 becomes 170
		// x 120. Phone values are used as they are.
		if(context.getResources().getBoolean(R.bool.isTablet)){
			img_height = context.getResources().getDimensionPixelSize(R.dimen.images_height_tablet)+20;
			img_width = context.getResources().getDimensionPixelSize(R.dimen.images_width_tablet)+20;
		}else{
			img_height = context.getResources().getDimensionPixelSize(R.dimen.images_height_phone);
			img_width = context.getResources().getDimensionPixelSize(R.dimen.images_width_phone);
		}
	}

	/*
	 * This function is called every time the ListView needs to draw a new
	 * row of the list. It just sets the correct information and sets a
	 * onClick listener for the plus and minus buttons.
	 * If the wishlist is enabled, but the cart is not, this function
	 * hides quantity and price.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder = null;
		// Wish instance corresponding to the adapter row.
		final Wish wish = wishes.get(position);
		// Inflates a new row and assigns to the viewholder its members.
		// This is performed only once.
		if(rowView==null){
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.wish_list_row, null);
			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) rowView.findViewById(R.id.item_wish_name);
			viewHolder.category = (TextView) rowView.findViewById(R.id.item_wish_category);
			viewHolder.quantity = (TextView) rowView.findViewById(R.id.item_wish_quantity);
			viewHolder.subprice = (TextView) rowView.findViewById(R.id.item_wish_subprice);
			viewHolder.thumb = (ImageView) rowView.findViewById(R.id.item_wish_thumb);
			viewHolder.plus = (Button) rowView.findViewById(R.id.item_wish_plus_but);
			viewHolder.minus = (Button) rowView.findViewById(R.id.item_wish_minus_but);
			rowView.setTag(viewHolder);
		}
		// Retrive the view from the holder and sets the data.
		viewHolder = (ViewHolder) rowView.getTag();
		viewHolder.name.setText(wish.getName());
		// Sets the highlighted category label followed by the
		// category name of the wish, or hides it if missing.
		SpannableStringBuilder sb = new SpannableStringBuilder();
		// The span is set before the category name is appended, so only the label is highlighted.
		// EXCLUSIVE_EXCLUSIVE keeps the colour off the appended text.
		final ForegroundColorSpan fcs = new ForegroundColorSpan(context.getResources().getColor(R.color.text_highlight_color));
		// Visibility is set in every branch because a recycled row may still show the previous
		// wish's state.
		if(wish.getCategory()!=null){
			if(wish.getCategory().equals("")){
				viewHolder.category.setVisibility(View.GONE);
			}else{
				viewHolder.category.setVisibility(View.VISIBLE);
				sb.append(context.getString(R.string.category));
				sb.setSpan(fcs, 0 , sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.append(" " + wish.getCategory());
				viewHolder.category.setText(sb);
			}
		}else{
			viewHolder.category.setVisibility(View.GONE);
		}
		// Converts the base 64 string in a Bitmap instance.
		if(wish.getB64Thumb()!=null){
			// The literal string "null" is treated like a missing thumbnail. If the decoded bytes
			// are not an image, decodeByteArray returns null and the thumb is left empty.
			if(wish.getB64Thumb().equals("null") || wish.getB64Thumb().equals("")){
				viewHolder.thumb.setImageResource(R.drawable.no_img);
			}else{
				byte[] decodedString = Base64.decode(wish.getB64Thumb(), Base64.DEFAULT);
				Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
				viewHolder.thumb.setImageBitmap(decodedByte);
			}
		}else{
			viewHolder.thumb.setImageResource(R.drawable.no_img);
		}
		// If the wishlist is enabled but the cart is disabled,
		// the quantity and price stuff is hided.
		if(((GVars) father.getApplication()).isWL_enabled() && !((GVars) father.getApplication()).isCRT_enabled()){
			viewHolder.quantity.setVisibility(View.GONE);
			viewHolder.minus.setVisibility(View.GONE);
			viewHolder.plus.setVisibility(View.GONE);
			viewHolder.subprice.setVisibility(View.GONE);
		}else if(((GVars) father.getApplication()).isCRT_enabled()){
			// If the cart is enabled, shows the price and quantity stuff.
			viewHolder.quantity.setVisibility(View.VISIBLE);
			viewHolder.subprice.setVisibility(View.VISIBLE);
			viewHolder.minus.setVisibility(View.VISIBLE);
			viewHolder.plus.setVisibility(View.VISIBLE);
			// Labels are fixed text, not string resources. The subprice is unit price times
			// quantity, so 3.5 x 3 gives "10.50". It is formatted in the default locale, so the
			// decimal separator may be a comma.
			viewHolder.quantity.setText("Quantit\u00e0: " + Integer.toString(wish.getQuantity()));
			viewHolder.subprice.setText("Prezzo: " + String.format("%.2f", (wish.getPrice() * wish.getQuantity()))  + "\u20ac");
			// Sets the corresponding onClick listener for the plus and minus buttons.
			viewHolder.plus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					father.updateQuantity(wish, true);
				}
			});
			viewHolder.minus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					father.updateQuantity(wish, false);
				}
			});
		}
		// Expands dinamically the image thumb to fill
		// all the allowed space.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.thumb.getLayoutParams();
		// The cast requires the thumb's parent in wish_list_row to be a RelativeLayout. The size
		// is reapplied on every bind because rows are recycled.
		params.height = img_height;
		params.width = img_width;
		viewHolder.thumb.setLayoutParams(params);
		return rowView;
	}

	/*
	 * This class stores the components of every row. Thanks to
	 * this structure the inflating of the rows is performed only once.
	 */
	static class ViewHolder {
		public TextView name;
		public TextView category;
		public ImageView thumb;
		public TextView quantity;
		public TextView subprice;
		public Button plus;
		public Button minus;
	}

}
