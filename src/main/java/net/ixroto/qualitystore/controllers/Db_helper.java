/*
 * Owns the app's SQLite database with two tables. REQUESTS is a response cache keyed by a text
 * md5, with a timestamp and response text. WISHLIST holds saved products keyed by an integer id,
 * with a quantity that defaults to 1. Every method opens the writable database, runs one statement
 * or query, and closes it before returning, so no connection stays open between calls. Wishlist
 * rows are rebuilt into Wish objects by reading cursor columns by position, in the order of
 * columns_wish.
 */
package net.ixroto.qualitystore.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import net.ixroto.qualitystore.data.Request;
import net.ixroto.qualitystore.data.Wish;

public class Db_helper extends SQLiteOpenHelper {

	// Database fields
	public static final String TABLE_WISHLIST = "WISHLIST";
	public static final String COLUMN_P_ID = "id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_CATEGORY = "category";
	public static final String COLUMN_THUMB = "thumb";
	public static final String COLUMN_URL = "url";
	public static final String COLUMN_PRICE = "price";
	public static final String COLUMN_QUANTITY = "quantity";

	public static final String TABLE_REQUESTS = "REQUESTS";
	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final String COLUMN_MD5 = "md5";
	public static final String COLUMN_RESPONSE = "response";

	private static final String DATABASE_NAME = "requests.db";
	/**
	 * Version 2 introduced the quantity column; raising this number makes SQLiteOpenHelper call
	 * onUpgrade on existing databases.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * Positions here are the cursor indexes the retrieve methods read, so reordering them breaks
	 * those reads.
	 */
	private String[] columns_req = {COLUMN_MD5, COLUMN_TIMESTAMP, COLUMN_RESPONSE };
	private String[] columns_wish = {COLUMN_P_ID, COLUMN_NAME, COLUMN_CATEGORY, COLUMN_THUMB, COLUMN_URL, COLUMN_PRICE, COLUMN_QUANTITY};
	
	/**
	 * Handed to each Request built in retrieveRequest.
	 */
	private Context context;
	
	public Db_helper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// CREAZIONE TABELLE DB
		String CREATE_TABLE_REQ = "CREATE TABLE " + TABLE_REQUESTS+ "("
		+ COLUMN_MD5 + " TEXT PRIMARY KEY,"
		+ COLUMN_TIMESTAMP + " TEXT,"
		+ COLUMN_RESPONSE + " TEXT)";
		
		String CREATE_TABLE_WISH = "CREATE TABLE " + TABLE_WISHLIST + "("
		+ COLUMN_P_ID + " INTEGER PRIMARY KEY,"
		+ COLUMN_NAME + " TEXT,"
		+ COLUMN_CATEGORY + " TEXT,"
		+ COLUMN_THUMB + " TEXT,"
		+ COLUMN_URL + " TEXT,"
		+ COLUMN_PRICE + " TEXT,"
		+ COLUMN_QUANTITY + " INTEGER DEFAULT 1)";
		
		db.execSQL(CREATE_TABLE_REQ);			
		db.execSQL(CREATE_TABLE_WISH);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Version 1 databases lack quantity, and the column default fills it with 1 for existing
		// rows; new databases get the column from onCreate.
		if(oldVersion<2)
            db.execSQL("ALTER TABLE "+TABLE_WISHLIST+" ADD COLUMN "+COLUMN_QUANTITY+" INTEGER DEFAULT 1;");
	}
	
	/**
	 * Quantity is not set, so a new row takes the column default of 1. Returns false when insert
	 * reports -1, for example when the id is already stored.
	 */
	public boolean addWish(Wish wish){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(COLUMN_P_ID, wish.getId());
		values.put(COLUMN_NAME, wish.getName());
		values.put(COLUMN_CATEGORY, wish.getCategory());
		values.put(COLUMN_THUMB, wish.getB64Thumb());
		values.put(COLUMN_URL, wish.getUrl());
		// Price is kept as text, and the readers replace commas with dots before parsing it.
		values.put(COLUMN_PRICE, Double.toString(wish.getPrice()));
		
		long result = db.insert(TABLE_WISHLIST, null, values);
		db.close();

		return result != -1;
	}

	public boolean addRequest(Request req){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(COLUMN_TIMESTAMP, req.getTimestamp());
		values.put(COLUMN_MD5, req.getMd5Params());
		values.put(COLUMN_RESPONSE, req.getResponse());
		
		long result = db.insert(TABLE_REQUESTS, null, values);
		db.close();

		return result != -1;
	}

	public ArrayList<Wish> retrieveWishes() {
	    ArrayList<Wish> items = new ArrayList<Wish>();
	    	SQLiteDatabase db = this.getWritableDatabase();

	    	Cursor c = db.query(TABLE_WISHLIST,columns_wish, null, null, null, null, null, null);
			c.moveToFirst();
			// On an empty table moveToFirst leaves the cursor after the last row, so the loop is
			// skipped and an empty list is returned.
			while (!c.isAfterLast()) {
				// A price stored as "12,50" is read back as 12.5.
				Wish i =new Wish(
				c.getInt(0), c.getString(1),
				c.getString(2), c.getString(3),
				c.getString(4), Double.parseDouble(c.getString(5).replace(",", ".")),
				c.getInt(6));
				items.add(i);
				c.moveToNext();
			}

			c.close();
			db.close();
	    return items;
	}

	public ArrayList<Integer> retrieveWishesIds() {
	    ArrayList<Integer> items = new ArrayList<Integer>();
	    	SQLiteDatabase db = this.getWritableDatabase();

	    	Cursor c = db.query(TABLE_WISHLIST,columns_wish, null, null, null, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				items.add(c.getInt(0));
				c.moveToNext();
			}

			c.close();
			db.close();
	    return items;
	}

	public Wish getWish(int id) {
	    Wish wish = null;
    	SQLiteDatabase db = this.getWritableDatabase();

    	// Returns the last matching row, or null when no row has this id; since id is the primary
    	// key, at most one row matches.
    	Cursor c = db.query(TABLE_WISHLIST,columns_wish, COLUMN_P_ID + " = " + id, null, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			wish =new Wish(
			c.getInt(0), c.getString(1),
			c.getString(2), c.getString(3),
			c.getString(4), Double.parseDouble(c.getString(5).replace(",", ".")),
			c.getInt(6));
			c.moveToNext();
		}

		c.close();
		db.close();
		
	    return wish;
	}
	
	public Request retrieveRequest(String control) {
	    Request request = null;
    	SQLiteDatabase db = this.getWritableDatabase();

    	// LIKE with a key free of wildcards matches that key, ignoring ASCII case. Returns null
    	// when nothing matches, which controlCache treats as no cache.
    	Cursor c = db.query(TABLE_REQUESTS,columns_req, COLUMN_MD5+" LIKE ?", new String[]{String.valueOf(control)}, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			request = new Request(context, c.getString(0), c.getString(1), c.getString(2));
			c.moveToNext();
		}

		c.close();
		db.close();
		
	    return request;
	}
	
	/**
	 * Sets quantity to 1 on every wishlist row.
	 */
	public void updateQuantityFromOldVersion(){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_QUANTITY, 1);
		db.update(TABLE_WISHLIST, cv, null, null);
		db.close();
	}
	
	public void updateRequest(Request request){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_TIMESTAMP, request.getTimestamp());
		cv.put(COLUMN_RESPONSE, request.getResponse());
		
		String where = COLUMN_MD5+"=?";
		String[] value = {request.getMd5Params()};
		
		// Changes only the row whose md5 equals the key; with no such row nothing changes and
		// nothing is inserted.
		db.update(TABLE_REQUESTS, cv, where, value);
		db.close();
	}
	
	public void updateQuantity(Wish wish){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_QUANTITY, wish.getQuantity());
		
		String where = COLUMN_P_ID+"=?";
		String[] value = {Integer.toString(wish.getId())};
		
		db.update(TABLE_WISHLIST, cv, where, value);
		db.close();
	}

	public void deleteWish(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_WISHLIST, COLUMN_P_ID+ "="+Integer.toString(id), null);
		db.close();
	}

	/**
	 * Empties the wishlist table and leaves the request cache untouched.
	 */
	public void wipeOutWishes() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_WISHLIST, null, null);
		db.close();
	}


}
