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
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.pridero.ehome.utils.MyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import standin.StandIn;

/** D1-D4: the learned-key remotes opened from the device tab. */
@RunWith(RobolectricTestRunner.class)
public class IrRemotesTest extends AppHost {
	private Set<Integer> remotesBefore;
	private final Map<StandIn.Dev, List<StandIn.Module>> modulesBefore = new HashMap<>();

	/** Robolectric's clock starts again with each test; the double-tap guard must not see a tap "from the future". */
	@Before
	public void forgetLastTap() throws Exception {
		Field f = MyUtils.class.getDeclaredField("lastClickTime");
		f.setAccessible(true);
		f.setLong(null, 0);
		synchronized (si) {
			remotesBefore = new TreeSet<>(si.device(GW).remotes.keySet());
		}
	}

	/** Changes a device's modules for one test (restored afterwards). */
	void modules(long sn, java.util.function.Consumer<List<StandIn.Module>> change) {
		synchronized (si) {
			List<StandIn.Module> l = si.device(sn).modules;
			modulesBefore.putIfAbsent(si.device(sn), new ArrayList<>(l));
			change.accept(l);
		}
	}

	static StandIn.Module module(int id, int flag) {
		StandIn.Module m = new StandIn.Module();
		m.id = id;
		m.flag = flag;
		return m;
	}

	@After
	public void dropRemotes() {
		synchronized (si) {
			si.device(GW).remotes.keySet().retainAll(remotesBefore);
			for (Map.Entry<StandIn.Dev, List<StandIn.Module>> e : modulesBefore.entrySet()) {
				e.getKey().modules.clear();
				e.getKey().modules.addAll(e.getValue());
			}
		}
	}

	/** A remote on the gateway; keys given as "id:name" are learned, "id:name:-" are registered but unlearned. */
	StandIn.Remote remote(int localId, int devType, int factory, String name, String... keys) {
		StandIn.Remote r = new StandIn.Remote();
		r.localId = localId;
		r.devType = devType;
		r.factoryId = factory;
		r.name = name;
		for (String k : keys) {
			String[] p = k.split(":");
			StandIn.Key y = new StandIn.Key();
			y.id = Integer.parseInt(p[0]);
			y.name = p[1];
			y.valid = p.length < 3;
			y.code = y.valid ? new byte[] { 1, 2, 3, (byte) y.id } : null;
			r.keys.put(y.id, y);
		}
		synchronized (si) {
			si.device(GW).remotes.put(localId, r);
		}
		return r;
	}

	/** The main screen's device tab, started as the host starts a tab's content. */
	static DeviceActivity deviceTab(MyTabHost main) {
		TabHost th = main.findViewById(android.R.id.tabhost);
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(th).getSpecByTag("device_tab"));
		Intent i = spec.getContentAsIntent();
		return Robolectric.buildActivity(DeviceActivity.class, i).setup().get();
	}

	static void openTile(MyTabHost main, String title) {
		openTile(deviceTab(main), title);
	}

	/** Taps the device tab's tile with this title once the tab shows it (past the double-tap guard). */
	static void openTile(DeviceActivity d, String title) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		tile(d, title).performClick();
	}

	/** The device tab's tile with this title, once the tab shows it. */
	static View tile(DeviceActivity d, String title) {
		GridView g = d.findViewById(R.id.GridView_pagestyle_list);
		int[] pos = { -1 };
		waitFor(() -> {
			ListAdapter a = g.getAdapter();
			for (int i = 0; i < a.getCount(); i++)
				if (title.equals(((Map<?, ?>) a.getItem(i)).get("title")))
					return (pos[0] = i) >= 0;
			return false;
		}, 15000);
		View v = g.getAdapter().getView(pos[0], null, g);
		return v.findViewById(R.id.RelativeLayout_menustyle_img);
	}

	static void waitKeys(MyActivity a) {
		waitFor(() -> a.myTask.getCancel(), 10000);
	}

	static void answerYes() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void learnedTvKeySendsAndUnlearnedKeyOffersLearning() {
		StandIn.Remote tv = remote(40, 10, 0, "Bedroom TV", "38:Power");
		MyTabHost main = login("100000000001", "123456");
		openTile(main, "Bedroom TV");
		DeviceInfraredTV2Activity a = next(DeviceInfraredTV2Activity.class, 5000);
		waitKeys(a);
		click(a, R.id.button_power);
		waitFor(() -> tv.sent.contains(0x26), 5000);

		click(a, R.id.button_mute);
		answerYes();
		LearnGuideActivity learn = next(LearnGuideActivity.class, 5000);
		assertEquals(0x24, learn.getIntent().getIntExtra("key_id", 0));
		assertEquals(10, learn.getIntent().getIntExtra("type", 0));
		waitFor(() -> tv.keys.containsKey(0x24), 5000);
		assertFalse(tv.keys.get(0x24).valid);
		assertEquals(1, tv.sent.size());
	}

	@Test
	public void learnedBoxKeySendsAndUnlearnedKeyOffersLearning() {
		StandIn.Remote box = remote(41, 254, 2, "Hall box", "41:OK");
		openTile(login("100000000001", "123456"), "Hall box");
		DeviceInfraredTVBoxActivity a = next(DeviceInfraredTVBoxActivity.class, 5000);
		waitKeys(a);
		click(a, R.id.button_ok);
		waitFor(() -> box.sent.contains(41), 5000);

		click(a, R.id.button_menu);
		answerYes();
		LearnGuideActivity learn = next(LearnGuideActivity.class, 5000);
		assertEquals(40, learn.getIntent().getIntExtra("key_id", 0));
		assertEquals(2, learn.getIntent().getIntExtra("factory_id", 0));
		waitFor(() -> box.keys.containsKey(40), 5000);
	}

	@Test
	public void learnedAirKeySendsAndUnlearnedKeyOffersLearning() {
		StandIn.Remote air = remote(42, 12, 0, "Study air", "33:Cool", "32:Warm:-");
		openTile(login("100000000001", "123456"), "Study air");
		DeviceInfraredAir2Activity a = next(DeviceInfraredAir2Activity.class, 5000);
		waitKeys(a);
		click(a, R.id.imageButton2);
		waitFor(() -> air.sent.contains(33), 5000);

		click(a, R.id.imageButton1);
		answerYes();
		LearnGuideActivity learn = next(LearnGuideActivity.class, 5000);
		assertEquals(32, learn.getIntent().getIntExtra("key_id", 0));
		assertEquals(3, learn.getIntent().getIntExtra("factory_id", 0));
		assertEquals(1, air.sent.size());
	}

	/** The custom remote's key tile at this grid position, as the grid shows it. */
	static View diyKey(DeviceDIY2ControlActivity a, int pos) {
		GridView g = a.findViewById(R.id.GridView_control_diy);
		return g.getAdapter().getView(pos, null, g).findViewById(R.id.RelativeLayout_diybtn);
	}

	static void typeInDialog(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView().findViewById(R.id.edt_device_nickname)).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void customRemoteAddsRenamesDeletesAndSendsKeys() {
		StandIn.Remote diy = remote(43, 13, 0, "Fan remote", "300:Speed");
		openTile(login("100000000001", "123456"), "Fan remote");
		DeviceDIY2ControlActivity a = next(DeviceDIY2ControlActivity.class, 5000);
		waitKeys(a);
		GridView g = a.findViewById(R.id.GridView_control_diy);
		assertEquals(1, g.getAdapter().getCount());
		diyKey(a, 0).performClick();
		waitFor(() -> diy.sent.contains(300), 5000);

		click(a, R.id.btn_control_diy_add);
		typeInDialog("Swing");
		waitFor(() -> g.getAdapter().getCount() == 2, 5000);
		assertEquals("Swing", diy.keys.get(301).name);

		diyKey(a, 1).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		typeInDialog("Oscillate");
		waitFor(() -> "Oscillate".equals(diy.keys.get(301).name), 5000);

		diyKey(a, 0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitFor(() -> !diy.keys.containsKey(300), 5000);
		assertEquals(1, g.getAdapter().getCount());

		diyKey(a, 0).performClick();
		answerYes();
		LearnGuideActivity learn = next(LearnGuideActivity.class, 5000);
		assertEquals(301, learn.getIntent().getIntExtra("key_id", 0));
	}

	static void tapTag(Activity a, String tag) {
		a.getWindow().getDecorView().findViewWithTag(tag).performClick();
	}

	@Test
	public void cloudCodeBoxAndAirSendCloudKeysAndState() {
		StandIn.Remote box = remote(44, 2, 20, "Cloud box");
		StandIn.Remote air = remote(45, 3, 47, "Cloud air");
		box.ability = air.ability = 2;
		air.states.put(16, 21);
		air.states.put(15, 33);
		air.states.put(14, 39);
		air.states.put(13, 34);
		DeviceActivity d = deviceTab(login("100000000001", "123456"));
		openTile(d, "Cloud box");
		DeviceInfraredTVActivity tv = next(DeviceInfraredTVActivity.class, 5000);
		assertEquals(View.VISIBLE, tv.findViewById(R.id.button_tv_exit).getVisibility());
		tapTag(tv, "39");
		waitFor(() -> box.sent.contains(39), 5000);

		openTile(d, "Cloud air");
		DeviceInfraredAir1Activity a = next(DeviceInfraredAir1Activity.class, 5000);
		tapTag(a, "24");
		waitFor(() -> air.states.get(16) == 22, 5000);
		assertEquals(Integer.valueOf(-2147483632 + 6), air.sent.get(0));
		tapTag(a, "32");
		waitFor(() -> air.states.get(15) == 32, 5000);
		assertEquals("22\u2103", ((TextView) a.findViewById(R.id.text_remoterAir_temper)).getText().toString());
	}

	/** Clicks the list row showing this name (a SimpleAdapter row with "name"). */
	static void clickRow(ListView lv, String name) {
		int[] pos = { -1 };
		waitFor(() -> {
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				if (name.equals(((Map<?, ?>) lv.getAdapter().getItem(i)).get("name")))
					return (pos[0] = i) >= 0;
			return false;
		}, 10000);
		lv.performItemClick(lv.getAdapter().getView(pos[0], null, lv), pos[0], pos[0]);
	}

	/** Clicks the repeater list's row for the device with this title. */
	static void clickRepeater(DeviceIrRepeaterListActivity a, String title) {
		ListView lv = a.findViewById(R.id.listview_pagestyle2list_list);
		View[] row = { null };
		waitFor(() -> {
			for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
				View v = lv.getAdapter().getView(i, null, lv);
				if (title.equals(((TextView) v.findViewById(R.id.text_deviceOperate_list_title)).getText().toString()))
					return (row[0] = v) != null;
			}
			return false;
		}, 10000);
		row[0].findViewById(R.id.RelativeLayout_list_deviceOperate).performClick();
	}

	@Test
	public void brandCodesAreTriedOnAnExistingRemoteUntilOneMatches() {
		StandIn.Remote tv = remote(46, 1, 0, "Old TV");
		openTile(login("100000000001", "123456"), "Old TV");
		SelectManufacturerActivity a = next(SelectManufacturerActivity.class, 5000);
		clickRow(a.findViewById(R.id.listview_selectmanufacturer), "ChangHong");
		assertEquals("ChangHong code 1 of 38", ((TextView) a.findViewById(R.id.text_irmatch_code)).getText().toString());
		a.onClickTest(null);
		waitFor(() -> tv.sent.contains(38), 5000);
		assertEquals(10000, tv.irId);
		a.onClickNext(null);
		a.onClickMatched(null);
		DeviceInfraredTVActivity c = next(DeviceInfraredTVActivity.class, 5000);
		assertEquals(10008, tv.irId);
		assertEquals(1, tv.factoryId);
		assertEquals(2, tv.ability);
		assertEquals(10008, c.getIntent().getIntExtra("ir_id", 0));
	}

	@Test
	public void newTvIsBoundToTheChosenRepeaterWithItsCloudModel() {
		modules(GW, l -> l.removeIf(m -> m.id == 285));
		DeviceActivity d = deviceTab(login("100000000001", "123456"));
		tile(d, app.getString(R.string.add)).performClick();
		answerYes();
		answerYes();
		DeviceIrRepeaterListActivity r = next(DeviceIrRepeaterListActivity.class, 5000);
		clickRepeater(r, "Home gateway");
		SelectManufacturerActivity s = next(SelectManufacturerActivity.class, 5000);
		ListView lv = s.findViewById(R.id.listview_selectmanufacturer);
		waitFor(() -> lv.getAdapter().getCount() == 1, 10000);
		clickRow(lv, "Example");
		clickRow(lv, "EX-1");
		AddDeviceActivity add = next(AddDeviceActivity.class, 5000);
		add.onClickNext(null);
		answerYes();
		next(DeviceInfraredTV2Activity.class, 5000);
		StandIn.Remote tv = null;
		synchronized (si) {
			for (StandIn.Remote x : si.device(GW).remotes.values())
				if (!remotesBefore.contains(x.localId))
					tv = x;
		}
		assertEquals(10, tv.devType);
		assertEquals(GW, tv.bindSn);
		assertEquals(1001, tv.irId);
		assertEquals("EX-1", tv.model);
	}

	@Test
	public void applianceMovesToAnotherRepeater() {
		StandIn.Remote tv = remote(47, 10, 0, "Den TV");
		tv.bindSn = GW;
		modules(100000000003L, l -> l.add(module(281, 2)));
		DeviceActivity d = deviceTab(login("100000000001", "123456"));
		tile(d, "Den TV").performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		DeviceIrRepeaterListActivity r = next(DeviceIrRepeaterListActivity.class, 5000);
		clickRepeater(r, "Desk plug");
		waitFor(() -> tv.bindSn == 100000000003L, 5000);
		assertEquals(app.getString(R.string.deviceir_mod_success), lastToast());
		assertEquals("Den TV", tv.name);
	}

	static void answerNo() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void renameKey(DeviceDIY2ControlActivity a, int pos, String name) {
		diyKey(a, pos).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		typeInDialog(name);
	}

	@Test
	public void customRemoteKeyNamesAreChecked() {
		StandIn.Remote diy = remote(60, 13, 0, "Heater remote", "300:Heat");
		openTile(login("100000000001", "123456"), "Heater remote");
		DeviceDIY2ControlActivity a = next(DeviceDIY2ControlActivity.class, 5000);
		waitKeys(a);
		renameKey(a, 0, "");
		assertEquals(app.getString(R.string.device_no_name), lastToast());
		renameKey(a, 0, "Heat");
		assertEquals(app.getString(R.string.info_samenick), lastToast());
		renameKey(a, 0, "1234 5678 9012");
		assertEquals(app.getString(R.string.info_illegal_nick), lastToast());
		click(a, R.id.btn_control_diy_add);
		typeInDialog("   ");
		renameKey(a, 0, "Warm");
		waitFor(() -> "Warm".equals(diy.keys.get(300).name), 5000);
		assertEquals(1, diy.keys.size());
	}

	@Test
	public void cloudKeysKeepToTheirAppliance() {
		remote(61, 1, 1, "Cloud TV").ability = 2;
		StandIn.Remote air = remote(62, 3, 47, "Hot air");
		air.ability = 2;
		air.states.put(16, 30);
		DeviceActivity d = deviceTab(login("100000000001", "123456"));
		openTile(d, "Cloud TV");
		DeviceInfraredTVActivity tv = next(DeviceInfraredTVActivity.class, 5000);
		assertEquals(View.GONE, tv.findViewById(R.id.button_tv_exit).getVisibility());

		openTile(d, "Hot air");
		DeviceInfraredAir1Activity a = next(DeviceInfraredAir1Activity.class, 5000);
		tapTag(a, "24");
		assertEquals(app.getString(R.string.remoter_temper_outside), lastToast());
		waitFor(() -> air.sent.size() == 1, 5000);
		assertEquals(Integer.valueOf(-2147483632 + 14), air.sent.get(0));
		assertEquals(Integer.valueOf(30), air.states.get(16));
	}

	@Test
	public void brandWithoutModelsCanBeSkippedAndTheApplianceSavedToLearnLater() {
		modules(GW, l -> l.removeIf(m -> m.id == 285));
		DeviceActivity d = deviceTab(login("100000000001", "123456"));
		tile(d, app.getString(R.string.add)).performClick();
		answerYes();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		answerYes();
		clickRepeater(next(DeviceIrRepeaterListActivity.class, 5000), "Home gateway");
		SelectManufacturerActivity s = next(SelectManufacturerActivity.class, 5000);
		clickRow(s.findViewById(R.id.listview_selectmanufacturer), "huawei");
		waitFor(() -> app.getString(R.string.sc_selectmanufacturer_no_model).equals(lastToast()), 10000);
		s.onClickSkip(null);
		AddDeviceActivity add = next(AddDeviceActivity.class, 5000);
		assertTrue(add.getIntent().getBooleanExtra("isSkip", false));
		type(add, R.id.editText_adddevice_name, "");
		add.onClickNext(null);
		assertEquals(app.getString(R.string.adddevice_input_desp), lastToast());
		type(add, R.id.editText_adddevice_name, "LoungeBox");
		add.onClickNext(null);
		answerNo();
		waitFor(add::isFinishing, 5000);
		StandIn.Remote box = null;
		synchronized (si) {
			for (StandIn.Remote x : si.device(GW).remotes.values())
				if (!remotesBefore.contains(x.localId))
					box = x;
		}
		assertEquals("LoungeBox", box.name);
		assertEquals(11, box.devType);
		assertEquals(0, box.irId);
		assertEquals(GW, box.bindSn);
	}

	@Test
	public void repeaterListsShowWhatEachRepeaterCanDo() {
		StandIn.Remote tv = remote(63, 10, 0, "Loft TV");
		tv.bindSn = GW;
		modules(GW, l -> l.removeIf(m -> m.id == 285));
		modules(100000000003L, l -> l.add(module(281, 1)));
		modules(100000000002L, l -> l.add(module(281, 2)));
		StandIn.Dev cam = si.device(100000000002L);
		cam.status = 3;
		try {
			DeviceActivity d = deviceTab(login("100000000001", "123456"));
			tile(d, app.getString(R.string.add)).performClick();
			answerYes();
			answerYes();
			DeviceIrRepeaterListActivity r = next(DeviceIrRepeaterListActivity.class, 5000);
			assertEquals(app.getString(R.string.support_learn_control), repeaterDesp(r, "Home gateway"));
			assertEquals(app.getString(R.string.needed_001e), repeaterDesp(r, "Desk plug"));
			assertEquals(app.getString(R.string.info_irlist_offline), repeaterDesp(r, "Hall camera"));
			clickRepeater(r, "Desk plug");
			AddDeviceActivity add = next(AddDeviceActivity.class, 5000);
			assertEquals(254, add.getIntent().getIntExtra("type", 0));
			assertEquals(1, add.getIntent().getIntExtra("alarm_type", 0));

			tile(d, "Loft TV").performLongClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			DeviceIrRepeaterListActivity c = next(DeviceIrRepeaterListActivity.class, 5000);
			repeaterDesp(c, "Hall camera");
			assertEquals(1, ((ListView) c.findViewById(R.id.listview_pagestyle2list_list)).getAdapter().getCount());
		} finally {
			cam.status = 2;
		}
	}

	/** The description the repeater list shows under this device. */
	static String repeaterDesp(DeviceIrRepeaterListActivity a, String title) {
		ListView lv = a.findViewById(R.id.listview_pagestyle2list_list);
		String[] out = { null };
		waitFor(() -> {
			for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
				View v = lv.getAdapter().getView(i, null, lv);
				if (title.equals(((TextView) v.findViewById(R.id.text_deviceOperate_list_title)).getText().toString()))
					return (out[0] = ((TextView) v.findViewById(R.id.text_deviceOperate_list_desp)).getText().toString()) != null;
			}
			return false;
		}, 10000);
		return out[0];
	}
}
