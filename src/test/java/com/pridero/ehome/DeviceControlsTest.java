package com.pridero.ehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

/** The device controls, each opened from its tile on the device tab. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlsTest extends FreshHost {
	/** The stand-in outlives a test, and these tests change its data: each starts it afresh from the data file. */
	/** The device tab as MyTabHost sets it up (the host runs the tab's activity). */
	static DeviceActivity deviceTab(MyTabHost main) {
		TabHost th = main.findViewById(android.R.id.tabhost);
		// The tab's content intent is found by its tag and used to build and set up the
		// DeviceActivity the test works with.
		Intent i = shadowOf(shadowOf(th).getSpecByTag("device_tab")).getContentAsIntent();
		return Robolectric.buildActivity(DeviceActivity.class, i).setup().get();
	}

	/** Taps the tile titled title once the device list shows it. */
	static void tap(DeviceActivity dev, String title) {
		View v = tile(dev, title);
		// A user's taps are seconds apart, but the tiles' double-tap guard keeps its last tap in a
		// static field that outlives a test while the looper's clock starts again with each test.
		try {
			// The static lastClickTime is zeroed and the looper moved on one second, so the guard
			// sees the last tap as long past and lets this one through.
			java.lang.reflect.Field last = com.pridero.ehome.utils.MyUtils.class.getDeclaredField("lastClickTime");
			last.setAccessible(true);
			last.setLong(null, 0);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		v.performClick();
	}

	static void longTap(DeviceActivity dev, String title) {
		tile(dev, title).performLongClick();
	}

	static View tile(DeviceActivity dev, String title) {
		GridView g = dev.findViewById(R.id.GridView_pagestyle_list);
		// A one-element array lets the lambda record the index. The whole list is scanned on each
		// poll, so with two equal titles the later one wins.
		int[] at = { -1 };
		waitFor(() -> {
			for (int i = 0; i < g.getAdapter().getCount(); i++)
				if (title.equals(((Map<?, ?>) g.getAdapter().getItem(i)).get("title")))
					at[0] = i;
			return at[0] >= 0;
		}, 15000);
		// The row is inflated afresh and its inner layout is returned; that is the view the tests
		// click.
		return g.getAdapter().getView(at[0], null, g).findViewById(R.id.RelativeLayout_menustyle_img);
	}

	/** Lets ms of real time pass with the main looper running, e.g. before checking that nothing was sent. */
	static void pause(long ms) {
		long end = System.currentTimeMillis() + ms;
		// The timeout is 5 s beyond the pause, so waitFor cannot give up before the deadline is
		// reached.
		waitFor(() -> System.currentTimeMillis() >= end, ms + 5000);
	}

	/** Waits until the RF curtain page has drawn the position the gateway reported. */
	static void curtainShown(DeviceRFCurtainControlActivity p) {
		waitFor(() -> p.findViewById(R.id.imageView_curtain_left).getAnimation() != null, 10000);
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void plugSwitchesAndShowsItsState() {
		StandIn.Dev d = si.device(100000000003L);
		d.plug = 1;
		java.util.Calendar at = java.util.Calendar.getInstance();
		at.add(java.util.Calendar.HOUR_OF_DAY, 2);
		// A 76-byte timer record whose first bytes hold a 1, the hour and minute two hours ahead,
		// a 0 and a 1; the rest stays zero.
		d.plugTimers.put(1, java.nio.ByteBuffer.allocate(76).put((byte) 1).put((byte) at.get(java.util.Calendar.HOUR_OF_DAY))
				.put((byte) at.get(java.util.Calendar.MINUTE)).put((byte) 0).put((byte) 1).array());
		tap(deviceTab(login("100000000001", "123456")), "Desk plug");
		PlugActivity plug = next(PlugActivity.class, 10000);
		String on = plug.getString(R.string.switch_plug_on), off = plug.getString(R.string.switch_plug_off);
		waitFor(() -> text(plug, R.id.text_plug_switchDesp).equals(on), 10000);
		assertEquals("220", text(plug, R.id.text_plug_v));
		TimeFormat f = TimeFormat.getInstance(plug);
		String remain = plug.getString(R.string.scene_timer_remain);
		waitFor(() -> text(plug, R.id.text_next_timer_desp).startsWith(remain), 10000);
		String next = text(plug, R.id.text_next_timer_desp);
		// The record keeps only hour and minute, so depending on the clock's seconds the remaining
		// time can show as 120 or 119 minutes.
		assertTrue(next, next.equals(remain + f.durationFormat(120, true)) || next.equals(remain + f.durationFormat(119, true)));
		plug.onClickSwitch(null);
		waitFor(() -> text(plug, R.id.text_plug_switchDesp).equals(off), 10000);
		assertEquals(0, si.device(100000000003L).plug);
		// The expected text is formatted in the default locale, so it has the same decimal
		// separator as the run's locale gives.
		assertEquals(String.format("%.3f kWh", 0f), text(plug, R.id.total_elec_number));
	}

	/** An appliance on the gateway: states as id, value pairs. */
	StandIn.Remote remote(int localId, int type, String name, int... states) {
		StandIn.Remote r = new StandIn.Remote();
		r.localId = localId;
		r.devType = type;
		r.name = name;
		// Values are read in pairs and an odd trailing value is dropped. For example, 16, 1, 12,
		// 0, 15, 20 gives the states {16=1, 12=0, 15=20}.
		for (int i = 0; i + 1 < states.length; i += 2)
			r.states.put(states[i], states[i + 1]);
		si.device(GW).remotes.put(localId, r);
		return r;
	}

	/** A key of r, learned (with a code) or only named. */
	static void key(StandIn.Remote r, int id, String name, boolean learned) {
		StandIn.Key k = new StandIn.Key();
		k.id = id;
		k.name = name;
		k.valid = learned;
		// A learned key gets the code 1, 2, id; a key that is only named has no code and is marked
		// invalid.
		k.code = learned ? new byte[] { 1, 2, (byte) id } : null;
		r.keys.put(id, k);
	}

	/** The alert dialog shown last (not the progress dialog of a running task). */
	static AlertDialog dialog() {
		java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
		// Shown dialogs are walked from newest to oldest, skipping any that is not an AlertDialog;
		// the result is null when none has been shown.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof AlertDialog)
				return (AlertDialog) shown.get(i);
		return null;
	}

	static void yes() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The way cell at pos of a light/socket page, once its label reads label. */
	static View way(android.app.Activity a, int grid, int cell, int label, int pos, String text) {
		GridView g = a.findViewById(grid);
		View[] v = { null };
		waitFor(() -> {
			// Until the grid has at least pos + 1 entries there is no cell to read, so the poll
			// goes on.
			if (g.getAdapter().getCount() <= pos)
				return false;
			v[0] = g.getAdapter().getView(pos, null, g);
			return text.equals(((TextView) v[0].findViewById(label)).getText().toString());
		}, 10000);
		return v[0].findViewById(cell);
	}

	static View socketWay(android.app.Activity a, int pos, String text) {
		return way(a, R.id.GridView_controllight_ways, R.id.relativeLayout_controllerlight_lightstyle,
				R.id.text_controllerlight_light, pos, text);
	}

	@Test
	public void socketWaysAreSwitchedRenamedAndLearned() {
		StandIn.Remote s = remote(7, 132, "Socket", 16, 2);
		key(s, 1, "Fan", true);
		// Keys 101 and 102 are what the all-on and all-off buttons send, as the waits below check.
		key(s, 101, "all on", true);
		key(s, 102, "all off", true);
		tap(deviceTab(login("100000000001", "123456")), "Socket");
		DevicePlugControlActivity p = next(DevicePlugControlActivity.class, 10000);
		socketWay(p, 0, "Fan").performClick();
		waitFor(() -> s.lastKey == 1, 10000);
		p.onClickAllOpen(null);
		waitFor(() -> s.lastKey == 101, 10000);
		p.onClickAllClose(null);
		waitFor(() -> s.lastKey == 102, 10000);

		socketWay(p, 0, "Fan").performLongClick();
		shadowOf(dialog()).clickOnItem(0);
		((EditText) dialog().findViewById(R.id.edt_device_nickname)).setText("Heater");
		yes();
		waitFor(() -> s.keys.get(1).name.equals("Heater"), 10000);

		// Way 2 has no key, so its cell shows the default label "2" plus the way text. Tapping it
		// asks to learn, and yes opens the learn guide for type 132, key 2.
		socketWay(p, 1, "2" + p.getString(R.string.way_switch)).performClick();
		yes();
		LearnGuideActivity learn = next(LearnGuideActivity.class, 10000);
		assertEquals(132, learn.getIntent().getIntExtra("type", 0));
		assertEquals(2, learn.getIntent().getIntExtra("key_id", 0));
		waitFor(() -> s.keys.containsKey(2), 10000);
		assertTrue(!s.keys.get(2).valid);
	}

	@Test
	public void lightWayIsSwitchedAndItsStateShown() {
		StandIn.Remote l = si.device(GW).remotes.get(1);
		l.states.put(16, 2);
		l.states.put(12, 1);
		key(l, 1, "Desk", true);
		key(l, 2, "Ceiling", true);
		tap(deviceTab(login("100000000001", "123456")), "Living room light");
		DeviceRFLightControlActivity p = next(DeviceRFLightControlActivity.class, 10000);
		GridView g = p.findViewById(R.id.GridView_controllight_ways);
		socketWay(p, 1, "Ceiling").performClick();
		// The test expects state 12 to go from 1 to 3 when the second way is switched. It then
		// sets the state to 2 and expects the first way shown off and the second on.
		waitFor(() -> l.lastKey == 2 && l.states.get(12) == 3, 10000);
		l.states.put(12, 2);
		waitFor(() -> (Integer) ((Map<?, ?>) g.getAdapter().getItem(0)).get("isOn") == 0
				&& (Integer) ((Map<?, ?>) g.getAdapter().getItem(1)).get("isOn") == 1, 10000);
	}

	@Test
	public void curtainKeysAreSentAndAMissingOneLearned() {
		StandIn.Remote c = remote(8, 129, "Curtain", 16, 1);
		key(c, 1, "open", true);
		key(c, 2, "close", true);
		tap(deviceTab(login("100000000001", "123456")), "Curtain");
		DeviceCurtainControlActivity p = next(DeviceCurtainControlActivity.class, 10000);
		pause(1500); // the page shows nothing while it fetches the curtain's keys
		p.onClickOpen(null);
		waitFor(() -> c.lastKey == 1, 10000);
		p.onClickClose(null);
		waitFor(() -> c.lastKey == 2, 10000);
		// The curtain has no key 3, so stop asks to learn it, and yes opens the learn guide for
		// type 129, key 3.
		p.onClickStop(null);
		yes();
		LearnGuideActivity learn = next(LearnGuideActivity.class, 10000);
		assertEquals(129, learn.getIntent().getIntExtra("type", 0));
		assertEquals(3, learn.getIntent().getIntExtra("key_id", 0));
		waitFor(() -> c.keys.containsKey(3), 10000);
	}

	@Test
	public void rfCurtainOpensAndCloses() {
		StandIn.Remote c = remote(9, 152, "Blind", 16, 1, 12, 0, 15, 20);
		tap(deviceTab(login("100000000001", "123456")), "Blind");
		DeviceRFCurtainControlActivity p = next(DeviceRFCurtainControlActivity.class, 10000);
		curtainShown(p);
		p.onClickOpen(null);
		waitFor(() -> c.states.get(12) == 100, 10000);
		pause(4000);
		assertTrue(String.valueOf(lastToast()), lastToast() == null || !lastToast().contains("失败"));
		p.onClickClose(null);
		waitFor(() -> c.states.get(12) == 0, 10000);
	}

	static View diyKey(android.app.Activity a, int pos, String text) {
		return way(a, R.id.GridView_control_diy, R.id.RelativeLayout_diybtn, R.id.text_diybtn_desp, pos, text);
	}

	@Test
	public void sceneBoardAndSoundLightKeys() {
		StandIn.Remote board = remote(10, 136, "Board", 16, 1);
		// The cell shows only the text before the tab, which the lookup below matches as "Home".
		key(board, 1, "Home\t回家", true);
		StandIn.Remote siren = remote(11, 135, "Siren", 16, 1);
		key(siren, 1, "Alarm", true);
		DeviceActivity dev = deviceTab(login("100000000001", "123456"));
		tap(dev, "Board");
		DeviceDIY2ControlActivity b = next(DeviceDIY2ControlActivity.class, 10000);
		assertEquals(View.INVISIBLE, b.findViewById(R.id.btn_control_diy_add).getVisibility());
		diyKey(b, 0, "Home").performClick();
		waitFor(() -> board.lastKey == 1, 10000);
		diyKey(b, 0, "Home").performLongClick();
		assertEquals(1, shadowOf(dialog()).getItems().length);
		b.finish();

		tap(dev, "Siren");
		DeviceDIY2ControlActivity s = next(DeviceDIY2ControlActivity.class, 10000);
		diyKey(s, 0, "Alarm").performLongClick();
		shadowOf(dialog()).clickOnItem(0);
		((EditText) dialog().findViewById(R.id.edt_device_nickname)).setText("Chime");
		yes();
		waitFor(() -> siren.keys.get(1).name.equals("Chime"), 10000);
	}

	@Test
	public void wayRenameRefusesEmptyUnchangedAndSerialLikeNames() {
		StandIn.Remote s = remote(7, 132, "Socket", 16, 1);
		key(s, 1, "Fan", true);
		tap(deviceTab(login("100000000001", "123456")), "Socket");
		DevicePlugControlActivity p = next(DevicePlugControlActivity.class, 10000);
		// Three refusals in turn: an empty name, the current name unchanged, and twelve digits
		// like a serial.
		String[] names = { "", "Fan", "123456789012" };
		int[] errs = { R.string.device_no_name, R.string.info_samenick, R.string.info_illegal_nick };
		for (int i = 0; i < errs.length; i++) {
			socketWay(p, 0, "Fan").performLongClick();
			shadowOf(dialog()).clickOnItem(0);
			((EditText) dialog().findViewById(R.id.edt_device_nickname)).setText(names[i]);
			yes();
			assertEquals(p.getString(errs[i]), lastToast());
		}
		pause(1000);
		assertEquals("Fan", s.keys.get(1).name);
	}

	@Test
	public void rfCurtainNotYetCalibratedAsksForCalibration() {
		// This is the same blind as in rfCurtainOpensAndCloses, but with state 12 at 255 instead
		// of 0; closing it is then answered with the toast checked below.
		StandIn.Remote c = remote(9, 152, "Blind", 16, 1, 12, 255, 15, 20);
		tap(deviceTab(login("100000000001", "123456")), "Blind");
		DeviceRFCurtainControlActivity p = next(DeviceRFCurtainControlActivity.class, 10000);
		curtainShown(p);
		p.onClickClose(null);
		waitFor(() -> "请先校验窗帘状态".equals(lastToast()), 10000);
	}
}
