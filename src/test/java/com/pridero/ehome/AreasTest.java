package com.pridero.ehome;

import static com.pridero.ehome.ScenesTest.at;
import static com.pridero.ehome.ScenesTest.back;
import static com.pridero.ehome.ScenesTest.dialog;
import static com.pridero.ehome.ScenesTest.ok;
import static com.pridero.ehome.ScenesTest.open;
import static com.pridero.ehome.ScenesTest.row;
import static com.pridero.ehome.ScenesTest.tab;
import static com.pridero.ehome.ScenesTest.text;
import static com.pridero.ehome.ScenesTest.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnezo.sqllite.SQLiteHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.TreeMap;

import standin.StandIn;

/** Areas: the area tab, AreaEditActivity, AreaDeviceListActivity and AreaListActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AreasTest extends AppHost {
	static final long CAMERA = 100000000002L;
	StandIn.Remote lamp;
	TreeMap<Integer, StandIn.Area> kept;
	ActivityController<DeviceActivity> devTab;

	/** A lamp of no area on the gateway, to move around; the data file's areas and members are put back afterwards. */
	@Before
	public void lamp() {
		lamp = new StandIn.Remote();
		lamp.localId = 9;
		lamp.devType = 133;
		lamp.name = "Desk lamp";
		synchronized (si) {
			si.device(GW).remotes.put(9, lamp);
			kept = new TreeMap<>(si.device(GW).areas);
		}
	}

	@After
	public void restore() {
		synchronized (si) {
			si.device(GW).remotes.remove(9);
			si.device(GW).areas.clear();
			si.device(GW).areas.putAll(kept);
			si.device(GW).remotes.get(2).areaId = 1;
			si.device(CAMERA).module(286).flag = 1;
		}
	}

	MyTabHost main() {
		MyTabHost main = login("100000000001", "123456");
		devTab = tab(main, R.id.FrameLayout_tab_device, DeviceActivity.class);
		waitFor(() -> ObjectMap.getInstance().get("isSupportArea") != null
				&& ObjectMap.getInstance().get("RemoteList") != null, 15000);
		return main;
	}

	ActivityController<AreaActivity> areaTab() {
		ActivityController<AreaActivity> c = tab(main(), R.id.FrameLayout_tab_category, AreaActivity.class);
		GridView g = c.get().findViewById(R.id.GridView_pagestyle_list);
		waitFor(() -> g.getAdapter().getCount() > 1, 15000);
		return c;
	}

	static GridView grid(ActivityController<?> c) {
		return c.get().findViewById(R.id.GridView_pagestyle_list);
	}

	static ListView list(ActivityController<?> c) {
		return c.get().findViewById(R.id.listview_pagestyle2list_list);
	}

	/** The list row whose title is title, scrolled into view. */
	static View line(ListView list, String title) {
		View[] got = new View[1];
		waitFor(() -> {
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				View v = at(list, i);
				if (title.equals(text(v, R.id.text_deviceOperate_list_title).getText().toString())) {
					got[0] = v;
					return true;
				}
			}
			return false;
		}, 15000);
		return got[0];
	}

	static void tap(ListView list, String title) {
		View r = line(list, title);
		list.performItemClick(r, list.getPositionForView(r), 0);
	}

	StandIn.Area area(int id, String name) {
		StandIn.Area a = new StandIn.Area();
		a.id = id;
		a.name = name;
		a.created = 1600000000 + id;
		synchronized (si) {
			si.device(GW).areas.put(id, a);
		}
		return a;
	}

	StandIn.Area named(String name) {
		synchronized (si) {
			for (StandIn.Area a : si.device(GW).areas.values())
				if (a.name.equals(name))
					return a;
		}
		return null;
	}

	/** Presses OK on the dialogs the app shows until it starts cls. */
	static Intent through(Class<?> cls) {
		for (int i = 0; i < 5; i++) {
			Intent next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			if (next != null && next.getComponent().getClassName().equals(cls.getName()))
				return next;
			ok(dialog());
		}
		return null;
	}

	// ---- jobs ----

	/** The area tab lists the device's areas and ends with the add tile. */
	@Test
	public void seeAreas() {
		ActivityController<AreaActivity> at = areaTab();
		tile(grid(at), "Living room");
		int n = grid(at).getAdapter().getCount();
		assertEquals(app.getString(R.string.add),
				((TextView) row(grid(at), n - 1).findViewById(R.id.textView_menustyle_img)).getText().toString());
	}

	/** Create: the add tile opens the editor; name, picture and a member; saved, the tab shows it. */
	@Test
	public void createArea() {
		ActivityController<AreaActivity> at = areaTab();
		row(grid(at), grid(at).getAdapter().getCount() - 1).findViewById(R.id.RelativeLayout_menustyle_img).performClick();
		ActivityController<AreaEditActivity> ed = open(at, AreaEditActivity.class);
		((EditText) ed.get().findViewById(R.id.txt_area_name)).setText("Kitchen");
		ed.get().onClickSetImg(null);
		shadowOf(dialog()).clickOnItem(1);
		ListView members = ed.get().findViewById(R.id.listview_pagearea_list);
		tap(members, "Desk lamp");
		ed.get().onClickSave(null);
		waitFor(() -> ed.get().isFinishing(), 15000);
		assertEquals(app.getString(R.string.arealist_mod_success), lastToast());
		StandIn.Area a = named("Kitchen");
		assertNotNull(a);
		assertEquals(2, a.image);
		assertEquals(a.id, lamp.areaId);
		back(at, ed);
		tile(grid(at), "Kitchen");
	}

	/** Edit: long-press, modify: the editor shows the name and members; a new name and one member less are saved. */
	@Test
	public void editArea() {
		area(5, "Study");
		lamp.areaId = 5;
		ActivityController<AreaActivity> at = areaTab();
		tile(grid(at), "Study").performLongClick();
		shadowOf(dialog()).clickOnItem(0);
		ActivityController<AreaEditActivity> ed = open(at, AreaEditActivity.class);
		EditText name = ed.get().findViewById(R.id.txt_area_name);
		assertEquals("Study", name.getText().toString());
		ListView members = ed.get().findViewById(R.id.listview_pagearea_list);
		assertTrue(((CheckBox) line(members, "Desk lamp").findViewById(R.id.checkbox_deviceOperate_checkbox)).isChecked());
		tap(members, "Desk lamp");
		name.setText("Library");
		ed.get().onClickSave(null);
		waitFor(() -> ed.get().isFinishing(), 15000);
		assertEquals("Library", si.device(GW).areas.get(5).name);
		assertEquals(0, lamp.areaId);
	}

	static boolean ticked(ListView members, String title) {
		return ((CheckBox) line(members, title).findViewById(R.id.checkbox_deviceOperate_checkbox)).isChecked();
	}

	/** Edit: the editor ticks the area's members as the device has them, also right after an edit; a swap of members is kept, an unchanged save keeps them. */
	@Test
	public void editorTicksAndKeepsTheCurrentMembers() {
		ActivityController<AreaActivity> at = areaTab();
		for (int round = 0; round < 2; round++) {
			tile(grid(at), "Living room").performLongClick();
			shadowOf(dialog()).clickOnItem(0);
			ActivityController<AreaEditActivity> ed = open(at, AreaEditActivity.class);
			ListView members = ed.get().findViewById(R.id.listview_pagearea_list);
			assertTrue(ticked(members, "Hall camera"));
			assertTrue(ticked(members, "Living room light"));
			assertEquals(round == 1, ticked(members, "Desk lamp"));
			assertEquals(round == 0, ticked(members, "Door sensor"));
			if (round == 0) {
				tap(members, "Door sensor");
				tap(members, "Desk lamp");
			}
			ed.get().onClickSave(null);
			waitFor(() -> ed.get().isFinishing(), 15000);
			back(at, ed);
			assertEquals(1, si.device(CAMERA).area());
			assertEquals(1, si.device(GW).remotes.get(1).areaId);
			assertEquals(1, lamp.areaId);
			assertEquals(0, si.device(GW).remotes.get(2).areaId);
		}
	}

	/** Long-press, delete: the device drops the area, its picture file and record go too. */
	@Test
	public void deleteArea() {
		StandIn.Area a = area(6, "Attic");
		ActivityController<AreaActivity> at = areaTab();
		String file = "100000000001_" + a.created + ".jpg";
		SQLiteHelper.getInstance().update_scence_img(app, GW, a.created, file);
		File f = new File(new FileHelper(app).getSDPATH(), AreaActivity.PATH_IMG_AREA + file);
		try {
			new FileHelper(app).createSDFile(AreaActivity.PATH_IMG_AREA + file);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		tile(grid(at), "Attic").performLongClick();
		shadowOf(dialog()).clickOnItem(1);
		waitFor(() -> !si.device(GW).areas.containsKey(6), 15000);
		waitFor(() -> !f.exists(), 15000);
		assertNull(SQLiteHelper.getInstance().get_scence_img(app, GW, a.created));
	}

	/** An area's devices (sub-devices and remotes); a row opens the page the device tab opens. */
	@Test
	public void areaDevices() {
		ActivityController<AreaActivity> at = areaTab();
		tile(grid(at), "Living room").performClick();
		ActivityController<AreaDeviceListActivity> dl = open(at, AreaDeviceListActivity.class);
		line(list(dl), "Hall camera");
		line(list(dl), "Door sensor");
		line(list(dl), "Living room light").findViewById(R.id.RelativeLayout_list_deviceOperate).performClick();
		ActivityController<DeviceRFLightControlActivity> page = open(dl, DeviceRFLightControlActivity.class);
		assertEquals(1, page.getIntent().getIntExtra("local_id", 0));
		assertEquals(133, page.getIntent().getIntExtra("type", 0));
	}

	/** A remote's long-press menu, "area", pick one: the device moves it there. */
	@Test
	public void moveRemoteToArea() {
		main();
		tile(grid(devTab), "Desk lamp").performLongClick();
		assertEquals(app.getString(R.string.device_mod_area), shadowOf(dialog()).getItems()[1].toString());
		shadowOf(dialog()).clickOnItem(1);
		ActivityController<AreaListActivity> al = open(devTab, AreaListActivity.class);
		line(list(al), "Living room").findViewById(R.id.RelativeLayout_list_deviceOperate).performClick();
		waitFor(() -> al.get().isFinishing(), 15000);
		assertEquals(app.getString(R.string.arealist_mod_success), lastToast());
		assertEquals(1, lamp.areaId);
	}

	/** The camera's long-press menu, "area", pick one: the device moves the camera there. */
	@Test
	public void moveDeviceToArea() {
		area(5, "Study");
		main();
		tile(grid(devTab), "Hall camera").performLongClick();
		MainTabsTest.choose(app.getString(R.string.device_mod_area));
		ActivityController<AreaListActivity> al = open(devTab, AreaListActivity.class);
		line(list(al), "Study").findViewById(R.id.RelativeLayout_list_deviceOperate).performClick();
		waitFor(() -> al.get().isFinishing(), 15000);
		assertEquals(app.getString(R.string.arealist_mod_success), lastToast());
		assertEquals(5, si.device(CAMERA).area());
	}

	/** Adding an appliance, the area list comes first; the picked area goes on to the next screen. */
	@Test
	public void pickAreaForNewAppliance() {
		main();
		tile(grid(devTab), app.getString(R.string.add)).performClick();
		assertNotNull(through(AreaListActivity.class));
		ActivityController<AreaListActivity> al = open(devTab, AreaListActivity.class);
		line(list(al), "Living room").findViewById(R.id.RelativeLayout_list_deviceOperate).performClick();
		assertTrue(al.get().isFinishing());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(1, next.getIntExtra("area_id", -1));
		assertEquals("Living room", next.getStringExtra("area_name"));
	}

	/** Refusals: 32 areas at most, an area needs a name that fits, an empty area says so; without areas the add goes on with none. */
	@Test
	public void areaLimits() {
		for (int id = 10; si.device(GW).areas.size() < 32; id++)
			area(id, "A" + id);
		area(7, "Empty");
		synchronized (si) {
			si.device(GW).areas.remove(10);
		}
		ActivityController<AreaActivity> at = areaTab();
		GridView g = grid(at);
		assertEquals(33, g.getAdapter().getCount());
		g.setSelection(32);
		waitFor(() -> g.getLastVisiblePosition() == 32, 15000);
		g.getChildAt(32 - g.getFirstVisiblePosition()).findViewById(R.id.RelativeLayout_menustyle_img).performClick();
		assertEquals(app.getString(R.string.area_max), lastToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		g.setSelection(0);
		tile(g, "Empty").performLongClick();
		shadowOf(dialog()).clickOnItem(0);
		ActivityController<AreaEditActivity> ed = open(at, AreaEditActivity.class);
		EditText name = ed.get().findViewById(R.id.txt_area_name);
		name.setText(" ");
		ed.get().onClickSave(null);
		assertEquals(app.getString(R.string.device_no_name), lastToast());
		name.setText(new String(new char[64]).replace('\0', 'x'));
		ed.get().onClickSave(null);
		assertEquals(app.getString(R.string.areaedit_name_desp2), lastToast());
		assertFalse(ed.get().isFinishing());
		assertEquals("Empty", si.device(GW).areas.get(7).name);
		// the editor's lists are in before it closes (a new screen drops the replies still pending)
		waitFor(() -> ObjectMap.getInstance().get("RemoteList") != null && ObjectMap.getInstance().get("devList") != null, 15000);
		ed.get().onClickBk(null);
		back(at, ed);

		tile(g, "Empty").performClick();
		ActivityController<AreaDeviceListActivity> dl = open(at, AreaDeviceListActivity.class);
		waitFor(() -> app.getString(R.string.area_no_device).equals(lastToast()), 15000);
		assertEquals(0, list(dl).getAdapter().getCount());
	}

	/** Deleting an area the device no longer has is refused; deleting the next area from its tile then deletes that one. */
	@Test
	public void refusedDeleteLeavesTheNextTileOnItsArea() {
		area(6, "Attic");
		area(7, "Cellar");
		area(8, "Garage");
		ActivityController<AreaActivity> at = areaTab();
		tile(grid(at), "Garage");
		synchronized (si) {
			si.device(GW).areas.remove(6);
		}
		int toasts = ShadowToast.shownToastCount();
		tile(grid(at), "Attic").performLongClick();
		shadowOf(dialog()).clickOnItem(1);
		waitFor(() -> ShadowToast.shownToastCount() > toasts, 15000);
		tile(grid(at), "Cellar").performLongClick();
		shadowOf(dialog()).clickOnItem(1);
		waitFor(() -> !si.device(GW).areas.containsKey(7), 15000);
		assertTrue(si.device(GW).areas.containsKey(8));
	}

	/** An area's list refreshes empty, then with a device, then empty again: the device's row goes from the screen. */
	@Test
	public void areaDeviceListDropsTheRowWhenItsLastDeviceLeaves() {
		area(7, "Empty");
		ActivityController<AreaActivity> at = areaTab();
		tile(grid(at), "Empty").performClick();
		ActivityController<AreaDeviceListActivity> dl = open(at, AreaDeviceListActivity.class);
		waitFor(() -> app.getString(R.string.area_no_device).equals(lastToast()), 15000);
		synchronized (si) {
			si.device(CAMERA).module(286).flag = 7;
		}
		waitFor(() -> list(dl).getAdapter().getCount() == 1, 30000);
		line(list(dl), "Hall camera");
		synchronized (si) {
			si.device(CAMERA).module(286).flag = 1;
		}
		waitFor(() -> list(dl).getChildCount() == 0, 30000);
	}

	/** Without areas: the area list says so and the add goes on with area 0 a second later. */
	@Test
	public void newApplianceWithoutAreas() {
		synchronized (si) {
			si.device(GW).areas.clear();
		}
		main();
		tile(grid(devTab), app.getString(R.string.add)).performClick();
		assertNotNull(through(AreaListActivity.class));
		ActivityController<AreaListActivity> al = open(devTab, AreaListActivity.class);
		waitFor(() -> app.getString(R.string.device_no_area).equals(lastToast()), 15000);
		assertNull(shadowOf(app).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(al.get().isFinishing());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(0, next.getIntExtra("area_id", -1));
	}
}
