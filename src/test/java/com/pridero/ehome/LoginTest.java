package com.pridero.ehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Serial-number login through the dispatch lookup, ConnectService, UserAuth and UserAuthK to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppHost {
	@Test
	public void serialNumberLoginOpensTheMainScreen() {
		MyTabHost main = login("100000000001", "123456");
		assertTrue(main != null);
		assertEquals(1, si.sessions(GW));
	}

	/** Types a name and a password, presses Login and returns the error dialog's title once one shows. */
	static String loginError(LoginActivity login, String user, String pwd, boolean vip) {
		ShadowAlertDialog.reset();
		type(login, R.id.editText_login_nameEdit, user);
		type(login, R.id.editText_login_pwdEdit, pwd);
		if (vip)
			login.onClickVipLogin(null);
		else
			login.onClickLogin(null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(d).getTitle().toString();
	}

	@Test
	public void loginChecksTheInputAndShowsTheServersRefusals() {
		LoginActivity login = start();
		type(login, R.id.editText_login_nameEdit, "100000000001");
		login.onClickLogin(null);
		assertEquals(login.getString(R.string.login_input_pwd), lastToast());

		type(login, R.id.editText_login_nameEdit, "a-name-of-17-byte");
		type(login, R.id.editText_login_pwdEdit, "123456");
		login.onClickLogin(null);
		assertEquals(login.getString(R.string.name_too_long), lastToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// the dispatch server does not know the device
		assertEquals(login.getString(R.string.loginfail), loginError(login, "999999999999", "123456", false));
		// the device server refuses the password
		assertEquals(login.getString(R.string.err_password_invalid), loginError(login, "100000000001", "654321", false));
		assertEquals(0, si.sessions(GW));
	}

	/** VIP login lets a VIP device in and turns a device without VIP service away. */
	@Test
	public void vipLoginNeedsAVipDevice() {
		LoginActivity login = start();
		int flags = si.device(GW).dfflags;
		si.device(GW).dfflags = 2;
		try {
			assertEquals(login.getString(R.string.err_not_vip), loginError(login, "100000000001", "123456", true));
		} finally {
			si.device(GW).dfflags = flags;
		}
		login.onClickVipLogin(null);
		assertTrue(next(MyTabHost.class, 15000) != null);
	}
}
