/*
 * Drives the app's infrared remote screens end to end under Robolectric, against the StandIn state
 * shared through RemotesHost. Each test seeds remotes or module lists, logs in, opens a tile and
 * then acts on the activity that appears. The checks cover both sides: the UI (toasts, dialogs,
 * intent extras, visibility) and the StandIn remote records (sent codes, key tables, binding,
 * model). Replies arrive asynchronously, so each action that reaches the server is followed by a
 * waitFor poll with a timeout. Tests that change StandIn device entries, status or config put them
 * back in finally blocks, so later tests start from the usual setup.
 */
package com.pridero.ehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

import standin.StandIn;

/** The remotes opened from the device tab, the cloud-code pages, brand choice and repeaters. */
@RunWith(RobolectricTestRunner.class)
public class IrRemotesTest extends RemotesHost {
	/**
	 * Long-presses the custom key at pos, picks item 0 of its menu (the item these tests use to
	 * rename) and types the name into the dialog that follows. It does not wait for the server, so
	 * callers either poll the key table or check the toast afterwards.
	 */
	static void renameKey(DeviceDIY2ControlActivity a, int pos, String name) {
		diyKey(a, pos).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		typeInDialog(name);
	}

	@Test
	public void learnedTvKeySendsAndUnlearnedKeyOffersLearning() {
		// Key 38 is listed, so Power (0x26, which is 38) sends straight away. Mute is 0x24, which
		// is 36 and is not listed, so tapping it offers learning instead.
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
		// The type extra equals the 10 passed to remote() for this TV.
		assertEquals(10, learn.getIntent().getIntExtra("type", 0));
		// Opening the guide creates an entry for key 36 that is not yet valid. The sent list still
		// holds only the Power send, so the unlearned tap sent nothing.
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
		// OK is 41 and is listed, so it sends. Menu is key 40, which is not listed, so it leads to
		// learning, and the guide gets the box's factory 2 as factory_id.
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
		// Warm has a trailing ":-" in its entry and behaves as unlearned: tapping it offers
		// learning, while Cool (33) sends.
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
		// Only the Cool send is recorded, so the Warm tap sent nothing.
		assertEquals(1, air.sent.size());
	}

	@Test
	public void customRemoteAddsRenamesDeletesAndSendsKeys() {
		StandIn.Remote diy = remote(43, 13, 0, "Fan remote", "300:Speed");
		openTile(login("100000000001", "123456"), "Fan remote");
		DeviceDIY2ControlActivity a = next(DeviceDIY2ControlActivity.class, 5000);
		waitKeys(a);
		GridView g = a.findViewById(R.id.GridView_control_diy);
		// The grid starts with one cell, for the single listed key 300.
		assertEquals(1, g.getAdapter().getCount());
		diyKey(a, 0).performClick();
		waitFor(() -> diy.sent.contains(300), 5000);

		click(a, R.id.btn_control_diy_add);
		typeInDialog("Swing");
		waitFor(() -> g.getAdapter().getCount() == 2, 5000);
		// The added key gets id 301, the one after the existing key.
		assertEquals("Swing", diy.keys.get(301).name);

		renameKey(a, 1, "Oscillate");
		waitFor(() -> "Oscillate".equals(diy.keys.get(301).name), 5000);

		diyKey(a, 0).performLongClick();
		// Item 2 of the long-press menu deletes the key. Afterwards 301 is the only cell, at
		// position 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitFor(() -> !diy.keys.containsKey(300), 5000);
		assertEquals(1, g.getAdapter().getCount());

		// Key 301 was added by name but never learned, so tapping it offers learning with key_id
		// 301.
		diyKey(a, 0).performClick();
		answerYes();
		LearnGuideActivity learn = next(LearnGuideActivity.class, 5000);
		assertEquals(301, learn.getIntent().getIntExtra("key_id", 0));
	}

	@Test
	public void cloudCodeBoxAndAirSendCloudKeysAndState() {
		StandIn.Remote box = remote(44, 2, 20, "Cloud box");
		StandIn.Remote air = remote(45, 3, 47, "Cloud air");
		// Both remotes get ability 2, and in these tests such remotes open the cloud-code pages
		// rather than the learned-key pages.
		box.ability = air.ability = 2;
		// The air's state slots 13 to 16 are seeded. Slot 16 acts as the temperature: tapping tag
		// 24 raises it from 21 to 22, and the label then reads 22℃. Tapping tag 32 lowers slot 15
		// from 33 to 32.
		air.states.put(16, 21);
		air.states.put(15, 33);
		air.states.put(14, 39);
		air.states.put(13, 34);
		DeviceActivity d = deviceTab(login("100000000001", "123456"));
		openTile(d, "Cloud box");
		DeviceInfraredTVActivity tv = next(DeviceInfraredTVActivity.class, 5000);
		// This box shows the exit button. The Cloud TV in cloudKeysKeepToTheirAppliance, created
		// with other numbers, hides it.
		assertEquals(View.VISIBLE, tv.findViewById(R.id.button_tv_exit).getVisibility());
		// Cloud page buttons are found by tag; tag 39 sends key 39.
		tapTag(tv, "39");
		waitFor(() -> box.sent.contains(39), 5000);

		openTile(d, "Cloud air");
		DeviceInfraredAir1Activity a = next(DeviceInfraredAir1Activity.class, 5000);
		tapTag(a, "24");
		waitFor(() -> air.states.get(16) == 22, 5000);
		// The first send is a fixed base value plus 6. In cloudKeysKeepToTheirAppliance the same
		// tap at another temperature sends the base plus 14.
		assertEquals(Integer.valueOf(-2147483632 + 6), air.sent.get(0));
		tapTag(a, "32");
		waitFor(() -> air.states.get(15) == 32, 5000);
		assertEquals("22\u2103", ((TextView) a.findViewById(R.id.text_remoterAir_temper)).getText().toString());
	}

	@Test
	public void brandCodesAreTriedOnAnExistingRemoteUntilOneMatches() {
		StandIn.Remote tv = remote(46, 1, 0, "Old TV");
		// This remote has no ability set, so its tile opens the brand picker rather than a key
		// page.
		openTile(login("100000000001", "123456"), "Old TV");
		SelectManufacturerActivity a = next(SelectManufacturerActivity.class, 5000);
		clickRow(a.findViewById(R.id.listview_selectmanufacturer), "ChangHong");
		// The label shows the first of ChangHong's 38 candidate codes.
		assertEquals("ChangHong code 1 of 38", ((TextView) a.findViewById(R.id.text_irmatch_code)).getText().toString());
		// Test sends key 38 while irId is still 10000. Next moves on to the following candidate,
		// and Matched saves it: irId becomes 10008, factory 1 and ability 2, and the TV then opens
		// on the cloud page with that ir_id.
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
		AddDeviceActivity add = addTvScreen("EX-1");
		// Next and Yes on the add screen create the remote on the gateway and open its learned-key
		// page.
		add.onClickNext(null);
		answerYes();
		next(DeviceInfraredTV2Activity.class, 5000);
		StandIn.Remote tv = null;
		// The new remote is the one whose localId is not in remotesBefore.
		synchronized (si) {
			for (StandIn.Remote x : si.device(GW).remotes.values())
				if (!remotesBefore.contains(x.localId))
					tv = x;
		}
		assertEquals(10, tv.devType);
		assertEquals(GW, tv.bindSn);
		// irId 1001 and the model come from the chosen cloud model EX-1; bindSn is the chosen
		// repeater GW.
		assertEquals(1001, tv.irId);
		assertEquals("EX-1", tv.model);
	}

	@Test
	public void applianceMovesToAnotherRepeater() {
		StandIn.Remote tv = remote(47, 10, 0, "Den TV");
		tv.bindSn = GW;
		// With module(281, 2) the desk plug accepts the TV. With module(281, 1),
		// repeaterListsShowWhatEachRepeaterCanDo shows it with a different description.
		modules(100000000003L, l -> l.add(module(281, 2)));
		DeviceActivity d = deviceTab(login("100000000001", "123456"));
		tile(d, "Den TV").performLongClick();
		// Item 2 of the tile's long-press menu opens the repeater list for a move.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		DeviceIrRepeaterListActivity r = next(DeviceIrRepeaterListActivity.class, 5000);
		clickRepeater(r, "Desk plug");
		waitFor(() -> tv.bindSn == 100000000003L, 5000);
		assertEquals(app.getString(R.string.deviceir_mod_success), lastToast());
		// The move changes the binding and keeps the name.
		assertEquals("Den TV", tv.name);
	}

	@Test
	public void customRemoteKeyNamesAreChecked() {
		StandIn.Remote diy = remote(60, 13, 0, "Heater remote", "300:Heat");
		openTile(login("100000000001", "123456"), "Heater remote");
		DeviceDIY2ControlActivity a = next(DeviceDIY2ControlActivity.class, 5000);
		waitKeys(a);
		// An empty name, a name already in use and the digits-with-spaces name each produce their
		// own toast, and none of them is saved.
		renameKey(a, 0, "");
		assertEquals(app.getString(R.string.device_no_name), lastToast());
		renameKey(a, 0, "Heat");
		assertEquals(app.getString(R.string.info_samenick), lastToast());
		renameKey(a, 0, "1234 5678 9012");
		assertEquals(app.getString(R.string.info_illegal_nick), lastToast());
		click(a, R.id.btn_control_diy_add);
		// A name of only spaces adds no key; the size check of 1 at the end proves it.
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
		// At temperature 30, tapping tag 24 gives the out-of-range toast and slot 16 stays 30, yet
		// one value is still sent: the base plus 14, not plus 6.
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
		modules(100000000002L, l -> l.removeIf(m -> m.id == 285)); // no device with areas
		DeviceActivity d = deviceTab(login("100000000001", "123456"));
		tile(d, app.getString(R.string.add)).performClick();
		answerYes();
		// Item 1 of this dialog picks the appliance kind; the saved remote ends up with devType
		// 11.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		answerYes();
		clickRepeater(next(DeviceIrRepeaterListActivity.class, 5000), "Home gateway");
		SelectManufacturerActivity s = next(SelectManufacturerActivity.class, 5000);
		clickRow(s.findViewById(R.id.listview_selectmanufacturer), "huawei");
		// huawei lists no models, so a toast appears and Skip is the way forward.
		waitFor(() -> app.getString(R.string.sc_selectmanufacturer_no_model).equals(lastToast()), 10000);
		s.onClickSkip(null);
		AddDeviceActivity add = next(AddDeviceActivity.class, 5000);
		assertTrue(add.getIntent().getBooleanExtra("isSkip", false));
		// An empty name is refused with a toast before anything is sent.
		type(add, R.id.editText_adddevice_name, "");
		add.onClickNext(null);
		assertEquals(app.getString(R.string.adddevice_input_desp), lastToast());
		type(add, R.id.editText_adddevice_name, "LoungeBox");
		add.onClickNext(null);
		// Answering No saves the appliance without learning: irId stays 0, bound to the chosen
		// gateway.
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
		// Status 3 shows the camera as offline. The finally block sets it back to 2 so other tests
		// find it online.
		cam.status = 3;
		try {
			DeviceActivity d = deviceTab(login("100000000001", "123456"));
			tile(d, "Loft TV"); // the remote list is in before another screen starts and drops pending replies
			tile(d, app.getString(R.string.add)).performClick();
			answerYes();
			answerYes();
			DeviceIrRepeaterListActivity r = next(DeviceIrRepeaterListActivity.class, 5000);
			// The gateway can learn, the plug with module 281 at level 1 shows needed_001e, and
			// the offline camera says so.
			assertEquals(app.getString(R.string.support_learn_control), repeaterDesp(r, "Home gateway"));
			assertEquals(app.getString(R.string.needed_001e), repeaterDesp(r, "Desk plug"));
			assertEquals(app.getString(R.string.info_irlist_offline), repeaterDesp(r, "Hall camera"));
			clickRepeater(r, "Desk plug");
			AddDeviceActivity add = next(AddDeviceActivity.class, 5000);
			// Picking the plug opens the add screen with type 254 and alarm_type 1.
			assertEquals(254, add.getIntent().getIntExtra("type", 0));
			assertEquals(1, add.getIntent().getIntExtra("alarm_type", 0));

			tile(d, "Loft TV").performLongClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			DeviceIrRepeaterListActivity c = next(DeviceIrRepeaterListActivity.class, 5000);
			repeaterDesp(c, "Hall camera");
			// The list for moving Loft TV holds a single row.
			assertEquals(1, ((ListView) c.findViewById(R.id.listview_pagestyle2list_list)).getAdapter().getCount());
		} finally {
			cam.status = 2;
		}
	}

	/** The user long-presses a learned key on each remote page: its menu opens and no key code goes to the device. */
	@Test
	public void longPressOnARemoteKeyOpensItsMenuWithoutSendingTheKey() {
		StandIn.Remote tv = remote(64, 10, 0, "Attic TV", "38:Power", "36:Mute");
		remote(65, 254, 2, "Attic box", "41:OK");
		remote(66, 12, 0, "Attic air", "33:Cool");
		remote(67, 13, 0, "Attic fan", "300:Speed");
		DeviceActivity d = deviceTab(login("100000000001", "123456"));
		openTile(d, "Attic TV");
		DeviceInfraredTV2Activity a = next(DeviceInfraredTV2Activity.class, 5000);
		waitKeys(a);
		View power = a.findViewById(R.id.button_power);
		// Holding the key for one second between down and up, with the main looper idled, counts
		// as a long press. The menu dialog appears and Power is not sent: the sent list ends up
		// holding only Mute.
		power.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		power.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.device_btn_longtitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		click(a, R.id.button_mute);
		waitFor(() -> tv.sent.contains(0x24), 5000);
		assertEquals(Arrays.asList(0x24), tv.sent);

		openTile(d, "Attic box");
		DeviceInfraredTVBoxActivity box = next(DeviceInfraredTVBoxActivity.class, 5000);
		waitKeys(box);
		// On the other pages performLongClick returns true, meaning a long-click listener took the
		// press.
		assertTrue(box.findViewById(R.id.button_ok).performLongClick());
		openTile(d, "Attic air");
		DeviceInfraredAir2Activity air = next(DeviceInfraredAir2Activity.class, 5000);
		waitKeys(air);
		assertTrue(air.findViewById(R.id.imageButton2).performLongClick());
		openTile(d, "Attic fan");
		DeviceDIY2ControlActivity diy = next(DeviceDIY2ControlActivity.class, 5000);
		waitKeys(diy);
		assertTrue(diyKey(diy, 0).performLongClick());
	}

	/** From the add tile, through the gateway and the brand Example, to the add screen of this TV model. */
	private AddDeviceActivity addTvScreen(String model) {
		modules(GW, l -> l.removeIf(m -> m.id == 285));
		modules(100000000002L, l -> l.removeIf(m -> m.id == 285)); // no device with areas
		DeviceActivity d = deviceTab(login("100000000001", "123456"));
		tile(d, app.getString(R.string.add)).performClick();
		answerYes();
		answerYes();
		clickRepeater(next(DeviceIrRepeaterListActivity.class, 5000), "Home gateway");
		ListView lv = next(SelectManufacturerActivity.class, 5000).findViewById(R.id.listview_selectmanufacturer);
		// The brand list loads from the server; Example is clicked only once it holds its single
		// row. The second click on the same list picks the model.
		waitFor(() -> lv.getAdapter().getCount() == 1, 10000);
		clickRow(lv, "Example");
		clickRow(lv, model);
		return next(AddDeviceActivity.class, 5000);
	}

	/** The user's first try to add a TV gets an error reply; pressing Next and the button again adds the TV. */
	@Test
	public void tvIsAddedOnASecondTryAfterAnErrorReply() {
		AddDeviceActivity add = addTvScreen("EX-1");
		StandIn.Dev gw;
		synchronized (si) {
			gw = si.devices.remove(GW); // meanwhile the stand-in answers "unknown device"
		}
		// The finally block restores the gateway even if the wait fails, so the retry and later
		// tests find it.
		try {
			add.onClickNext(null);
			answerYes();
			waitFor(() -> app.getString(R.string.info_getusrerr).equals(lastToast()), 5000);
		} finally {
			synchronized (si) {
				si.devices.put(GW, gw);
			}
		}
		add.onClickNext(null);
		answerYes();
		next(DeviceInfraredTV2Activity.class, 5000);
		// Only one remote was added, despite the failed first try.
		assertEquals(remotesBefore.size() + 1, si.device(GW).remotes.size());
	}

	/** The user adds a TV whose cloud model name is longer than its 32-byte field: the TV is added and the link stays up. */
	@Test
	public void tvWithALongCloudModelNameIsAddedAndTheLinkStays() {
		String model = "EX-1 Smart LED Television 55in UHD"; // 34 bytes
		// This config entry adds the long model so addTvScreen can pick it; the finally block
		// removes it again.
		si.cfg.setProperty("ircode.1.1.1002", model);
		try {
			AddDeviceActivity add = addTvScreen(model);
			add.onClickNext(null);
			answerYes();
			DeviceInfraredTV2Activity tv = next(DeviceInfraredTV2Activity.class, 5000);
			waitKeys(tv);
			assertEquals(remotesBefore.size() + 1, si.device(GW).remotes.size());
			assertFalse(tv.isFinishing());
			// A single session to GW shows the link was not dropped and reopened.
			assertEquals(1, si.sessions(GW));
		} finally {
			si.cfg.remove("ircode.1.1.1002");
		}
	}
}
