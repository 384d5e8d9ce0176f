/*
 * Binds a list of Item objects to rows of one layout, catalog_list_row, which serves three kinds
 * of row: categories, products, and a separator for products. getView recycles rows through a
 * ViewHolder. Because a recycled row may have shown another kind, each branch sets every
 * visibility and layout rule it relies on. Thumbnail sizes are computed once in the constructor
 * from device type and orientation. The wishlist is read once from Db_helper so products already
 * saved show a star, and the owning Frag_items or Frag_search supplies orientation and app flags
 * and receives add-to-wishlist clicks.
 */
package net.ixroto.qualitystore.controllers;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.ixroto.qualitystore.R;
import net.ixroto.qualitystore.activities.Frag_items;
import net.ixroto.qualitystore.activities.Frag_search;
import net.ixroto.qualitystore.data.GVars;
import net.ixroto.qualitystore.data.Item;
import net.ixroto.qualitystore.data.Wish;

/** Adapter per la lista degli elementi dei cataloghi. Gli elementi possono essere delle categorie o dei prodotti. */
public class Item_catalog_adapter extends ArrayAdapter<Item>{
	
	private Context context ;
	private ArrayList<Item> items;
	private ArrayList<Wish> wishes;
	/**
	 * Each constructor sets one of father and father2; the rest of the class tests father for null
	 * and otherwise uses father2.
	 */
	private Frag_items father;
	private Frag_search father2;
	/**
	 * Pixel sizes fixed at construction; getView applies them but never recomputes them.
	 */
	private int img_width_cat;
	private int img_height_cat;
	private int img_width_prod;
	private int img_height_prod;

	private static int IO_BUFFER_SIZE=4096;

	/**
	 * Phones use the phone dimensions for both kinds. Tablets in landscape, and any big tablet,
	 * add 30 px for categories and 50 px for products. Tablets in portrait use
	 * images_height_tablet for both sides, plus 20 px for products. With that value at 200 px, a
	 * portrait tablet gets 200x200 categories and 220x220 products.
	 */
	public Item_catalog_adapter(Context context,ArrayList<Item> items,  Frag_items father) {
		super(context, R.layout.catalog_list_row , items);
		this.context=context;
		this.items=items;
		this.father=father;
		
		/* permette di usare immagini più grandi in landscape */
		int orientation;
		
		if (this.father!=null)
			orientation=father.getActivity().getResources().getConfiguration().orientation;
		else
			orientation=father2.getActivity().getResources().getConfiguration().orientation;
		
		if(!this.context.getResources().getBoolean(R.bool.isTablet)){
				img_height_cat=this.context.getResources().getDimensionPixelSize(R.dimen.images_height_phone);
				img_width_cat=this.context.getResources().getDimensionPixelSize(R.dimen.images_width_phone);
				img_height_prod=this.context.getResources().getDimensionPixelSize(R.dimen.images_height_phone);
				img_width_prod=this.context.getResources().getDimensionPixelSize(R.dimen.images_width_phone);
			}
			else{
				if(orientation==Configuration.ORIENTATION_LANDSCAPE||context.getResources().getBoolean(R.bool.isBigTablet)){
					img_height_cat=this.context.getResources().getDimensionPixelSize(R.dimen.images_height_tablet)+30;
					img_width_cat=this.context.getResources().getDimensionPixelSize(R.dimen.images_width_tablet)+30;
					img_height_prod=this.context.getResources().getDimensionPixelSize(R.dimen.images_height_tablet)+50;
					img_width_prod=this.context.getResources().getDimensionPixelSize(R.dimen.images_width_tablet)+50;
				}
				else{
					img_height_cat=this.context.getResources().getDimensionPixelSize(R.dimen.images_height_tablet);
					img_width_cat=this.context.getResources().getDimensionPixelSize(R.dimen.images_height_tablet);
					img_height_prod=this.context.getResources().getDimensionPixelSize(R.dimen.images_height_tablet)+20;
					img_width_prod=this.context.getResources().getDimensionPixelSize(R.dimen.images_height_tablet)+20;
				}
			}
		 /* recupera i preferiti */
		Db_helper db = new Db_helper(context);
		// getView later compares only the ids of these wishes to decide which products show the
		// star.
		wishes = db.retrieveWishes();
	}
	
	/**
	 * Same sizing and wishlist loading as the Frag_items constructor, for a list owned by
	 * Frag_search.
	 */
	public Item_catalog_adapter(Context context,ArrayList<Item> items, Frag_search father2) {
		super(context, R.layout.catalog_list_row , items);
		this.context=context;
		this.items=items;
		this.father2=father2;
		
		/* permette di usare immagini più grandi in landscape */
		int orientation;
		
		if (father!=null)
			orientation=father.getActivity().getResources().getConfiguration().orientation;
		else
			orientation=father2.getActivity().getResources().getConfiguration().orientation;
		
		if(!this.context.getResources().getBoolean(R.bool.isTablet)){
				img_height_cat=this.context.getResources().getDimensionPixelSize(R.dimen.images_height_phone);
				img_width_cat=this.context.getResources().getDimensionPixelSize(R.dimen.images_width_phone);
				img_height_prod=this.context.getResources().getDimensionPixelSize(R.dimen.images_height_phone);
				img_width_prod=this.context.getResources().getDimensionPixelSize(R.dimen.images_width_phone);
			}
			else{
				if(orientation==Configuration.ORIENTATION_LANDSCAPE||context.getResources().getBoolean(R.bool.isBigTablet)){
					img_height_cat=this.context.getResources().getDimensionPixelSize(R.dimen.images_height_tablet)+30;
					img_width_cat=this.context.getResources().getDimensionPixelSize(R.dimen.images_width_tablet)+30;
					img_height_prod=this.context.getResources().getDimensionPixelSize(R.dimen.images_height_tablet)+50;
					img_width_prod=this.context.getResources().getDimensionPixelSize(R.dimen.images_width_tablet)+50;
				}
				else{
					img_height_cat=this.context.getResources().getDimensionPixelSize(R.dimen.images_height_tablet);
					img_width_cat=this.context.getResources().getDimensionPixelSize(R.dimen.images_height_tablet);
					img_height_prod=this.context.getResources().getDimensionPixelSize(R.dimen.images_height_tablet)+20;
					img_width_prod=this.context.getResources().getDimensionPixelSize(R.dimen.images_height_tablet)+20;
				}
			}
		 /* recupera i preferiti */
		Db_helper db = new Db_helper(context);
		wishes = db.retrieveWishes();
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById. line can be absent from the
	 * inflated layout, so every use checks it for null.
	 */
	static class ViewHolder {
		public TextView 	title;
		public TextView 	cat_title;
		public ImageView 	thumb;
		public LinearLayout lLayout_item;
		public TextView		sep;
		public Button 		add_wishlist;
		public ImageView 	wish_star;
		public TextView 	desc;
		public TextView 	txt;
		public View 		line;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		final Item it=items.get(position);
		// Only a new row is inflated and given a holder; a recycled row keeps the holder stored in
		// its tag.
		if (rowView == null){
			LayoutInflater inflater =  (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		
				rowView=inflater.inflate(R.layout.catalog_list_row, null);
				final ViewHolder viewHolder = new ViewHolder();
				viewHolder.title = (TextView) rowView.findViewById(R.id.item_cat_title);
				viewHolder.cat_title = (TextView) rowView.findViewById(R.id.item_cat_cat_title);
				viewHolder.txt = (TextView) rowView.findViewById(R.id.item_cat_txt);
				viewHolder.desc = (TextView) rowView.findViewById(R.id.item_cat_desc);
				viewHolder.thumb = (ImageView) rowView.findViewById(R.id.item_cat_thumb);
				viewHolder.sep = (TextView) rowView.findViewById(R.id.item_cat_sep);
				viewHolder.add_wishlist = (Button) rowView.findViewById(R.id.item_add_wishlist_but);
				viewHolder.line = rowView.findViewById(R.id.item_cat_line);
				viewHolder.lLayout_item = (LinearLayout) rowView.findViewById(R.id.item_layout1);
				viewHolder.wish_star = (ImageView) rowView.findViewById(R.id.item_wishstar);				
				rowView.setTag(viewHolder);
		}
			
		// Category rows hide price, description, separator, wishlist button and star, and show the
		// name beside a sized thumbnail.
		if(it.isCategory()){
				ViewHolder holder = (ViewHolder) rowView.getTag();
				/* cat mode */
				
				holder.txt.setVisibility(View.GONE);
				holder.sep.setVisibility(View.GONE);
				holder.desc.setVisibility(View.GONE);
				if(holder.line!=null)
					holder.line.setVisibility(View.GONE);
				
				holder.add_wishlist.setVisibility(View.GONE);
				holder.wish_star.setVisibility(View.INVISIBLE);
				
				holder.thumb.setVisibility(View.VISIBLE);
				
				/* permette di usare immagini più grandi in landscape */
				int orientation;
				
				if (father!=null)
					orientation=father.getActivity().getResources().getConfiguration().orientation;
				else
					orientation=father2.getActivity().getResources().getConfiguration().orientation;
				
				// Landscape tablets and big tablets use cat_title with the thumbnail pinned to the
				// right, while other cases use title. Orientation is read afresh here, unlike the
				// sizes.
				if((context.getResources().getBoolean(R.bool.isTablet)&&orientation==Configuration.ORIENTATION_LANDSCAPE)||context.getResources().getBoolean(R.bool.isBigTablet)){
					/* se landscape */
					holder.title.setVisibility(View.GONE);
					holder.cat_title.setVisibility(View.VISIBLE);
					holder.cat_title.setText(it.getName());

					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.thumb.getLayoutParams();
					params.height=img_height_cat;
					params.width=img_width_cat;
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					holder.thumb.setLayoutParams(params);
				}
				else{
					/* se portrait */
					holder.title.setVisibility(View.VISIBLE);
					holder.cat_title.setVisibility(View.GONE);
					holder.title.setText(it.getName());
					
					RelativeLayout.LayoutParams thPar = (RelativeLayout.LayoutParams)holder.thumb.getLayoutParams();
					thPar.height=img_height_cat;
					thPar.width=img_width_cat;
					holder.thumb.setLayoutParams(thPar);
				}
				// The text "null" and an empty string both mean no image. Anything else is decoded
				// as Base64 image bytes and set unscaled, and BitmapFactory returns null for bytes
				// it cannot read.
				if(it.getThumb().equals("null")||it.getThumb().equals("")){
						holder.thumb.setImageResource(R.drawable.no_img);
				}
				else{
					BitmapFactory.Options options = new BitmapFactory.Options();
					byte[] decodedString = Base64.decode(it.getThumb(), Base64.DEFAULT);
					Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
					holder.thumb.setImageBitmap(decodedByte);
				}
				
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.lLayout_item.getLayoutParams();
				
				// The product branch removes this centering rule again when the row is reused.
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				holder.lLayout_item.setLayoutParams(params);
			}
			else if(!it.isSeparator()){
				final ViewHolder holder = (ViewHolder) rowView.getTag();
				/* item mode */
				
				if(holder.line!=null)
					holder.line.setVisibility(View.VISIBLE);
				holder.txt.setVisibility(View.VISIBLE);
				holder.title.setVisibility(View.VISIBLE);
				holder.thumb.setVisibility(View.VISIBLE);
				holder.desc.setVisibility(View.VISIBLE);
				holder.add_wishlist.setVisibility(View.VISIBLE);
				holder.wish_star.setVisibility(View.INVISIBLE);
				holder.sep.setVisibility(View.GONE);
				holder.cat_title.setVisibility(View.GONE);
				
				/* riempi le label */
				holder.title.setText(it.getName());
				// Formats with the default locale, so a price of 12.5 shows as "12.50 €", or as
				// "12,50 €" where the comma is the decimal mark.
				holder.txt.setText(String.format("%.2f", it.getPrice())+" €");
				holder.desc.setText(it.getDescriptionShort());
				
				if(it.getThumb().equals("null")||it.getThumb().equals("")){
					holder.thumb.setImageResource(R.drawable.no_img);
				}
				else{
					BitmapFactory.Options options = new BitmapFactory.Options();
					byte[] decodedString = Base64.decode(it.getThumb(), Base64.DEFAULT);
					Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
					holder.thumb.setImageBitmap(decodedByte);
				}
				
				/* nasconde il pulsante wishlist se non previsto */
				if (father!=null){
					// The button is hidden only when isWL_enabled and isCRT_enabled are both
					// false; either flag alone shows it.
					if(!((GVars)father.getActivity().getApplication()).isWL_enabled()&&!((GVars)father.getActivity().getApplication()).isCRT_enabled())
						holder.add_wishlist.setVisibility(View.GONE);
					else
						holder.add_wishlist.setVisibility(View.VISIBLE);
				}
				else{
					if(!((GVars)father2.getActivity().getApplication()).isWL_enabled()&&!((GVars)father2.getActivity().getApplication()).isCRT_enabled())
						holder.add_wishlist.setVisibility(View.GONE);
					else
						holder.add_wishlist.setVisibility(View.VISIBLE);
				}
				
				// Each bind sets a new listener over the old one, so a recycled row acts on its
				// current item.
				holder.add_wishlist.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Shows the star at once and records the id in the in-memory list, so the
						// star survives later rebinds; the other Wish fields stay null. The owning
						// fragment's addItemToWishlist then receives the item itself.
						holder.wish_star.setVisibility(View.VISIBLE);
						wishes.add(new Wish(it.getId(), null, null, null, null, null, 1));
						if (father!=null)
							father.addItemToWishlist(it);
						else
							father2.addItemToWishlist(it);
					}
				});

				/* dimensiona la thumb; a row that showed a category drops that row's rules */
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.thumb.getLayoutParams();
				params.height=img_height_prod;
				params.width=img_width_prod;
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				holder.thumb.setLayoutParams(params);
				RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)holder.lLayout_item.getLayoutParams();
				lParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
				holder.lLayout_item.setLayoutParams(lParams);
				
				// Stops at the first wish with this id and shows the star, after setting it
				// invisible for each mismatch before it. An empty list leaves the invisible state
				// set above.
				for(int i=0;i<wishes.size();i++){
					Wish wish=wishes.get(i);
					if(wish.getId()==it.getId()){
						holder.wish_star.setVisibility(View.VISIBLE);
						break;
					}
					else{
						holder.wish_star.setVisibility(View.INVISIBLE);
					}
				}
			}
			else{
				// Separator rows hide everything except sep, which always reads "Prodotti"; here
				// the star is GONE rather than INVISIBLE.
				ViewHolder holder = (ViewHolder) rowView.getTag();
				holder.txt.setVisibility(View.GONE);
				holder.desc.setVisibility(View.GONE);
				holder.title.setVisibility(View.GONE);
				holder.cat_title.setVisibility(View.GONE);
				holder.thumb.setVisibility(View.GONE);
				if(holder.line!=null)
					holder.line.setVisibility(View.GONE);
				holder.add_wishlist.setVisibility(View.GONE);
				holder.wish_star.setVisibility(View.GONE);
				
				holder.sep.setVisibility(View.VISIBLE);
				holder.sep.setText("Prodotti");
			}
		return rowView;
	}
}
