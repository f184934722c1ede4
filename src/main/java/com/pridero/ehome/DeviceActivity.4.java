package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceActivity extends SlaveListActivity {
	private List<Map<String, Object>> mDataDevice;
	private List<DsProtocol.PublicDevice> SharedDevice = new ArrayList<DsProtocol.PublicDevice>();
	private DeciceAdapter DeviceAdapter;


	/**
	 * Caches the row's child views. bmObj is the cache reference for a camera bitmap this row
	 * currently shows.
	 */
	public final class ViewHolder {

		View view_device;
		ImageView img;
		ImageView img_bk;
		TextView title;
		GridView rf_lamp;
		ImageView status;
		ImageView share;
		ImageCache.BitmapRefenceObject bmObj;
		View bar;
	}

	private class DeciceAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context context;

		public DeciceAdapter(Context context) {
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mDataDevice.size();

		}

		public Object getItem(int position) {
			return mDataDevice.get(position);

		}

		public long getItemId(int position) {
			return position;

		}

		/**
		 * Only failures are reported, as a toast. A successful reply does nothing here.
		 */
		protected Handler RemoteCtrlHandler = new MyActivity.MyHandler() {
			@Override
			public void handleMessage(Message msg) {
				if (getError(msg) != 0) {
					AlertToast.showAlert(DeviceActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)));
				}
			}
		};

		/**
		 * Each row is driven by its map entry: "img", "title", "click", "type", "dev", "status"
		 * and "isReporter".
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder = null;

			if (convertView == null) {

				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.menustyle, null);
				holder.view_device = convertView
						.findViewById(R.id.RelativeLayout_menustyle_img);
				holder.img = (ImageView) convertView
						.findViewById(R.id.imageView_menustyle_img);
				holder.img_bk = (ImageView) convertView
						.findViewById(R.id.imageView_menustyle_bk);

				/* 加载设备标题 */
				holder.title = (TextView) convertView
						.findViewById(R.id.textView_menustyle_img);
				holder.status = (ImageView) convertView
						.findViewById(R.id.imageView_menustyle_status);

				holder.bar = convertView
						.findViewById(R.id.RelativeLayout_menustyle_img);

				holder.share = (ImageView) convertView
						.findViewById(R.id.imageView_menustyle_shared);
				holder.rf_lamp = (GridView) convertView
						.findViewById(R.id.GridView_menustyle_ways);
				holder.bmObj = null;
				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			// Views are recycled, so the share badge is reset here. It is shown again only by the
			// shared-list match or the isReporter flag below.
			holder.share.setVisibility(View.GONE);

			// Rows without "img" show only the title. They still get the row's own click listener
			// and the long-click handling.
			if (mDataDevice.get(position).get("img") == null) {
				holder.img.setVisibility(View.GONE);
				holder.rf_lamp.setVisibility(View.GONE);
				holder.img_bk.setVisibility(View.GONE);
				holder.title.setText((String) mDataDevice.get(position).get(
						"title"));
				holder.bar
						.setOnClickListener((View.OnClickListener) mDataDevice.get(
								position).get("click"));
			
				addLongClickListener(holder,position);

			} else {
				if ((Integer) mDataDevice.get(position).get("img") == R.drawable.qrcode) {

					holder.img.setVisibility(View.VISIBLE);
					holder.rf_lamp.setVisibility(View.GONE);
					holder.img_bk.setVisibility(View.GONE);

					holder.img.setImageResource(R.drawable.qrcode);

					holder.title.setText((String) mDataDevice.get(position)
							.get("title"));
					holder.bar
							.setOnClickListener((View.OnClickListener) mDataDevice
									.get(position).get("click"));
					addLongClickListener(holder, position);
				} else {

					holder.img.setVisibility(View.VISIBLE);
					holder.img_bk.setVisibility(View.VISIBLE);
					holder.title.setVisibility(View.VISIBLE);

					if (mDataDevice.get(position).get("img") != null)
						holder.img.setImageResource((Integer) mDataDevice.get(
								position).get("img"));
					else
						holder.img
								.setImageResource(R.drawable.device_electric_light);

						holder.title.setText((String) mDataDevice.get(
								position).get("title"));

					
								addClickListener(holder,position);
							
								addLongClickListener(holder,position);
							
				

				}

			}
			
			
			
			/** 设备在共享列表中时，显示共享标签 */
			if(!isPublic){
				if(SharedDevice != null){
					// Rows of type 1 hold a SubDevice under "dev". Other rows with a status hold a
					// RemoteAttri, so a mismatched entry fails the cast.
					if((Integer)mDataDevice.get(position).get("type") == 1){
						DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get(
								"dev");
						for (int i = 0; i < SharedDevice.size(); i++) {
							if(SharedDevice.get(i).sn == ij_dev.sn){
								// A serial match alone is not enough. The badge needs sub_type 3
								// or 8, or module_id 0.
								if(ij_dev.sub_type == 3 || ij_dev.sub_type == 8 || ij_dev.module_id == 0){
									holder.share.setVisibility(View.VISIBLE);
									break;
								}
							}
						}
					}
				}	
			}

			
			Boolean need_release_bmpobj = true;

			if (mDataDevice.get(position).get("status") != null) {
				/* online-ij,offline-ij */
				if((Integer)mDataDevice.get(position).get("type") == 1)
				{					
					DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get(
							"dev");
					holder.status.setImageResource((Integer) mDataDevice.get(position)
							.get("status"));
					// For status 1 with a nonzero Exflag, the binding-error badge replaces the
					// status image set just above.
					if(ij_dev.status == 1 && ij_dev.Exflag != 0){
						holder.status.setImageResource(R.drawable.device_binding_error);
					}					
					//摄像头图片处理
					if((ij_dev.sub_type == 3 || ij_dev.sub_type==201)&&(ij_dev.status == 3 || ij_dev.status ==2)){
						// Camera rows keep their bitmap reference. If the recycled row held the
						// bitmap of a different serial number, that reference is released before
						// another is taken.
						ImageCache mImageCache = ImageCache.createCache(); 
						need_release_bmpobj = false;
						//不同的设备，需要将原来的释放					
						if(holder.bmObj != null && !mImageCache.isSameBitmapObj(ij_dev.sn+"", holder.bmObj)){
							mImageCache.releaseBitmapFromMem(holder.bmObj);
							holder.bmObj = null;
						}
						
						// The cache is keyed by the serial number as a decimal string. Only on a
						// cache miss is the image read from storage.
						if(holder.bmObj == null){
							ImageCache.BitmapRefenceObject refObj = mImageCache.getBitmapFromMem(ij_dev.sn+"");
							if(refObj != null){
								//在同一个设备里，则不需要做其他动作，
								holder.bmObj = refObj;
								holder.img.setImageBitmap(holder.bmObj.bitmap);
							}else{
								//在内存里没有的话，尝试从本地读取图片，并放到内存里。
								Bitmap bitmap_local = SetCameraImg(dispatchServer.serialNumber, ij_dev.sn, ij_dev.sub_type);
								if(bitmap_local == null){
									holder.img.setImageResource(getDeviceImg(ij_dev.sub_type,ij_dev.isNew007));
								}else{
									// Stored images are scaled to 170x170 before caching, so every
									// cached camera bitmap has the same size whatever the source.
									bitmap_local = Bitmap.createScaledBitmap(bitmap_local, 170, 170, true);
									// If the cache refuses the bitmap, the row falls back to the
									// type icon and holds no reference.
									if(mImageCache.addBitmapToCache(ij_dev.sn+"", bitmap_local) == null){
										holder.img.setImageResource(getDeviceImg(ij_dev.sub_type,ij_dev.isNew007));
									}else{
										refObj = mImageCache.getBitmapFromMem(ij_dev.sn+"");
										holder.bmObj = refObj;
										holder.img.setImageBitmap(holder.bmObj.bitmap);									
									}
								}								
							}
						} else{
							holder.img.setImageBitmap(holder.bmObj.bitmap);					
						}						
						
					}else{
						holder.img.setImageResource(getDeviceImg(ij_dev.sub_type,ij_dev.isNew007));
					}
					
					holder.status.setVisibility(View.VISIBLE);
					
				} else {
					// 对于无线开关，需要隐藏在线/离线勾勾
					DsProtocol.RemoteAttri remote_dev = (DsProtocol.RemoteAttri) mDataDevice
							.get(position).get("dev");
					if (remote_dev.dev_type == 153
							|| remote_dev.dev_type == 152
							|| remote_dev.dev_type == 150) {
						holder.status.setVisibility(View.GONE);
					} else {

						holder.status
								.setImageResource((Integer) mDataDevice.get(
										position).get("status"));
						holder.status.setVisibility(View.VISIBLE);
					}

				}
			}else{
				//没有状态时，设置默认图片并隐藏状态图标
				if((Integer)mDataDevice.get(position).get("img") != null){
					holder.img.setImageResource((Integer) mDataDevice.get(
							position).get("img"));
				}
				holder.status
								.setVisibility(View.GONE);
				
			}

			if (mDataDevice.get(position).get("isReporter") != null) {

				if ((Boolean) mDataDevice.get(position).get("isReporter")) {
					holder.share.setVisibility(View.VISIBLE);
				}
			}
			
			// Releases the cached camera bitmap this row held when the row no longer shows a live
			// camera image. The flag is cleared only on the camera path, so the bitmap reference
			// is never kept by a row that displays a resource icon.
			if(need_release_bmpobj == true && holder.bmObj != null){
				ImageCache mImageCache = ImageCache.createCache(); 
				mImageCache.releaseBitmapFromMem(holder.bmObj);
				holder.bmObj = null;
				need_release_bmpobj = false;
				
			}

			return convertView;
		}

	}
	
	private void showPushDialogCount(int count){
		// Every "1" in the message text is replaced by the count, so a count of 7 turns "1" into
		// "7".
		new AlertDialog.Builder(DeviceActivity.this).setCancelable(false).setTitle(getString(R.string.safe_noread_count))
				.setMessage(getString(R.string.safe_noread_count_desp).replace("1", count+""))
				.setCancelable(false)
				.setPositiveButton(R.string.ok_latelyrecord,null)
				.setNegativeButton(getString(R.string.safe_to_detail),new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setClass(DeviceActivity.this, SecurityLogActivity.class);
						DeviceActivity.this.startActivity(intent);						
					}
				}).show();
	}
		
	private void StartReboot(final long dev_sn){
		new AlertDialog.Builder(this).setTitle(R.string.prompt_latelyrecord)
		.setMessage(this.getString(R.string.sure_to_reboot))
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Packet pkt = null;
				// One handle is stored under "getreboot" and reused for every later reboot
				// request.
				if (getHandle("getreboot") == null) {
					pushHandle("getreboot", getHandle());
				}
				pkt = Packet.clone("CmdDevReboot",
						getHandle("getreboot").intValue(), getRebootHandler);
				if (pkt != null) {
					sData = new Bundle();

					sData.putLong("sn", dev_sn);
					sData.putInt("version", 0);
					sData.putInt("flag", 0);
					// A nonzero result means the packet could not be built. The error is shown and
					// nothing is queued.
					if (pkt.makeSendBuffer(sData) != 0) {
						AlertToast.showAlert(
								DeviceActivity.this,
								getErrStr(pkt.getErrNo(),
										getString(R.string.info_getusrerr)));
					} else {
						rsThread.add(pkt);
					}

				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).show();
	}
	
	private Bitmap SetCameraImg(long master_serialNumber,long slave_serialNumber,int devtype) {
		Bitmap bm =null;
		String filePath = "ihome/camera_last_img/";
		// Returns null when no image name is recorded for this master/slave pair or the file
		// cannot be read.
		String filename = sqlite.get_camera_img(context, master_serialNumber, slave_serialNumber);
		if(filename!=null){
			FileHelper fileHelper = new FileHelper(DeviceActivity.this);
			filePath += filename;
			// The bytes read here only decide whether to decode. The bitmap itself is decoded
			// again from the full SD path.
			byte[] data = fileHelper.readSDFile(filePath);
			if(data!=null){
				BitmapFactory.Options opts = new BitmapFactory.Options();					
				// Decodes at half width and height, so a 640x480 file becomes 320x240, a quarter
				// of the pixels.
				opts.inSampleSize = 2;
				bm = BitmapFactory.decodeFile(
					fileHelper.getSDPATH() + "/"	+ filePath, opts);				
			}			
		}
		return bm;
	}	
	
	private void showChangeRemoteName(final DsProtocol.RemoteAttri remote_dev,final int position){
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.changenick, null);
		TextView text = (TextView) layout.findViewById(R.id.text_device_chgnick);
		final EditText edt_nickname = (EditText) layout.findViewById(R.id.edt_device_nickname);
		edt_nickname.addTextChangedListener(new DeviceNameTextWatcher());
		edt_nickname.setFilters(new InputFilter[]{ new EditTextEnterFilter(getBaseContext(), edt_nickname.getText().toString())}); 
		text.setText(getString(R.string.changenick_input_title));
		edt_nickname.setText(remote_dev.name);
		edt_nickname.setSelection(edt_nickname.getText().length());
		
			AlertDialog.Builder dbuilder = new AlertDialog.Builder(DeviceActivity.this);
			dbuilder.setView(layout);

			dbuilder.setCancelable(false);

			dbuilder.setPositiveButton(getString(R.string.modify),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							String newName = edt_nickname.getText().toString();
							
							//名称不能为空
							if(newName.equals("")){
								AlertToast.showAlert(DeviceActivity.this,getString(R.string.device_no_name));
							}else if(newName.equals(remote_dev.name)){
								AlertToast.showAlert(DeviceActivity.this,getString(R.string.info_samenick));
							}else if(newName.replaceAll(" ","").length() == 12 && newName.replaceAll(" ","").matches("[0-9]+")){
								AlertToast.showAlert(DeviceActivity.this,getString(R.string.info_illegal_nick));
							}else{
								// The name is changed on the shared RemoteAttri before
								// RemoteConfig is called. The list title is updated right away,
								// without waiting for a reply.
								remote_dev.name= edt_nickname.getText().toString();
								RemoteConfig(2, remote_dev);
								mDataDevice.get(position).put("title", edt_nickname.getText().toString());
								DeviceAdapter.notifyDataSetChanged();
							}
							
						}
					});

			dbuilder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
		
			dbuilder.show();

	}	
}
