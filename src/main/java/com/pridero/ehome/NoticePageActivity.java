/*
 * Lists the stored notices for the current serial number, newest first. A long press deletes one
 * notice or, after confirmation, all of them. Each onStart builds a fresh adapter and reloads the
 * rows from sqlite, and every change reloads them through getNoticeList. Each row shows a title,
 * an HTML body in a WebView, a time and an icon chosen by type. An empty list shows a tip instead.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//通知历史
public class NoticePageActivity extends MyActivity {

	private Bundle params;
	private ListView notice_list;
	TextView null_text;
	RelativeLayout null_tip;
	private MyListAdapter mySimpleAdapter;
	/**
	 * Each row is a map with the keys title, cont, time, type and id. The adapter reads this field
	 * on each call, so getNoticeList can replace the list object.
	 */
	private List<Map<String, Object>> mdata = new ArrayList<Map<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.notice_history);
		getViews();
		Intent intent = getIntent();
		params = intent.getExtras();

	}

	@Override
	public void onStart() {
		super.onStart();
		// Built here rather than in onCreate, so each return to the screen rebinds the list and
		// reloads the notices.
		mySimpleAdapter = new MyListAdapter(this);
		notice_list.setAdapter(mySimpleAdapter);
		getNoticeList();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/***********************************************************************
	 * get sqllist table
	 ***********************************************************************/
	private void getNoticeList() {
		// The list is replaced by the query result, and notifyDataSetChanged makes the ListView
		// ask the adapter again. A null result counts as empty, giving getCount zero and showing
		// the tip.
		mdata.clear();
		mdata = sqlite.get_notice(this, dispatchServer.serialNumber);	//获取通知列表
		mySimpleAdapter.notifyDataSetChanged();	//重新绘制
		if (mdata == null || mdata.size() == 0) {
			null_tip.setVisibility(View.VISIBLE);
			null_text.setText(getString(R.string.null_notice));
		}
	}

	/***********************************************************************
	 * get views from layout
	 ***********************************************************************/
	private void getViews() {
		notice_list = (ListView) findViewById(R.id.listview_notice);
		null_tip = (RelativeLayout) findViewById(R.id.button_pagestyle3_tip);
		null_text = (TextView) findViewById(R.id.button_pagestyle3_tip_text);
		notice_list.setDivider(null);

	}
	
	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		ImageView img;
		TextView title;
		TextView time;
		WebView web_view;
	}

	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public MyListAdapter(Context context) {
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return (mdata != null) ? mdata.size() : 0;
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Binds a row in reverse order: with five notices, position 0 shows index 4 and position 4
		 * shows index 0.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.liststyle_notify, null);
				holder.img = (ImageView) convertView.findViewById(R.id.img_notify_push);
				holder.title = (TextView) convertView.findViewById(R.id.text_safepush_name);
				holder.web_view=(WebView)convertView.findViewById(R.id.list_item_wv);
				holder.time = (TextView) convertView.findViewById(R.id.text_safepush_sms);
				convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
			// newest notice first
			int pos=mdata.size()-position-1;
		    // Concatenating with an empty string turns a missing value into the text "null"
		    // instead of failing.
		    holder.title.setText(""+mdata.get(pos).get("title"));
            holder.web_view.getSettings().setDefaultTextEncodingName("UTF-8");
            // The HTML body is loaded as UTF-8 so that non-ASCII text renders.
            holder.web_view.loadData((String)mdata.get(pos).get("cont"),"text/html; charset=UTF-8", null);
			holder.time.setText(""+mdata.get(pos).get("time"));

			
			// Types "1", "2" and "0" each pick an icon, and any other type sets no icon here.
			if (mdata.get(pos).get("type").toString().equals("1")) {
				holder.img.setBackgroundResource(R.drawable.stock_people);
			} else if (mdata.get(pos).get("type").toString().equals("2")) {
				holder.img.setBackgroundResource(R.drawable.email_open);
			}else if (mdata.get(pos).get("type").toString().equals("0")) {
				holder.img.setBackgroundResource(R.drawable.emergency_icon);
				System.out.println(mdata.get(pos).get("title")+"------------");
			}
				holder.web_view.setVisibility(WebView.VISIBLE);

				addLongClickListener(holder, position);
			return convertView;
		}

		private void addClickListener(ViewHolder holder, int position) {
		}

		/**
		 * The long press is on the WebView, which covers the row body. The menu offers to delete
		 * this notice, whose index is recomputed from position with the same reversal, or to clear
		 * all notices after a second confirmation dialog.
		 */
		private void addLongClickListener(final ViewHolder holder,
				final int position) {
				holder.web_view.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					new AlertDialog.Builder(NoticePageActivity.this)
					.setIcon(null)
					.setTitle(getString(R.string.notice_delete))
					.setItems(
							new String[] {
									getString(R.string.belter_del_measure),
									getString(R.string.notice_clean) },
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 0) {
										// The id is looked up in the list at the time of the
										// click, and the list is reloaded afterwards so the
										// remaining rows are rebound.
										sqlite.delet_notice(context, ""
                                                        + mdata.get(
                                                                        mdata.size()
                                                                        - position
                                                                        - 1)
                                                        .get("id"),
                                                dispatchServer.serialNumber);
										getNoticeList();
									} else if (which == 1) {
										// Clearing everything needs a second, cancellable
										// confirmation. Only its positive button deletes all
										// notices for the serial number and reloads.
										new AlertDialog.Builder(context)
                                                .setTitle(
                                                        getString(R.string.suer_del))
												.setCancelable(true)
												.setPositiveButton(
                                                        R.string.ok,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
                                                                dialog.dismiss();
                                                                sqlite.delet_all_notice(
																		context,
																		dispatchServer.serialNumber);
																getNoticeList();
															}
														})
												.setNegativeButton(
                                                        R.string.cancel,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																dialog.dismiss();
															}
														}).show();
									}
									dialog.dismiss();
								}
							}).show();
				// Returning false leaves the long press unconsumed, so the WebView's own handling
				// still runs.
				return false;
				}
			});
		}
	}
}
