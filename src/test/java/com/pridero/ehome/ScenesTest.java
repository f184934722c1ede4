package com.pridero.ehome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixnezo.sqllite.SQLiteHelper;
import com.pridero.ehome.utils.MyUtils;
import com.pridero.ehome.wheel.WheelView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import standin.StandIn;

/**
 * Scenes: the scene tab, SceneEditActivity, DeviceListActivity, ChooseKeyActivity, the timer screens and
 * ConectSceneActivity against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScenesTest extends AppHost {
	static final long PLUG = 100000000003L;
	final List<Integer> added = new ArrayList<>();
	ActivityController<DeviceActivity> devTab;

	@After
	public void dropScenes() {
		synchronized (si) {
			for (int id : added)
				si.device(GW).scenes.remove(id);
		}
	}

	// ---- host helpers: the tab host, started activities and results as the system hands them ----

	/** Clicks a tab button of the main screen and brings up the tab's activity as TabHost would. */
	static <T extends Activity> ActivityController<T> tab(MyTabHost main, int button, Class<T> cls) {
		main.findViewById(button).performClick();
		TabHost th = main.findViewById(android.R.id.tabhost);
		Intent i = shadowOf(shadowOf(th).getCurrentTabSpec()).getContentAsIntent();
		return Robolectric.buildActivity(cls, i).setup();
	}

	/** Logs in; the device tab opens first and fills the lists the other tabs read. */
	MyTabHost main() {
		MyTabHost main = login("100000000001", "123456");
		devTab = tab(main, R.id.FrameLayout_tab_device, DeviceActivity.class);
		waitFor(() -> ObjectMap.getInstance().get("isSupportScence") != null
				&& ObjectMap.getInstance().get("RemoteList") != null, 15000);
		return main;
	}

	/** Brings up the next activity cls the app started, pausing and stopping the one below as the system does. */
	static <T extends Activity> ActivityController<T> open(ActivityController<?> below, Class<T> cls) {
		Intent[] got = new Intent[1];
		waitFor(() -> {
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(cls.getName())))
				i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			got[0] = i;
			return i != null;
		}, 15000);
		below.pause();
		ActivityController<T> c = Robolectric.buildActivity(cls, got[0]).setup();
		below.stop();
		return c;
	}

	/** The top activity has finished: the one below comes back and gets its result, if it asked for one. */
	static void back(ActivityController<?> below, ActivityController<?> top) {
		waitFor(() -> top.get().isFinishing(), 15000);
		top.pause();
		below.restart();
		shadowOf(below.get()).receiveResult(top.getIntent(), shadowOf(top.get()).getResultCode(),
				shadowOf(top.get()).getResultIntent());
		below.resume();
		top.stop().destroy();
	}

	static View row(android.widget.AdapterView<?> list, int pos) {
		waitFor(() -> list.getChildCount() > pos, 15000);
		return list.getChildAt(pos);
	}

	static View tile(GridView g, String title) {
		View[] got = new View[1];
		waitFor(() -> {
			for (int i = 0; i < g.getChildCount(); i++)
				if (title.equals(((TextView) g.getChildAt(i).findViewById(R.id.textView_menustyle_img)).getText().toString()))
					got[0] = g.getChildAt(i).findViewById(R.id.RelativeLayout_menustyle_img);
			return got[0] != null;
		}, 15000);
		return got[0];
	}

	static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		return d;
	}

	/** Types text into the app's name dialog (layout changenick) and presses OK. */
	static void name(String text) {
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.edt_device_nickname)).setText(text);
		ok(d);
	}

	/** Presses a dialog's positive button; the dialog hands the click on through the main looper. */
	static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scrolls a list to pos and returns that row. */
	static View at(ListView list, int pos) {
		list.setSelection(pos);
		waitFor(() -> list.getFirstVisiblePosition() <= pos && list.getLastVisiblePosition() >= pos, 15000);
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/** From a scene's editor: the add bar, the device list, the light (remote 1). */
	ActivityController<DeviceListActivity> pickLight(ActivityController<SceneEditActivity> ed) {
		ListView list = ed.get().findViewById(R.id.list_sence_task);
		row(list, 0).findViewById(R.id.RelativeLayout_sence_task).performClick();
		ActivityController<DeviceListActivity> dl = open(ed, DeviceListActivity.class);
		ListView devs = dl.get().findViewById(R.id.listview_pagestyle2list_list);
		devs.performItemClick(row(devs, 1), 1, 1);
		return dl;
	}

	ActivityController<SceneEditActivity> newScene(ActivityController<SceneActivity> sc) {
		GridView g = sc.get().findViewById(R.id.GridView_pagestyle_list);
		row(g, g.getAdapter().getCount() - 1).findViewById(R.id.RelativeLayout_menustyle_img).performClick();
		return open(sc, SceneEditActivity.class);
	}

	/** The light's keys have been learned (only learned keys can go into a scene). */
	void learnedLight(boolean on) {
		synchronized (si) {
			for (StandIn.Key k : si.device(GW).remotes.get(1).keys.values())
				k.valid = on;
		}
	}

	static View key(GridView keys, String title) {
		View[] got = new View[1];
		waitFor(() -> {
			for (int i = 0; i < keys.getChildCount(); i++)
				if (((TextView) keys.getChildAt(i).findViewById(R.id.textView_menustyle_img)).getText().toString().startsWith(title))
					got[0] = keys.getChildAt(i).findViewById(R.id.RelativeLayout_menustyle_img);
			return got[0] != null;
		}, 15000);
		return got[0];
	}

	/** A scene timer as the device keeps it: id, hour and minute in UTC, days (bit 0 Sunday), enabled, name. */
	static byte[] timer(int id, int hour, int minute, int week, boolean on, String name) {
		return ByteBuffer.allocate(72).put((byte) id).put((byte) hour).put((byte) minute).put((byte) week)
				.put((byte) (on ? 1 : 0)).put(new byte[3]).put(Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 64)).array();
	}

	/** The scene tab, the editor of scene title, its timer list. */
	ActivityController<SceneTimerListActivity> timers(String title) {
		ActivityController<SceneActivity> sc = sceneTab();
		menu(sc, title, 0);
		ActivityController<SceneEditActivity> ed = open(sc, SceneEditActivity.class);
		ed.get().onClickTime(null);
		return open(ed, SceneTimerListActivity.class);
	}

	static TextView text(View row, int id) {
		return row.findViewById(id);
	}

	/** A finger drags the wheel down by items (negative: up), lets go and waits for it to settle. */
	static void spin(WheelView w, float items) {
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> w.getHeight() > 0, 15000);
		float x = w.getWidth() / 2f, y = w.getHeight() / 2f, dy = items * w.getHeight() / 5;
		long t = SystemClock.uptimeMillis();
		int[] act = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		float[] at = { y, y + dy, y + dy, y + dy };
		for (int i = 0; i < 4; i++)
			w.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 * i, act[i], x, at[i], 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** The device tab, the door sensor's page, its "link a scene" list. */
	ActivityController<ConectSceneActivity> linkList() {
		main();
		// The app's double-tap guard keeps the last tap's time; the host's clock restarts with each test, so a
		// tap of an earlier test may lie just before this one: a tap a second ago is the last one.
		MyUtils.isFastDoubleClick();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		tile(devTab.get().findViewById(R.id.GridView_pagestyle_list), "Door sensor").performClick();
		ActivityController<DeviceSecurityActivity> sec = open(devTab, DeviceSecurityActivity.class);
		sec.get().onClickConnectScene(null);
		return open(sec, ConectSceneActivity.class);
	}

	static CheckBox box(ListView list, String title) {
		CheckBox[] got = new CheckBox[1];
		waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++)
				if (title.equals(text(list.getChildAt(i), R.id.text_deviceOperate_list_title).getText().toString()))
					got[0] = list.getChildAt(i).findViewById(R.id.checkbox_deviceOperate_checkbox);
			return got[0] != null;
		}, 15000);
		return got[0];
	}

	boolean linked(int scene, int alarm) {
		synchronized (si) {
			for (byte[] k : si.device(GW).links)
				if ((k[0] & 0xff) == scene && ((k[4] & 0xff) << 8 | k[5] & 0xff) == alarm)
					return true;
		}
		return false;
	}

	ActivityController<SceneActivity> sceneTab() {
		ActivityController<SceneActivity> c = tab(main(), R.id.FrameLayout_tab_scene, SceneActivity.class);
		GridView g = c.get().findViewById(R.id.GridView_pagestyle_list);
		waitFor(() -> g.getAdapter().getCount() > 1, 15000);
		return c;
	}

	/** Long-presses a scene tile and picks menu item which (0 modify, 1 delete). */
	static void menu(ActivityController<SceneActivity> sc, String title, int which) {
		tile(sc.get().findViewById(R.id.GridView_pagestyle_list), title).performLongClick();
		shadowOf(dialog()).clickOnItem(which);
	}

	// ---- the device's scenes, as it keeps them (what the app saved) ----

	static byte[] item(int eventId, String name, int type, byte[] data) {
		return ByteBuffer.allocate(72 + data.length).putShort((short) eventId).putShort((short) 0)
				.put(Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 64)).putShort((short) type)
				.putShort((short) data.length).put(data).array();
	}

	static byte[] plug(boolean on) {
		return item(1, "Desk plug", 1, ByteBuffer.allocate(16).putLong(PLUG).putShort((short) 11).put((byte) 0)
				.put((byte) (on ? 0 : 1)).putInt(0).array());
	}

	StandIn.Scene scene(int id, String name, byte[]... items) {
		StandIn.Scene x = new StandIn.Scene();
		x.id = id;
		x.name = name;
		x.created = 1500000000 + id;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] it : items)
			b.write(it, 0, it.length);
		x.body = b.toByteArray();
		x.items = items.length;
		synchronized (si) {
			si.device(GW).scenes.put(id, x);
		}
		added.add(id);
		return x;
	}

	// ---- jobs ----

	/** The scene tab lists the device's scenes and ends with the add tile. */
	@Test
	public void seeScenes() {
		scene(20, "Evening", plug(true));
		ActivityController<SceneActivity> sc = sceneTab();
		GridView g = sc.get().findViewById(R.id.GridView_pagestyle_list);
		tile(g, "Away");
		tile(g, "Evening");
		int n = g.getAdapter().getCount();
		assertEquals(app.getString(R.string.add),
				((TextView) row(g, n - 1).findViewById(R.id.textView_menustyle_img)).getText().toString());
	}

	/** Tapping a runnable scene and confirming runs it; the grid marks it as the last one run. */
	@Test
	public void runScene() {
		scene(21, "All on", plug(true));
		synchronized (si) {
			si.device(PLUG).plug = 0;
		}
		ActivityController<SceneActivity> sc = sceneTab();
		tile(sc.get().findViewById(R.id.GridView_pagestyle_list), "All on").performClick();
		ok(dialog());
		waitFor(() -> si.device(PLUG).plug == 1, 15000);
		View marker = ((View) tile(sc.get().findViewById(R.id.GridView_pagestyle_list), "All on").getParent())
				.findViewById(R.id.imageView_menustyle_status);
		waitFor(() -> marker.getVisibility() == View.VISIBLE, 15000);
		synchronized (si) {
			si.device(PLUG).plug = 0;
		}
	}

	/** The add tile opens the editor; name, one event picked through the device list, save. */
	@Test
	public void createScene() {
		ActivityController<SceneActivity> sc = sceneTab();
		GridView g = sc.get().findViewById(R.id.GridView_pagestyle_list);
		row(g, g.getAdapter().getCount() - 1).findViewById(R.id.RelativeLayout_menustyle_img).performClick();
		ActivityController<SceneEditActivity> ed = open(sc, SceneEditActivity.class);
		ed.get().onCLickSetName(null);
		name("Movie");
		ListView list = ed.get().findViewById(R.id.list_sence_task);
		row(list, 0).findViewById(R.id.RelativeLayout_sence_task).performClick();
		ActivityController<DeviceListActivity> dl = open(ed, DeviceListActivity.class);
		ListView devs = dl.get().findViewById(R.id.listview_pagestyle2list_list);
		devs.performItemClick(row(devs, 0), 0, 0);
		ActivityController<ChooseKeyActivity> ck = open(dl, ChooseKeyActivity.class);
		row(ck.get().findViewById(R.id.GridView_page_key_list), 0).findViewById(R.id.RelativeLayout_menustyle_img).performClick();
		ck.get().onClickSave(null);
		back(dl, ck);
		back(ed, dl);
		assertEquals(app.getString(R.string.scenceedit_plug) + app.getString(R.string.scenceedit_plug_on),
				((TextView) row(list, 0).findViewById(R.id.list_sence_task_desp)).getText().toString());
		ed.get().onClickSave(null);
		waitFor(() -> ed.get().isFinishing(), 15000);

		StandIn.Scene saved = null;
		synchronized (si) {
			for (StandIn.Scene x : si.device(GW).scenes.values())
				if (x.name.equals("Movie"))
					saved = x;
		}
		assertNotNull(saved);
		added.add(saved.id);
		assertEquals(1, saved.items);
		assertEquals(ByteBuffer.wrap(saved.body, 72, 8).getLong(), PLUG);
		String img = SQLiteHelper.getInstance().get_scence_img(app, GW, saved.created);
		assertNotNull(img);
		assertTrue(new File(new FileHelper(app).getSDPATH(), "ihome/scence_imgs/" + img).isFile());
		back(sc, ed);
		tile(g, "Movie");
	}

	/** Long-press, modify: the editor loads the scene's events; a new name is saved with them. */
	@Test
	public void editScene() {
		scene(22, "Reading", plug(false));
		ActivityController<SceneActivity> sc = sceneTab();
		menu(sc, "Reading", 0);
		ActivityController<SceneEditActivity> ed = open(sc, SceneEditActivity.class);
		ListView list = ed.get().findViewById(R.id.list_sence_task);
		waitFor(() -> ((TextView) row(list, 0).findViewById(R.id.list_sence_task_title)).getText().toString()
				.equals("Desk plug"), 15000);
		ed.get().onCLickSetName(null);
		name("Study");
		ed.get().onClickSave(null);
		waitFor(() -> ed.get().isFinishing(), 15000);
		StandIn.Scene x = si.device(GW).scenes.get(22);
		assertEquals("Study", x.name);
		assertEquals(1, x.items);
		assertEquals(1, x.body[83]); // the plug event still switches off
	}

	/** Arm scene 3: fixed name, the alarm sensors as check boxes; a checked sensor is saved as armed. */
	@Test
	public void editArmScene() {
		StandIn.Scene arm = si.device(GW).scenes.get(3);
		ActivityController<SceneActivity> sc = sceneTab();
		menu(sc, "Away", 0);
		ActivityController<SceneEditActivity> ed = open(sc, SceneEditActivity.class);
		ed.get().onCLickSetName(null);
		assertEquals(app.getString(R.string.scenceedit_cannot_name_on), lastToast());
		ListView list = ed.get().findViewById(R.id.list_sence_task);
		waitFor(() -> ((TextView) row(list, 0).findViewById(R.id.list_sence_task_title)).getText().toString()
				.equals("Door sensor"), 15000);
		CheckBox box = row(list, 0).findViewById(R.id.list_sence_task_right_checkbox);
		assertFalse(box.isChecked());
		box.performClick();
		ed.get().onClickSave(null);
		waitFor(() -> ed.get().isFinishing(), 15000);
		StandIn.Scene saved;
		synchronized (si) {
			saved = si.device(GW).scenes.put(3, arm);
		}
		assertEquals(1, saved.items);
		assertEquals(2, saved.body[72 + 1]); // local id of the door sensor
	}

	/** Long-press, delete: the device drops the scene, its picture file and record go too. */
	@Test
	public void deleteScene() {
		StandIn.Scene x = scene(23, "Old", plug(true));
		ActivityController<SceneActivity> sc = sceneTab();
		String file = "100000000001_" + x.created + ".jpg";
		SQLiteHelper.getInstance().update_scence_img(app, GW, x.created, file);
		FileHelper fh = new FileHelper(app);
		fh.createSDDir("ihome/scence_imgs");
		File f = new File(fh.getSDPATH(), "ihome/scence_imgs/" + file);
		try {
			assertTrue(f.createNewFile() || f.isFile());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		menu(sc, "Old", 1);
		waitFor(() -> !si.device(GW).scenes.containsKey(23), 15000);
		waitFor(() -> !f.exists(), 15000);
		assertNull(SQLiteHelper.getInstance().get_scence_img(app, GW, x.created));
	}

	/** A remote's keys and a delay chosen in order; the event row shows them. */
	@Test
	public void chooseKeys() {
		learnedLight(true);
		try {
			ActivityController<SceneEditActivity> ed = newScene(sceneTab());
			ActivityController<DeviceListActivity> dl = pickLight(ed);
			ActivityController<ChooseKeyActivity> ck = open(dl, ChooseKeyActivity.class);
			GridView keys = ck.get().findViewById(R.id.GridView_page_key_list);
			key(keys, "On").performClick();
			key(keys, "On").performClick();
			assertEquals(app.getString(R.string.chooosekey_btn_exist), lastToast());
			key(keys, app.getString(R.string.scenceedit_delay).trim()).performClick();
			name("5");
			key(keys, "Off").performClick();
			ck.get().onClickSave(null);
			back(dl, ck);
			back(ed, dl);
			ListView list = ed.get().findViewById(R.id.list_sence_task);
			assertEquals("Living room light", ((TextView) row(list, 0).findViewById(R.id.list_sence_task_title)).getText().toString());
			assertEquals("On" + app.getString(R.string.scenceedit_delay) + "5" + app.getString(R.string.scenceedit_second) + " Off",
					((TextView) row(list, 0).findViewById(R.id.list_sence_task_desp)).getText().toString());
		} finally {
			learnedLight(false);
		}
	}

	/** From an event row: the keys open with the saved one chosen; another one replaces it in the row. */
	@Test
	public void changeEventKeys() {
		scene(32, "Leave", plug(true));
		ActivityController<SceneActivity> sc = sceneTab();
		menu(sc, "Leave", 0);
		ActivityController<SceneEditActivity> ed = open(sc, SceneEditActivity.class);
		ListView list = ed.get().findViewById(R.id.list_sence_task);
		waitFor(() -> text(row(list, 0), R.id.list_sence_task_title).getText().toString().equals("Desk plug"), 15000);
		row(list, 0).findViewById(R.id.RelativeLayout_list_sence_task).performClick();
		ActivityController<ChooseKeyActivity> ck = open(ed, ChooseKeyActivity.class);
		String plug = app.getString(R.string.scenceedit_plug);
		assertEquals(plug + app.getString(R.string.scenceedit_plug_on),
				text(row(ck.get().findViewById(R.id.HorizontialListView_choosekey), 0), R.id.choose_key_text).getText().toString());
		key(ck.get().findViewById(R.id.GridView_page_key_list), plug + app.getString(R.string.scenceedit_plug_off)).performClick();
		ck.get().onClickSave(null);
		back(ed, ck);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(plug + app.getString(R.string.scenceedit_plug_off),
				text(row(list, 0), R.id.list_sence_task_desp).getText().toString());
		ed.get().onClickSave(null);
		waitFor(() -> ed.get().isFinishing(), 15000);
		assertEquals(1, si.device(GW).scenes.get(32).body[83]); // now switches the plug off
	}

	/** The limits: 32 scenes (no editor opens), 32 events (no device list opens), and a name is needed to save. */
	@Test
	public void sceneLimits() {
		byte[][] events = new byte[32][];
		Arrays.fill(events, plug(true));
		scene(24, "Full", events);
		for (int id = 25; si.device(GW).scenes.size() < 32; id++)
			scene(id, "S" + id);
		ActivityController<SceneActivity> sc = sceneTab();
		GridView g = sc.get().findViewById(R.id.GridView_pagestyle_list);
		assertEquals(33, g.getAdapter().getCount());
		g.setSelection(32);
		waitFor(() -> g.getLastVisiblePosition() == 32, 15000);
		g.getChildAt(32 - g.getFirstVisiblePosition()).findViewById(R.id.RelativeLayout_menustyle_img).performClick();
		assertEquals(app.getString(R.string.scence_max), lastToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		g.setSelection(0);
		menu(sc, "Full", 0);
		ActivityController<SceneEditActivity> ed = open(sc, SceneEditActivity.class);
		ListView list = ed.get().findViewById(R.id.list_sence_task);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 32, 15000);
		at(list, 31).findViewById(R.id.RelativeLayout_sence_task).performClick();
		assertEquals(app.getString(R.string.scenceedit_max_event), lastToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		ed.get().onCLickSetName(null);
		name("");
		ed.get().onClickSave(null);
		assertEquals(app.getString(R.string.scenceedit_info_name), lastToast());
		assertFalse(ed.get().isFinishing());
		assertEquals("Full", si.device(GW).scenes.get(24).name);
	}

	/** ChooseKeyActivity: save with nothing chosen, delays out of 1..300; back leaves the device list open. */
	@Test
	public void chooseKeyRefuses() {
		learnedLight(true);
		try {
			ActivityController<SceneEditActivity> ed = newScene(sceneTab());
			ActivityController<DeviceListActivity> dl = pickLight(ed);
			ActivityController<ChooseKeyActivity> ck = open(dl, ChooseKeyActivity.class);
			ck.get().onClickSave(null);
			assertEquals(app.getString(R.string.chooosekey_inf_nochoose), lastToast());
			assertFalse(ck.get().isFinishing());
			GridView keys = ck.get().findViewById(R.id.GridView_page_key_list);
			for (String delay : new String[] { "", "301" }) {
				key(keys, app.getString(R.string.scenceedit_delay).trim()).performClick();
				name(delay);
				assertEquals(app.getString(R.string.chooosekey_delay_info), lastToast());
			}
			ck.get().onBackPressed();
			back(dl, ck);
			assertFalse(dl.get().isFinishing());
		} finally {
			learnedLight(false);
		}
	}

	/** A scene's timers, shown in local time (here UTC+8: 23:30 Sunday UTC is 07:30 Monday). */
	@Test
	public void seeTimers() {
		TimeZone tz = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			StandIn.Scene x = scene(26, "Wake", plug(true));
			x.timers.put(1, timer(1, 23, 30, 1, true, "Morning"));
			ActivityController<SceneTimerListActivity> tl = timers("Wake");
			View r = row(tl.get().findViewById(R.id.listview_pagestyle2list_list), 0);
			assertEquals("Morning", text(r, R.id.text_timer_list_desp).getText().toString());
			assertEquals("07:30", text(r, R.id.text_time_timerlist).getText().toString());
			assertEquals(app.getString(R.string.timer_week_mon), text(r, R.id.text_timer_list_days).getText().toString());
			assertTrue(((CheckBox) r.findViewById(R.id.check_days)).isChecked());
		} finally {
			TimeZone.setDefault(tz);
		}
	}

	/** Add a timer (name, start wheel, days); the device keeps it in UTC with the days moved along. */
	@Test
	public void scheduleTimer() {
		TimeZone tz = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			StandIn.Scene x = scene(27, "Wake", plug(true));
			ActivityController<SceneTimerListActivity> tl = timers("Wake");
			tl.get().onClickSave(null);
			ActivityController<SceneTimerActivity> te = open(tl, SceneTimerActivity.class);
			te.get().onClickWriteDesp(null);
			name("Morning");
			te.get().onClickStart(null);
			AlertDialog d = dialog();
			((WheelView) d.findViewById(R.id.hour)).setCurrentItem(7);
			((WheelView) d.findViewById(R.id.mins)).setCurrentItem(30);
			ok(d);
			te.get().onClickSelectDays(null);
			d = dialog();
			ListView days = d.getListView();
			for (int i = 1; i < 7; i++) // every day was ticked: leave Monday only
				days.performItemClick(row(days, i), i, i);
			ok(d);
			te.get().onClickSave(null);
			back(tl, te);
			assertEquals(app.getString(R.string.info_008_timer_save_ok).replace(app.getString(R.string.timer_name),
					app.getString(R.string.scene_timer_name)), lastToast());
			byte[] t = si.device(GW).scenes.get(27).timers.firstEntry().getValue();
			assertArrayEquals(new byte[] { 23, 30, 1, 1 }, Arrays.copyOfRange(t, 1, 5));
			View r = row(tl.get().findViewById(R.id.listview_pagestyle2list_list), 0);
			assertEquals("07:30", text(r, R.id.text_time_timerlist).getText().toString());
		} finally {
			TimeZone.setDefault(tz);
		}
	}

	/** The check box disables one timer (the others keep theirs); long-press, delete removes one. */
	@Test
	public void switchAndDeleteTimers() {
		StandIn.Scene x = scene(28, "Wake", plug(true));
		x.timers.put(1, timer(1, 6, 0, 127, true, "Early"));
		x.timers.put(2, timer(2, 7, 0, 127, true, "Late"));
		ActivityController<SceneTimerListActivity> tl = timers("Wake");
		ListView list = tl.get().findViewById(R.id.listview_pagestyle2list_list);
		row(list, 1).findViewById(R.id.check_days).performClick();
		waitFor(() -> si.device(GW).scenes.get(28).timers.get(2)[4] == 0, 15000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(((CheckBox) row(list, 1).findViewById(R.id.check_days)).isChecked());
		assertTrue(((CheckBox) row(list, 0).findViewById(R.id.check_days)).isChecked());
		assertEquals(1, si.device(GW).scenes.get(28).timers.get(1)[4]);

		row(list, 0).findViewById(R.id.RelativeLayout_list_plugtimer).performLongClick();
		shadowOf(dialog()).clickOnItem(0);
		waitFor(() -> !si.device(GW).scenes.get(28).timers.containsKey(1), 15000);
		waitFor(() -> app.getString(R.string.timer_info_ok).replace(app.getString(R.string.timer_name),
				app.getString(R.string.scene_timer_name)).equals(lastToast()), 15000);
		assertEquals(1, list.getAdapter().getCount());
	}

	/** Opens the scene's timer list from the scene editor and adds one timer with the defaults the timer screen fills in. */
	ActivityController<SceneTimerListActivity> addDefaultTimer(ActivityController<SceneEditActivity> ed) {
		ed.get().onClickTime(null);
		ActivityController<SceneTimerListActivity> tl = open(ed, SceneTimerListActivity.class);
		tl.get().onClickSave(null);
		ActivityController<SceneTimerActivity> te = open(tl, SceneTimerActivity.class);
		te.get().onClickSave(null);
		back(tl, te);
		return tl;
	}

	/** A new scene's timers stay on the phone until the scene is saved, then go to the device with it. */
	@Test
	public void newSceneTimerGoesWithTheScene() {
		ActivityController<SceneEditActivity> ed = newScene(sceneTab());
		ed.get().onCLickSetName(null);
		name("Night");
		ActivityController<SceneTimerListActivity> tl = addDefaultTimer(ed);
		assertEquals(1, tl.get().<ListView>findViewById(R.id.listview_pagestyle2list_list).getAdapter().getCount());
		tl.get().onClickBk(null);
		back(ed, tl);
		ed.get().onClickSave(null);
		StandIn.Scene[] saved = new StandIn.Scene[1];
		waitFor(() -> {
			for (StandIn.Scene x : si.device(GW).scenes.values())
				if (x.name.equals("Night"))
					saved[0] = x;
			return saved[0] != null && saved[0].timers.size() == 1;
		}, 15000);
		added.add(saved[0].id);
		assertEquals(app.getString(R.string.scene_timer_name).replace(" ", ""),
				new String(saved[0].timers.firstEntry().getValue(), 8, 64, StandardCharsets.UTF_8).trim());
	}

	/** A new scene's timer edited before the scene is saved keeps its new duration. */
	@Test
	public void newSceneTimerKeepsAnEditedDuration() {
		ActivityController<SceneEditActivity> ed = newScene(sceneTab());
		ActivityController<SceneTimerListActivity> tl = addDefaultTimer(ed);
		ListView list = tl.get().findViewById(R.id.listview_pagestyle2list_list);
		row(list, 0).findViewById(R.id.RelativeLayout_list_plugtimer).performClick();
		ActivityController<SceneTimerActivity> te = open(tl, SceneTimerActivity.class);
		te.get().onClickLast(null);
		AlertDialog d = dialog();
		((WheelView) d.findViewById(R.id.hour)).setCurrentItem(2);
		ok(d);
		String last = te.get().<TextView>findViewById(R.id.text_timer_desp3).getText().toString();
		te.get().onClickSave(null);
		back(tl, te);
		row(list, 0).findViewById(R.id.RelativeLayout_list_plugtimer).performClick();
		te = open(tl, SceneTimerActivity.class);
		assertEquals(last, te.get().<TextView>findViewById(R.id.text_timer_desp3).getText().toString());
	}

	/** Timer limits: 32 timers at most, a name is needed, an unchanged timer is not sent, durations 1 min..24 h. */
	@Test
	public void timerLimits() {
		StandIn.Scene x = scene(29, "Busy", plug(true));
		for (int i = 1; i <= 32; i++)
			x.timers.put(i, timer(i, 6, i, 127, true, "T" + i));
		ActivityController<SceneTimerListActivity> tl = timers("Busy");
		ListView list = tl.get().findViewById(R.id.listview_pagestyle2list_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 32, 15000);
		tl.get().onClickSave(null);
		assertEquals(app.getString(R.string.err_plug_timer_limit).replace(app.getString(R.string.timer_name),
				app.getString(R.string.scene_timer_name)), lastToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		row(list, 0).findViewById(R.id.RelativeLayout_list_plugtimer).performClick();
		ActivityController<SceneTimerActivity> te = open(tl, SceneTimerActivity.class);
		te.get().onClickWriteDesp(null);
		name(" ");
		assertEquals(app.getString(R.string.info_008_timer_no_name).replace(app.getString(R.string.timer_name),
				app.getString(R.string.scene_timer_name)), lastToast());
		te.get().onClickSave(null);
		assertEquals(app.getString(R.string.info_008_same_timer).replace(app.getString(R.string.timer_name),
				app.getString(R.string.scene_timer_name)), lastToast());
		assertFalse(te.get().isFinishing());

		te.get().onClickLast(null);
		AlertDialog d = dialog();
		WheelView h = d.findViewById(R.id.hour), m = d.findViewById(R.id.mins);
		spin(h, 1.2f); // 00:30 -> 24:30
		assertEquals(24, h.getCurrentItems());
		assertEquals(0, m.getCurrentItems());
		assertEquals(app.getString(R.string.timer_desp_most_24hours), lastToast());
		spin(h, -1.2f); // 24:00 -> 00:00
		assertEquals(1, m.getCurrentItems());
		assertEquals(app.getString(R.string.timer_desp_least_1min), lastToast());
	}

	/** The door sensor's page, "link a scene", tick a scene: the device links the sensor's alarm to it. */
	@Test
	public void linkAlarmToScene() {
		scene(30, "Lights up", plug(true));
		ActivityController<ConectSceneActivity> cs = linkList();
		box(cs.get().findViewById(R.id.listview_pagestyle2list_list), "Lights up").performClick();
		waitFor(() -> linked(30, 2), 15000);
		waitFor(() -> app.getString(R.string.belter_info_config_ok).equals(lastToast()), 15000);
		box(cs.get().findViewById(R.id.listview_pagestyle2list_list), "Lights up").performClick();
		waitFor(() -> !linked(30, 2), 15000);
	}

	/** Linking refused: the scene is gone (the tick is taken back), the sensor is gone (back to the device list). */
	@Test
	public void linkRefused() {
		scene(31, "Gone", plug(true));
		ActivityController<ConectSceneActivity> cs = linkList();
		ListView list = cs.get().findViewById(R.id.listview_pagestyle2list_list);
		CheckBox gone = box(list, "Gone");
		synchronized (si) {
			si.device(GW).scenes.remove(31);
		}
		gone.performClick();
		waitFor(() -> app.getString(R.string.invalid_scene).equals(lastToast()), 15000);
		waitFor(() -> !box(list, "Away").isChecked() && list.getAdapter().getCount() == si.device(GW).scenes.size(), 15000);
		assertFalse(linked(31, 2));

		StandIn.Remote sensor;
		synchronized (si) {
			sensor = si.device(GW).remotes.remove(2);
		}
		try {
			box(list, "Away").performClick();
			waitFor(() -> app.getString(R.string.invalid_dev).equals(lastToast()), 15000);
			assertTrue(cs.get().isFinishing());
			open(cs, DeviceActivity.class);
		} finally {
			synchronized (si) {
				si.device(GW).remotes.put(2, sensor);
			}
		}
	}

	/** Editing a timer the device keeps without a name: a new start time, save; the "no name" toast shows and the screen stays. */
	@Test
	public void editNamelessTimerAsksForAName() {
		StandIn.Scene x = scene(32, "Wake", plug(true));
		x.timers.put(1, timer(1, 6, 0, 127, true, ""));
		ActivityController<SceneTimerListActivity> tl = timers("Wake");
		row(tl.get().findViewById(R.id.listview_pagestyle2list_list), 0).findViewById(R.id.RelativeLayout_list_plugtimer).performClick();
		ActivityController<SceneTimerActivity> te = open(tl, SceneTimerActivity.class);
		te.get().onClickStart(null);
		AlertDialog d = dialog();
		WheelView h = d.findViewById(R.id.hour);
		h.setCurrentItem((h.getCurrentItems() + 1) % 24);
		ok(d);
		te.get().onClickSave(null);
		assertEquals(app.getString(R.string.info_008_timer_no_name).replace(app.getString(R.string.timer_name),
				app.getString(R.string.scene_timer_name)), lastToast());
		assertFalse(te.get().isFinishing());
	}
}
