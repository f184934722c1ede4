package com.pridero.ehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

/** Add an appliance from the device tab's add tile. */
@RunWith(RobolectricTestRunner.class)
public class AddApplianceTest extends FreshHost {
	/** Picks the item labelled label in the shown choice dialog and confirms it. */
	static void choose(String label) {
		// Looks the label up among the dialog's items, so the tests do not depend on their order.
		AlertDialog d = DeviceControlsTest.dialog();
		List<CharSequence> items = Arrays.asList(shadowOf(d).getItems());
		shadowOf(d).clickOnItem(items.indexOf(label));
		DeviceControlsTest.yes();
	}

	@Test
	public void twoWayLightIsAddedInAnAreaAndLearnt() {
		DeviceActivity dev = DeviceControlsTest.deviceTab(login("100000000001", "123456"));
		DeviceControlsTest.tap(dev, dev.getString(R.string.add));
		// The choices go from device class, to kind, to variant.
		choose(dev.getString(R.string.device_class_wifi));
		choose("Light");
		choose("2-way light");
		DeviceControlsTest.yes();
		AreaListActivity areas = next(AreaListActivity.class, 10000);
		ListView l = areas.findViewById(R.id.listview_pagestyle2list_list);
		// Waits for the area list to load before tapping its only row.
		waitFor(() -> l.getAdapter().getCount() == 1, 10000);
		l.getAdapter().getView(0, null, l).findViewById(R.id.RelativeLayout_list_deviceOperate).performClick();
		AddDeviceActivity add = next(AddDeviceActivity.class, 10000);

		// An empty name is refused with a toast, and the screen stays open.
		type(add, R.id.editText_adddevice_name, "");
		add.onClickNext(null);
		assertEquals(add.getString(R.string.adddevice_input_desp), lastToast());

		type(add, R.id.editText_adddevice_name, "Lamp2");
		add.onClickNext(null);
		DeviceControlsTest.yes();
		DeviceRFLightControlActivity light = next(DeviceRFLightControlActivity.class, 10000);
		StandIn.Remote r = si.device(GW).remotes.lastEntry().getValue();
		assertEquals("Lamp2", r.name);
		assertEquals(133, r.devType);
		assertEquals(1, r.areaId);
		assertEquals(2, (int) r.states.get(16));
		// The light screen opens in learning mode for that remote's local id.
		assertTrue(light.getIntent().getBooleanExtra("LearnPage", false));
		assertEquals(r.localId, light.getIntent().getIntExtra("local_id", 0));
	}

	@Test
	public void curtainIsSavedWithoutAreaWhenTheGatewayHasNone() {
		// Removing every area makes the area list find none.
		si.device(GW).areas.clear();
		DeviceActivity dev = DeviceControlsTest.deviceTab(login("100000000001", "123456"));
		DeviceControlsTest.tap(dev, dev.getString(R.string.add));
		choose(dev.getString(R.string.device_class_wifi));
		choose("Curtain");
		AreaListActivity areas = next(AreaListActivity.class, 10000);
		waitFor(() -> areas.getString(R.string.device_no_area).equals(lastToast()), 10000);
		// One second of looper time lets the area list move on by itself, with no area picked.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		AddDeviceActivity add = next(AddDeviceActivity.class, 10000);
		// With no name typed, the name field already holds the curtain label followed by 1.
		assertEquals(add.getString(R.string.device_remote_curtain) + "1",
				((android.widget.TextView) add.findViewById(R.id.editText_adddevice_name)).getText().toString());
		add.onClickNext(null);
		// The dialog after Next is answered with its negative button, and the add still completes,
		// as the success toast shows.
		DeviceControlsTest.dialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> add.getString(R.string.adddevice_add_sucess).equals(lastToast()), 10000);
		assertTrue(add.isFinishing());
		StandIn.Remote r = si.device(GW).remotes.lastEntry().getValue();
		assertEquals(129, r.devType);
		// With no areas, the remote is saved with area 0.
		assertEquals(0, r.areaId);
		assertEquals(1, (int) r.states.get(16));
	}
}
