/*
 * Shows information about one device as name-value rows. The device is the "sn" extra, falling
 * back to the dispatch server's serial number. onStart sends a GetMisc request for version, run
 * and online times, CPU, memory and connected clients, and infoHandler rebuilds mData from
 * whichever keys the reply carries before refreshing the adapter. The client list kept by the
 * handler in clineList feeds the dialog that opens when the clients row is tapped.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.Context;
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
import com.pridero.ehome.proto.DsProtocol;

import java.util.ArrayList;

/**
 * Information page of one device: versions, times, load and the clients connected to it.
 */
public class GatewayInfoActivity extends MyActivity {
	private long sn;
	/**
	 * Each entry is a {label, value} pair; the serial number row is always first once a reply has
	 * been handled.
	 */
	private ArrayList<String[]> mData = new ArrayList<String[]>();
	/**
	 * Replaced on every successful reply; it stays null until then, so a tap before that opens
	 * nothing.
	 */
	private ArrayList<DsProtocol.ClientInfo> clineList;
	private InfoAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gateway_detail);

		Bundle params = getIntent().getExtras();
		// The title uses the "name" extra when present, otherwise the formatted serial number.
		sn = params != null ? params.getLong("sn", dispatchServer.serialNumber) : dispatchServer.serialNumber;
		String name = params != null ? params.getString("name") : null;
		((TextView) findViewById(R.id.text_gateway_detail_title)).setText(name != null ? name : proto.formatSn(sn));

		ListView list = (ListView) findViewById(R.id.listview_gateway_detail);
		adapter = new InfoAdapter(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clients row is recognised by comparing its label with the localized
				// gateway_clients string, so that label must stay unique among the rows.
				if (mData.get(position)[0].equals(getString(R.string.gateway_clients)))
					showClients();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		getInfo();
	}

	private void getInfo() {
		// The "gatewayinfo" handle is registered once and reused on every onStart.
		if (getHandle("gatewayinfo") == null)
			pushHandle("gatewayinfo", getHandle());
		Packet pkt = Packet.clone("GetMisc", getHandle("gatewayinfo"), infoHandler, true, 10);
		if (pkt != null) {
			int[] types = { proto.MT_DEV_VERSION, proto.MT_DEV_RUN_TIME, proto.MT_DEV_ONLINE_TIME,
					proto.MT_DEV_CONNECT_INTERNET_TIME, proto.MT_DEV_CPU, proto.MT_DEV_MEM, proto.MT_DEV_CLIENT };
			sData = new Bundle();
			sData.putIntArray("types", types);
			sData.putLong("devicesn", sn);
			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
			else
				rsThread.add(pkt);
		}
	}

	// Times are taken as seconds.
	private Handler infoHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(GatewayInfoActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
				if (msg.what == 142 && errNo == 42)
					rsThread.remove(msg.arg1);
				return;
			}
			TimeFormat.getInstance(context);
			mData.clear();
			mData.add(new String[] { getString(R.string.gateway_sn), proto.formatSn(sn) });
			// A row is added only for a key present in the reply. For example, a reply holding
			// just cpu_usage 37 gives the serial row plus a CPU row reading "37%".
			if (rData.containsKey("SoftVersion"))
				mData.add(new String[] { getString(R.string.gateway_soft_version), rData.getString("SoftVersion") });
			if (rData.containsKey("UpgradeVersion"))
				mData.add(new String[] { getString(R.string.gateway_upgrade_version), rData.getString("UpgradeVersion") });
			if (rData.containsKey("run_time"))
				mData.add(new String[] { getString(R.string.gateway_run_time),
						TimeFormat.durationFormatSecond(rData.getInt("run_time")) });
			if (rData.containsKey("online_time"))
				mData.add(new String[] { getString(R.string.gateway_online_time),
						TimeFormat.durationFormatSecond(rData.getInt("online_time")) });
			if (rData.containsKey("connect_time"))
				mData.add(new String[] { getString(R.string.gateway_connect_time),
						TimeFormat.durationFormatSecond(rData.getInt("connect_time")) });
			if (rData.containsKey("cpu_usage"))
				mData.add(new String[] { getString(R.string.gateway_cpu), rData.getInt("cpu_usage") + "%" });
			if (rData.containsKey("mem_usage"))
				mData.add(new String[] { getString(R.string.gateway_mem), rData.getInt("mem_usage") + "%" });
			// A reply without a client list sets this to null, which removes the clients row and
			// makes showClients return at once.
			clineList = (ArrayList<DsProtocol.ClientInfo>) rData.getSerializable("clineList");
			if (clineList != null)
				mData.add(new String[] { getString(R.string.gateway_clients), clineList.size() + "" });
			adapter.notifyDataSetChanged();
		}
	};

	private void showClients() {
		if (clineList == null || clineList.size() == 0)
			return;
		String[] items = new String[clineList.size()];
		for (int i = 0; i < items.length; i++) {
			DsProtocol.ClientInfo client = clineList.get(i);
			// Clients with a null or empty name are shown as the anonymous computer label. Each
			// item reads name, a line break, then the IP and MAC separated by two spaces.
			String name = client.name == null || client.name.length() == 0 ? getString(R.string.anonymous_computer)
					: client.name;
			items[i] = name + "\n" + client.ip_addr + "  " + client.mac_addr;
		}
		new AlertDialog.Builder(this).setTitle(getString(R.string.gateway_clients)).setItems(items, null)
				.setPositiveButton(getString(R.string.ok), null).show();
	}

	private class InfoAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		InfoAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * There is no view holder: both TextViews are looked up on every bind.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.liststyle_gatewayinfo, null);
			((TextView) convertView.findViewById(R.id.text_gatewayinfo_name)).setText(mData.get(position)[0]);
			((TextView) convertView.findViewById(R.id.text_gatewayinfo_value)).setText(mData.get(position)[1]);
			return convertView;
		}
	}
}
