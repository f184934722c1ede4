/*
 * Shows up to COUNT recent measurements of family member fm_id, newest first. onStart sends
 * CmdMeasureQ, and measureHandler replaces records with the reply and sorts it by time.
 * RecordAdapter draws each record's parameters, one per line. A long press asks for confirmation
 * and sends CmdMeasureDel for that record, and a successful delete queries again so the list
 * matches the server. records is shared by the handler, the adapter and the long-press dialog.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol.BelterMeasureData;
import com.pridero.ehome.proto.DsProtocol.BelterMeasureParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * The latest measurements of member fm_id (the current member), newest first; long press deletes
 * one.
 */
public class BelterMeasureLatelyActivity extends MyActivity {
	/**
	 * The query asks for at most this many records at a time.
	 */
	private static final int COUNT = 20;
	private int fm_id;
	private ArrayList<BelterMeasureData> records = new ArrayList<BelterMeasureData>();
	private RecordAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.belter_measure);
		Bundle params = getIntent().getExtras();
		if (params == null)
			params = new Bundle();
		// A missing "fm_id" extra reads as 0.
		fm_id = params.getInt("fm_id");
		((TextView) findViewById(R.id.text_belter_measure_title)).setText(params.getString("name"));
		((TextView) findViewById(R.id.text_belter_measure_member)).setText(params.getInt("height")
				+ getString(R.string.belter_member_height_iu) + params.getFloat("weight")
				+ getString(R.string.belter_member_weight_iu));
		ListView list = (ListView) findViewById(R.id.listview_belter_measure);
		adapter = new RecordAdapter(this);
		list.setAdapter(adapter);
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(BelterMeasureLatelyActivity.this).setTitle(getString(R.string.belter_del_measure))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The record's own time, fm_id, md_id and parameter list are sent,
								// so they identify the measurement to delete.
								deleteRecord(records.get(position));
							}
						}).setNegativeButton(R.string.cancel, null).show();
				return true;
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		getRecords();
	}

	private void getRecords() {
		if (getHandle("measure_q") == null)
			pushHandle("measure_q", getHandle());
		Packet pkt = Packet.clone("CmdMeasureQ", getHandle("measure_q"), measureHandler);
		if (pkt != null) {
			sData = new Bundle();
			// A range from 0 to now, in epoch seconds, covers the whole history up to this moment.
			sData.putInt("begin_time", 0);
			sData.putInt("end_time", (int) (System.currentTimeMillis() / 1000));
			sData.putInt("fm_id", fm_id);
			sData.putInt("type", 0);
			sData.putInt("count", COUNT);
			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
			else
				rsThread.add(pkt);
		}
	}

	private void deleteRecord(BelterMeasureData record) {
		if (getHandle("measure_del") == null)
			pushHandle("measure_del", getHandle());
		Packet pkt = Packet.clone("CmdMeasureDel", getHandle("measure_del"), deleteHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putInt("time", record.time);
			sData.putInt("fm_id", record.fm_id);
			sData.putInt("md_id", record.md_id);
			sData.putSerializable("Parameter", record.parameter);
			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			else
				rsThread.add(pkt);
		}
	}

	private Handler measureHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(BelterMeasureLatelyActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
				return;
			}
			records.clear();
			// A reply without MeasureData leaves the list empty, which triggers the "none" toast
			// below.
			if (rData.getSerializable("MeasureData") != null)
				records.addAll((ArrayList<BelterMeasureData>) rData.getSerializable("MeasureData"));
			Collections.sort(records, new Comparator<BelterMeasureData>() {
				public int compare(BelterMeasureData a, BelterMeasureData b) {
					// Comparing b to a sorts in descending time, so the newest measurement is
					// first.
					return Integer.compare(b.time, a.time);
				}
			});
			adapter.notifyDataSetChanged();
			if (records.isEmpty())
				AlertToast.showAlert(BelterMeasureLatelyActivity.this, getString(R.string.belter_measure_none));
		}
	};

	private Handler deleteHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0)
				AlertToast.showAlert(BelterMeasureLatelyActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)));
			else
				getRecords();
		}
	};

	/**
	 * Known parameter type codes map to labels; any other code is shown as its bare number.
	 */
	private String paramName(int type) {
		switch (type) {
		case 20:
			return getString(R.string.belter_coordinates_fat);
		case 21:
			return getString(R.string.belter_coordinates_body_composition);
		case 22:
			return getString(R.string.belter_coordinates_muscle);
		case 27:
			return getString(R.string.belter_colligation_score);
		case 28:
			return getString(R.string.belter_measure_weight);
		case 29:
			return getString(R.string.belter_measure_systolic);
		case 30:
			return getString(R.string.belter_measure_diastolic);
		case 31:
			return getString(R.string.belter_measure_pulse);
		default:
			return "" + type;
		}
	}

	private String paramText(BelterMeasureParameter p) {
		// Pulse (31) uses the unit resource, and score (27) has no unit. Any other type gets " "
		// plus the unit sent with it, or nothing when that unit is null.
		String unit = p.type == 31 ? getString(R.string.belter_measure_pulse_iu) : p.type == 27 || p.unit == null ? "" : " " + p.unit;
		// Whole values print without decimals and others print with one decimal. For example, 72.0
		// shows as "72" and 65.36 shows as "65.4".
		return paramName(p.type) + ": " + (p.data == (int) p.data ? "" + (int) p.data : String.format("%.1f", p.data)) + unit;
	}

	private class RecordAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public RecordAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		public int getCount() {
			return records.size();
		}

		public Object getItem(int position) {
			// Rows are read from records by position, so getItem is not used.
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.liststyle_belter_datalist, null);
			BelterMeasureData record = records.get(position);
			StringBuilder values = new StringBuilder();
			for (int i = 0; i < record.parameter.size(); i++)
				values.append(i == 0 ? "" : "\n").append(paramText(record.parameter.get(i)));
			((TextView) convertView.findViewById(R.id.text_belter_datalist_time)).setText(sdf.format(new Date(record.time * 1000L)));
			((TextView) convertView.findViewById(R.id.text_belter_datalist_values)).setText(values.toString());
			return convertView;
		}
	}
}
