package com.pridero.ehome;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.utils.MyUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceActivity extends SlaveListActivity
{	
	private GridView GridViewDevice;
	private List<Map<String, Object>> mDataDevice;
    private DeciceAdapter DeviceAdapter;
    private boolean hasForward = false;
    
    public final class ViewHolder 
	{
    	ImageCache.BitmapRefenceObject bmObj;
		TextView title;
		ImageView share;
		ImageView img;
		ImageView img_bk;
		ImageView status;
		View bar;
		GridView rf_lamp;
		View view_device;
	}
    
    private class DeciceAdapter extends BaseAdapter
	{
    	private Context context;
    	
		/**
		 * Attaches the tap handler to the row's bar. The handler reads mDataDevice by the captured
		 * position when the tap happens, not when the row was bound, so it opens whatever entry
		 * now sits at that index.
		 */
		private void addClickListener(ViewHolder holder, final int position)
		{
			holder.bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// Entries with "type" 1 must hold a SubDevice under "dev", and all others a
					// RemoteAttri. A missing "type" throws on unboxing.
					if ((Integer)mDataDevice.get(position).get("type") == 1)
					{	// IJ设备
						DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice)mDataDevice.get(position).get("dev");
						
						// A device page opens only for sub_type 280 or status 2. Any other device
						// goes to the status switch below, which leads to edit/bind screens, a
						// toast, or nothing.
						if (ij_dev.sub_type == 280
								|| ij_dev.status == 2) {
							bundle.putLong("sn", ij_dev.sn);
							bundle.putString("name", ij_dev.name);
							bundle.putInt("moduleid", ij_dev.module_id);
							bundle.putInt("flag", ij_dev.flag);
						    switch (ij_dev.sub_type)
						    {
						    	case 3:		// 摄像头
						    		bundle.putInt("moduleid", ij_dev.module_id);
						    		bundle.putBoolean("noCameraProbe", noCameraProbe);
						    		intent.putExtras(bundle);
					            	intent.setClass(context, VideoActivity.class);
					            	startActivity(intent);
					            	break;
								case 1:
				                    intent.putExtras(bundle);
				                    // The gateway matching the dispatch server's own serial number
				                    // opens its info page. Other type 1 devices open their device
				                    // list.
				                    if (ij_dev.sn == dispatchServer.serialNumber) {
				                        intent.setClass(context, GatewayInfoActivity.class);
				                    } else {
				                        intent.setClass(context, Device001EListActivity.class);
				                    }
				                    startActivity(intent);
				                    break;
						    	case 201:
					            	bundle.putBoolean("noCameraProbe", noCameraProbe);
					            	intent.putExtras(bundle);
					            	intent.setClass(context, VideoActivity.class);
					            	startActivity(intent);
					            	break;
			            		case 0:
				        			intent.putExtras(bundle);
									intent.setClass(context, GatewayInfoActivity.class);
									startActivity(intent);
			        				break;
		        				case 6:
		        					intent.putExtras(bundle);
		        					intent.setClass(context, GatewayInfoActivity.class);
        							startActivity(intent);
		        					break;
		        				case 8:
		        					intent.putExtras(bundle);
		        					if (ij_dev.module_id == 0)//只有转发器，跳转网关页面
		        						intent.setClass(context, GatewayInfoActivity.class);
		        					else	// 具有插座
		        						intent.setClass(context, PlugActivity.class);
		        					
		        					startActivity(intent);
		        					break;
		        				case 9:
		        					intent.putExtras(bundle);
		        					intent.setClass(context, GatewayInfoActivity.class);
		        					startActivity(intent);
					        		break;		
						    	case 202:// 插座
						    		intent.putExtras(bundle);
						    		intent.setClass(context, PlugActivity.class);
                			    	startActivity(intent);
			        				break;
		        				case 203:// 早教机
		        					bundle.putInt("method", -1879048191);
		        					bundle.putBoolean("isHaveGnet", true);
		        					intent.putExtras(bundle);
			                    	intent.setClass(context, EducationListActivity.class);
			                    	startActivity(intent);
		        					break;
	        					case 204:// 血压计
	        						bundle.putBoolean("isHaveBelter", true);
	        						bundle.putBoolean("firstpageIn", true);//第一次进入列表界面
	        						intent.putExtras(bundle);
					              	intent.setClass(context, HealthListActivity.class);
					              	startActivity(intent);
									break;
						    	case 214:
	                                bundle.putBoolean("LearnPage", false);
	                                intent.putExtras(bundle);
	                                intent.setClass(context, DeviceInfraredTVActivity.class);
	                                startActivity(intent);
	                                break;
						    	default:
			                    	break;
						    }
						} else {
							switch (ij_dev.status)
							{
								case 0: //已绑定, 传出的是修改或更换绑定
									Bundle bundle_unbind=new Bundle();
									bundle_unbind.putLong("sn", ij_dev.sn);
									// The name comes from the row's displayed title rather than
									// ij_dev.name, so the edit screen starts with the text shown
									// in the grid.
									bundle_unbind.putString("name", holder.title.getText().toString());
									bundle_unbind.putInt("devtype", ij_dev.sub_type);
									bundle_unbind.putInt("status", ij_dev.status);
									bundle_unbind.putInt("Exflag", ij_dev.Exflag);
									boolean itv_support = false;
									int flag = 0;
									// The loop trusts module_count, not modules.size(). It needs
									// module_count <= modules.size(), or get(i) throws. If several
									// modules have id 200, the flag of the last one wins.
									for (int i = 0; i < ij_dev.module_count; i++) {
										if (ij_dev.modules.get(i).id == 200) {
											itv_support = true;
											flag = ij_dev.modules.get(i).flag;
									    }
									}
									bundle_unbind.putBoolean("itv", itv_support);
									bundle_unbind.putInt("flag", flag);
									Intent intent_unbind=new Intent();
									intent_unbind.setClass(DeviceActivity.this, DeviceEditActivity.class);
									intent_unbind.putExtras(bundle_unbind);
									startActivity(intent_unbind);
									break;
								case 1:
									Bundle bundle_binding=new Bundle();
									bundle_binding.putLong("sn", ij_dev.sn);
									bundle_binding.putString("name", holder.title.getText().toString());
									bundle_binding.putInt("devtype", ij_dev.sub_type);
									bundle_binding.putInt("status", ij_dev.status);
									bundle_binding.putInt("Exflag", ij_dev.Exflag);
									bundle_binding.putBoolean("itv", false);
									bundle_binding.putInt("flag", 0);
									Intent intent_binding = new Intent();
									intent_binding.setClass(DeviceActivity.this, DeviceEditActivity.class);
									intent_binding.putExtras(bundle_binding);
									startActivity(intent_binding);
									break;
								case 3:
									AlertToast.showAlert(DeviceActivity.this, getString(R.string.info_bind_offline));
									break;
								default:
									break;
							
							}
						}
					} else {	// 透传设备
						DsProtocol.RemoteAttri remote_dev = (DsProtocol.RemoteAttri)mDataDevice.get(position).get("dev");
						// the RF light toggle is exempt from the double-click guard
						if (MyUtils.isFastDoubleClick() && remote_dev.dev_type != 0x96)
							return;
						
						bundle.putLong("masterSn", dispatchServer.serialNumber);
						bundle.putLong("bind_sn", remote_dev.bind_sn);// 绑定序列号
						bundle.putString("name", remote_dev.name);// 设备名称
						bundle.putInt("local_id", remote_dev.local_id);// 本地ID
						bundle.putInt("ir_id", remote_dev.ir_id);// 红外遥控器号
						bundle.putInt("factory_id", remote_dev.factory_id);// 厂商号
						bundle.putInt("ability", remote_dev.ability);// 设备能力
						bundle.putInt("area_id", remote_dev.area_id);// AD_ID
						bundle.putInt("time_stamp_id", remote_dev.time_stamp_id);
						bundle.putInt("ir_addr", remote_dev.ir_addr);
						bundle.putInt("alarm_flag", remote_dev.alarm_flag);// 报警状态
						bundle.putInt("type", remote_dev.dev_type);// 设备类型
						// The state list is flattened into an id-to-value map. If a state_id
						// repeats, the later value overwrites the earlier one.
						Map<Integer, Integer> state = new HashMap<Integer, Integer>();
						for (int i = 0; i < remote_dev.States.size(); i++) {
							state.put(remote_dev.States.get(i).state_id, remote_dev.States.get(i).state_value);
						}
						bundle.putSerializable("state", (Serializable)state);// 设备状态
						switch (remote_dev.dev_type)
						{
							case 1: // 红外
							case 2:		// 红外
								// Bit 0x02 of ability selects the cloud-library screen. Without
								// it, the user picks a manufacturer first.
								if ((remote_dev.ability & 0x02) != 0) {	// 云库控件
									intent.putExtras(bundle);
									intent.setClass(context, DeviceInfraredTVActivity.class);
									startActivity(intent);
								} else {	// 本地控件
									// These overwrite local_id with the same value and add
									// device_name, which only the manufacturer-selection path
									// receives.
									bundle.putInt("local_id", remote_dev.local_id);
									bundle.putString("device_name", remote_dev.name);
									intent.setClass(DeviceActivity.this, SelectManufacturerActivity.class);
									intent.putExtras(bundle);
									startActivity(intent);
								}
								break;
							case 3:
								if ((remote_dev.ability & 0x02) != 0) {
									intent.putExtras(bundle);
									intent.setClass(context, DeviceInfraredAir1Activity.class);
									startActivity(intent);
								} else {
									bundle.putInt("local_id", remote_dev.local_id);
									bundle.putString("device_name", remote_dev.name);
									intent.setClass(DeviceActivity.this, SelectManufacturerActivity.class);
									intent.putExtras(bundle);
									startActivity(intent);
								}
								break;
							case 10:
								intent.setClass(context, DeviceInfraredTV2Activity.class);
								intent.putExtras(bundle);
								startActivity(intent);
								break;
							case 11:
								intent.setClass(context, DeviceInfraredTVBoxActivity.class);
								intent.putExtras(bundle);
								startActivity(intent);
								break;
							case 12:
				    			intent.setClass(DeviceActivity.this, DeviceInfraredAir2Activity.class);
				    			intent.putExtras(bundle);
			        			startActivity(intent);
								break;
							case 13:
								intent.setClass(context, DeviceDIY2ControlActivity.class);
								intent.putExtras(bundle);
								startActivity(intent);
								break;
							case 129: // 485 curtain
				                intent.putExtras(bundle);
				    			intent.setClass(context, DeviceCurtainControlActivity.class);
								startActivity(intent);
				    			break;
							case 132: // 485 socket
								intent.putExtras(bundle);
			    				intent.setClass(context, DevicePlugControlActivity.class);
								startActivity(intent);
								break;
							case 0x85:
								intent.putExtras(bundle);
			    				intent.setClass(context, DeviceLightControlActivity.class);
			        	    	startActivity(intent);
			        	    	break;
							case 0x86:
								intent.putExtras(bundle);
			    				intent.setClass(context, DeviceSecurityActivity.class);
			        	    	startActivity(intent);
			        	    	break;
							case 135:
								intent.putExtras(bundle);
			    				intent.setClass(context, DeviceDIY2ControlActivity.class);
			        	    	startActivity(intent);
			        	    	break;
							case 136:
								intent.putExtras(bundle);
			    				intent.setClass(context, DeviceDIY2ControlActivity.class);
			        	    	startActivity(intent);
			        	    	break;
							case 0x96: // rf light
								int isOn;
				                ArrayList<DsProtocol.RemoteState> RemoteState1;
				                DsProtocol.RemoteState Attri1;
				                int img_ret = 0;
				                int on_off = 0;
				                int key_id = 1;
				                
    		                	RemoteState1 = new ArrayList<DsProtocol.RemoteState>();
								// RF light entries must carry an Integer "isOn", or unboxing
								// throws. The value toggles 0 to 1 and 1 to 0. Any other value
								// leaves img_ret 0 and on_off 0, so the light is sent "off" and
								// the row image is set to 0.
								isOn = (Integer)mDataDevice.get(position).get("isOn");
								if (isOn == 0) {
	    		                	img_ret = R.drawable.device_rf_light_on;
	    		                	on_off = 1;// 打开
    		                    } else if (isOn == 1) {
	    		                	img_ret = R.drawable.device_rf_light_off;
	    		                	on_off = 0;// 关闭
    		                    }
								// The command carries state id 11 with the new on/off value and
								// always uses key_id 1.
								Attri1 = proto.newRemoteState(11, on_off);
								RemoteState1.add(Attri1);
								RFControlClick(remote_dev.local_id, key_id, RemoteState1);
								
								// Only the first RemoteList entry with this local_id is touched,
								// and only its first state with id 12. If no such state exists,
								// RemoteList is left unchanged.
								for (int i = 0; i < RemoteList.size(); i++) {
									DsProtocol.RemoteAttri Rdev = RemoteList.get(i);
									if (Rdev.local_id == remote_dev.local_id) {
										for (int j = 0; j < Rdev.States.size(); j++) {
											DsProtocol.RemoteState Attri = Rdev.States.get(j);
											if (Attri.state_id == 12) {
												Attri.state_value = on_off;// 修改设备状态
												break;
											}
										}
										break;
									}
								}
								
			        			// Image and isOn in the row map are updated right after the
			        			// command is queued. A failed send still flips the icon.
			        			mDataDevice.get(position).put("img", img_ret);
			        			mDataDevice.get(position).put("isOn", on_off);
			        			DeviceAdapter.notifyDataSetChanged();
			        			GridViewDevice.setScrollingCacheEnabled(true);
			        			break;
							case 152: // 射频窗帘
								intent.putExtras(bundle);
								intent.setClass(context, DeviceRFCurtainControlActivity.class);
								startActivity(intent);
								break;
							case 153: // 射频报警
		        		        bundle.putBoolean("is_rf_alaram", true);
		        		        intent.putExtras(bundle);
		        		        intent.setClass(context, DeviceSecurityActivity.class);
		        		        startActivity(intent);
								break;
							case 254:
								intent.putExtras(bundle);
		        	    		// In effect, factory_id 1 to 4 choose a dedicated screen and every
		        	    		// other case ends at DeviceDIYControlActivity. For example,
		        	    		// hasForward true with factory_id 0 falls to the inner else.
		        	    		if (hasForward || remote_dev.factory_id != 0) {
			        	    		if (remote_dev.factory_id == 1) {
			    	    				intent.setClass(context, DeviceInfraredTV2Activity.class);	// 视频点播select
			    	    			} else if (remote_dev.factory_id == 2) {
			    	    				intent.setClass(context, DeviceInfraredTVBoxActivity.class);	// video box
			    	    			} else if (remote_dev.factory_id == 3) {	// air condition
			    	    				intent.setClass(context, DeviceInfraredAir2Activity.class);
			    	    			} else if (remote_dev.factory_id == 4) {
			        						intent.setClass(context, DeviceDIY2ControlActivity.class);
			        	    			} else {
			        						intent.setClass(context, DeviceDIYControlActivity.class);
			        	    			}
			        	    			startActivity(intent);
		        	    		} else {
		        	    			intent.setClass(context, DeviceDIYControlActivity.class);
		        	    			startActivity(intent);
		        	    		}
								break;
							default:
								break;
						}
					}
				}
			});
		}
		
        /**
         * Sends one remote-control packet for an RF device. The "RemoteCtrl" handle is created on
         * first use and reused afterwards, so all such commands share one handle and
         * RemoteCtrlHandler.
         */
        protected void RFControlClick(int local_id, int key_id, ArrayList<DsProtocol.RemoteState> RemoteState)
        {
        	if (getHandle("RemoteCtrl") == null) {
				int iHandle = getHandle();
				pushHandle("RemoteCtrl", iHandle);
			}
        	
			// Packet.clone may return null, in which case nothing is sent and no message is shown.
			Packet pkt = Packet.clone("CmdRemoteCtrl", getHandle("RemoteCtrl"), RemoteCtrlHandler);
			
			if (pkt != null) {
				// sData is a shared field and is replaced on every call. repeat 0 is passed with
				// each command.
				sData = new Bundle();
				sData.putInt("local_id", local_id);
				sData.putInt("key_id", key_id);
				sData.putInt("repeat", 0);
				sData.putSerializable("RemoteState", RemoteState);
				// A nonzero result from makeSendBuffer means the buffer could not be built. The
				// packet is then not queued, and the error number is shown with a fallback text.
				if (pkt.makeSendBuffer(sData) != 0) {
					AlertToast.showAlert(DeviceActivity.this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
				} else {
					rsThread.add(pkt);
				}
			}
        }

	}

}
