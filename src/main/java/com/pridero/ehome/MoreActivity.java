/*
 * Shows a grid of account actions: rename, change password, an about page, an optional
 * phone-binding entry and deactivation. Each grid entry is a map of icon, title and click
 * listener, which MoreAdapter binds to a reused row view. The rename and password dialogs check
 * the input, then build a Packet whose handle is kept under a string key and pass it to
 * rsThread.add. The reply arrives on a matching Handler, which updates the nickname field, the
 * values kept in gcfg and the saved user row. The flag noCameraProbe chooses between storing the
 * password as typed and storing a lowercase MD5 hex that is also reported over HTTP.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.pridero.ehome.net.http.HttpPacket;
import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.utils.MyCrypt;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uses fields not declared here, such as gcfg, sqlite, rsThread, dispatchServer, noCameraProbe and
 * myStop, so it depends on state set up by SlaveListActivity.
 */
public class MoreActivity extends SlaveListActivity {
	private GridView GridViewMore;
	private MoreAdapter MoreAdapter;
	/**
	 * One map per grid cell with the keys img (a drawable id), title (a string) and barclick (an
	 * OnClickListener). The order of the list is the order on screen.
	 */
	private List<Map<String, Object>> mDataMore;
	private TextView text_title;
	/**
	 * Read from gcfg in onCreate. Keys 8 and 9 decide whether the phone-binding entry appears and
	 * which screen it opens.
	 */
	private HashMap<Integer, String> verValues;

	/**
	 * Reassigned each time the password dialog opens. passwordChangeHandler reads edt_newpasswd
	 * when the reply arrives, so it sees the text of the most recently shown dialog.
	 */
	private EditText edt_oldpasswd;
	private EditText edt_newpasswd;
	private EditText edt_confirmpasswd;

	/**
	 * Filled by getNicknameHandler. nickname prefills the rename dialog and blocks an unchanged
	 * submit, and sEmail is sent back unchanged with each rename.
	 */
	private String nickname = "";
	/**
	 * Set when the rename dialog is confirmed and read again by nicknameChangeHandler, which
	 * applies it only after the server accepts it.
	 */
	private String newName = "";
	private String sEmail = "";
	private boolean Value = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle);
		Intent intent = getIntent();
		Bundle params = intent.getExtras();
		if (params != null) {
			// Defaults to false when the extra is absent. True selects the MD5 password path in
			// both the dialog and the handlers.
			noCameraProbe = params.getBoolean("noCameraProbe", false);
		}
		// Must run before initMoreData, which fills mDataMore and notifies the adapter created
		// here.
		getViews();
		// Must be assigned before initMoreData, which reads it when DsProtocol.IS_PHONE_BIND is
		// set.
		verValues = (HashMap<Integer, String>) gcfg.get("vervalues");
		initMoreData();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Refreshes nickname and email each time the screen becomes visible, not only on creation.
		getNickname();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void getViews() {
		GridViewMore = (GridView) findViewById(R.id.GridView_pagestyle_list);
		mDataMore = new ArrayList<Map<String, Object>>();
		MoreAdapter = new MoreAdapter(this);
		GridViewMore.setAdapter(MoreAdapter);

		text_title = (TextView) findViewById(R.id.TextView_pagestyle_title);
		text_title.setText(getString(R.string.menustyle_name_more));
	}

	private void initMoreData() {
		// Clearing first keeps a repeated call from duplicating entries.
		this.mDataMore.clear();

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("img", R.drawable.user_modifyname);
		map.put("title", getString(R.string.user_modify_name));
		map.put("barclick", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog opens only when checkLoginType returns true; otherwise the tap does
				// nothing here.
				if (checkLoginType()) {
					showChangeNicknameDialog((View) null);
				}
			}
		});
		this.mDataMore.add(map);

		map = new HashMap<String, Object>();
		map.put("img", R.drawable.user_modifypwd);
		map.put("title", getString(R.string.user_modify_pwd));
		map.put("barclick", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkLoginType()) {
					showChangePasswordDialog((View) null);
				}
			}
		});
		this.mDataMore.add(map);

		map = new HashMap<String, Object>();
		map.put("img", R.drawable.more_about);
		map.put("title", getString(R.string.more_about));
		map.put("barclick", new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(MoreActivity.this, AboutPageActivity.class);
				MoreActivity.this.startActivity(intent);
			}
		});
		this.mDataMore.add(map);

		// The bind entry is added only when phone binding is on and key 9 is present and not "3".
		// For example, key 9 = "1" adds it and "3" leaves it out.
		if (DsProtocol.IS_PHONE_BIND && verValues.get(9) != null) {
			if (!verValues.get(9).equals("3")) {
				
				map = new HashMap<String, Object>();
				map.put("img", R.drawable.more_bind_phone);
				map.put("title", getString(R.string.bind_phone));
				map.put("barclick", new View.OnClickListener() {
					public void onClick(View v) {

						// Key 8 picks the target: if it is missing, a not-supported toast is
						// shown; "1" opens NoBindPhoneActivity, "2" opens BindTabHost and "3"
						// opens UnBindPhoneActivity. Any other value does nothing.
						if (verValues.get(8) == null) {
							AlertToast.showAlert(
									MoreActivity.this,
									getString(R.string.nonsupport_bind_phone));
							return;
						} else if (verValues.get(8).equals("1")) {

							Intent intent = new Intent();
							intent.setClass(MoreActivity.this,
									NoBindPhoneActivity.class);
							MoreActivity.this.startActivity(intent);

						} else if (verValues.get(8).equals("2")) {
							Intent intent = new Intent();
							intent.setClass(MoreActivity.this,
									BindTabHost.class);
							MoreActivity.this.startActivity(intent);
						} else if (verValues.get(8).equals("3")) {

							Intent intent = new Intent();
							intent.setClass(MoreActivity.this,
									UnBindPhoneActivity.class);
							MoreActivity.this.startActivity(intent);
						}

						return;
					}
				});
				this.mDataMore.add(map);
			}
		}

		map = new HashMap<String, Object>();
		map.put("img", R.drawable.user_deactivate);
		map.put("title", getString(R.string.user_modify_deactivate));
		map.put("barclick", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only records the request in gcfg and myStop and closes the screen. No packet is
				// sent from this listener.
				gcfg.put("deactivate", "true");
				myStop = true;
				finish();
			}
		});
		this.mDataMore.add(map);
		// Redraws the grid once the list is complete.
		MoreAdapter.notifyDataSetChanged();
	}

	/**
	 * Runs on the ChangePassword reply. On error it shows a toast built from errNo. On success it
	 * skips an unchanged password. It then either stores the plain password, plus an encrypted
	 * copy in the remembered user row, or stores a lowercase MD5 hex and reports it through
	 * UserNewbindDevice.
	 */
	private Handler passwordChangeHandler = new MyHandler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(
						MoreActivity.this,
						getErrStr(errNo,
								getString(R.string.info_chgpwderr)));
			} else {
				String newpwd = edt_newpasswd.getText().toString();
				// With no stored password the handler returns silently, so no success toast is
				// shown.
				if (gcfg.getString("pwd") == null) {
					return;
				}

				String oldpwd = gcfg.getString("pwd");
				// The server has already accepted the change. An identical password only gives a
				// toast and leaves the stored values as they were.
				if (newpwd.equals(oldpwd)) {
					AlertToast.showAlert(MoreActivity.this,
							getString(R.string.info_samechg));
					return;
				}
				if (!noCameraProbe) {
					gcfg.put("pwd", newpwd);
					DsProtocol.User current_user = sqlite.get_curuser(MoreActivity.this);
					// Only a user who chose to remember the password gets the encrypted copy
					// saved. The encryption is keyed on the device serial number.
					if (current_user.remembpwd) {
						current_user.password = MyCrypt.encrypt_passwd(dispatchServer.serialNumber,newpwd);
						sqlite.update_user(MoreActivity.this,current_user);
					}
				} else {
					byte[] pwd_md5 = null;
					try {
						// Hashes the UTF-8 bytes with spaces removed, so "ab c" and "abc" give the
						// same hash.
						pwd_md5 = MyCrypt.encodeByMd5(
								newpwd.replaceAll(" ",
										"").getBytes(
										"UTF-8"),
								newpwd.getBytes("UTF-8").length);
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					UserNewbindDevice(
							dispatchServer.serialNumber,
							MyCrypt.byte2hex(pwd_md5));
					// Stored lowercased because the dialog's old-password check also lowercases
					// its hash before comparing.
					gcfg.put("pwd", MyCrypt.byte2hex(pwd_md5).toLowerCase());
				}

				AlertToast.showAlert(MoreActivity.this,
						getString(R.string.info_chgok));
				
			}
		}
	};

	/**
	 * Reacts only to failure of the HTTP bind request, showing a fixed message; success is silent.
	 */
	private Handler UserNewbindDeviceHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {

			if (getError(msg) != 0) {
				AlertToast.showAlert(context, "密码上报服务器失败");
			}
		}
	};

	/**
	 * On success, copies nickname and email from the reply bundle rData; both feed the rename
	 * dialog.
	 */
	private Handler getNicknameHandler = new MyHandler() {
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(
						MoreActivity.this,
						getErrStr(errNo, getString(R.string.info_getusrerr)));
			} else {
				nickname = rData.getString("nickname");
				sEmail = rData.getString("email");
			}
		}
	};

	/**
	 * On success with noCameraProbe false, sets the remembered user row's username, the user value
	 * in gcfg and the local nickname to newName with spaces removed. With noCameraProbe true, only
	 * the success toast is shown.
	 */
	private Handler nicknameChangeHandler = new MyHandler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(
						MoreActivity.this,
						getErrStr(errNo,
								getString(R.string.info_chgnickerr)));
			} else {
				if (!noCameraProbe) {
					// Without a stored user it returns before the success toast.
					if (gcfg.getString("user") == null) {
						return;
					}

					gcfg.getString("user");
					DsProtocol.User new_user=sqlite.get_curuser(context);
					if(new_user.remembpwd)
					{
						new_user.username=newName.replace(" ", "");
						sqlite.update_user(context, new_user);
					}

					gcfg.put("user", newName.replace(" ", ""));
					nickname = newName.replace(" ", "");

				}

				AlertToast.showAlert(MoreActivity.this,
						getString(R.string.info_chgnickok));
			}
		}
	};

	/**
	 * Reuses the handle stored under getnickname, allocating one through getHandle() on first use,
	 * so later requests of this kind carry the same handle.
	 */
	private void getNickname() {
		if (getHandle("getnickname") == null) {
			pushHandle("getnickname", getHandle());
		}

		Packet pkt = Packet.clone("GetNickname",
				getHandle("getnickname").intValue(), getNicknameHandler);

		// A null from Packet.clone skips the request without any message.
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("devicesn", dispatchServer.serialNumber);

			// A nonzero result means the send buffer could not be built. The error is shown and
			// the packet is never queued.
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this,
						getErrStr(pkt.getErrNo(),
								getString(R.string.info_getusrerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	/**
	 * Follows the same handle pattern as getNickname. It sends the name with spaces removed
	 * together with the email, because this request carries both.
	 */
	private void changeNickname(String newName, String email) {
		if (getHandle("change_nickname") == null) {
			pushHandle("change_nickname", getHandle());
		}

		Packet pkt = Packet.clone("ChangeNickName", getHandle(
				"change_nickname").intValue(), nicknameChangeHandler);

		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("devicesn", dispatchServer.serialNumber);
			sData.putString("nickname", newName.replace(" ", ""));
			sData.putString("email", email);

			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this,
						getErrStr(pkt.getErrNo(),
								getString(R.string.info_chgnickerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	/**
	 * Sends the new password as typed. Unlike the other requests here, it carries no device
	 * serial.
	 */
	private void changePassword(String newpwd) {
		if (getHandle("change_password") == null) {
			pushHandle("change_password", getHandle());
		}

		Packet pkt = Packet.clone("ChangePassword", getHandle(
				"change_password").intValue(), passwordChangeHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putString("pwd", newpwd);
			sData.putString("pwd", newpwd);
			sData.putString("pwd", newpwd);

			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this,
						getErrStr(pkt.getErrNo(),
								getString(R.string.info_chgpwderr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}
	
	/**
	 * Builds an HTTP UserBindDevice request with the formatted serial, the hash and bind=true, and
	 * sends it as GET. The result of makeSendBuffer is not checked here.
	 */
	private void UserNewbindDevice(long sn, String pwd_md5) {
		HttpPacket pkt = HttpPacket.clone(this, "UserBindDevice",
				UserNewbindDeviceHandler);

		if (pkt != null) {
			sData = new Bundle();
			sData.putString("sn", proto.formatSn(sn));
			sData.putString("password", pwd_md5);
			sData.putBoolean("bind", true);

			pkt.makeSendBuffer(sData);
			pkt.SendRequest("GET");
		}
	}

	private void showChangeNicknameDialog(View v) {

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.changenick, null);

		TextView text = (TextView) layout.findViewById(R.id.text_device_chgnick);
		final EditText edt_nickname = (EditText) layout
				.findViewById(R.id.edt_device_nickname);
		edt_nickname.addTextChangedListener(new SnTextWatcher());
		text.setText(getString(R.string.info_chgnick));
		edt_nickname.setHint(getString(R.string.info_chgnick));
		edt_nickname.setText(nickname);
		edt_nickname.setSingleLine();
		// Puts the cursor after the prefilled nickname.
		edt_nickname.setSelection(edt_nickname.getText().length());
		edt_nickname.setFilters(new InputFilter[] { new EditTextEnterFilter(
				getBaseContext(), edt_nickname.getText().toString()) });

		AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
		dbuilder.setView(layout);
		dbuilder.setCancelable(false);
		// The checks run in this order: empty, unchanged, looks like a serial, over 16 bytes. The
		// first failure shows a toast and returns, and the dialog still closes because this is the
		// builder's button.
		dbuilder.setPositiveButton(getString(R.string.modify),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						newName = edt_nickname.getText().toString();
						if (newName.equals("")) {
							AlertToast.showAlert(MoreActivity.this,
									getString(R.string.info_nicknull));
							return;
						}

						if (newName.equals(nickname)) {
							AlertToast.showAlert(MoreActivity.this,
									getString(R.string.info_samenick));
							return;
						}
						
						// a 12-digit name would look like a device serial number
						if (newName.replaceAll(" ",
								"").length() == 12
								&& newName.replaceAll(" ", "").matches("[0-9]+")) {
							AlertToast.showAlert(MoreActivity.this,
									getString(R.string.info_illegal_nick));
							return;
						}
						
						try {
							// The limit counts UTF-8 bytes, not characters. Five CJK characters
							// are 15 bytes and pass, six are 18 and fail. Spaces count here even
							// though they are stripped before sending.
							if (newName.getBytes("UTF-8").length > 16) {
								AlertToast
										.showAlert(
												MoreActivity.this,
												getString(R.string.name_too_long));
								return;
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						changeNickname(newName, sEmail);
					}
				}).setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		dbuilder.show();

	}

	private void showChangePasswordDialog(View v) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.changepwd, null);

		edt_oldpasswd = (EditText) layout.findViewById(R.id.text_old_passwd);
		edt_newpasswd = (EditText) layout.findViewById(R.id.text_new_passwd);
		edt_confirmpasswd = (EditText) layout
				.findViewById(R.id.text_confirm_new_passwd);
		edt_oldpasswd.setSingleLine();
		edt_newpasswd.setSingleLine();
		edt_confirmpasswd.setSingleLine();
		edt_oldpasswd.setFilters(new InputFilter[] { new PwdEditTextEnterFilter(
				getBaseContext(), edt_oldpasswd.getText().toString()) });
		edt_newpasswd.setFilters(new InputFilter[] { new PwdEditTextEnterFilter(
				getBaseContext(), edt_newpasswd.getText().toString()) });
		edt_confirmpasswd
				.setFilters(new InputFilter[] { new PwdEditTextEnterFilter(
						getBaseContext(), edt_confirmpasswd.getText()
								.toString()) });
		edt_confirmpasswd.clearFocus();

		AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
		dbuilder.setTitle(getString(R.string.user_modify_pwd));
		dbuilder.setView(layout);
		dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(getString(R.string.modify),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						String old_pwd = edt_oldpasswd.getText().toString();

						// With noCameraProbe, the stored password is a lowercase MD5 hex, so the
						// typed old password is hashed the same way before comparing. Otherwise it
						// is compared as plain text.
						if (noCameraProbe) {
							byte[] old_pwd_md5 = null;

							try {
								old_pwd_md5 = MyCrypt
										.encodeByMd5(old_pwd.replaceAll(" ",
												"").getBytes("UTF-8"),
												old_pwd.getBytes("UTF-8").length);
								if (!gcfg
										.getString("pwd")
										.equals(MyCrypt
												.byte2hex(old_pwd_md5)
												.toLowerCase())) {
									AlertToast.showAlert(
											MoreActivity.this,
											getString(R.string.info_oldpwderr));
									return;
								}
							} catch (NoSuchAlgorithmException e) {
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						} else {
							if (!gcfg.getString("pwd").equals(
									edt_oldpasswd.getText().toString())) {
								AlertToast.showAlert(MoreActivity.this,
										getString(R.string.info_oldpwderr));
								return;
							}
						}

						// Runs only after the old password matched. A mismatch between new and
						// confirm shows a toast and sends nothing.
						if (!edt_newpasswd.getText().toString()
								.equals(edt_confirmpasswd.getText().toString())) {
							AlertToast.showAlert(MoreActivity.this,
									getString(R.string.info_confirmerr));
						} else {
							changePassword(edt_newpasswd.getText().toString());
						}
					}
				}).setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		dbuilder.show();
	}

	/**
	 * Exposes mDataMore to the grid, using the position as the item id.
	 */
	private class MoreAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		@SuppressWarnings("unused")
		private Context context;

		public MoreAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mDataMore.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataMore.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// When the grid recycles a view, the ViewHolder is taken from the view tag, so
			// findViewById runs once per inflated row.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.menustyle, null);
				holder.img = (ImageView) convertView
						.findViewById(R.id.imageView_menustyle_img);
				holder.title = (TextView) convertView
						.findViewById(R.id.textView_menustyle_img);
				holder.bar = (View) convertView
						.findViewById(R.id.RelativeLayout_menustyle_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// An entry without img hides its icon and title. Every entry built in initMoreData
			// sets img, so all are shown.
			if (mDataMore.get(position).get("img") == null) {
				holder.img.setVisibility(View.GONE);
				holder.title.setVisibility(View.GONE);
			} else {
				holder.img.setVisibility(View.VISIBLE);
				holder.title.setVisibility(View.VISIBLE);
				holder.img.setImageResource((Integer) mDataMore.get(position)
						.get("img"));
				holder.title.setText((String) mDataMore.get(position).get(
						"title"));
				// The listener goes on the bar layout, so taps are handled there instead of
				// through a GridView item-click callback.
				holder.bar.setOnClickListener((View.OnClickListener) mDataMore.get(
						position).get("barclick"));
			}

			return convertView;
		}
	}

	/**
	 * Caches the child views of one grid row and is stored as that row's tag.
	 */
	public final class ViewHolder {
		ImageView img;
		TextView title;
		ImageView status;
		View bar;
	}
}
