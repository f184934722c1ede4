/*
 * Drives the main tab screen and its More tab through Robolectric after a serial-number login,
 * checking toasts, dialogs and stored values. The static helpers turn a tab button into a running
 * tab activity, read tile grids through their adapters by title, and press dialog items or
 * buttons, idling the main looper so posted clicks finish before the checks. Most tests begin with
 * more(), which logs in, brings up the device tab and then the More tab. The nickname and password
 * helpers open a tile's dialog, fill its fields and press OK.
 */
package com.pridero.ehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixnezo.sqllite.SQLiteHelper;
import com.pridero.ehome.utils.MyCrypt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;


/** The main screen, the More tab with nickname, password, log out and About, and the function categories. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest extends FreshHost {

	/** Taps a tab button and brings up the activity of the tab it selects, as the tab host does. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T tab(MyTabHost main, int button) {
		// The click only selects the tab. The activity is built here from the selected spec's
		// intent and taken through setup(), so each call yields a new, resumed instance.
		click(main, button);
		TabHost th = main.findViewById(android.R.id.tabhost);
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(th).getCurrentTabSpec());
		Intent i = spec.getContentAsIntent();
		try {
			// The unchecked casts let the caller's T decide the type, so a wrong T fails with a
			// ClassCastException at the call site.
			return (T) Robolectric.buildActivity((Class<Activity>) Class.forName(i.getComponent().getClassName()), i)
					.setup().get();
		} catch (ClassNotFoundException e) {
			// A class name in the tab intent that cannot be loaded fails the test as an assertion
			// rather than a checked exception.
			throw new AssertionError(e);
		}
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static ListAdapter grid(Activity a) {
		return ((android.widget.AbsListView) a.findViewById(R.id.GridView_pagestyle_list)).getAdapter();
	}

	/** The titles of a grid of tiles (device, More and category grids). */
	static List<String> titles(Activity a) {
		List<String> l = new ArrayList<>();
		ListAdapter g = grid(a);
		// Each item is a Map whose "title" holds the tile text. The list keeps the adapter's
		// order, which moreTabOffersAccountEntries compares as a whole.
		for (int i = 0; i < g.getCount(); i++)
			l.add((String) ((Map<?, ?>) g.getItem(i)).get("title"));
		return l;
	}

	/** The grid cell titled title, as the grid draws it. */
	static View cell(Activity a, String title) {
		int i = titles(a).indexOf(title);
		// indexOf gives -1 for a missing title, and the message lists the titles that are present.
		assertTrue(title + " in " + titles(a), i >= 0);
		// With a null convertView the adapter inflates a fresh cell, and clicks land on that
		// view's listeners.
		return grid(a).getView(i, null, (AdapterView<?>) a.findViewById(R.id.GridView_pagestyle_list));
	}

	/** The clickable bar of the tile titled title. */
	static View tile(Activity a, String title) {
		// Clicks go to this inner bar rather than to the whole cell.
		return cell(a, title).findViewById(R.id.RelativeLayout_menustyle_img);
	}

	static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		return d;
	}

	/** Picks an item of the latest list dialog by its text. */
	static void choose(String item) {
		AlertDialog d = dialog();
		// The item text must match exactly; clickOnItem then takes its index.
		int i = Arrays.asList(shadowOf(d).getItems()).indexOf(item);
		assertTrue(item + " in " + Arrays.toString(shadowOf(d).getItems()), i >= 0);
		shadowOf(d).clickOnItem(i);
	}

	/** Presses the dialog's OK button; the dialog delivers the press through the main looper. */
	static void positive(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs everything posted to the main looper, so the dialog's listener and any toast
		// it shows have already run when the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the next toast and returns its text. */
	static String toast(long ms) {
		waitFor(() -> lastToast() != null, ms);
		String t = lastToast();
		// Resetting after the read makes the next call wait for a new toast instead of returning
		// this one again, as the chained checks in nicknameChecks need.
		ShadowToast.reset();
		return t;
	}

	/** The More tab, after the device tab that the main screen opens first. */
	private MoreActivity more() {
		MyTabHost main = login("100000000001", "123456");
		// The device tab is brought up before More, in the order the main screen opens them.
		tab(main, R.id.FrameLayout_tab_device);
		return tab(main, R.id.FrameLayout_tab_more);
	}

	private static void nick(MoreActivity more, String name) {
		tile(more, str(R.string.user_modify_name)).performClick();
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.edt_device_nickname)).setText(name);
		positive(d);
	}

	static void password(MoreActivity more, String old, String pwd, String confirm) {
		tile(more, str(R.string.user_modify_pwd)).performClick();
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.text_old_passwd)).setText(old);
		((EditText) d.findViewById(R.id.text_new_passwd)).setText(pwd);
		((EditText) d.findViewById(R.id.text_confirm_new_passwd)).setText(confirm);
		positive(d);
	}

	@Test
	public void loginOpensTheTabsOnTheDeviceTab() {
		MyTabHost main = login("100000000001", "123456");
		Activity dev = tab(main, R.id.FrameLayout_tab_device);
		assertTrue(dev instanceof DeviceActivity);
		assertEquals(str(R.string.menustyle_name_device), ((TextView) dev.findViewById(R.id.TextView_pagestyle_title)).getText());
		// With no security reminders stored, the badge on the security tab stays invisible.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.TextView_tab_safe_remind).getVisibility());
		assertTrue(tab(main, R.id.FrameLayout_tab_safe) instanceof SecurityActivity);
	}

	@Test
	public void classExtraPicksTheTabAndTheBadgeStopsAt99() {
		// 150 reminders are stored, and the badge shows "99", so the count is capped at 99.
		ObjectMap.getInstance().put("SecurityLogRemind", 150);
		MyTabHost main = Robolectric.buildActivity(MyTabHost.class,
				new Intent().putExtra("class", MoreActivity.class.getName())).setup().get();
		TabHost th = main.findViewById(android.R.id.tabhost);
		// The "class" extra names MoreActivity, and the tab host opens on index 4, the fifth tab.
		assertEquals(4, th.getCurrentTab());
		TextView badge = main.findViewById(R.id.TextView_tab_safe_remind);
		assertEquals("99", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
	}

	@Test
	public void moreTabOffersAccountEntries() {
		MoreActivity more = more();
		assertEquals(Arrays.asList(str(R.string.user_modify_name), str(R.string.user_modify_pwd), str(R.string.more_about),
				str(R.string.bind_phone), str(R.string.user_modify_deactivate)), titles(more));
	}

	@Test
	public void changeNickname() {
		MoreActivity more = more();
		nick(more, "myhome");
		assertEquals(str(R.string.info_chgnickok), toast(5000));
		assertEquals("myhome", si.device(GW).nick);
	}

	@Test
	public void nicknameChecks() {
		MoreActivity more = more();
		// GetNickname fills the dialog with the present nickname
		waitFor(() -> {
			tile(more, str(R.string.user_modify_name)).performClick();
			boolean got = ((EditText) dialog().findViewById(R.id.edt_device_nickname)).getText().toString().equals("home");
			dialog().dismiss();
			return got;
		}, 5000);
		// The refusals in order: empty, unchanged, twelve digits and seventeen letters. Each toast
		// is expected within a second.
		nick(more, "");
		assertEquals(str(R.string.info_nicknull), toast(1000));
		nick(more, "home");
		assertEquals(str(R.string.info_samenick), toast(1000));
		nick(more, "123456789012");
		assertEquals(str(R.string.info_illegal_nick), toast(1000));
		nick(more, "abcdefghijklmnopq");
		assertEquals(str(R.string.name_too_long), toast(1000));
		// Another device already holds "taken", so any toast except success is accepted, and the
		// nickname must stay "home".
		si.device(100000000002L).nick = "taken";
		nick(more, "taken");
		assertNotEquals(str(R.string.info_chgnickok), toast(5000));
		assertEquals("home", si.device(GW).nick);
	}

	@Test
	public void changePassword() throws Exception {
		MoreActivity more = more();
		password(more, "123456", "654321", "654321");
		assertEquals(str(R.string.info_chgok), toast(5000));
		// The new password is compared as the MD5 of its six bytes, and the plain text must also
		// be saved under "pwd".
		assertTrue(Arrays.equals(MyCrypt.encodeByMd5("654321".getBytes(), 6), si.device(GW).md5));
		assertEquals("654321", ObjectMap.getInstance().getString("pwd"));
	}

	@Test
	public void passwordChecks() {
		MoreActivity more = more();
		// A wrong old password, a mismatched confirmation, and a new password equal to the old
		// one. Only the last case is given five seconds.
		password(more, "000000", "654321", "654321");
		assertEquals(str(R.string.info_oldpwderr), toast(1000));
		password(more, "123456", "654321", "654322");
		assertEquals(str(R.string.info_confirmerr), toast(1000));
		password(more, "123456", "123456", "123456");
		assertEquals(str(R.string.info_samechg), toast(5000));
	}

	/** Log out leaves the main screen; the saved account logs in again on the login screen in front. */
	@Test
	public void logOutLeavesTheMainScreen() {
		LoginActivity login = start();
		type(login, R.id.editText_login_nameEdit, "100000000001");
		type(login, R.id.editText_login_pwdEdit, "123456");
		login.onClickLogin(null);
		MyTabHost main = next(MyTabHost.class, 15000);
		android.app.Instrumentation in = android.app.ActivityThread.currentActivityThread().getInstrumentation();
		// Pausing and stopping the login screen puts it behind the main screen, as a real start
		// would. Restart, start and resume later bring it back to the front.
		in.callActivityOnPause(login);
		in.callActivityOnStop(login);
		tab(main, R.id.FrameLayout_tab_device);
		MoreActivity more = tab(main, R.id.FrameLayout_tab_more);
		tile(more, str(R.string.user_modify_deactivate)).performClick();
		// a finishing tab closes the tab host, which leaves the login screen in front
		assertTrue(more.isFinishing());
		// Log out records "deactivate" as "true" before the saved account logs in again.
		assertEquals("true", ObjectMap.getInstance().getString("deactivate"));
		in.callActivityOnRestart(login);
		in.callActivityOnStart(login);
		in.callActivityOnResume(login);
		// Log in unbinds and stops ConnectService, which the system ends with its link; the host keeps one service
		com.pridero.ehome.net.TcpSendQueue.getInstance().stopThread();
		type(login, R.id.editText_login_nameEdit, "100000000001");
		type(login, R.id.editText_login_pwdEdit, "123456");
		login.onClickLogin(null);
		assertNotNull(next(MyTabHost.class, 15000));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the vendor logo is a PNG file
	public void aboutPageShowsVersionAndVendor() {
		MoreActivity more = more();
		File logo = new File(app.getFilesDir(), "Vendor/100000000001.png");
		// The vendor record and its logo file arrive after login, so the About page is opened only
		// once both exist.
		waitFor(() -> SQLiteHelper.getInstance().get_vendor(app, GW) != null && logo.exists(), 10000);
		tile(more, str(R.string.more_about)).performClick();
		AboutPageActivity about = next(AboutPageActivity.class, 2000);
		ListAdapter rows = ((android.widget.AbsListView) about.findViewById(R.id.listview_about)).getAdapter();
		List<String> l = new ArrayList<>();
		for (int i = 0; i < rows.getCount(); i++)
			l.add(((Map<?, ?>) rows.getItem(i)).get("title") + "=" + ((Map<?, ?>) rows.getItem(i)).get("desp"));
		assertTrue(l.toString(), l.contains(str(R.string.about_company_title) + "=Example Ltd."));
		// The second row carries the logo as the file's Uri string under "img".
		assertEquals(Uri.fromFile(logo).toString(), ((Map<?, ?>) rows.getItem(1)).get("img"));
		assertTrue(l.toString(), l.contains(str(R.string.about_tel_title) + "=000-0000"));
		// The first row is the version, and its text must start with "1.0".
		assertTrue(l.toString(), l.get(0).startsWith(str(R.string.about_ver_title) + "=1.0"));
	}

	@Test
	public void categoryGridOpensTheDevicesOfACategory() {
		login("100000000001", "123456");
		CategoryActivity cat = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		// The category grid shows six function tiles.
		assertEquals(6, titles(cat).size());
		tile(cat, str(R.string.function_plug)).performClick();
		FunctionOperateActivity fo = next(FunctionOperateActivity.class, 2000);
		ListAdapter rows = ((android.widget.AbsListView) fo.findViewById(R.id.listview_pagestyle2list_list)).getAdapter();
		// The devices of a category load asynchronously, so the list is empty at first.
		waitFor(() -> rows.getCount() > 0, 5000);
		assertEquals("Desk plug", ((Map<?, ?>) rows.getItem(0)).get("title"));
		// A freshly inflated first row is clicked on its operate bar, which must open PlugActivity
		// with that device's serial in "sn".
		rows.getView(0, null, null).findViewById(R.id.RelativeLayout_list_deviceOperate).performClick();
		assertEquals(100000000003L, next(PlugActivity.class, 2000).getIntent().getLongExtra("sn", 0));
	}
}
