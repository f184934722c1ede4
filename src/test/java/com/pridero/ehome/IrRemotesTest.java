package com.pridero.ehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TabHost;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandIn;

/** D1-D4: the learned-key remotes opened from the device tab. */
@RunWith(RobolectricTestRunner.class)
public class IrRemotesTest extends AppHost {
	private final List<Integer> added = new ArrayList<>();

	/** Robolectric's clock starts again with each test; the double-tap guard must not see a tap "from the future". */
	@Before
	public void forgetLastTap() throws Exception {
		Field f = MyUtils.class.getDeclaredField("lastClickTime");
		f.setAccessible(true);
		f.setLong(null, 0);
	}

	@After
	public void dropRemotes() {
		synchronized (si) {
			for (int id : added)
				si.device(GW).remotes.remove(id);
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
		added.add(localId);
		return r;
	}

	/** The main screen's device tab, started as the host starts a tab's content. */
	static DeviceActivity deviceTab(MyTabHost main) {
		TabHost th = main.findViewById(android.R.id.tabhost);
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(th).getSpecByTag("device_tab"));
		Intent i = spec.getContentAsIntent();
		return Robolectric.buildActivity(DeviceActivity.class, i).setup().get();
	}

	/** Taps the device tab's tile with this title once the tab shows it. */
	static void openTile(MyTabHost main, String title) {
		DeviceActivity d = deviceTab(main);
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
		v.findViewById(R.id.RelativeLayout_menustyle_img).performClick();
	}

	static void waitKeys(MyActivity a) {
		waitFor(() -> a.myTask.getCancel(), 10000);
	}

	static void answerYes() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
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
}
