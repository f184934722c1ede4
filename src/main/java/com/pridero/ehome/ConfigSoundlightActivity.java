/*
 * Shows an on/off switch for the sound-light feature and a list of the cached remote devices whose
 * dev_type is 135, marking each one whose local_id is in SoundlighID. State comes either from the
 * launching intent's extras or, when those carry no ID array, from an action 0 request whose reply
 * ConfigRemoteSoundlightHandler applies. Every user change goes out through
 * ConfigRemoteSoundlight: the switch and newly ticked devices use action 1, and unticked devices
 * use action 3. SoundlighID, RemoteList and the saved scroll offsets are shared between the
 * activity, its handler and the list adapter.
 */
package com.pridero.ehome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.Arrays;

public class ConfigSoundlightActivity extends MyActivity {

	private TextView  		SwitchStatus;
	private CheckBox  		check_swtich;
	private ListView  	    List;
	/**
	 * Local ids of the selected devices; it stays null until extras or an action 0 reply supply
	 * it, and the adapter loops over it, so no adapter may be set before then.
	 */
	private int[]  			SoundlighID;
	private boolean 		SoundlightSwitch;
	/**
	 * Adapter position of the first visible row, stored so a rebuilt adapter can scroll back to
	 * it.
	 */
	private int    	scrollPos;
	/**
	 * Pixel offset of that first row's top edge, used together with scrollPos by
	 * setSelectionFromTop.
	 */
	private int    	scrollTop;	
	private ArrayList<DsProtocol.RemoteAttri> RemoteList; 
	/**
	 * Serial number sent as "devicesn" in every command; it falls back to
	 * dispatchServer.serialNumber when the extras lack it.
	 */
	private long 	masterSn;
	private int   	local_id;
	
	private Bundle params;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_soundlight);
		Intent intent = this.getIntent();
		params = intent.getExtras();
		if (params != null) {
			masterSn = params.getLong("masterSn",
					dispatchServer.serialNumber);
			local_id = params.getInt("local_id");
			SoundlighID = params.getIntArray("SoundlighID");
			SoundlightSwitch = params.getBoolean("switch", false);
		}

		getViews();
		@SuppressWarnings("unchecked")
		ArrayList<DsProtocol.RemoteAttri> RemoteListCache = (ArrayList<DsProtocol.RemoteAttri>) gcfg
				.get("RemoteList");
		// The filtered list is built fresh here; if the cache is missing it stays empty and the
		// adapter shows no rows.
		if (RemoteList == null) {
			RemoteList = new ArrayList<DsProtocol.RemoteAttri>();
		}
		RemoteList.clear();
		if (RemoteListCache != null) {
			// keep only the sound-light devices
			for (int sound_index = 0; sound_index < RemoteListCache.size(); sound_index++) {
				if (RemoteListCache.get(sound_index).dev_type == 135) {
					RemoteList.add(RemoteListCache.get(sound_index));
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Without an ID array the state must be fetched, and the adapter is set only in the
		// handler once the reply has filled SoundlighID.
		if (SoundlighID == null) {
			myTask.execute("getConfigSoundlight");
		} else {
			// getViews left the box unchecked, so setChecked(true) here fires the change listener,
			// which also sends an action 1 command with the switch on.
			check_swtich.setChecked(SoundlightSwitch);
			if (SoundlightSwitch) {
				List.setVisibility(ListView.VISIBLE);
				SwitchStatus.setText(Html.fromHtml(getString(R.string.switch_status)+"<font color='#7CFC00'>"
								+getString(R.string.switch_on)+"</font>"));
			} else {
				List.setVisibility(ListView.INVISIBLE);
				SwitchStatus.setText(Html.fromHtml(getString(R.string.switch_status)+"<font color='red'>"
						+getString(R.string.switch_off)+"</font>"));
			}

			List.setAdapter(new MyListAdapter(this));
			List.setSelectionFromTop(scrollPos, scrollTop);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	private void getViews() {
		SwitchStatus = ((TextView) findViewById(R.id.text_config_soundlight_switch_desp));
		check_swtich = ((CheckBox) findViewById(R.id.checkbox_config_soundlight_slipswitch));
		List = (ListView) findViewById(R.id.listview_config_soundlight_list);
	
		// Shows the off state until the real switch value is known.
		check_swtich.setChecked(false);
		SwitchStatus.setText(Html.fromHtml(getString(R.string.switch_status)+"<font color='red'>"
				+getString(R.string.switch_off)+"</font>"));
		List.setDivider(null);

		// remember the scroll position so the list can be restored after refresh
		List.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The first visible position is saved only when scrolling stops, while the top
				// offset is read on every state change and is 0 when the list has no child views.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrollPos = List.getFirstVisiblePosition();
				}
				if (RemoteList != null) {
					View itemView = List.getChildAt(0);
					scrollTop = (itemView == null) ? 0 : itemView.getTop();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		check_swtich
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Sends action 1 with the new switch value and a null ID array.
						ConfigRemoteSoundlight(1, check_swtich.isChecked(),
								null);
						if (isChecked) {
							List.setVisibility(ListView.VISIBLE);
							SwitchStatus.setText(Html.fromHtml(getString(R.string.switch_status)+"<font color='#7CFC00'>"
											+getString(R.string.switch_on)+"</font>"));
						} else {
							List.setVisibility(ListView.INVISIBLE);
							SwitchStatus.setText(Html.fromHtml(getString(R.string.switch_status)+"<font color='red'>"
									+getString(R.string.switch_off)+"</font>"));
						}
					}
				});
	}
	@Override
	protected void getData() {
	    // Asks the device for its current configuration with action 0 and no selection;
	    // ConfigRemoteSoundlightHandler handles the reply.
	    ConfigRemoteSoundlight(0, false, null);
	}

	private Handler ConfigRemoteSoundlightHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			// On failure a toast shows the text for errNo, with learn_fail as the fallback
			// message.
			if (getError(msg) != 0) {
				AlertToast.showAlert(ConfigSoundlightActivity.this, getErrStr(errNo,getString(R.string.learn_fail)));
			} else {
				// Only action 0 replies change the screen; replies to actions 1 and 3 leave it as
				// the clicks already set it.
				int action = rData.getInt("action");
				if (  action == 0) {
					SoundlighID = rData.getIntArray("SoundlighID");
					SoundlightSwitch = rData.getBoolean("switch", false);
					check_swtich.setChecked(SoundlightSwitch);
					if (SoundlightSwitch) {
						List.setVisibility(ListView.VISIBLE);
						SwitchStatus.setText(Html.fromHtml(getString(R.string.switch_status)+"<font color='#7CFC00'>"
										+getString(R.string.switch_on)+"</font>"));
					} else {
						List.setVisibility(ListView.INVISIBLE);
						SwitchStatus.setText(Html.fromHtml(getString(R.string.switch_status)+"<font color='red'>"
										+getString(R.string.switch_off)+"</font>"));
					}
					// A new adapter is built for each reply, so the saved scroll position is
					// restored right after it.
					List.setAdapter(new MyListAdapter(context));
					List.setSelectionFromTop(scrollPos, scrollTop);
				}

			}
		}  //end handleMessage
	};

	//返回
	@Override
	public void onClickBk(View view) {
		finish();
	}

	/**
	 * Builds one command packet and queues it on rsThread; the handle is registered once under
	 * "ConfigRemoteSoundlight" and reused for later calls.
	 */
	private void ConfigRemoteSoundlight(int action, boolean onoff, int[] SoundlighID) {
		if (getHandle("ConfigRemoteSoundlight") == null) {
			pushHandle("ConfigRemoteSoundlight", getHandle());
		}

		Packet pkt = Packet.clone("CmdConfigRemoteSoundlight",
				getHandle("ConfigRemoteSoundlight"),
				ConfigRemoteSoundlightHandler);
		// If Packet.clone returns null, nothing is sent and no message is shown.
		if(pkt != null)    {
			sData = new Bundle();
			sData.putLong("devicesn", masterSn);			
			sData.putInt("action", action);			
			sData.putInt("local_id", local_id);			
			sData.putBoolean("switch", onoff);		
			sData.putIntArray("SoundlighID", SoundlighID);
			// A nonzero result from makeSendBuffer shows a toast, and the packet is then not
			// queued.
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(ConfigSoundlightActivity.this, getErrStr(pkt.getErrNo(),getString(R.string.info_getusrerr)));	
				return;
			}		
			rsThread.add(pkt);
		}
	}

	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public MyListAdapter(Context context) {
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Row count follows the filtered RemoteList, not SoundlighID.
			return RemoteList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Rows are recycled, so the child views are looked up once per inflated row and then
			// cached in its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.liststyle_device, null);
			    holder.title_img = (ImageView) convertView.findViewById(R.id.liststyle_device_title_img);
                holder.title = (TextView) convertView.findViewById(R.id.liststyle_device_title);
                holder.check = (ImageView) convertView.findViewById(R.id.CheckBox_liststyle_device);
                holder.bar = (View) convertView.findViewById(R.id.RelativeLayout_liststyle_device);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(RemoteList.get(position).name);
			// The unchecked image is set first because a recycled row may still show the checked
			// image from another device.
			holder.check.setImageResource(R.drawable.netpage_checkbox_check);
			for (int sound_index = 0; sound_index < SoundlighID.length; sound_index++) {
				if (SoundlighID[sound_index] ==  RemoteList.get(position).local_id) {
					holder.check.setImageResource(R.drawable.netpage_checkbox_checked);
					break;
				}
			}
			
			// Listeners are attached again on every bind so a recycled row acts on its current
			// position.
			addClickListener(holder,position);
			
			return convertView;
		}
		
		
		/**
		 * Removes id from SoundlighID if present, otherwise appends it; for example {4,7} with id
		 * 7 gives {4}, and with id 9, n reaches 2, equal to the length, so the result is {4,7,9}.
		 */
		private void toggleSoundlightID(int id) {
			// The extra slot leaves room for the appended id; copyOf then trims the array to the n
			// values kept.
			int[] next = new int[SoundlighID.length + 1];
			int n = 0;
			for (int v : SoundlighID) {
				if (v != id) next[n++] = v;
			}
			if (n == SoundlighID.length) next[n++] = id;
			SoundlighID = Arrays.copyOf(next, n);
		}

		private void addClickListener(final ViewHolder holder,final int position) {
			holder.bar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				    // The command carries only the toggled device's id, not the whole selection.
				    int[] id = new int[1];
					id[0] = RemoteList.get(position).local_id;
					toggleSoundlightID(id[0]);
    				// The current image is identified by comparing drawable constant states: an
    				// unchecked row becomes checked and is sent as action 1, and otherwise it
    				// becomes unchecked and is sent as action 3.
    				if (holder.check.getDrawable().getCurrent().getConstantState() == getResources().getDrawable(R.drawable.netpage_checkbox_check).getConstantState()) {                					
    					holder.check.setImageResource(R.drawable.netpage_checkbox_checked);
    					ConfigRemoteSoundlight(1,check_swtich.isChecked(),id);     																			
    				} else {   				
    					holder.check.setImageResource(R.drawable.netpage_checkbox_check);  
    					ConfigRemoteSoundlight(3,check_swtich.isChecked(),id);    						
    				}
				} 
			});
			
			// Repeats the row handler so a tap on the check image behaves the same as a tap on the
			// row bar.
			holder.check.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
                    int[] id = new int[1];
				    id[0] = RemoteList.get(position).local_id;
				    toggleSoundlightID(id[0]);
    				if (holder.check.getDrawable().getCurrent().getConstantState() == getResources().getDrawable(R.drawable.netpage_checkbox_check).getConstantState()) {                					
    					holder.check.setImageResource(R.drawable.netpage_checkbox_checked);
    					ConfigRemoteSoundlight(1,check_swtich.isChecked(),id);     																			
    				} else {   				
    					holder.check.setImageResource(R.drawable.netpage_checkbox_check);  
    					ConfigRemoteSoundlight(3,check_swtich.isChecked(),id);    						
    				}
				}
			});
		}
	}

	/**
	 * Cached child views of one list row, stored in the row's tag by getView.
	 */
	public final class ViewHolder {
        ImageView title_img;
        TextView title;
        ImageView check;
		View bar;
	}
}
