package com.pridero.ehome;

import static com.pridero.ehome.MainTabsTest.cell;
import static com.pridero.ehome.MainTabsTest.choose;
import static com.pridero.ehome.MainTabsTest.dialog;
import static com.pridero.ehome.MainTabsTest.positive;
import static com.pridero.ehome.MainTabsTest.str;
import static com.pridero.ehome.MainTabsTest.tab;
import static com.pridero.ehome.MainTabsTest.tile;
import static com.pridero.ehome.MainTabsTest.titles;
import static com.pridero.ehome.MainTabsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixnezo.sqllite.SQLiteHelper;
import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.utils.MyCrypt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.StandIn;

/** The device tab and what its tiles and long-press menus reach. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTabTest extends FreshHost {
	static final long CAM = 100000000002L, PLUG = 100000000003L, OTHER = 100000000009L;

	/**
	 * Set by devices() or by a test's own login, so tests can read views outside the device tab,
	 * such as the safety badge.
	 */
	private MyTabHost main;

	/** Logs in and waits for the device tab to show the home, the remotes (the door sensor last) and the "add" tile. */
	private DeviceActivity devices() {
		// The tab fills in asynchronously, so the wait below is what makes assertions on
		// titles(dev) stable; 10 s covers the vendor, remote and area loading.
		main = login("100000000001", "123456");
		DeviceActivity dev = tab(main, R.id.FrameLayout_tab_device);
		waitFor(() -> titles(dev).contains("Door sensor") && titles(dev).contains(str(R.string.add)), 10000);
		return dev;
	}

	/**
	 * Adds a remote under the gateway keyed by its local id before login; a remote already stored
	 * under that id is replaced.
	 */
	private StandIn.Remote remote(int id, int type, String name) {
		StandIn.Remote x = new StandIn.Remote();
		x.localId = id;
		x.devType = type;
		x.name = name;
		si.device(GW).remotes.put(id, x);
		return x;
	}

	/**
	 * Appends a module to the given device; tests use it before login so the tab sees the module
	 * on its first load.
	 */
	private void module(long sn, int id, int flag, String name) {
		StandIn.Module m = new StandIn.Module();
		m.id = id;
		m.flag = flag;
		m.name = name;
		si.device(sn).modules.add(m);
	}

	/**
	 * Returns the resource id the ImageView's drawable was built from, so tests can compare it
	 * with R.drawable constants rather than with drawable objects.
	 */
	private static int icon(Activity a, String title, int view) {
		return shadowOf(((ImageView) cell(a, title).findViewById(view)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Resetting first makes choose() act on the menu this long-press opens, not on a dialog left
	 * over from an earlier step.
	 */
	private static void menu(Activity a, String title, String item) {
		ShadowAlertDialog.reset();
		tile(a, title).performLongClick();
		choose(item);
	}

	/**
	 * Fills the nickname field of the latest dialog and presses its positive button; the caller
	 * checks the resulting toast.
	 */
	private static void rename(String name) {
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.edt_device_nickname)).setText(name);
		positive(d);
	}

	@Test
	public void deviceTabShowsTheHome() {
		// Status 3 on the camera is what the assertion below expects to show as the
		// bound-but-offline icon.
		si.device(CAM).status = 3;
		DeviceActivity dev = devices();
		// Expected order: gateway, its sub-devices, the remotes with the door sensor last, then
		// the add tile.
		assertEquals(Arrays.asList("Home gateway", "Hall camera", "Desk plug", "Living room light", "Door sensor",
				str(R.string.add)), titles(dev));
		assertEquals(R.drawable.device_bound_offline, icon(dev, "Hall camera", R.id.imageView_menustyle_status));
		assertEquals(R.drawable.device_unbind, icon(dev, "Door sensor", R.id.imageView_menustyle_status));
		// the vendor is looked up and its logo saved
		File logo = new File(app.getFilesDir(), "Vendor/100000000001.png");
		// Waits for both the file and the database flag, since the logo is saved before the flag
		// is set and either alone could pass too early.
		waitFor(() -> logo.exists() && SQLiteHelper.getInstance().get_vendor(app, GW).logo_downloaded, 10000);
		assertEquals("Example Ltd.", SQLiteHelper.getInstance().get_vendor(app, GW).en_company);
		// the remotes' keys and the areas are kept for the other screens
		waitFor(() -> ((Map<?, ?>) ObjectMap.getInstance().get("KeyList")).get("1") != null, 5000);
		// Remote 1 is expected to carry two keys.
		assertEquals(2, ((List<?>) ((Map<?, ?>) ObjectMap.getInstance().get("KeyList")).get("1")).size());
		waitFor(() -> ObjectMap.getInstance().get("Areas") != null, 5000);
		assertEquals("Living room", ((List<DsProtocol.Areas>) ObjectMap.getInstance().get("Areas")).get(0).name);
	}

	@Test
	public void offlineGatewayShowsAPlaceholder() {
		// With the gateway itself at status 3, the tab is expected to hold only a single
		// placeholder tile named by a string resource instead of the home's devices.
		si.device(GW).status = 3;
		main = login("100000000001", "123456");
		DeviceActivity dev = tab(main, R.id.FrameLayout_tab_device);
		String name = str(R.string.slavelist_sub_type_001e);
		waitFor(() -> titles(dev).contains(name), 10000);
		assertEquals(Arrays.asList(name), titles(dev));
		assertEquals(R.drawable.device_bound_offline, icon(dev, name, R.id.imageView_menustyle_status));
		// Tapping the placeholder is expected to toast rather than open a screen.
		tile(dev, name).performClick();
		assertEquals(str(R.string.info_bind_offline), toast(1000));
	}

	@Test
	public void unreadAlarmIsShownAndMarkedRead() {
		// Module 290 is added with flag 0; the safety badge and the alarm dialog below are
		// expected once it is present.
		module(GW, 290, 0, "alarm");
		int uuid = si.alarm(GW, 4, 2, "Door sensor", "opened").uuid;
		devices();
		// The safety tab badge is expected to count the one unread alarm.
		waitFor(() -> "1".contentEquals(((TextView) main.findViewById(R.id.TextView_tab_safe_remind)).getText()), 5000);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		AlertDialog d = dialog();
		assertEquals("opened", ((TextView) d.findViewById(R.id.text_safepush_sms)).getText().toString());
		positive(d);
		// Confirming the dialog is what stores the alarm's uuid in the local database as read.
		assertTrue(SQLiteHelper.getInstance().get_uuids(app, GW).contains(uuid));
	}

	@Test
	public void severalUnreadAlarmsAreCountedAndLeadToTheLog() {
		module(GW, 290, 0, "alarm");
		si.alarm(GW, 4, 2, "Door sensor", "opened");
		si.alarm(GW, 4, 2, "Door sensor", "opened again");
		devices();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		AlertDialog d = dialog();
		// With two unread alarms the dialog shows a count instead of one alarm's text; the
		// expected message is the string resource with its "1" replaced by "2".
		assertEquals(str(R.string.safe_noread_count_desp).replace("1", "2"), shadowOf(d).getMessage().toString());
		// The negative button is expected to lead to the security log.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		next(SecurityLogActivity.class, 2000);
	}

	@Test
	public void bindApplicationsAreAnnounced() {
		SQLiteHelper.getInstance().create_main_db(app);
		StandIn.Phone me = new StandIn.Phone(), other = new StandIn.Phone();
		me.uuid = SQLiteHelper.getInstance().get_uuid(app);
		other.uuid = "other-phone";
		other.phone = "13900000000";
		si.device(GW).phones.add(me);
		// The other phone is in `applies`, not `phones`, so it is a pending application that the
		// tab announces in a dialog.
		si.device(GW).applies.add(other);
		devices();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		AlertDialog d = dialog();
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// "which" = 1 is expected to open the bind screen on its applications page.
		assertEquals(1, next(BindTabHost.class, 2000).getIntent().getIntExtra("which", 0));
		assertEquals(false, ObjectMap.getInstance().get("phone_apply_tip"));
	}

	@Test
	public void gatewayTileShowsItsInformation() {
		DeviceActivity dev = devices();
		tile(dev, "Home gateway").performClick();
		GatewayInfoActivity info = next(GatewayInfoActivity.class, 2000);
		ListAdapter rows = ((android.widget.AbsListView) info.findViewById(R.id.listview_gateway_detail)).getAdapter();
		waitFor(() -> rows.getCount() > 1, 5000);
		List<String> l = new ArrayList<>();
		for (int i = 0; i < rows.getCount(); i++)
			l.add(String.join("=", (String[]) rows.getItem(i)));
		assertTrue(l.toString(), l.contains(str(R.string.gateway_soft_version) + "=1.0.0"));
	}

	@Test
	public void irRepeaterTileListsItsAppliances() {
		// Sets bit 0x40 on the gateway's module 281; the test then expects the repeater tile to
		// open its appliance list.
		si.device(GW).module(281).flag |= 0x40;
		si.device(OTHER).subtype = 1;
		si.device(OTHER).master = GW;
		si.device(OTHER).name = "IR repeater";
		module(OTHER, 281, 2, "remote");
		// Only remote 1 is bound to the repeater, so its list is expected to hold exactly that one
		// appliance.
		si.device(GW).remotes.get(1).bindSn = OTHER;
		DeviceActivity dev = devices();
		tile(dev, "IR repeater").performClick();
		Device001EListActivity list = next(Device001EListActivity.class, 2000);
		ListAdapter rows = ((android.widget.AbsListView) list.findViewById(R.id.listview_pagestyle2list_list)).getAdapter();
		waitFor(() -> rows.getCount() > 0, 5000);
		assertEquals(1, rows.getCount());
		assertEquals("Living room light", ((Map<?, ?>) rows.getItem(0)).get("title"));
	}

	@Test
	public void editASubDeviceRenamesRepasswordsAndUnbindsIt() throws Exception {
		DeviceActivity dev = devices();
		menu(dev, "Hall camera", str(R.string.edit_device));
		DeviceEditActivity edit = next(DeviceEditActivity.class, 2000);
		assertEquals(str(R.string.bind_online), ((TextView) edit.findViewById(R.id.text_device_edit_device_status)).getText());
		// Each section reopens the edit screen through the long-press menu, as a successful change
		// is expected to close or refresh it.
		type(edit, R.id.text_edit_device_change_nickname, "PorchCamera");
		edit.onClickChangeNickname(null);
		assertEquals(str(R.string.setname_ok), toast(5000));
		assertEquals("PorchCamera", si.device(CAM).name);

		menu(dev, "Hall camera", str(R.string.edit_device));
		edit = next(DeviceEditActivity.class, 2000);
		type(edit, R.id.text_edit_device_change_passwd, "abcdef");
		edit.onClickChangePasswd(null);
		assertEquals(str(R.string.info_chgok), toast(5000));
		assertTrue(Arrays.equals(MyCrypt.encodeByMd5("abcdef".getBytes(), 6), si.device(CAM).md5));
		// After the password change the gateway is expected to retry the camera, and the camera
		// keeps the gateway as its master.
		waitFor(() -> si.device(GW).tried.contains(CAM), 5000);
		assertEquals(GW, si.device(CAM).master);

		menu(dev, "Hall camera", str(R.string.edit_device));
		edit = next(DeviceEditActivity.class, 2000);
		edit.onClickBind(null);
		assertEquals(str(R.string.unbind), ((TextView) edit.findViewById(R.id.text_device_edit_device_status)).getText());
		// A final copy is needed because `edit` is reassigned above and the lambda can only
		// capture effectively final locals.
		DeviceEditActivity e = edit;
		waitFor(() -> e.isFinishing(), 5000);
		assertEquals(0, si.device(CAM).master);
	}

	@Test
	public void unboundSubDeviceIsBoundWithItsPassword() {
		// Giving OTHER the gateway as master with status 0 is expected to list it as an unbound
		// "New camera".
		si.device(OTHER).master = GW;
		si.device(OTHER).status = 0;
		DeviceActivity dev = devices();
		assertEquals(R.drawable.device_unbind, icon(dev, "New camera", R.id.imageView_menustyle_status));
		tile(dev, "New camera").performClick();
		DeviceEditActivity edit = next(DeviceEditActivity.class, 2000);
		type(edit, R.id.text_edit_devic_bind_passwd, "123456");
		edit.onClickBind(null);
		// The status reads "binding" while the request runs; status 2 afterwards is what the test
		// expects for bound.
		assertEquals(str(R.string.binding), ((TextView) edit.findViewById(R.id.text_device_edit_device_status)).getText());
		waitFor(() -> edit.isFinishing(), 5000);
		assertEquals(2, si.device(OTHER).status);
	}

	@Test
	public void subDeviceEditChecks() {
		si.device(OTHER).master = GW;
		si.device(OTHER).status = 0;
		// The plug at status 3 is expected to be offline, so tapping it toasts instead of opening
		// the edit screen.
		si.device(PLUG).status = 3;
		DeviceActivity dev = devices();
		tile(dev, "Desk plug").performClick();
		assertEquals(str(R.string.info_bind_offline), toast(1000));
		tile(dev, "New camera").performClick();
		DeviceEditActivity edit = next(DeviceEditActivity.class, 2000);
		// No bind password is typed, so onClickBind is expected to refuse with a toast.
		edit.onClickBind(null);
		assertEquals(str(R.string.info_bind), toast(1000));
		menu(dev, "Hall camera", str(R.string.edit_device));
		edit = next(DeviceEditActivity.class, 2000);
		// Nickname and password fields are left empty, so both changes are expected to be refused
		// and the camera keeps its name.
		edit.onClickChangeNickname(null);
		assertEquals(str(R.string.info_nickname), toast(1000));
		edit.onClickChangePasswd(null);
		assertEquals(str(R.string.info_newpasswd), toast(1000));
		assertEquals("Hall camera", si.device(CAM).name);
	}

	@Test
	public void renameAModuleOfTheGateway() {
		// A gateway module with flag 1 is expected to show as its own tile whose edit menu opens
		// ModuleEditActivity.
		module(GW, 1, 1, "GateCam");
		DeviceActivity dev = devices();
		menu(dev, "GateCam", str(R.string.edit_device));
		ModuleEditActivity edit = next(ModuleEditActivity.class, 2000);
		// Here the nickname is asked for in a dialog, unlike the sub-device edit screen's inline
		// field.
		edit.onClickChangeNickname(null);
		rename("DoorCam");
		assertEquals(str(R.string.setname_ok), toast(5000));
		assertEquals("DoorCam", si.device(GW).module(1).name);
	}

	@Test
	public void moduleNameChecks() {
		module(GW, 1, 1, "GateCam");
		DeviceActivity dev = devices();
		menu(dev, "GateCam", str(R.string.edit_device));
		ModuleEditActivity edit = next(ModuleEditActivity.class, 2000);
		edit.onClickChangeNickname(null);
		// Three refusals in turn: an empty name, the current name, and a 12-character name; the
		// module's name must stay unchanged after all three.
		rename("");
		assertEquals(str(R.string.device_no_name), toast(1000));
		edit.onClickChangeNickname(null);
		rename("GateCam");
		assertEquals(str(R.string.info_samenick), toast(1000));
		edit.onClickChangeNickname(null);
		rename("123456789012");
		assertEquals(str(R.string.info_illegal_nick), toast(1000));
		assertEquals("GateCam", si.device(GW).module(1).name);
	}

	@Test
	public void rebootTheGateway() throws Exception {
		// Moving the start time back an hour means a start within the last minute can only come
		// from the reboot.
		si.device(GW).started -= 3600000;
		DeviceActivity dev = devices();
		menu(dev, "Home gateway", str(R.string.device_reboot_desp));
		positive(dialog());
		assertEquals(str(R.string.info_reboot_device), toast(5000));
		assertTrue(System.currentTimeMillis() - si.device(GW).started < 60000);
	}

	@Test
	public void rfLightTileSwitchesTheLight() {
		StandIn.Remote x = remote(3, 150, "Porch light");
		// States 12 = 0 and 16 = 1 are the setup under which the tile is expected to show the
		// light-off icon.
		x.states.put(12, 0);
		x.states.put(16, 1);
		DeviceActivity dev = devices();
		assertEquals(R.drawable.device_rf_light_off, icon(dev, "Porch light", R.id.imageView_menustyle_img));
		tile(dev, "Porch light").performClick();
		assertEquals(R.drawable.device_rf_light_on, icon(dev, "Porch light", R.id.imageView_menustyle_img));
		waitFor(() -> Integer.valueOf(1).equals(x.states.get(11)), 5000);
	}

	@Test
	public void renameARemote() {
		DeviceActivity dev = devices();
		menu(dev, "Living room light", str(R.string.rename_device));
		rename("HallLight");
		// A remote rename is confirmed with the generic config-ok toast, and the tab's title is
		// updated in place.
		assertEquals(str(R.string.belter_info_config_ok), toast(5000));
		assertEquals("HallLight", si.device(GW).remotes.get(1).name);
		assertTrue(titles(dev).contains("HallLight"));
	}

	@Test
	public void remoteNameChecks() {
		// The remote is renamed to "Lamp" before login so the tab lists it under that name.
		si.device(GW).remotes.get(1).name = "Lamp";
		DeviceActivity dev = devices();
		menu(dev, "Lamp", str(R.string.rename_device));
		rename("");
		assertEquals(str(R.string.device_no_name), toast(1000));
		menu(dev, "Lamp", str(R.string.rename_device));
		rename("Lamp");
		assertEquals(str(R.string.info_samenick), toast(1000));
		menu(dev, "Lamp", str(R.string.rename_device));
		rename("123456789012");
		assertEquals(str(R.string.info_illegal_nick), toast(1000));
		assertEquals("Lamp", si.device(GW).remotes.get(1).name);
	}

	@Test
	public void deleteARemote() {
		DeviceActivity dev = devices();
		menu(dev, "Door sensor", str(R.string.delete_device));
		positive(dialog());
		assertFalse(titles(dev).contains("Door sensor"));
		waitFor(() -> !si.device(GW).remotes.containsKey(2), 5000);
	}

	@Test
	public void rfLightIsSetAndClearedAsRepeater() {
		StandIn.Remote x = remote(3, 150, "Porch light");
		x.states.put(12, 0);
		x.states.put(16, 1);
		DeviceActivity dev = devices();
		// The menu item is chosen by its literal text, not by a string resource; state 17 is
		// expected to become 1 and the shared marker to show.
		menu(dev, "Porch light", "\u8bbe\u7f6e\u4e3a\u4e2d\u7ee7\u5668");
		waitFor(() -> Integer.valueOf(1).equals(x.states.get(17)), 5000);
		assertEquals(android.view.View.VISIBLE, cell(dev, "Porch light").findViewById(R.id.imageView_menustyle_shared).getVisibility());
		// A second literal menu item is expected to set state 17 back to 0.
		menu(dev, "Porch light", "\u53d6\u6d88\u4f5c\u4e3a\u4e2d\u7ee7\u5668");
		waitFor(() -> Integer.valueOf(0).equals(x.states.get(17)), 5000);
	}

	@Test
	public void addARemoteByQrCode() {
		// Sets bit 0x80 on the gateway's module 281; the test then expects a tile captioned with
		// the add-by-QR-code string.
		si.device(GW).module(281).flag |= 0x80;
		DeviceActivity dev = devices();
		ShadowAlertDialog.reset();
		tile(dev, str(R.string.add_by_qrcode)).performLongClick();
		// Long-pressing this tile is expected to open no menu.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		tile(dev, str(R.string.add_by_qrcode)).performClick();
		Intent scan = shadowOf(dev).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		shadowOf(dev).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("RESULT", "RF:0102"));
		assertEquals(str(R.string.adddevice_add_sucess), toast(5000));
		assertEquals("RF:0102", si.device(GW).qrcode.trim());
	}

	@Test
	public void viewingASharedDeviceIsCounted() {
		StandIn.Shared s = new StandIn.Shared();
		s.sn = CAM;
		s.type = 3;
		si.device(GW).shared.put(CAM, s);
		login("100000000001", "123456");
		// a public device opens the device screen as SmartEyesDeviceActivity does
		ObjectMap.getInstance().put("public", true);
		Robolectric.buildActivity(DeviceActivity.class,
				new Intent(app, DeviceActivity.class).putExtra("share_sn", CAM).putExtra("share_type", 3)).setup();
		waitFor(() -> s.count == 1, 5000);
	}

	@Test
	public void sharedDevicesAreMarked() {
		StandIn.Shared s = new StandIn.Shared();
		s.sn = CAM;
		s.type = 3;
		s.name = "Hall";
		si.device(GW).shared.put(CAM, s);
		DeviceActivity dev = devices();
		// The shared list is put in ObjectMap asynchronously; the marker and the extra menu item
		// depend on it.
		waitFor(() -> ObjectMap.getInstance().get("SharedDevice") != null, 5000);
		assertEquals(android.view.View.VISIBLE, cell(dev, "Hall camera").findViewById(R.id.imageView_menustyle_shared).getVisibility());
		ShadowAlertDialog.reset();
		tile(dev, "Hall camera").performLongClick();
		assertTrue(Arrays.asList(shadowOf(dialog()).getItems()).contains(str(R.string.modify_share_info)));
	}
}
