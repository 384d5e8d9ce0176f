package net.ixroto.qualitystore.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.ixroto.qualitystore.R;
import net.ixroto.qualitystore.controllers.Custom_functions;
import net.ixroto.qualitystore.controllers.Db_helper;
import net.ixroto.qualitystore.controllers.Item_catalog_adapter;
import net.ixroto.qualitystore.controllers.Thread_items;
import net.ixroto.qualitystore.data.GVars;
import net.ixroto.qualitystore.data.Item;
import net.ixroto.qualitystore.data.Tab;
import net.ixroto.qualitystore.data.Wish;

//fragment class used to show items in a list of the TAB_cat_products tab
@SuppressLint("NewApi")
public class Frag_items extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	
	/**
	 * Only one of grd and lst is set, depending on which view the inflated layout contains; code
	 * throughout checks lst for null to choose.
	 */
	private GridView grd;
	private ListView lst;
	private Button h_backBut;
	private LinearLayout header;
	private TextView h_catTxt;
	
	private ProgressDialog pD;
	private ActionBar bar;
	private Db_helper helper;
	private Thread_items thread;
	
	//id of the root category defined by the owner
	private int rootCategory;
	/**
	 * Index of the level on screen in children, ids and offsets; -1 until the first result
	 * arrives, 0 for the root category.
	 */
	private int curChild = -1;
	
	//references to the children elements
	private ArrayList<ArrayList<Item>> children;
	/**
	 * children, offsets and ids are kept parallel, one entry per level. categories has no entry
	 * for the root, so level n's name is at n - 1.
	 */
	private ArrayList<Integer> offsets;
	private ArrayList<Integer> ids;
	private ArrayList<String> categories;
	
	/**
	 * Count of loaded rows on the current level, one less when a separator was received, so it can
	 * be tested against the page size of 20.
	 */
	private int offset = 0;
	
	private boolean noMoreLoading = false;
	private boolean backable = true;
	private boolean isGrid = false;
	
	private String category = "";
	private boolean loadingMore = false;
	//this boolean is usefull to understand if a list of element contains a separator between categories and products
	private boolean hasSeparator = false;
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		//not used
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		//load more when the end of the list is near
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 4;
		// Example: first 10, visible 8, total 21 gives 18 >= 17, so a page is requested once fewer
		// than five rows remain below.
		int startIndex = (firstVisibleItem + visibleItemCount);
		//check internet
		boolean network = Custom_functions.isNetworkAvailable(getActivity());
		//more items can exist only if the last page was a full one of 20 items
		boolean fullPage20 = offset != 0 && offset%20==0;
		if(!noMoreLoading) {
			if(loadMore && !loadingMore && fullPage20 && network)  {
				loadingMore = true;
				// Back is disabled while a page loads and is only re-enabled in addElements.
				backable = false;
				// The scroll listener is detached so further scroll events cannot start a second
				// load; refreshList attaches it again.
				if(lst != null)
					lst.setOnScrollListener(null);
				else
					grd.setOnScrollListener(null);
				thread = new Thread_items(this, ids.get(curChild), offset, 20, true, hasSeparator, isGrid);
				thread.execute();
				//block orientation to avoid problems
				Custom_functions.blockOrientation(getActivity());
				Toast.makeText(getActivity(), "Caricamento altri elementi...", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		if(Custom_functions.isNetworkAvailable(getActivity())) {
			// pos indexes the current level's list, which is the same list given to the adapter.
			ArrayList<Item> childItems = children.get(curChild);
			Item it = childItems.get(pos);
			if(it.isCategory()) {
				//block orientation to avoid problems
				Custom_functions.blockOrientation(getActivity());
				// A new level starts without a separator; updateListFromTask sets these again if
				// the result contains one.
				hasSeparator = false;
				removeOne = false;
				category = it.getName();
				//save category name
				categories.add(category);
				//start search for sub_categories and products in it
				thread = new Thread_items(this, it.getId(), 0, 20, isGrid);
				thread.execute();
				if(lst != null)
					lst.setOnScrollListener(null);
				else
					grd.setOnScrollListener(null);
				pD.show();
			} else {
				//don't click if it is SEPARATOR
				if(it.isSeparator()) {}
				else {
					Intent intent = new Intent(getActivity(), Product_activity.class);
					intent.putExtra("id", it.getProduct_id());
					intent.putExtra("category", category);
					startActivity(intent);
				}
			}
		} else
			//no internet
			Toast.makeText(getActivity(), getActivity().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.frag_cats, container, false);
		
		//this listener handles back button
		v.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && backable) {
		        	back();
					handled = true;
		        }
				return handled;
			}
		});
		
		// The view must be focusable for the key listener to receive the back key.
		v.setFocusable(true);
		
		//get elements
		lst = (ListView) v.findViewById(R.id.lst);
		// A layout without R.id.lst is taken to be the grid layout.
		if(lst == null) {
			grd = (GridView) v.findViewById(R.id.grd);
			isGrid = true;
		}
		
		header = (LinearLayout) v.findViewById(R.id.header);
		h_backBut = (Button) v.findViewById(R.id.h_back_but);
		h_catTxt = (TextView) v.findViewById(R.id.h_cat_txt);
		
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Without network nothing else is initialised here; the dialog closes the activity.
        if(!Custom_functions.isNetworkAvailable(getActivity())) {
        	createNoInternetDialog();
        } else {
        
	        //set that this fragment has actionbar
	        setHasOptionsMenu(true);
	        
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	        	bar = getActivity().getActionBar();
	
	        //create the progressdialog
	        pD = new ProgressDialog(getActivity());
	        pD.setIndeterminate(true);
	        pD.setTitle(R.string.waiting);
	        pD.setMessage(getString(R.string.loading));
	        pD.setCancelable(false);
	        
	        //back button
	        if(h_backBut != null) {
	        	h_backBut.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						back();
					}
				});
	        }
	        
	        if(savedInstanceState != null) {
	        	//the fragment is restarted because of orientation change Android's system so we need to restore the saved data
	        	//restore saved elements
	        	helper = new Db_helper(getActivity());
				//get the list of list of items
				children = (ArrayList<ArrayList<Item>>) savedInstanceState.get("children");
				ids = (ArrayList<Integer>) savedInstanceState.get("ids");
				categories = savedInstanceState.getStringArrayList("categories");
				if(categories == null)
					categories = new ArrayList<String>();
				offsets = savedInstanceState.getIntegerArrayList("offsets");
				offset = savedInstanceState.getInt("offset");
				hasSeparator = savedInstanceState.getBoolean("hasSeparator");
				removeOne = savedInstanceState.getBoolean("removeOne");
				category = savedInstanceState.getString("category");
				if(!category.equals(getString(R.string.none)))
					h_catTxt.setText(category);
				else
					h_catTxt.setVisibility(View.GONE);
				//start list of elements
				if(children != null) {
					if(children.size() > 0) {
						// The restored top of the stack becomes the level shown.
						curChild = children.size() - 1;
						if(curChild != 0)
							setBack(true);
					}
				} else {
					//update category
					category = getString(R.string.none);
					//first time used start searching
					helper = new Db_helper(getActivity());
					children = new ArrayList<ArrayList<Item>>();
					categories = new ArrayList<String>();
					offsets = new ArrayList<Integer>();
					ids = new ArrayList<Integer>();
					thread = new Thread_items(this, rootCategory, offset, 20, isGrid);
					thread.execute();
					pD.show();
				} 
				if(curChild != -1) {
					ArrayList<Item> items = children.get(curChild);
					//look for a separator, if we have a list we need a separator, if we have a grid we need to remove the separator
					if(lst != null)
						for (int i = 0; i < items.size(); i++) {
							if(items.get(i).isSeparator())
								break;
							if(items.get(i).getType().equals("product")) {
								hasSeparator = true;
								items.add(i, new Item());
								break;
							}
						}
					else
						for (int i = 0; i < items.size(); i++) {
							if(items.get(i).getType().equals("separator")) {
								hasSeparator = false;
								items.remove(i);
								break;
							}
						}
					//set all elements visibile
					if(children != null)
						refreshList(children.get(curChild), false);
				}
	        } else if(children == null)  {
				//update category
				category = getString(R.string.none);
				//first time used start searching
				helper = new Db_helper(getActivity());
				children = new ArrayList<ArrayList<Item>>();
				categories = new ArrayList<String>();
				offsets = new ArrayList<Integer>();
				ids = new ArrayList<Integer>();
				thread = new Thread_items(this, rootCategory, offset, 20, isGrid);
				thread.execute();
				pD.show();
	        } else if(lst != null) {
	        		//reset listener
	        		lst.setOnItemClickListener(this);
	        		if(lst.getAdapter() != null)
	        			((BaseAdapter) lst.getAdapter()).notifyDataSetChanged();
	        		else
	        			refreshList(children.get(curChild), false);
	        } else {
        		//reset listener
        		grd.setOnItemClickListener(this);
        		if(grd.getAdapter() != null)
        			((BaseAdapter) grd.getAdapter()).notifyDataSetChanged();
        		else
        			refreshList(children.get(curChild), false);
	        }
        }
        //hide header layout if we are in the root category
        if(curChild != 0 && curChild != -1)
        	header.setVisibility(View.VISIBLE);
        else
        	header.setVisibility(View.GONE);
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //save category name
        outState.putString("category", category);
        //save list of elements
        outState.putSerializable("children", children);
        outState.putSerializable("categories", categories);
        outState.putSerializable("ids", ids);
        outState.putSerializable("offsets", offsets);
        outState.putInt("offset", offset);
        outState.putBoolean("hasSeparator", hasSeparator);
        outState.putBoolean("removeOne", removeOne);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
	    switch (item.getItemId())
	    {
	        case android.R.id.home:
	            if(backable)
	            	back();
	            handled = true;
	            break;
	        
	        default:
	            handled = super.onOptionsItemSelected(item);
	            break;
	    }
	    return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//get and save category id that is defined by the user
		Tab tab = ((GVars) getActivity().getApplication()).getTabSpec(((MainTabActivity) getActivity()).getChild());
		this.rootCategory = Integer.parseInt(tab.getParam());
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	//this functions is used by the thread class to notify the success or fail result of the category_search operation
	public void updateListFromTask(boolean ok, ArrayList<Item> items, int catId) {
		if(ok) {
			if(items != null) {
				if(items.size() != 0) {
					//there is separator between categories and products, we must remove the separator if there are only categories or products, after we add items
					for (int i = 0; i < items.size(); i++) {
						if(items.get(i).isSeparator()) {
						removeOne = true;
						hasSeparator = true;
					}
						noMoreLoading = false;
					}
					// Pushes a new level; offsets keeps the raw row count, including the
					// separator.
					children.add(items);
					ids.add(catId);
					curChild++;
					offset = items.size();
					offsets.add(offset);
					if(removeOne)
						offset--;
					//set list with a boolean to understand we are in a uploading update
					refreshList(items, false);
					if(curChild != 0)
						setBack(true);
				} else {
					Toast.makeText(getActivity(), getString(R.string.no_items), Toast.LENGTH_SHORT).show();
					pD.dismiss();
				}
			} else {
				Toast.makeText(getActivity(), getString(R.string.no_items), Toast.LENGTH_SHORT).show();
				pD.dismiss();
			}
		} else {
			pD.dismiss();
			Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
		}
		//a category tap that pushed no level takes its name off again and leaves the level shown as it was
		if(curChild != -1 && categories.size() > curChild) {
			categories.remove(curChild);
			category = curChild == 0 ? "" : categories.get(curChild - 1);
			restoreLevel();
			refreshList(children.get(curChild), true);
		}
		Custom_functions.unlockOrientation(getActivity());
	}
	
	//this functions is used by the thread class to notify the success or fail result of the product_search operation
	public void addElements(boolean ok, ArrayList<Item> items) {
		if(ok) {
			if(items != null) {
				//the difficult part here is to understand if we need to remove the separator because of the only categories or products
				for (int i = 0; i < items.size(); i++) {
					if(items.get(i).isSeparator()) {
						removeOne = true;
						hasSeparator = true;
					}
				}
				String completed_text = "Caricamento completato";
				if(items.size() != 0) {
					for (int i = 0; i < items.size(); i++) {
						children.get(curChild).add(items.get(i));
					}
				} else {
					completed_text = "Caricamento completato";
					// An empty page stops further loading on this level until back() or a new
					// level resets the flag.
					noMoreLoading = true;
				}
				offset = children.get(curChild).size();
				offsets.set(curChild, offset);
				if(removeOne)
					offset--;
				Toast.makeText(getActivity(), completed_text, Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(getActivity(), getString(R.string.no_items), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
		}
		//set list with a boolean to understand we are in a uploading update; on every outcome, so a later scroll asks again
		refreshList(children.get(curChild), true);
		loadingMore = false;
		// Back is re-enabled on every outcome, including failure.
		backable = true;
		Custom_functions.unlockOrientation(getActivity());
	}
	
	//used by search threads to update the list dinamically and animate the new items, default update is not a background one
	public void refreshList(ArrayList<Item> elements, boolean backgroundUpdate) {
		// Nothing is touched once the fragment is detached from its activity.
		if(getActivity() != null)  {
			Custom_functions.unlockOrientation(getActivity());
	        //if we are in a background update we need only to update the list
			if(backgroundUpdate)
				if(lst != null)
					((BaseAdapter) lst.getAdapter()).notifyDataSetChanged();
				else
					((BaseAdapter) grd.getAdapter()).notifyDataSetChanged();
			else {
				if(curChild != 0)
					header.setVisibility(View.VISIBLE);
				else
					header.setVisibility(View.GONE);
				if(categories != null)
					if(categories.size() != 0)
						category = categories.get(curChild - 1);
				h_catTxt.setVisibility(View.VISIBLE);
				h_catTxt.setText(category);
				Item_catalog_adapter adapter = new Item_catalog_adapter(getActivity(), elements, this);
				if(lst != null) {
					lst.setAdapter(adapter);
					lst.setOnItemClickListener(this);
				} else {
					grd.setAdapter(adapter);
					grd.setOnItemClickListener(this);
				}
			}
			// Reattached in both cases, which re-enables onScroll loading after a load finished.
			if(lst != null)
				lst.setOnScrollListener(this);
			else
				grd.setOnScrollListener(this);
			pD.dismiss();
		}
	}
	
	//this functions manages the adding of an item to the wish_list or the increasing of the quantity
	public void addItemToWishlist(Item it) {
		boolean already = false;
		int indexOnArray = -1;
		String name = it.getName(), thumb = it.getThumb(), url = it.getProductUrl();
		int id = it.getId();
		for (int i = 0; i < ((GVars) getActivity().getApplication()).getWishlist().size(); i++) {
			Wish wish = ((GVars) getActivity().getApplication()).getWishlist().get(i);
			if(wish.getId() == id) {
				//the element is already in db
				indexOnArray = i;
				if(((GVars) getActivity().getApplication()).isWL_enabled() && !((GVars) getActivity().getApplication()).isCRT_enabled())
					Toast.makeText(getActivity(), "Gia presente", Toast.LENGTH_SHORT).show();
				already = true;
				break;
			}
		}
		if(!already) {
			Wish wish = new Wish(id, name, category, thumb, url, it.getPrice(), 1);
			//try to add the wish to wishlist db
			boolean added = helper.addWish(wish);
			if(added) {
				((GVars) getActivity().getApplication()).getWishlist().add(wish);
				Toast.makeText(getActivity(), "Aggiunto", Toast.LENGTH_SHORT).show();
				if(lst != null)
					((BaseAdapter) lst.getAdapter()).notifyDataSetChanged();
				else
					((BaseAdapter) grd.getAdapter()).notifyDataSetChanged();
			}
			else {
				Toast.makeText(getActivity(), "Gia presente", Toast.LENGTH_SHORT).show();
			}
		} else {
			if(((GVars) getActivity().getApplication()).isWL_enabled() && !((GVars) getActivity().getApplication()).isCRT_enabled())
				Toast.makeText(getActivity(), "Gia presente", Toast.LENGTH_SHORT).show();
			if(((GVars) getActivity().getApplication()).isCRT_enabled()) {
				Wish wish = ((GVars) getActivity().getApplication()).getWishlist().get(indexOnArray);
				wish.setQuantity(wish.getQuantity()+1);
				helper.updateQuantity(wish);
				Toast.makeText(getActivity(), "Aggiunto, nuova quantità: "+Integer.toString(wish.getQuantity()), Toast.LENGTH_SHORT).show();
			} 
		}
	}
	
	public void setBack(boolean state) {
		// The action bar exists only from API 11 and bar is only assigned there;
		// setHomeButtonEnabled needs API 14.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	        	bar.setHomeButtonEnabled(state);
	        bar.setDisplayHomeAsUpEnabled(state);
		}
	}
	
	private boolean removeOne = false;
	
	/**
	 * Pops the current level from all parallel lists and shows the one below; at the root, or
	 * before the root has loaded, it closes the activity.
	 */
	public void back() {
		//refresh the wish_list after a back operation
		((GVars) getActivity().getApplication()).refreshWishlist();
		hasSeparator = false;
		removeOne = false;
		offset = 0;
		if(curChild > 0) {
			ids.remove(curChild);
			// categories is one shorter than the other lists, so its entry for this level is at
			// curChild - 1.
			categories.remove(curChild - 1);
			children.remove(curChild);
			offsets.remove(curChild);
			curChild--;
			if(curChild == 0) {
				setBack(false);
				header.setVisibility(View.GONE);
				category = "";
			}
			restoreLevel();
			refreshList(children.get(curChild), false);
			noMoreLoading = false;
		} else {
			getActivity().finish();
		}
	}
	
	//works out the separator flags and the row count without the separator from the rows of the level shown
	private void restoreLevel() {
		hasSeparator = false;
		for (Item it : children.get(curChild))
			if(it.isSeparator())
				hasSeparator = true;
		removeOne = hasSeparator;
		offset = children.get(curChild).size();
		if(removeOne)
			offset--;
	}
	
	//function to create the alert dialog
	public void createNoInternetDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(getString(R.string.warning));
			// Not cancelable, so the only exit is OK, which finishes the activity.
			alertDialogBuilder
				.setMessage(getString(R.string.string_no_intenet))
				.setCancelable(false)
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.dismiss();
						getActivity().finish();
					}
				  });
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
	}
	
	public void timeout() {
		Toast.makeText(getActivity(), "Timeout", Toast.LENGTH_SHORT).show();
	}
}
