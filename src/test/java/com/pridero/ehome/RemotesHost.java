package com.pridero.ehome;

import static org.junit.Assert.assertNotNull;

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
import org.robolectric.Robolectric;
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

/**
 * The host for the remote tests: remotes and module changes put on the stand-in for one test and removed after it,
 * and the taps a user makes on the device tab, the remote pages and their dialogs.
 */
public abstract class RemotesHost extends AppHost {
	protected Set<Integer> remotesBefore;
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

	static void tapTag(Activity a, String tag) {
		a.getWindow().getDecorView().findViewWithTag(tag).performClick();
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

	static void answerNo() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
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
