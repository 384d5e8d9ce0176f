/*
 * Shows news in pages of 20. onActivityCreated checks the network, starts a Thread_news_list for
 * the first page and shows a progress dialog, which refreshList dismisses once updateListFromTask
 * builds the adapter. Scrolling near the end of the list starts a task for the next page from
 * offset, and addElements appends the rows it is given. onScroll and addElements share offset,
 * loadingMore and noMoreLoading. Without network, a dialog closes the hosting activity instead.
 */
package net.ixroto.qualitystore.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import net.ixroto.qualitystore.R;
import net.ixroto.qualitystore.controllers.Custom_functions;
import net.ixroto.qualitystore.controllers.Item_news_adapter;
import net.ixroto.qualitystore.controllers.Thread_news_list;
import net.ixroto.qualitystore.data.News_item;

/**
 * News list of the newslist tab, loaded in pages of 20. A tap opens News_activity.
 */
public class Frag_news extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	private ListView lst;
	private ArrayList<News_item> news;
	private ProgressDialog pD;
	private Thread_news_list thread;
	/**
	 * Count of items loaded so far, used as the start index of the next page request. After two
	 * full pages it is 40.
	 */
	private int offset = 0;
	/**
	 * loadingMore blocks a second request while one is pending. noMoreLoading stops requests for
	 * good once an empty page arrives.
	 */
	private boolean loadingMore = false, noMoreLoading = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_news, container, false);
		lst = (ListView) v.findViewById(R.id.lst);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		pD = new ProgressDialog(getActivity());
		pD.setIndeterminate(true);
		pD.setTitle(R.string.waiting);
		pD.setMessage(getString(R.string.loading));

		if(!Custom_functions.isNetworkAvailable(getActivity())) {
			createNoInternetDialog();
		} else {
			// The first page; Thread_news_list calls back only when the API answers OK.
			thread = new Thread_news_list(this, 0, 20);
			thread.execute();
			pD.show();
		}
	}

	/**
	 * Callback for the first page.
	 */
	public void updateListFromTask(ArrayList<News_item> news) {
		this.news = news;
		// A short first page, say 13 items, gives 13 % 20 != 0, so onScroll never asks for more.
		offset = news.size();
		refreshList(false);
	}

	public void addElements(ArrayList<News_item> news) {
		if(news.size() != 0)
			this.news.addAll(news);
		else
			noMoreLoading = true;
		// After an empty page, offset stays the same.
		offset = this.news.size();
		refreshList(true);
		// This is cleared only after refreshList has reattached the scroll listener.
		loadingMore = false;
	}

	/**
	 * With update true the existing adapter is refreshed, otherwise a new one is built over news.
	 */
	public void refreshList(boolean update) {
		// getActivity() is null once the fragment is detached. The list and dialog are then left
		// untouched.
		if(getActivity() != null) {
			if(update)
				((BaseAdapter) lst.getAdapter()).notifyDataSetChanged();
			else {
				lst.setAdapter(new Item_news_adapter(getActivity(), news));
				lst.setOnItemClickListener(this);
			}
			// onScroll removes the listener while a page is loading.
			lst.setOnScrollListener(this);
			pD.dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), News_activity.class);
		intent.putExtra("id", news.get(position).getId());
		startActivity(intent);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// True when the last visible row is within two of the end. With 20 items and 8 visible
		// from index 10, 18 >= 18.
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 2;
		// More news can exist only if the last page was a full one of 20.
		if(!noMoreLoading && loadMore && !loadingMore && offset != 0 && (offset % 20 == 0)
				&& Custom_functions.isNetworkAvailable(getActivity())) {
			loadingMore = true;
			// No scroll events arrive until refreshList reattaches the listener.
			lst.setOnScrollListener(null);
			thread = new Thread_news_list(this, offset, 20, true);
			thread.execute();
			Toast.makeText(getActivity(), "Caricamento altri elementi...", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	public void createNoInternetDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(getString(R.string.warning));
		alertDialogBuilder
			.setMessage(getString(R.string.string_no_intenet))
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					// The dialog cannot be cancelled, so this button is its only way out, and it
					// ends the hosting activity.
					getActivity().finish();
				}
			});
		alertDialogBuilder.create().show();
	}
}
