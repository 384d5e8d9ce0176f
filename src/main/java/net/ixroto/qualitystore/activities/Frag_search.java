/*
 * Runs a product text search and lists the results in a list or a grid, whichever one the layout
 * provides, loading further pages of 20 as the user scrolls near the end. doSearch starts a
 * Thread_search at offset 0, locks orientation and shows a progress dialog. updateListFromTask
 * replaces the item list with that first page. onScroll then requests the next page at the current
 * offset, and addElements appends it to the same list in place. offset tracks the number of loaded
 * items, and a value that is a multiple of 20 is what allows another request. Results can also be
 * added to the shared wishlist, or have their quantity raised when cart mode is on.
 */
package net.ixroto.qualitystore.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.ixroto.qualitystore.R;
import net.ixroto.qualitystore.controllers.Custom_functions;
import net.ixroto.qualitystore.controllers.Db_helper;
import net.ixroto.qualitystore.controllers.Item_catalog_adapter;
import net.ixroto.qualitystore.controllers.Thread_search;
import net.ixroto.qualitystore.data.GVars;
import net.ixroto.qualitystore.data.Item;
import net.ixroto.qualitystore.data.Wish;

public class Frag_search extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener,AbsListView.OnScrollListener {
	private EditText search_txt;
	private ImageButton s_but;
	private ListView lst;
	private GridView grd;
	/**
	 * This same list instance is handed to the adapter and later appended to by addElements. That
	 * is why refreshList can simply notify the existing adapter.
	 */
	private ArrayList<Item> items;
	private ProgressDialog pD;
	private Thread_search thread;
	private String txt;
	private Db_helper helper;
	private boolean isGrid=false;
	private int offset=0;
	/**
	 * loadingMore blocks overlapping page requests. noMoreLoading is set when a page comes back
	 * empty and is cleared by the next fresh search.
	 */
	private boolean loadingMore=false,noMoreLoading=false;
	private boolean backable=true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.frag_search,container,false);
		search_txt = (EditText) v.findViewById(R.id.sTxt);
		search_txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {        
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) { 
		        	doSearch();
		            handled = true;
		        }
		        return handled;
		    }
		});
        s_but = (ImageButton) v.findViewById(R.id.sBut);
        s_but.setOnClickListener(this);
        lst = (ListView) v.findViewById(R.id.lst_src);
        
        // A layout without the list view must supply the grid instead. The rest of the class
        // chooses the widget by testing lst for null.
        if(lst == null){
            grd = (GridView) v.findViewById(R.id.grd_src);
            isGrid=true;
        }
        
		return v;
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
    public void onStart(){super.onStart();}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {	
	    super.onSaveInstanceState(outState);
	    // Items must be Serializable to be stored here. On restore, onActivityCreated rebuilds the
	    // adapter from them along with the offset.
	    outState.putSerializable("items", items);
	    outState.putInt("offset",offset);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		helper = new Db_helper(getActivity());
		
		pD= new ProgressDialog(getActivity());
		pD.setIndeterminate(true);
		pD.setCancelable(false);
        pD.setTitle(R.string.waiting);
        pD.setMessage(getString(R.string.loading));
        
        // Checked once at start-up. With no network, the dialog closes the activity when
        // dismissed.
        if(Custom_functions.isNetworkAvailable(getActivity())==false){
			createNoInternetDialog();
		}
        
        if(savedInstanceState!=null){
			helper = new Db_helper(getActivity());
			items = (ArrayList<Item>) savedInstanceState.get("items");
			offset = savedInstanceState.getInt("offset");
			// items may be null if no search ran before the save. In that case refreshList skips
			// building an adapter but still attaches the scroll listener.
			refreshList(items, false);
        }
	}
	
	/**
	 * Handles a fresh search's first page by replacing the list and restarting paging from its
	 * size. For example, 20 results give offset 20, so scrolling may fetch more, while 13 results
	 * give 13 and no further request. A null list with ok set only shows a no-items message.
	 */
	public void updateListFromTask(boolean ok, ArrayList<Item> items){
		if(ok==true){
			if(items!=null){
				this.items=items;
				offset=items.size();
				noMoreLoading=false;
				refreshList(items,false);
			}else{
				Toast.makeText(getActivity(), getString(R.string.no_items),Toast.LENGTH_SHORT).show();
				pD.dismiss();
			}
		}else{
			pD.dismiss();
			Toast.makeText(getActivity(), getString(R.string.error),Toast.LENGTH_SHORT).show();
		}
		Custom_functions.unlockOrientation(getActivity());
	}
	
	public void refreshList(ArrayList<Item> items,boolean update){
		if(getActivity()!=null){
			Custom_functions.unlockOrientation(getActivity());
            // update is true only when items were appended to the list the adapter already holds.
            // Otherwise a new adapter is built and the item click listener is attached to
            // whichever widget exists.
            if(update){
                if(lst != null)
                    ((BaseAdapter)lst.getAdapter()).notifyDataSetChanged();
                else
                    ((BaseAdapter)grd.getAdapter()).notifyDataSetChanged();
            }else{
                 if(items!=null){
                    Item_catalog_adapter adapter = new Item_catalog_adapter(getActivity(),items,this);
                    if(lst != null){
                        lst.setAdapter(adapter);
                        lst.setOnItemClickListener(this);
                    }
                    else{
                        grd.setAdapter(adapter);
                        grd.setOnItemClickListener(this);
                    }
                 }
            }
            
            // Re-attached every time because onScroll detaches it while a page is loading.
            if(lst != null)
                 lst.setOnScrollListener(this);
            else
                 grd.setOnScrollListener(this);
            // This also closes the dialog opened by doSearch. For later page loads, that dialog
            // was never shown.
            pD.dismiss();
		}
	}
	
	/**
	 * Appends a further page. An empty page sets noMoreLoading, so scrolling stops requesting
	 * until a new search's first page arrives.
	 */
	public void addElements(boolean ok, ArrayList<Item> items){
		if(ok==true){
			if(items!=null){
				String completed_text;
				if(items.size()!=0){
					completed_text = "Caricamento completato";
                    for(int i=0;i<items.size();i++)
						this.items.add(items.get(i));
                }else{
					completed_text = "Caricamento completato";
                    noMoreLoading=true;
                }
                offset=this.items.size();
				Toast.makeText(getActivity(), completed_text, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(getActivity(), getString(R.string.no_items),Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(getActivity(), getString(R.string.error),Toast.LENGTH_SHORT).show();
		}
		// On every outcome, so that a later scroll asks again after a failed page.
		refreshList(this.items,true);
		loadingMore=false;
		backable=true;
		Custom_functions.unlockOrientation(getActivity());
	}
	
	/**
	 * Matches on product id against the shared in-memory wishlist. A new entry is saved with
	 * quantity 1 and added to that list directly. An existing entry has its quantity raised and
	 * saved only when cart mode (CRT) is enabled, e.g. 2 becomes 3.
	 */
	public void addItemToWishlist(Item it){
		boolean already=false;
		int indexOnArray=-1;
		for(int i=0;i<((GVars)getActivity().getApplication()).getWishlist().size();i++){
			Wish wish = ((GVars)getActivity().getApplication()).getWishlist().get(i);
			if(wish.getId()==it.getId()){
				indexOnArray=i;
				already=true;
				
				if(((GVars)getActivity().getApplication()).isWL_enabled() && !((GVars)getActivity().getApplication()).isCRT_enabled())
					Toast.makeText(getActivity(), "Gia presente", Toast.LENGTH_SHORT).show();
				break;
			}
		}
		
		if(already==false){
			Wish wish = new Wish(it.getId(), it.getName(), null, it.getThumb(), it.getProductUrl(), it.getPrice(), 1);
			if(helper.addWish(wish)){
				((GVars)getActivity().getApplication()).getWishlist().add(wish);
				Toast.makeText(getActivity(), "Aggiunto", Toast.LENGTH_SHORT).show();
				if(lst != null)
                    ((BaseAdapter)lst.getAdapter()).notifyDataSetChanged();
				else
                    ((BaseAdapter)grd.getAdapter()).notifyDataSetChanged();
			}else{
				Toast.makeText(getActivity(), "Gia presente", Toast.LENGTH_SHORT).show();
			}
		}else{
            if(((GVars)getActivity().getApplication()).isWL_enabled() && !((GVars)getActivity().getApplication()).isCRT_enabled())
				Toast.makeText(getActivity(), "Gia presente", Toast.LENGTH_SHORT).show();
            if(((GVars)getActivity().getApplication()).isCRT_enabled()){
                Wish wish = ((GVars)getActivity().getApplication()).getWishlist().get(indexOnArray);
                wish.setQuantity(wish.getQuantity()+1);
                helper.updateQuantity(wish);
                Toast.makeText(getActivity(), "Aggiunto, nuova quantità: "+Integer.toString(wish.getQuantity()), Toast.LENGTH_SHORT).show();
            }
        }
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==s_but.getId()){
			doSearch();
		}
	}
	
	public void doSearch(){
		txt = search_txt.getText().toString();
		// Always starts at offset 0 with a page of 20, the same size that onScroll tests offset
		// against.
		thread= new Thread_search(this,txt,0,20);
		thread.execute();
		// Orientation stays locked until updateListFromTask or refreshList unlocks it.
		Custom_functions.blockOrientation(getActivity());
		pD.show();
	}
	
	public void timeout(){
		Toast.makeText(getActivity(), "Timeout", Toast.LENGTH_SHORT).show();
	}
	
	public void createNoInternetDialog(){
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
 
			alertDialogBuilder.setTitle(getString(R.string.warning));
	 
			alertDialogBuilder
				.setMessage(getString(R.string.string_no_intenet))
				.setCancelable(false)				
				.setPositiveButton("OK", 
				  new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog,int id) {
				    	dialog.dismiss();			   
				    	// The dialog cannot be cancelled, so pressing OK is the only way out, and
				    	// it closes the hosting activity.
				    	getActivity().finish();
				    }
				  }
				);
	 
				AlertDialog alertDialog = alertDialogBuilder.create();
	 				
				alertDialog.show();
    	
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent= new Intent(getActivity(),Product_activity.class);
		// Sends the product id of the clicked item, with an empty category, to the detail screen.
		intent.putExtra("id", items.get(position).getProduct_id());
		intent.putExtra("category", "");
		startActivity(intent);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires within two rows of the end. For example, 15 as the first visible item plus 4
		// visible items gives 19, which meets 20 - 2 = 18 in a list of 20.
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount-2;
		boolean isNetworkAvailable = Custom_functions.isNetworkAvailable(getActivity());
		// offset%20==0 means the last page came back full, and offset 0 means no search has loaded
		// yet. So offset 40 asks for items from position 40, while offset 37 stops paging.
		if(!noMoreLoading && loadMore && !loadingMore && offset!=0 && (offset%20==0) && isNetworkAvailable){
			loadingMore=true;
			backable=false;
			// Detached so further scroll events cannot start a second request. refreshList
			// attaches it again once the page arrives.
			if(lst != null)
                 lst.setOnScrollListener(null);
			else
                 grd.setOnScrollListener(null);
			thread= new Thread_search(this,txt,offset,20,true);
			thread.execute();
			Custom_functions.blockOrientation(getActivity());
			Toast.makeText(getActivity(), "Caricamento altri elementi...", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
}
