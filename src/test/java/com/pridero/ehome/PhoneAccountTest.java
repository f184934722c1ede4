package com.pridero.ehome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixnezo.sqllite.SQLiteHelper;
import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.utils.MyCrypt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Timer;

/** Phone account over HTTP, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PhoneAccountTest extends AppHost {
	static final String PHONE = "13800000000", EMPTY = "13800000001";

	private final List<DeviceManageActivity> lists = new ArrayList<>();

	DeviceManageActivity phoneLogin(String phone, String pwd) {
		LoginActivity login = start();
		type(login, R.id.editText_login_nameEdit, phone);
		type(login, R.id.editText_login_pwdEdit, pwd);
		login.onClickLogin(null);
		return deviceList();
	}

	DeviceManageActivity deviceList() {
		DeviceManageActivity dm = next(DeviceManageActivity.class, 15000);
		lists.add(dm);
		return dm;
	}

	/** The device lists' 10-s refresh stops with the test, as it would when the screen stops. */
	@After
	public void stopLists() {
		for (DeviceManageActivity dm : lists)
			((Timer) ReflectionHelpers.getField(dm, "mTimer")).cancel();
	}

	/** The device list once it shows n rows; row views come from its adapter. */
	static ListView rows(Activity dm, int n) {
		ListView list = dm.findViewById(R.id.listview_device_manage_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n, 15000);
		return list;
	}

	static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String md5hex(String s) throws Exception {
		return MyCrypt.byte2hex(MyCrypt.encodeByMd5(s.getBytes("UTF-8"), s.getBytes("UTF-8").length));
	}

	/** The host creates a bound service the app declares, as it does ConnectService. */
	void host(Class<? extends Service> cls) {
		Service svc = Robolectric.buildService(cls).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), new ComponentName(app, cls),
				svc.onBind(new Intent(app, cls)));
	}

	/** The scanner from's onClickZXing started, shown text (a QR code in front of the camera); its result goes back to from. */
	void scan(Activity from, String text) throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		CaptureActivity cap = next(CaptureActivity.class, 5000);
		Camera cam = ReflectionHelpers.getField(cap, "camera");
		assertNotNull(cam);
		Camera.Size size = cam.getParameters().getPreviewSize();
		shadowOf(cam).invokePreviewCallback(frame(text, size.width, size.height));
		assertTrue(cap.isFinishing());
		shadowOf(from).receiveResult(cap.getIntent(), shadowOf(cap).getResultCode(), shadowOf(cap).getResultIntent());
	}

	/** An NV21 preview frame of a QR code holding text. */
	static byte[] frame(String text, int w, int h) throws Exception {
		int side = Math.min(w, h) * 3 / 4;
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		byte[] f = new byte[w * h * 3 / 2];
		Arrays.fill(f, (byte) 128);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int qx = x - (w - side) / 2, qy = y - (h - side) / 2;
				boolean dark = qx >= 0 && qy >= 0 && qx < side && qy < side && m.get(qx, qy);
				f[y * w + x] = (byte) (dark ? 16 : 235);
			}
		return f;
	}

	/** A phone number and password log in over HTTP, the account is saved, and its device list opens. */
	@Test
	public void phoneLoginOpensTheDeviceList() {
		DeviceManageActivity dm = phoneLogin(PHONE, "123456");
		assertEquals(PHONE, dm.getIntent().getStringExtra("phone"));
		DsProtocol.User u = SQLiteHelper.getInstance().get_curuser(app);
		assertEquals(PHONE, u.username);
		assertEquals("000000000000", u.sn);
		rows(dm, 1);
	}

	/** The list shows the account's devices, refreshes every 10 s, and a tapped device is logged in to over TCP. */
	@Test
	public void listingAndEnteringTheAccountsDevices() {
		DeviceManageActivity dm = phoneLogin(PHONE, "123456");
		waitFor(() -> text(row(rows(dm, 1), 0), R.id.liststyle_user_device_title).equals("Home gateway"), 15000);
		assertEquals(dm.getString(R.string.device_status_online), text(row(rows(dm, 1), 0), R.id.liststyle_user_device_state));
		si.device(GW).status = 0;
		try {
			String off = dm.getString(R.string.device_status_offline);
			waitFor(() -> off.equals(text(row(rows(dm, 1), 0), R.id.liststyle_user_device_state)), 15000);
		} finally {
			si.device(GW).status = 2;
		}
		int before = si.sessions(GW);
		row(rows(dm, 1), 0).findViewById(R.id.RelativeLayout_liststyle_user_device).performClick();
		assertTrue(next(MyTabHost.class, 25000).getIntent().getBooleanExtra("noCameraProbe", false));
		assertEquals(before + 1, si.sessions(GW));
		assertEquals(DsProtocol.getInstance().formatSn(GW), ObjectMap.getInstance().getString("user"));
	}

	/** The login screen's scanner decodes the serial number from a camera frame into the name field. */
	@Test
	public void scanningAQrCodeFillsTheSerialNumber() throws Exception {
		LoginActivity login = start();
		type(login, R.id.editText_login_pwdEdit, "secret");
		login.onClickZXing(null);
		scan(login, "SN:1000-0000-0009");
		assertEquals("100000000009", ((EditText) login.findViewById(R.id.editText_login_nameEdit)).getText().toString().replace(" ", ""));
		assertEquals("", ((EditText) login.findViewById(R.id.editText_login_pwdEdit)).getText().toString());
	}

	/** Register a phone with the SMS code, which logs in and opens the (empty) device list; the terms page opens. */
	@Test
	public void registeringAPhoneLogsIn() throws Exception {
		String phone = "13900000007";
		LoginActivity login = start();
		login.onClickRegister(null);
		UserRegisterPhoneActivity reg = next(UserRegisterPhoneActivity.class, 5000);
		click(reg, R.id.TextView_user_register_phone_clause);
		assertEquals(app.getString(R.string.sa_declare_title),
				text(next(AppDeclareActivity.class, 5000).getWindow().getDecorView(), R.id.text_pagescroll_title));
		type(reg, R.id.EditText_user_register_phone, phone);
		reg.onClickOk(null);
		UserRegisterIdentifyingActivity idf = next(UserRegisterIdentifyingActivity.class, 15000);
		type(idf, R.id.editText_user_register_identifying, si.smsCode(phone));
		type(idf, R.id.EditText_user_register_set_pwd, "pw7777");
		type(idf, R.id.EditText_user_register_set_pwd_again, "pw7777");
		idf.onClickOk(null);
		DeviceManageActivity dm = deviceList();
		assertEquals(md5hex("pw7777"), MyCrypt.byte2hex(si.account(phone).md5));
		waitFor(() -> dm.getString(R.string.no_query_device).equals(lastToast()), 15000);
	}

	/** With the terms box unticked no code is asked for. */
	@Test
	public void registeringNeedsTheTermsAccepted() {
		String phone = "13900000009";
		LoginActivity login = start();
		login.onClickRegister(null);
		UserRegisterPhoneActivity reg = next(UserRegisterPhoneActivity.class, 5000);
		type(reg, R.id.EditText_user_register_phone, phone);
		click(reg, R.id.CheckBox_user_register_phone_clause);
		reg.onClickOk(null);
		assertEquals(reg.getString(R.string.register_agree_clause), lastToast());
		assertNull(si.smsCode(phone));
	}

	/** "forgot password" sends a code to a registered phone and sets the new password, then logs in with it. */
	@Test
	public void resettingAForgottenPassword() throws Exception {
		byte[] old = si.account(EMPTY).md5;
		try {
			LoginActivity login = start();
			login.onClickForgetPwd(null);
			UserRegisterPhoneActivity reg = next(UserRegisterPhoneActivity.class, 5000);
			assertEquals(app.getString(R.string.forget_password), text(reg.getWindow().getDecorView(), R.id.text_user_register_phone_title));
			type(reg, R.id.EditText_user_register_phone, EMPTY);
			reg.onClickOk(null);
			UserRegisterIdentifyingActivity idf = next(UserRegisterIdentifyingActivity.class, 15000);
			type(idf, R.id.editText_user_register_identifying, si.smsCode(EMPTY));
			type(idf, R.id.EditText_user_register_set_pwd, "new888");
			type(idf, R.id.EditText_user_register_set_pwd_again, "new888");
			idf.onClickOk(null);
			deviceList();
			assertEquals(md5hex("new888"), MyCrypt.byte2hex(si.account(EMPTY).md5));
		} finally {
			si.account(EMPTY).md5 = old;
		}
	}

	/** Add a device (serial number scanned) to the account: TCP auth with its password, then UserBindDevice. */
	@Test
	public void addingADeviceBindsItToTheAccount() throws Exception {
		try {
			DeviceManageActivity dm = phoneLogin(EMPTY, "123456");
			waitFor(() -> dm.getString(R.string.no_query_device).equals(lastToast()), 15000);
			dm.OnClickAdd(null);
			UserAddDeviceActivity add = next(UserAddDeviceActivity.class, 5000);
			add.onClickHelp(null);
			next(AddDeviceHelpActivity.class, 5000);
			add.onClickZXing(null);
			scan(add, "100000000001");
			type(add, R.id.editText_add_user_device_password, "123456");
			add.onClickOk(null);
			MyTabHost main = next(MyTabHost.class, 25000);
			assertTrue(main.getIntent().getBooleanExtra("newAddDevice", false));
			assertEquals(md5hex("123456").toLowerCase(), si.account(EMPTY).devices.get(GW));
			assertEquals(add.getString(R.string.adddevice_add_sucess), lastToast());
		} finally {
			si.account(EMPTY).devices.clear();
		}
	}

	/** The row's menu, opened by open, then "Delete device": the device leaves the account. */
	void deleteFromRowMenu(java.util.function.Consumer<DeviceManageActivity> open) {
		String pwd = si.account(PHONE).devices.get(GW);
		try {
			DeviceManageActivity dm = phoneLogin(PHONE, "123456");
			open.accept(dm);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			// the list's refresh may show its own toast right after
			waitFor(() -> ShadowToast.showedToast(dm.getString(R.string.device_has_been_removed)), 15000);
			assertFalse(si.account(PHONE).devices.containsKey(GW));
		} finally {
			si.account(PHONE).devices.put(GW, pwd);
		}
	}

	/** Remove a device from the account from its row's menu. */
	@Test
	public void removingADeviceUnbindsIt() {
		deleteFromRowMenu(dm -> row(rows(dm, 1), 0).findViewById(R.id.liststyle_public_img_arrow).performClick());
	}

	/** A long press on a row only opens its menu, with no login into the device; "Delete device" unbinds it. */
	@Test
	public void longPressOpensTheRowMenuOnly() {
		deleteFromRowMenu(dm -> {
			ListView list = rows(dm, 1);
			waitFor(() -> list.getChildCount() == 1, 15000);
			View bar = list.getChildAt(0).findViewById(R.id.RelativeLayout_liststyle_user_device);
			VideoTest.touch(bar, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			VideoTest.touch(bar, android.view.MotionEvent.ACTION_UP, 5, 5, 1000);
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(ReflectionHelpers.getField(dm, "loginTask"));
		});
	}

	/** The password in phone mode: from the account's device list, the More tab checks the old password and sets the new one on the device and the account. */
	@Test
	public void changingTheDevicePasswordFromTheAccount() throws Exception {
		String pwd = si.account(PHONE).devices.get(GW);
		byte[] md5 = si.device(GW).md5;
		try {
			DeviceManageActivity dm = phoneLogin(PHONE, "123456");
			row(rows(dm, 1), 0).findViewById(R.id.RelativeLayout_liststyle_user_device).performClick();
			MyTabHost main = next(MyTabHost.class, 25000);
			MainTabsTest.tab(main, R.id.FrameLayout_tab_device);
			MoreActivity more = MainTabsTest.tab(main, R.id.FrameLayout_tab_more);
			MainTabsTest.password(more, "111111", "654321", "654321");
			assertEquals(more.getString(R.string.info_oldpwderr), lastToast());
			MainTabsTest.password(more, "123456", "654321", "654321");
			String kept = md5hex("654321").toLowerCase();
			waitFor(() -> kept.equals(si.account(PHONE).devices.get(GW)), 15000);
			assertEquals(more.getString(R.string.info_chgok), lastToast());
			assertArrayEquals(MyCrypt.encodeByMd5("654321".getBytes(), 6), si.device(GW).md5);
		} finally {
			si.account(PHONE).devices.put(GW, pwd);
			si.device(GW).md5 = md5;
		}
	}

	/** A device password kept in the account that no longer matches asks for the new one, which is stored. */
	@Test
	public void updatingAStaleDevicePassword() throws Exception {
		String pwd = si.account(PHONE).devices.get(GW);
		try {
			si.account(PHONE).devices.put(GW, md5hex("stale"));
			DeviceManageActivity dm = phoneLogin(PHONE, "123456");
			row(rows(dm, 1), 0).findViewById(R.id.RelativeLayout_liststyle_user_device).performClick();
			waitFor(() -> dm.getString(R.string.err_password_invalid).equals(lastToast()), 25000);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) d.findViewById(R.id.edt_device_nickname)).setText("123456");
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> dm.getString(R.string.device_management_pwd_change_successful).equals(lastToast()), 15000);
			assertEquals(md5hex("123456").toLowerCase(), si.account(PHONE).devices.get(GW));
		} finally {
			si.account(PHONE).devices.put(GW, pwd);
		}
	}

	/** Change the account's login password from the settings menu. */
	@Test
	public void changingTheAccountPassword() throws Exception {
		byte[] old = si.account(EMPTY).md5;
		try {
			DeviceManageActivity dm = phoneLogin(EMPTY, "123456");
			changePwd(dm, "123456", "abc999", "abc999");
			waitFor(() -> dm.getString(R.string.info_chgok).equals(lastToast()), 15000);
			assertEquals(md5hex("abc999"), MyCrypt.byte2hex(si.account(EMPTY).md5));
		} finally {
			si.account(EMPTY).md5 = old;
		}
	}

	/** Change the account's password twice in one session: the second change takes the first one's password as the old one. */
	@Test
	public void changingTheAccountPasswordTwiceInOneSession() throws Exception {
		byte[] old = si.account(EMPTY).md5;
		String kept = md5hex("xyz777");
		try {
			DeviceManageActivity dm = phoneLogin(EMPTY, "123456");
			changePwd(dm, "123456", "abc999", "abc999");
			waitFor(() -> dm.getString(R.string.info_chgok).equals(lastToast()), 15000);
			assertEquals(md5hex("abc999"), MyCrypt.byte2hex(si.account(EMPTY).md5));
			changePwd(dm, "abc999", "xyz777", "xyz777");
			assertNotEquals(dm.getString(R.string.info_oldpwderr), lastToast());
			waitFor(() -> kept.equals(MyCrypt.byte2hex(si.account(EMPTY).md5)), 15000);
		} finally {
			si.account(EMPTY).md5 = old;
		}
	}

	static void changePwd(DeviceManageActivity dm, String old, String pwd, String again) {
		dm.onClickSet(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.text_old_passwd)).setText(old);
		((EditText) d.findViewById(R.id.text_new_passwd)).setText(pwd);
		((EditText) d.findViewById(R.id.text_confirm_new_passwd)).setText(again);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A newer app version offers the update when entering a device; "update now" downloads it with a notification. */
	@Test
	public void updatingTheAppDownloadsTheNewVersion() throws Exception {
		File apk = File.createTempFile("ehome", ".apk");
		byte[] pkg = new byte[50000];
		new Random(7).nextBytes(pkg);
		Files.write(apk.toPath(), pkg);
		String ver = si.cfg.getProperty("latest.version");
		si.cfg.setProperty("latest.version", "9.9");
		si.cfg.setProperty("latest.apk", apk.getPath());
		try {
			host(UpdateService.class);
			DeviceManageActivity dm = phoneLogin(PHONE, "123456");
			row(rows(dm, 1), 0).findViewById(R.id.RelativeLayout_liststyle_user_device).performClick();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.update_dialog_checkBox) != null, 25000);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			((CheckBox) d.findViewById(R.id.update_dialog_checkBox)).setChecked(true);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			next(MyTabHost.class, 5000);
			assertEquals("9.9", app.getSharedPreferences(MyActivity.PREF_LOGIN, 0).getString("no_remind", ""));
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			String done = app.getString(R.string.sa_update_done);
			waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1 && done.equals(
					shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()), 15000);
			assertArrayEquals(pkg, Files.readAllBytes(new File(app.getExternalFilesDir(null), "ehome_9.9.apk").toPath()));
		} finally {
			si.cfg.setProperty("latest.version", ver);
			si.cfg.setProperty("latest.apk", "");
		}
	}

	// ---- error paths ----

	/** An unknown phone and a wrong password are told apart, and the login screen stays. */
	@Test
	public void phoneLoginRejectsUnknownPhoneAndWrongPassword() {
		LoginActivity login = start();
		type(login, R.id.editText_login_nameEdit, "13700000000");
		type(login, R.id.editText_login_pwdEdit, "123456");
		login.onClickLogin(null);
		waitFor(() -> login.getString(R.string.err_nickname_invalid).equals(lastToast()), 15000);
		type(login, R.id.editText_login_nameEdit, PHONE);
		type(login, R.id.editText_login_pwdEdit, "654321");
		login.onClickLogin(null);
		waitFor(() -> login.getString(R.string.err_password_invalid).equals(lastToast()), 15000);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** The code is only asked for a well-formed phone, not registered (register) or registered (forgot password). */
	@Test
	public void verificationCodeNeedsAFittingPhone() {
		LoginActivity login = start();
		login.onClickRegister(null);
		UserRegisterPhoneActivity reg = next(UserRegisterPhoneActivity.class, 5000);
		type(reg, R.id.EditText_user_register_phone, "2380000000");
		reg.onClickOk(null);
		assertEquals(reg.getString(R.string.input_phone_number), lastToast());
		type(reg, R.id.EditText_user_register_phone, PHONE);
		reg.onClickOk(null);
		waitFor(() -> reg.getString(R.string.phone_is_already_registered).equals(lastToast()), 15000);
		login.onClickForgetPwd(null);
		UserRegisterPhoneActivity forgot = next(UserRegisterPhoneActivity.class, 5000);
		type(forgot, R.id.EditText_user_register_phone, "13700000001");
		forgot.onClickOk(null);
		waitFor(() -> forgot.getString(R.string.phone_not_register).equals(lastToast()), 15000);
		assertNull(si.smsCode("13700000001"));
	}

	/** The code and both passwords are checked before sending; a wrong or expired code registers nothing; Back asks before leaving. */
	@Test
	public void registerFormChecksCodeAndPasswords() {
		String phone = "13900000008";
		LoginActivity login = start();
		login.onClickRegister(null);
		UserRegisterPhoneActivity reg = next(UserRegisterPhoneActivity.class, 5000);
		type(reg, R.id.EditText_user_register_phone, phone);
		reg.onClickOk(null);
		UserRegisterIdentifyingActivity idf = next(UserRegisterIdentifyingActivity.class, 15000);
		String code = si.smsCode(phone);
		String[][] forms = { { "12345", "pw", "pw", "input_verification_code" }, { code, "", "pw", "input_login_pwd" },
				{ code, "pw", "", "input_login_pwd_again" }, { code, "pw", "px", "the_two_passwords_not_match" } };
		for (String[] f : forms) {
			type(idf, R.id.editText_user_register_identifying, f[0]);
			type(idf, R.id.EditText_user_register_set_pwd, f[1]);
			type(idf, R.id.EditText_user_register_set_pwd_again, f[2]);
			idf.onClickOk(null);
			assertEquals(f[3], idf.getString(app.getResources().getIdentifier(f[3], "string", app.getPackageName())), lastToast());
		}
		type(idf, R.id.editText_user_register_identifying, (code.charAt(0) == '9' ? "0" : "9") + code.substring(1));
		type(idf, R.id.EditText_user_register_set_pwd_again, "pw");
		idf.onClickOk(null);
		waitFor(() -> idf.getString(R.string.error_erification_code_check_again).equals(lastToast()), 15000);
		String ttl = si.cfg.getProperty("sms.ttl");
		si.cfg.setProperty("sms.ttl", "-1");
		try {
			type(idf, R.id.editText_user_register_identifying, code);
			idf.onClickOk(null);
			waitFor(() -> idf.getString(R.string.verification_code_has_expired).equals(lastToast()), 15000);
		} finally {
			si.cfg.setProperty("sms.ttl", ttl);
		}
		assertNull(si.account(phone));
		// Back asks first: Cancel stays, OK leaves
		LoginScreenTest.pressBack(idf);
		LoginScreenTest.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(idf.isFinishing());
		LoginScreenTest.pressBack(idf);
		LoginScreenTest.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(idf.isFinishing());
	}

	/** An expired session key (errNo 2) closes the device list and fails adding a device. */
	@Test
	public void expiredKeyClosesTheListAndFailsTheBinding() {
		DeviceManageActivity dm = phoneLogin(EMPTY, "123456");
		dm.OnClickAdd(null);
		UserAddDeviceActivity add = next(UserAddDeviceActivity.class, 5000);
		si.account(EMPTY).key = "expired";
		type(add, R.id.editText_add_user_device_nameEdit, "100000000001");
		type(add, R.id.editText_add_user_device_password, "123456");
		add.onClickOk(null);
		waitFor(() -> ShadowToast.showedToast(add.getString(R.string.Key_has_expired)), 25000);
		assertTrue(si.account(EMPTY).devices.isEmpty());
		waitFor(dm::isFinishing, 15000);
		assertTrue(ShadowToast.showedToast(dm.getString(R.string.not_used_login_again)));
	}

	/** The add screen wants a serial number and password, refuses a listed device, a wrong password and a foreign code. */
	@Test
	public void addDeviceChecksItsInput() throws Exception {
		DeviceManageActivity dm = phoneLogin(PHONE, "123456");
		rows(dm, 1);
		dm.OnClickAdd(null);
		UserAddDeviceActivity add = next(UserAddDeviceActivity.class, 5000);
		add.onClickOk(null);
		assertEquals(add.getString(R.string.input_sn), lastToast());
		type(add, R.id.editText_add_user_device_nameEdit, "100000000009");
		add.onClickOk(null);
		assertEquals(add.getString(R.string.login_input_pwd), lastToast());
		type(add, R.id.editText_add_user_device_nameEdit, "100000000001");
		type(add, R.id.editText_add_user_device_password, "123456");
		add.onClickOk(null);
		assertEquals("添加失败: 该设备已被添加", lastToast());
		type(add, R.id.editText_add_user_device_nameEdit, "100000000009");
		type(add, R.id.editText_add_user_device_password, "wrong");
		add.onClickOk(null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 25000);
		assertEquals(add.getString(R.string.err_password_invalid),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(si.account(PHONE).devices.containsKey(100000000009L));
		add.onClickZXing(null);
		scan(add, "http://example.com/1234");
		assertEquals(add.getString(R.string.scan_our_bar_code), lastToast());
	}

	/** The device-password and account-password dialogs check their fields before sending. */
	@Test
	public void passwordDialogsCheckTheirFields() throws Exception {
		String pwd = si.account(PHONE).devices.get(GW);
		byte[] md5 = si.account(PHONE).md5;
		si.account(PHONE).devices.put(GW, md5hex("stale"));
		try {
			DeviceManageActivity dm = phoneLogin(PHONE, "123456");
			changePwd(dm, "123456", "", "");
			assertEquals(dm.getString(R.string.incomplete_data), lastToast());
			changePwd(dm, "111111", "abc", "abc");
			assertEquals(dm.getString(R.string.info_oldpwderr), lastToast());
			changePwd(dm, "123456", "abc", "abd");
			assertEquals(dm.getString(R.string.info_confirmerr), lastToast());
			for (String bad : new String[] { "", "123456789012345678901234567890123" }) {
				row(rows(dm, 1), 0).findViewById(R.id.RelativeLayout_liststyle_user_device).performClick();
				waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
						&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edt_device_nickname) != null
						&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 25000);
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				((EditText) d.findViewById(R.id.edt_device_nickname)).setText(bad);
				d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(bad.isEmpty() ? "密码不能为空" : "密码太长", lastToast());
			}
			assertEquals(md5hex("stale"), si.account(PHONE).devices.get(GW));
			assertArrayEquals(md5, si.account(PHONE).md5);
		} finally {
			si.account(PHONE).devices.put(GW, pwd);
		}
	}

	/** Once "no remind" was chosen for a version, entering a device goes on without the update dialog. */
	@Test
	public void noRemindSkipsTheUpdateDialog() {
		String ver = si.cfg.getProperty("latest.version");
		si.cfg.setProperty("latest.version", "9.9");
		try {
			app.getSharedPreferences(MyActivity.PREF_LOGIN, 0).edit().putString("no_remind", "9.9").commit();
			DeviceManageActivity dm = phoneLogin(PHONE, "123456");
			row(rows(dm, 1), 0).findViewById(R.id.RelativeLayout_liststyle_user_device).performClick();
			next(MyTabHost.class, 25000);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
				assertNotEquals(UpdateService.class.getName(), i.getComponent().getClassName());
		} finally {
			si.cfg.setProperty("latest.version", ver);
		}
	}

	/**
	 * Serial-number login, when a newer version exists, starts its download and stays on the login screen; once
	 * the download has finished, Log in goes on to the main screen.
	 */
	@Test
	public void serialLoginWithANewerVersionDownloadsIt() throws Exception {
		File apk = new File(Files.createTempDirectory("ehome").toFile(), "new.apk");
		byte[] pkg = new byte[50000];
		new Random(8).nextBytes(pkg);
		Files.write(apk.toPath(), pkg);
		String ver = si.cfg.getProperty("latest.version");
		si.cfg.setProperty("latest.version", "9.9");
		si.cfg.setProperty("latest.apk", apk.getPath());
		try {
			host(UpdateService.class);
			LoginActivity l = start();
			type(l, R.id.editText_login_nameEdit, "100000000001");
			type(l, R.id.editText_login_pwdEdit, "123456");
			l.onClickLogin(null);
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			String done = app.getString(R.string.sa_update_done);
			waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1 && done.equals(
					shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()), 15000);
			assertArrayEquals(pkg, Files.readAllBytes(new File(app.getExternalFilesDir(null), "ehome_9.9.apk").toPath()));
			assertNull(shadowOf(app).getNextStartedActivity());
			// the next press unbinds and stops ConnectService, which the system then ends with its link; the host keeps one
			com.pridero.ehome.net.TcpSendQueue.getInstance().stopThread();
			l.onClickLogin(null);
			next(MyTabHost.class, 15000);
		} finally {
			si.cfg.setProperty("latest.version", ver);
			si.cfg.setProperty("latest.apk", "");
		}
	}

	/** An app older than the dispatch server serves (error 12) is sent to the update page. */
	@Test
	public void tooOldAppIsSentToTheUpdatePage() {
		String min = si.cfg.getProperty("client.min");
		try {
			DeviceManageActivity dm = phoneLogin(PHONE, "123456");
			si.cfg.setProperty("client.min", "9.9");
			row(rows(dm, 1), 0).findViewById(R.id.RelativeLayout_liststyle_user_device).performClick();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 25000);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(View.GONE, d.findViewById(R.id.update_dialog_checkBox).getVisibility());
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
		} finally {
			si.cfg.setProperty("client.min", min);
		}
	}
}
