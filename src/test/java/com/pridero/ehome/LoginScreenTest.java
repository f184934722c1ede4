package com.pridero.ehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixnezo.sqllite.SQLiteHelper;
import com.pridero.ehome.proto.DsProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The login screen's other jobs: saved accounts, language, service codes, exit and help. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest extends AppHost {

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Presses a dialog button; the dialog runs its listener from the main looper. */
	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The Back key pressed and released on a screen, as the window delivers it. */
	static void pressBack(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** The drop-down lists the account a login saved; a row fills it in, the delete icon forgets it. */
	@Test
	public void savedAccountIsPickedAndDeleted() {
		login("100000000001", "123456");
		LoginActivity login = start();
		assertEquals("1000 0000 0001", text(login, R.id.editText_login_nameEdit));
		type(login, R.id.editText_login_nameEdit, "someone");
		assertEquals("", text(login, R.id.editText_login_pwdEdit));

		click(login, R.id.imageButton_login_dropDown);
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		ListView list = (ListView) pop.getContentView();
		assertEquals(1, list.getAdapter().getCount());
		// a row is the account's name and its delete icon
		ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
		assertEquals("100000000001", ((TextView) row.getChildAt(0)).getText().toString());
		tap(row.getChildAt(0));
		assertFalse(pop.isShowing());
		assertEquals("1000 0000 0001", text(login, R.id.editText_login_nameEdit));
		assertEquals("123456", text(login, R.id.editText_login_pwdEdit));
		assertTrue(((CheckBox) login.findViewById(R.id.checkBox_login_rememberPwd)).isChecked());

		row.getChildAt(1).performClick();
		assertEquals(0, SQLiteHelper.getInstance().get_alluser(app).size());
		assertEquals("", text(login, R.id.editText_login_nameEdit));
		assertEquals("", text(login, R.id.editText_login_pwdEdit));
	}

	/** English and Chinese buttons relaunch the login screen in that language; the toggle switches in place. */
	@Test
	public void languageSwitchesBetweenEnglishAndChinese() {
		LoginActivity login = start();
		login.onClickZh(null);
		assertTrue(login.isFinishing());
		assertEquals("zh", app.getSharedPreferences(MyActivity.PREF_LOGIN, 0).getString("language", ""));
		next(BridgeActivity.class, 1000);
		login = next(LoginActivity.class, 1000);
		assertEquals("登录", text(login, R.id.button_login_login));

		login.onClickEn(null);
		next(BridgeActivity.class, 1000);
		login = next(LoginActivity.class, 1000);
		assertEquals("Log in", text(login, R.id.button_login_login));

		login.onClickChangeLanguage(null);
		assertEquals("登录", text(login, R.id.button_login_login));
		assertEquals("zh", app.getSharedPreferences(MyActivity.PREF_LOGIN, 0).getString("language", ""));
	}

	/** The service codes open the change-server dialog and turn on debugging; a name-less login clears the server. */
	@Test
	public void serviceCodesChangeTheServerAndTurnOnDebugging() {
		LoginActivity login = start();
		// a password without a name clears the server address: the dispatch lookup then has nothing to ask
		type(login, R.id.editText_login_pwdEdit, "x");
		login.onClickLogin(null);
		assertEquals("", app.getSharedPreferences(MyActivity.PREF_LOGIN, 0).getString("dns", null));
		assertEquals(login.getString(R.string.loginfail), LoginTest.loginError(login, "100000000001", "123456", false));

		type(login, R.id.editText_login_nameEdit, "*#244367#*");
		type(login, R.id.editText_login_pwdEdit, "");
		login.onClickLogin(null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText dns = d.findViewById(R.id.edt_chgdns);
		dns.setText("127.0.0.300");
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("", app.getSharedPreferences(MyActivity.PREF_LOGIN, 0).getString("dns", null));

		login.onClickVipLogin(null);
		d = ShadowAlertDialog.getLatestAlertDialog();
		dns = d.findViewById(R.id.edt_chgdns);
		dns.setText("127.0.0.1");
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("127.0.0.1", app.getSharedPreferences(MyActivity.PREF_LOGIN, 0).getString("dns", null));
		assertEquals(login.getString(R.string.info_chgdns_sucess) + "127.0.0.1", lastToast());

		type(login, R.id.editText_login_nameEdit, "*#564228#*");
		login.onClickLogin(null);
		assertTrue(DsProtocol.DEBUG);
		DsProtocol.DEBUG = false;

		type(login, R.id.editText_login_nameEdit, "100000000001");
		type(login, R.id.editText_login_pwdEdit, "123456");
		login.onClickLogin(null);
		assertNotNull(next(MyTabHost.class, 15000));
	}

	/** Back on the login screen and the menu's exit ask first; Cancel keeps the screen, OK closes the app's screens and goes home. */
	@Test
	public void exitAsksAndClosesTheApp() {
		LoginActivity login = start();
		pressBack(login);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.info_app_exit), shadowOf(d).getTitle().toString());
		press(d, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(login.isFinishing());

		login.onClickHelp(null);
		Activity help = next(LoginHelpActivity.class, 1000);
		shadowOf(help).clickMenuItem(MyActivity.MENU_EXIT);
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.info_app_exit), shadowOf(d).getTitle().toString());
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertTrue(help.isFinishing());
		assertFalse(login.isFinishing());
		Intent home = shadowOf(app).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	/** Help opens the login help page; its back button closes it. */
	@Test
	public void helpPageExplainsTheLogin() {
		LoginActivity login = start();
		login.onClickHelp(null);
		LoginHelpActivity help = next(LoginHelpActivity.class, 1000);
		assertEquals(help.getString(R.string.sa_login_help_title), text(help, R.id.text_login_help_title));
		assertEquals(help.getString(R.string.sa_help_name), text(help, R.id.text_name));
		help.onClickBk(null);
		assertTrue(help.isFinishing());
	}
}
