/*
 * Acts as an infrared TV remote for one device, identified by the ids passed in the launching
 * Intent's extras. On start, myTask runs "getkey", and getData asks for the remote's stored keys
 * with RemoteKey action 0. RemoteKeyHandler fills KeyAttri from the reply and cancels myTask. Each
 * tap goes through onControlClick, which looks the key up in KeyAttri: a valid key sends a
 * CmdRemoteCtrl packet, and a missing or invalid key offers to learn it in LearnGuideActivity. A
 * long press sets isLearnPage before the same call, so the key goes straight to learning; LearnKey
 * clears the flag.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.Map;

public class DeviceInfraredTV2Activity extends MyActivity {

	/**
	 * Extras of the launching Intent; when null, the ids keep their default 0 and name stays null,
	 * so the title is set to null.
	 */
	private Bundle params;
	private String name;
	private int local_id, type , factory_id , ir_id , key_id;
	private long masterSn , bind_sn;
	private TextView title;
	private Button btn_mute, btn_power, btn_volp, btn_volm, btn_cp, btn_cm, btn_avtv;
	/**
	 * Private and never reassigned here, so every RemoteCtrl packet carries repeat 0.
	 */
	private int repeat = 0;
	private Map<Integer, Integer> state;
	/**
	 * Set by a long-press "learn" choice just before onControlClick, so that call opens learning
	 * instead of sending; LearnKey resets it.
	 */
	private boolean isLearnPage = false;
	/**
	 * Starts empty and is replaced only by an action-0 reply in RemoteKeyHandler; until then every
	 * tap finds no key and takes the learn path.
	 */
	private ArrayList<DsProtocol.RemoteKeyAttri> KeyAttri = new ArrayList<DsProtocol.RemoteKeyAttri>();
	/**
	 * Nothing in this class adds to this list; it is passed as is to RemoteCtrl.
	 */
	private ArrayList<DsProtocol.RemoteState> RemoteState = new ArrayList<DsProtocol.RemoteState>();

	 public void onCreate(Bundle savedInstanceState) {   
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remoter_tv);
		
		Intent intent = getIntent(); 
		params = intent.getExtras(); 
		if (params != null) {
			masterSn = params.getLong("masterSn" , 0);
			bind_sn = params.getLong("bind_sn" , 0);
			name = params.getString("name");
			local_id = params.getInt("local_id" , 0);
			// Unchecked cast: the extra must be a serializable Map of Integer to Integer or this
			// line throws ClassCastException.
			state = (Map<Integer, Integer>) params.getSerializable("state");
			type = params.getInt("type", 0);
			factory_id = params.getInt("factory_id", 0);
			ir_id = params.getInt("ir_id", 0);
		} 
		// Runs after the extras are read because getViews puts name into the title.
		getViews();

	}

	public void onStart() {
		super.onStart();
		// Starts the key fetch each time the activity becomes visible; RemoteKeyHandler cancels
		// the task once a reply succeeds.
		myTask.execute("getkey");
	}
	
	protected void getData() {
		// Action 0 with no attribute only asks for this remote's key list, so no key_id, valid or
		// name is sent.
		RemoteKey(0 , null);
		
	}
	public void onResume() {

		super.onResume();
	}

	public void onStop() {
		super.onStop();
	}

	private void getViews() {
		title = (TextView) findViewById(R.id.text_remoterTv_title);
		title.setText(name);
		btn_mute = (Button) findViewById(R.id.button_mute);
		btn_power = (Button) findViewById(R.id.button_power);
		btn_avtv = (Button) findViewById(R.id.tvmenu);
		btn_volp = (Button) findViewById(R.id.volumeup);
		btn_volm = (Button) findViewById(R.id.volumedown);
		btn_cp = (Button) findViewById(R.id.channelup);
		btn_cm = (Button) findViewById(R.id.channeldown);
		
        // Long press on a key offers to learn its infrared code
        btn_mute.setOnLongClickListener(new View.OnLongClickListener() {
        	public boolean onLongClick(View v) {
        		new AlertDialog.Builder(DeviceInfraredTV2Activity.this)
        		.setIcon(null)
        		.setTitle(getString(R.string.device_btn_longtitle))
        		.setItems(new String[]{getString(R.string.device_btn_longac)}, 
        			new DialogInterface.OnClickListener(){

        				public void onClick(DialogInterface dialog, int which) {
        					// checkLoginType must pass before anything happens; a shared
        					// (isPublic) device may not learn and gets only a notice.
        					if (checkLoginType()){
        						// The dialog lists a single item, so index 0 is the learn choice.
        						if (which == 0)
            					{
                					if(isPublic)
        							{
        								AlertToast.showAlert(DeviceInfraredTV2Activity.this , getString(R.string.info_share_cannt_learn));
        							}else{
        								// The flag must be set before onControlClick, which reads
        								// it to pick learning over sending.
        								isLearnPage = true;
        								onControlClick(0x24 , getString(R.string.device_keyname_tv_mute));
        							}
        						}
        					}
        				}
        		
        		}).show();
        		// Returning true consumes the long press, so the view's normal click does not
        		// run on release.
        		return true;
        	}
        	
        });
        
        btn_power.setOnLongClickListener(new View.OnLongClickListener() {
        	public boolean onLongClick(View v) {
        		new AlertDialog.Builder(DeviceInfraredTV2Activity.this)
        		.setIcon(null)
        		.setTitle(getString(R.string.device_btn_longtitle))
        		.setItems(new String[]{getString(R.string.device_btn_longac)}, 
        			new DialogInterface.OnClickListener(){

        				public void onClick(DialogInterface dialog, int which) {
        					if (checkLoginType()){
        						if (which == 0)
            					{
                					if(isPublic)
        							{
        								AlertToast.showAlert(DeviceInfraredTV2Activity.this , getString(R.string.info_share_cannt_learn));
        							}else{
        								isLearnPage = true;
        								onControlClick(0x26 , getString(R.string.device_keyname_tv_switch));
        							}
        						}
        					}
        				}
        		
        		}).show();
        		return true;
        	}
        	
        });
        
        btn_avtv.setOnLongClickListener(new View.OnLongClickListener() {
        	public boolean onLongClick(View v) {
        		new AlertDialog.Builder(DeviceInfraredTV2Activity.this)
        		.setIcon(null)
        		.setTitle(getString(R.string.device_btn_longtitle))
        		.setItems(new String[]{getString(R.string.device_btn_longac)}, 
        			new DialogInterface.OnClickListener(){

        				public void onClick(DialogInterface dialog, int which) {
        					if (checkLoginType()){
        						if (which == 0)
            					{
                					if(isPublic)
        							{
        								AlertToast.showAlert(DeviceInfraredTV2Activity.this , getString(R.string.info_share_cannt_learn));
        							}else{
        								isLearnPage = true;
        								// Uses a literal "TV/AV" label rather than a string
        								// resource, matching onClickAvTv.
        								onControlClick(0x25 , "TV/AV");
        							}
        						}
        					}
        				}
        		
        		}).show();
        		return true;
        	}
        	
        });
        
        btn_volp.setOnLongClickListener(new View.OnLongClickListener() {
        	public boolean onLongClick(View v) {
        		new AlertDialog.Builder(DeviceInfraredTV2Activity.this)
        		.setIcon(null)
        		.setTitle(getString(R.string.device_btn_longtitle))
        		.setItems(new String[]{getString(R.string.device_btn_longac)}, 
        			new DialogInterface.OnClickListener(){

        				public void onClick(DialogInterface dialog, int which) {
        					if (checkLoginType()){
        						if (which == 0)
            					{
                					if(isPublic)
        							{
        								AlertToast.showAlert(DeviceInfraredTV2Activity.this , getString(R.string.info_share_cannt_learn));
        							}else{
        								isLearnPage = true;
        								onControlClick(0x22 , getString(R.string.device_keyname_tv_vup));
        							}
        						}
        					}
        				}
        		
        		}).show();
        		return true;
        	}
        	
        });
        
        btn_volm.setOnLongClickListener(new View.OnLongClickListener() {
        	public boolean onLongClick(View v) {
        		new AlertDialog.Builder(DeviceInfraredTV2Activity.this)
        		.setIcon(null)
        		.setTitle(getString(R.string.device_btn_longtitle))
        		.setItems(new String[]{getString(R.string.device_btn_longac)}, 
        			new DialogInterface.OnClickListener(){

        				public void onClick(DialogInterface dialog, int which) {
        					if (checkLoginType()){
        						if (which == 0)
            					{
                					if(isPublic)
        							{
        								AlertToast.showAlert(DeviceInfraredTV2Activity.this , getString(R.string.info_share_cannt_learn));
        							}else{
        								isLearnPage = true;
        								onControlClick(0x23 , getString(R.string.device_keyname_tv_vdown));
        							}
        						}
        					}
        				}
        		
        		}).show();
        		return true;
        	}
        	
        });
        
        btn_cp.setOnLongClickListener(new View.OnLongClickListener() {
        	public boolean onLongClick(View v) {
        		new AlertDialog.Builder(DeviceInfraredTV2Activity.this)
        		.setIcon(null)
        		.setTitle(getString(R.string.device_btn_longtitle))
        		.setItems(new String[]{getString(R.string.device_btn_longac)}, 
        			new DialogInterface.OnClickListener(){

        				public void onClick(DialogInterface dialog, int which) {
        					if (checkLoginType()){
        						if (which == 0)
            					{
                					if(isPublic)
        							{
        								AlertToast.showAlert(DeviceInfraredTV2Activity.this , getString(R.string.info_share_cannt_learn));
        							}else{
        								isLearnPage = true;
        								onControlClick(0x20 , getString(R.string.device_keyname_tv_cup));
        							}
        						}
        					}
        				}
        		
        		}).show();
        		return true;
        	}
        	
        });
        
        btn_cm.setOnLongClickListener(new View.OnLongClickListener() {
        	public boolean onLongClick(View v) {
        		new AlertDialog.Builder(DeviceInfraredTV2Activity.this)
        		.setIcon(null)
        		.setTitle(getString(R.string.device_btn_longtitle))
        		.setItems(new String[]{getString(R.string.device_btn_longac)}, 
        			new DialogInterface.OnClickListener(){

        				public void onClick(DialogInterface dialog, int which) {
        					if (checkLoginType()){
        						if (which == 0)
            					{
                					if(isPublic)
        							{
        								AlertToast.showAlert(DeviceInfraredTV2Activity.this , getString(R.string.info_share_cannt_learn));
        							}else{
        								isLearnPage = true;
        								onControlClick(0x21 , getString(R.string.device_keyname_tv_cdown));
        							}
        						}
        					}
        				}
        		
        		}).show();
        		return true;
        	}
        	
        });
		
	}
	
	public void onClickBk(View v)
	{
		finish();
	}
	
	/**
	 * Chooses between sending and learning. Example: KeyAttri holds {key 0x24, valid true} and
	 * isLearnPage is false, so a mute tap calls RemoteCtrl(0x24). If valid is false, a yes/no
	 * dialog offers learning. If 0x24 is missing, the user is offered to create it: a new
	 * attribute with valid false is registered by RemoteKey action 1, and then LearnKey opens.
	 */
	private void onControlClick(final int key_id, final String name){
		boolean isFind = false;
		boolean isValid = false;


		// Takes the first entry whose key_id matches; later duplicates are ignored.
		for(int i = 0; i < KeyAttri.size(); i++)
		{
			if (KeyAttri.get(i).key_id == key_id)
			{
				isFind = true;
				isValid = KeyAttri.get(i).valid;
				String name1 = KeyAttri.get(i).name;
				break;
			}
		}
		
		if (isFind)
		{
			// In learn mode a key that is already known and valid is learned again; otherwise only
			// an invalid key reaches the dialog.
			if (isLearnPage || !isValid) {
				if (isLearnPage){
					LearnKey(key_id , name);
				}else{				
					new AlertDialog.Builder(DeviceInfraredTV2Activity.this)
					.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
					.setTitle(getString(R.string.is_learn))
					.setMessage(getString(R.string.nocode_islearn).replace("X", name))
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {   					
							if (checkLoginType()){
								if(isPublic)
								{
									AlertToast.showAlert(DeviceInfraredTV2Activity.this , getString(R.string.info_share_cannt_learn));
								}else{
									LearnKey(key_id , name);
					
								}
							}
						}
					})
					.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						
						// Choosing no does nothing beyond closing the dialog, so isLearnPage stays
						// false.
						public void onClick(DialogInterface dialog, int which) {   					
						}
					})
					.show();
				}
			}
			else{
				RemoteCtrl(key_id,RemoteState);
			}
		}
		else{
			if (isLearnPage){
				// Learn mode registers the key with the device first (action 1), then opens the
				// learning screen without waiting for the reply.
				DsProtocol.RemoteKeyAttri Attri = proto.newRemoteKeyAttri(key_id, local_id, false, name);
				RemoteKey(1,Attri);
				LearnKey(key_id , name);
			}else{	
				new AlertDialog.Builder(DeviceInfraredTV2Activity.this)
				.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
				.setTitle(getString(R.string.is_learn))
				.setMessage(getString(R.string.nocode_islearn).replace("X", name))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {   					
						if (checkLoginType()){
							if(isPublic)
							{
								AlertToast.showAlert(DeviceInfraredTV2Activity.this , getString(R.string.info_share_cannt_learn));
							}else{
								DsProtocol.RemoteKeyAttri Attri = proto.newRemoteKeyAttri(key_id, local_id, false, name);
								RemoteKey(1,Attri);
								LearnKey(key_id , name);
							}
						}
					}
				})
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {   					
					}
				})
				.show();
			}
		}
	}

	    /**
	     * Passes the device ids, key id and name to LearnGuideActivity; ir_id is not forwarded.
	     */
	    public void LearnKey(int key_id, String name) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putLong("masterSn", masterSn);
			bundle.putLong("bind_sn", bind_sn);
			bundle.putString("name", name);
			bundle.putInt("local_id", local_id);
			bundle.putInt("type", type);
			bundle.putInt("key_id", key_id);
			bundle.putInt("factory_id", factory_id);
			intent.setClass(this, LearnGuideActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			// startActivity returns at once, so the flag is cleared as the learning screen opens;
			// later taps then send normally.
			isLearnPage = false;
	    }

		
		  private void RemoteKey(int action , DsProtocol.RemoteKeyAttri Attri)
			{
				// The first call stores a handle under "RemoteKey"; later calls reuse it, so every
				// key-config packet is cloned with the same handle.
				if (getHandle("RemoteKey") == null)
					pushHandle("RemoteKey" , getHandle());

				Packet pkt = Packet.clone("CmdRemoteKeyConfig", getHandle("RemoteKey").intValue(), RemoteKeyHandler);
				if (pkt != null)
				{

					sData = new Bundle();
					// The master serial comes from dispatchServer here, while RemoteCtrl sends the
					// masterSn extra.
					sData.putLong("mastersn", dispatchServer.serialNumber);
					sData.putInt("action" , action);
					sData.putInt("local_id" , local_id);
					// Key fields go into the request only when an attribute is given; action 0
					// passes null and sends just action and local_id.
					if(Attri != null)
					{
						sData.putInt("key_id" , Attri.key_id);
						sData.putBoolean("valid" , Attri.valid);
						sData.putString("name" , Attri.name);
					}
					
					// A non-zero result means the request could not be built; the packet is then
					// not queued and only an error toast is shown.
					if (pkt.makeSendBuffer(sData) != 0)
						AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
					else
						rsThread.add(pkt);
				}
			}
			

			
		  	/**
		  	 * Runs when a CmdRemoteKeyConfig reply arrives and shows an error toast when the reply
		  	 * reports one.
		  	 */
		  	private Handler RemoteKeyHandler = new MyHandler()
		  	{

		  		public void handleMessage(Message msg)
		  		{	

		  			if (getError(msg) != 0)
		  				AlertToast.showAlert(DeviceInfraredTV2Activity.this , getErrStr(errNo, getString(R.string.info_getusrerr)));
		  			else
		  			{
	  					ArrayList<DsProtocol.RemoteKeyAttri> Key = (ArrayList<DsProtocol.RemoteKeyAttri>)rData.getSerializable("KeyAttri");
	  					// Only action-0 replies replace KeyAttri and the shared GKeyList, keyed by
	  					// local_id as a string and saved through gcfg under "KeyList". An action-1
	  					// reply leaves KeyAttri unchanged, so a key added there shows up only
	  					// after the next fetch.
	  					if (rData.getInt("action") == 0)
	  					{
	  						KeyAttri = Key;
	  						GKeyList.put(""+local_id , Key);
							gcfg.put("KeyList",GKeyList);
	  					}

						// Any successful reply, of either action, stops the "getkey" task if it is
						// still running.
						if (!myTask.isCancelled())
							myTask.setCancel(true);
		  			}
		  		}
		  	};

			/**
			 * Only reports failures; a successful send gives the user no feedback.
			 */
			private Handler RemoteCtrlHandler = new MyHandler()
		  	{
		  		public void handleMessage(Message msg)
		  		{
		  			if (getError(msg) != 0)
		  				AlertToast.showAlert(DeviceInfraredTV2Activity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
		  		}
		  	};

		  	
			  /**
			   * The RemoteState parameter shadows the field of the same name; callers in this
			   * class pass the field.
			   */
			  protected void RemoteCtrl(int key_id , ArrayList<DsProtocol.RemoteState> RemoteState)
				{
					// Registers its own "RemoteCtrl" handle on first use, separate from the
					// "RemoteKey" one.
					if (getHandle("RemoteCtrl") == null)
						pushHandle("RemoteCtrl" , getHandle());

					Packet pkt = Packet.clone("CmdRemoteCtrl", getHandle("RemoteCtrl").intValue(), RemoteCtrlHandler);
					if (pkt != null)
					{

						sData = new Bundle();
						sData.putLong("mastersn", masterSn);
						sData.putInt("local_id" , local_id);
						sData.putInt("key_id" , key_id);
						sData.putInt("repeat" , repeat);
						// The list is put as is, so an empty list is sent when no states exist.
						sData.putSerializable("RemoteState" , RemoteState);
						
						if (pkt.makeSendBuffer(sData) != 0)
							AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
						else
							rsThread.add(pkt);
					}
				} 		


		  /**
		   * Tap handlers for the seven buttons; each passes its key id and display name to
		   * onControlClick with isLearnPage normally false.
		   */
		  public void onClickPower(View v)
		  {
		  		onControlClick(0x26 , getString(R.string.device_keyname_tv_switch));
		  }   
		  
		  public void onClickMute(View v)
		  {
		  		onControlClick(0x24  , getString(R.string.device_keyname_tv_mute));
		  }  
		  
		  public void onClickVolumeUp(View v)
		  {
		  		onControlClick(0x22 , getString(R.string.device_keyname_tv_vup));
		  }  
		  
		  public void onClickVolumeDown(View v)
		  {
		  		onControlClick(0x23 , getString(R.string.device_keyname_tv_vdown));
		  } 
		  
		  public void onClickChannelUp(View v)
		  {
		  		onControlClick(0x20 , getString(R.string.device_keyname_tv_cup));
		  }  
		  
		  public void onClickChannelDown(View v)
		  {
		  		onControlClick(0x21 , getString(R.string.device_keyname_tv_cdown));
		  }
		  
		  public void onClickAvTv(View v)
		  {
		  		onControlClick(0x25 , "TV/AV");
		  }
		  

		  /**
		   * Sends a control command directly, without the KeyAttri lookup, using the caller's ids
		   * and an optional state map. It uses its own "remote_control" handle and reports build
		   * failures with the connection-failure message.
		   */
		  public void remoteControl(int local_id, int key_id, int repeat, long masterSn, Map<Integer, Integer> state) {  
		    
		    if (getHandle("remote_control") == null)
				pushHandle("remote_control" , getHandle());

		    Packet pkt = Packet.clone("CmdRemoteCtrl", getHandle("remote_control").intValue(), RemoteCtrlHandler);
			
			if (pkt != null){
				sData = new Bundle();
				sData.putLong("mastersn", masterSn);
				sData.putInt("local_id" , local_id);
				sData.putInt("key_id" , key_id);
				sData.putInt("repeat" , repeat);
				// When state is null no "RemoteState" entry is put into the request; otherwise
				// each map entry becomes one RemoteState, in the map's iteration order.
				if (state != null) {
					ArrayList<DsProtocol.RemoteState> states = new ArrayList<DsProtocol.RemoteState>();
					for (Map.Entry<Integer, Integer> e : state.entrySet())
						states.add(proto.newRemoteState(e.getKey(), e.getValue()));
					sData.putSerializable("RemoteState", states);
				}
				
				if (pkt.makeSendBuffer(sData) != 0)
					AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.netconnectfail)));
				else
					rsThread.add(pkt);
			}
	  }
	  
	  
	  
}
