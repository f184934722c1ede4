package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;
import java.util.ArrayList;

public class DeviceActivity extends SlaveListActivity {

	private String typeStr;
	private int which;
	private boolean MultiMode = false;
    private RadioButton radioButton_lighttype_choose1;
    private RadioButton radioButton_lighttype_choose2;
    private boolean hasForward = false;
    private int avc_factory;
     private int avc_type = 0;

    private boolean SupportArea = false;

    /**
     * Asks which factory the device comes from, then continues the add flow that avc_type selects:
     * 133 goes to the light ways dialog, 132 to the plug ways dialog, anything else adds a type
     * 129 device.
     */
    private void ChooseFactory() {

        String[] factory_way = {getString(R.string.qiaohui),getString(R.string.other)};
        which = 0;
        avc_factory = 0;
        new AlertDialog.Builder(this).setTitle(getString(R.string.selectfactory_title))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setSingleChoiceItems(factory_way, 1,
                        new DialogInterface.OnClickListener() {
                            // Item 0 stores 10000 and item 1 stores 0. Item 1 is preselected and
                            // which starts at 0, so pressing OK without touching the list gives
                            // factory 0.
                            public void onClick(DialogInterface dialog, int i) {
                                switch (i) {
                                    case 0:
                                        which = 10000;
                                        break;
                                    case 1:
                                        which = 0;
                                    default:
                                        break;
                                }
                            }
                        })
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The chosen factory stays in avc_factory, which ChooseMode later
                                // sends as "factory_id" after the light or plug ways dialog.
                                avc_factory = which;
                                // avc_type keeps its value between dialogs, so this choice depends
                                // on the last type picked in ChooseWifiType; it starts at 0.
                                if (avc_type == 133) {
                                    ChooseLightWays();
                                }
                                else if (avc_type == 132) {
                                    ChoosePlugWays();
                                }
                                else {
                                    // "max" is how many devices of type 129 already exist in
                                    // RemoteList. An empty list gives 0.
                                    int maxnum = 0;
                                    //首先知道类型对应是否有多个
                                    for (int i = 0; i < RemoteList.size(); i++) {
                                        if (RemoteList.get(i).dev_type == 129)
                                            maxnum++;
                                    }
                                    Intent intent4 = new Intent();
                                    Bundle bundle4 = new Bundle();
                                    bundle4.putInt("type", 129);
                                    bundle4.putInt("max", maxnum);
                                    bundle4.putInt("factory_id", avc_factory);
                                    bundle4.putInt("main_type", 2);
                                    if (SupportArea) {
                                        intent4.setClass(DeviceActivity.this, AreaListActivity.class);
                                    }
                                    else
                                        intent4.setClass(DeviceActivity.this, AddDeviceActivity.class);
                                    intent4.putExtras(bundle4);
                                    startActivity(intent4);
                                }

                            }
                        }).setNegativeButton(getString(R.string.cancel), null).show();
    }

	/**
	 * Asks how many ways the light has, then passes type 133 and the count to ChooseMode.
	 */
	private void ChooseLightWays() {

		// which is shared by all the dialogs in this class. Each dialog must reset it to its
		// preselected index 0 before showing, or OK without a selection would reuse an earlier
		// choice.
		which = 0;
		// 设置一个单项选择下拉框
		// 第一个参数指定我们要显示的一组下拉单选框的数据集合ID
		// 第二个参数代表索引，指定默认哪一个单选框被勾选上，0表示默认选中第一个checkbox
		// 点击弹出对话框中的单选框给which赋值
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.light_ways_choose))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(R.array.light_ways, 0,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								which = i;
							}
						})
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								int type = 133;
								// List positions are 0-based and the way count is 1-based. For
								// example, the third item gives ways = 3.
								int ways = which + 1;
								ChooseMode(type, ways);
							}
						}).setNegativeButton(getString(R.string.cancel), null).show();
	}

	/**
	 * Same flow as ChooseLightWays, but for plugs (type 132) using the plug_ways list.
	 */
	private void ChoosePlugWays() {

		which = 0;
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.plug_ways_choose))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(R.array.plug_ways, 0, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								which = i;
							}
						}).setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								int type = 132;
								int ways = which + 1;
								ChooseMode(type, ways);
							}
						}).setNegativeButton(getString(R.string.cancel),null).show();
	}

	/**
	 * Lists the infrared types. With spport_ir it adds a type 10 to 13 device. Without it, and
	 * only when hasForward is set, it adds a type 254 device keyed by alarm_type. When neither
	 * flag is set, OK does nothing.
	 */
	private void ChooseInfraredType() {

		which = 0;
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.device_infr_title))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(R.array.infr_type, 0, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								which = i;
							}
						}).setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (spport_ir) {
                                    // which 0..3 maps to types 10..13. An index outside that range
                                    // leaves type at 0.
                                    int type = 0;
                                    switch (which) {
                                        case 0:
                                            type = 10;
                                            break;
                                        case 1:
                                            type = 11;
                                            break;
                                        case 2:
                                            type = 12;
                                            break;
                                        case 3:
                                            type = 13;
                                            break;
                                        default:
                                            break;
                                    }

                                    int maxnum = 0;
                                    //首先知道类型对应是否有多个
                                    for (int i = 0; i < RemoteList.size(); i++) {
                                        // which + 10 equals the mapped type for indexes 0..3. For
                                        // example, index 2 counts devices of type 12.
                                        if (RemoteList.get(i).dev_type == which + 10)
                                            maxnum++;
                                    }

                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("type", type);
                                    bundle.putInt("max", maxnum);
                                    bundle.putInt("main_type", 1);
                                    if (SupportArea) {
                                        intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    } else {
                                        // Without area support, type 13 opens the add screen
                                        // directly; types 10 to 12 first go to the repeater list.
                                        if (type == 13) {
                                            intent.setClass(DeviceActivity.this, AddDeviceActivity.class);

                                        } else {
                                            intent.setClass(DeviceActivity.this, DeviceIrRepeaterListActivity.class);
                                        }
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    }

                                }
                                // The check on !spport_ir below makes this branch and the one
                                // above mutually exclusive.
                                if (hasForward) {
                                    if (!spport_ir) {
                                        int maxnum = 0;
                                        //首先知道类型对应是否有多个
                                        for (int i = 0; i < RemoteList.size(); i++) {
                                            if (RemoteList.get(i).factory_id == (which + 1))
                                                maxnum++;
                                        }

                                        Intent intent = new Intent();
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("type", 254);
                                        bundle.putInt("main_type", 1);
                                        bundle.putInt("max", maxnum);
                                        // alarm_type is the 1-based list position. For example,
                                        // the second item sends 2, and the count above matches
                                        // factory_id to the same value.
                                        bundle.putInt("alarm_type", which + 1);
                                        if (SupportArea) {
                                            intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        } else {
                                            intent.setClass(DeviceActivity.this, AddDeviceActivity.class);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        }
                                    }
                                }
                            }
                        }).setNegativeButton(getString(R.string.cancel), null).show();
	}

	/**
	 * Lists the remote device types. Items 0 and 3 open the add screen directly; items 1 and 2 go
	 * through the ways dialogs.
	 */
	private void ChooseWifiType() {

		which = 0;
		// Reset here, so every add started from this dialog sends factory_id 0 unless
		// ChooseFactory runs again.
		avc_factory = 0;

		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.device_wifi_title))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(R.array.wifi_type, 0, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								which = i;
							}
						}).setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								switch (which) {
									case 0:

										avc_type = 129;
                                        int maxnum = 0;
                                        //首先知道类型对应是否有多个
                                        for (int i = 0; i < RemoteList.size(); i++) {
                                            if (RemoteList.get(i).dev_type == 254)
                                                maxnum++;
                                        }
                                        Intent intent6 = new Intent();
                                        Bundle bundle6 = new Bundle();
                                        bundle6.putInt("type", 129);
                                        bundle6.putInt("main_type", 2);
                                        bundle6.putInt("factory_id", avc_factory);
                                        bundle6.putInt("max", maxnum);
                                        if (SupportArea) {
                                            intent6.setClass(DeviceActivity.this, AreaListActivity.class);
                                        } else
                                            intent6.setClass(DeviceActivity.this, AddDeviceActivity.class);
                                        intent6.putExtras(bundle6);
                                        startActivity(intent6);
										break;
									case 1:
										// avc_type is remembered so that a later ChooseFactory
										// confirmation returns to the same ways dialog.
										avc_type = 133;
										ChooseLightWays();
										break;
									case 2:
										avc_type = 132;
										ChoosePlugWays();
										break;
									case 3:

                                        int maxnum2 = 0;
                                        //首先知道类型对应是否有多个
                                        for (int i = 0; i < RemoteList.size(); i++) {
                                            if (RemoteList.get(i).dev_type == 254)
                                                maxnum2++;
                                        }
                                        Intent intent5 = new Intent();
                                        Bundle bundle5 = new Bundle();
                                        bundle5.putInt("type", 254);
                                        bundle5.putInt("main_type", 2);
                                        bundle5.putInt("factory_id", avc_factory);
                                        bundle5.putInt("max", maxnum2);
                                        if (SupportArea) {
                                            intent5.setClass(DeviceActivity.this, AreaListActivity.class);
                                        } else
                                            intent5.setClass(DeviceActivity.this, AddDeviceActivity.class);
                                        intent5.putExtras(bundle5);
                                        startActivity(intent5);
										break;
								}
							}
						}).setNegativeButton(getString(R.string.cancel), null).show();
	}
	
    /**
     * Adds a type 134 security device; the chosen list item becomes the alarm_type code.
     */
    private void ChooseAlarmType() {
        which = 0;
        // 设置一个单项选择下拉框
        // 第一个参数指定我们要显示的一组下拉单选框的数据集合ID
        // 第二个参数代表索引，指定默认哪一个单选框被勾选上，0表示默认选中第一个checkbox
        // 点击弹出对话框中的单选框给which赋值
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.safe_ways_choose))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setSingleChoiceItems(R.array.alarm_type, 0, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int i) {
                                which = i;
                            }
                        }).setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                int maxnum = 0;
                                //首先知道类型对应是否有多个
                                for (int i = 0; i < RemoteList.size(); i++) {
                                    // Devices are counted by factory_id equal to the 1-based list
                                    // position, not by the mapped alarm code.
                                    if (RemoteList.get(i).factory_id == (which + 1))
                                        maxnum++;
                                }

                                int type = 0;
                                // The list order and the codes differ: positions 3 and 4 map to 5
                                // and 4, and position 5 maps to 7. An index outside 0..5 sends
                                // alarm_type 0.
                                switch (which) {
                                    case 0:
                                        type = 1;
                                        break;
                                    case 1:
                                        type = 2;
                                        break;
                                    case 2:
                                        type = 3;
                                        break;
                                    case 3:
                                        type = 5;
                                        break;
                                    case 4:
                                        type = 4;
                                        break;
                                    case 5:
                                        type = 7;
                                        break;
                                    default:
                                        break;
                                }

                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putInt("type", 134);
                                bundle.putInt("main_type", 3);
                                bundle.putInt("max",maxnum);
                                bundle.putInt("alarm_type", type);
                                if (SupportArea) {
                                    intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                }
                                else
                                    intent.setClass(DeviceActivity.this, AddDeviceActivity.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }).setNegativeButton(getString(R.string.cancel), null).show();
    }
    
	/**
	 * Shows the single or multi mode dialog for a light (133) or plug (132) and opens the add
	 * screen. Any other type returns before a dialog is built.
	 */
	private void ChooseMode(final int type,final int ways) {

        // Reset to false to match the first radio button, which is checked below. The OK handler
        // reads the field when pressed, not when the dialog is built.
        MultiMode = false;
		// 自定义一个对话框
		final AlertDialog.Builder dbuilder;
        String title = "";
        if (type == 132) {
            title = getString(R.string.plug_type_choose_title);
        }
        else if (type == 133) {
            title = getString(R.string.light_type_choose_title);
        }
        else
            return;
		View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.light_type_choose, null);
        // These buttons are kept in fields because onClickSingleButton and onClickMultiButton
        // uncheck them. Those handlers must fire only after this method has inflated the view, or
        // the fields are still null.
        radioButton_lighttype_choose1 = (RadioButton) view.findViewById(R.id.radioButton_lighttype_choose1);
        radioButton_lighttype_choose2 = (RadioButton) view.findViewById(R.id.radioButton_lighttype_choose2);
        radioButton_lighttype_choose1.setChecked(true);
        if (type == 133) {
            typeStr = getString(R.string.device_remote_light);
        }
        else if (type == 132) {
            typeStr = getString(R.string.device_remote_plug);
       }

		dbuilder = new AlertDialog.Builder(this);

        dbuilder.setTitle(getString(R.string.type_choose_desp1) + typeStr+ getString(R.string.type_choose_desp2));
		dbuilder.setView(view);
        // Not cancelable, so the dialog closes only through OK or Cancel. Cancel starts nothing.
        dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

                        int maxnum = 0;
                        //首先知道类型对应是否有多个
                        for (int i = 0; i < RemoteList.size(); i++) {
                            // type is 132 or 133 here, so only devices of the same kind are
                            // counted into "max".
                            if ((RemoteList.get(i).dev_type == type))
                                maxnum++;
                        }

                        Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("type", type);
						bundle.putInt("ways", ways);
                        bundle.putBoolean("MultiMode", MultiMode);
						bundle.putInt("max", maxnum);
                        bundle.putInt("factory_id",avc_factory);
                        bundle.putInt("main_type", 2);
                        if (SupportArea) {
                            intent.setClass(DeviceActivity.this, AreaListActivity.class);
                        }
                        else
                            intent.setClass(DeviceActivity.this, AddDeviceActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);

					}
				}).setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});

		dbuilder.show();
		
	}

	/**
	 * Together with onClickMultiButton, this keeps the two radio buttons exclusive by hand: each
	 * one unchecks the other and sets MultiMode to match.
	 */
	public void onClickSingleButton(View v) {

        radioButton_lighttype_choose2.setChecked(false);
        MultiMode = false;
	}

	public void onClickMultiButton(View v) {

        radioButton_lighttype_choose1.setChecked(false);
        MultiMode = true;
	}

	/**
	 * share_sn and share_type go into the shared count request; share_type starts at 3.
	 */
	private long share_sn;
	private int share_type = 3;
	
	/**
	 * Requests the shared count for share_sn. The handler is registered under its name once, the
	 * first time this runs, and reused on later calls.
	 */
	private void ShareCount() {

		if (getHandle("ShareCount") == null)
			pushHandle("ShareCount", getHandle());

		Packet pkt = Packet.clone("CmdDevSharedCount", getHandle("ShareCount"), ShareCountHandler);

		// When no packet could be cloned, nothing is sent and nothing is shown.
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("devSn", share_sn);
			sData.putInt("type", share_type);

			// A nonzero result means the send buffer could not be built. The user gets a toast and
			// the packet is not queued.
			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(DeviceActivity.this, getString(R.string.safe_fail_get_log));
			else
				rsThread.add(pkt);
		}	
	}
	
    private ArrayList<DsProtocol.AlarmLog> Logs = new ArrayList<DsProtocol.AlarmLog>();
    /**
     * The Logs parameter hides the field of the same name, so the list put into the request is the
     * caller's, not the field.
     */
    private void getSecurityLogInfo(int action,int start_time,int index,int want_num,ArrayList<DsProtocol.AlarmLog> Logs) {

        if(getHandle("getloglist") == null)
            pushHandle("getloglist", getHandle());

        Packet pkt = Packet.clone("CmdAlarmLog", getHandle("getloglist"), getLogListHandler);

        if (pkt != null) {
            sData = new Bundle();

            sData.putLong("masterSn", dispatchServer.serialNumber);
            sData.putInt("action", action);
            sData.putInt("query_start_time",start_time);
            sData.putInt("query_start_index",index);
            sData.putInt("query_want_num",want_num);
            sData.putSerializable("Logs", Logs);

            if (pkt.makeSendBuffer(sData) != 0)
                AlertToast.showAlert(DeviceActivity.this, getString(R.string.safe_fail_get_log));
            else
                rsThread.add(pkt);
        }
    }
    
    /**
     * Requests area configuration. Only action, area_id and item_num go into the request.
     */
    private void getAreaInfo(int action,int area_id,int item_num,DsProtocol.Scence scence) {

        if(getHandle("getAreaInfo") == null)
            pushHandle("getAreaInfo", getHandle());

        Packet pkt = Packet.clone("CmdAreaConfig", getHandle("getAreaInfo"), getAreaHandler, true, 10);

        if (pkt != null) {
            sData = new Bundle();

            sData.putInt("action", action);
            sData.putInt("area_id", area_id);
            sData.putInt("item_num", item_num);

            if (pkt.makeSendBuffer(sData) != 0)
                AlertToast.showAlert(DeviceActivity.this, getErrStr(pkt.getErrNo(),getString(R.string.info_getdataerr)));
            else
                rsThread.add(pkt);
        }
    }
    
    /**
     * Requests shared device info for the current server's serial number. It follows the same
     * pattern as the other requests: register the handler once, clone, build, then queue.
     */
    private void getSharedDevice(int action) {

        if(getHandle("getSharedDevice") == null)
            pushHandle("getSharedDevice", getHandle());

        Packet pkt = Packet.clone("CmdDevSharedInfo", getHandle("getSharedDevice"), getSharedDeviceHandler, true, 10);

        if (pkt != null) {
            sData = new Bundle();

            sData.putLong("devSn", dispatchServer.serialNumber);
            sData.putInt("action", action);

            if (pkt.makeSendBuffer(sData) != 0)
                AlertToast.showAlert(DeviceActivity.this, getString(R.string.info_getusrerr));
            else
                rsThread.add(pkt);
        }
    }

}
