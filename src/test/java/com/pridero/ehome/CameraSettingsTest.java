package com.pridero.ehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** A camera's recording timers and motion settings, from its long-press menu on the device tab. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest extends FreshHost {
	static final long CAM = 100000000002L;

	/** Long-presses the camera's tile and picks the menu entry labelled item. */
	DeviceActivity cameraMenu(int item) {
		si.device(CAM).module(101).flag |= 4;
		DeviceActivity dev = DeviceControlsTest.deviceTab(login("100000000001", "123456"));
		cameraMenu(dev, item);
		return dev;
	}

	static void cameraMenu(DeviceActivity dev, int item) {
		DeviceControlsTest.longTap(dev, "Hall camera");
		AlertDialog menu = DeviceControlsTest.dialog();
		// The entry is found by its label, read from the same string resource, so its position in
		// the menu does not matter.
		List<CharSequence> items = Arrays.asList(shadowOf(menu).getItems());
		shadowOf(menu).clickOnItem(items.indexOf(dev.getString(item)));
	}

	@Test
	public void recordingTimerIsAddedToTheCamera() {
		cameraMenu(R.string.rec_timer_set);
		RecTimerListActivity t = next(RecTimerListActivity.class, 10000);
		// The empty-list toast shows that the first timer fetch has answered, so the list starts
		// from zero before a timer is added.
		waitFor(() -> t.getString(R.string.info_008_no_timer).equals(lastToast()), 10000);
		t.onClickSave(null);
		AlertDialog d = DeviceControlsTest.dialog();
		((EditText) d.findViewById(R.id.edt_rectimer_name)).setText("Night");
		((EditText) d.findViewById(R.id.edt_rectimer_duration)).setText("90");
		DeviceControlsTest.yes();
		waitFor(() -> si.device(CAM).recTimers.size() == 1, 10000);
		ListView l = t.findViewById(R.id.listview_pagestyle2list_list);
		waitFor(() -> l.getAdapter().getCount() == 1, 10000);
	}

	@Test
	public void motionAlarmTextAndNumbersAreSaved() {
		si.device(CAM).alarmMsg = "Motion at home";
		cameraMenu(R.string.motion_detection_setting);
		VideoSensitActivity v = next(VideoSensitActivity.class, 10000);
		EditText msg = v.findViewById(R.id.edt_viede_sensit_msg);
		waitFor(() -> msg.getText().toString().equals("Motion at home"), 10000);
		msg.setText("Someone moved");
		((android.widget.CheckBox) v.findViewById(R.id.check_viede_sensit_switch)).setChecked(true);
		((android.widget.SeekBar) v.findViewById(R.id.seekbar_viede_sensit)).setProgress(5);
		type(v, R.id.edt_viede_sensit_phone, "13800000001,13800000002");
		v.onClickSave(null);
		waitFor(v::isFinishing, 10000);
		assertEquals("Someone moved", si.device(CAM).alarmMsg);
		assertEquals(Arrays.asList("13800000001", "13800000002"), si.device(CAM).alarmPhones);
		waitFor(() -> si.device(CAM).sonix[3] == 1, 10000);
		// ByteBuffer reads big-endian by default. Byte 3 holds the switch and bytes 4 to 7 the
		// sensitivity, so progress 5 must arrive as 0, 0, 0, 5.
		java.nio.ByteBuffer motion = java.nio.ByteBuffer.wrap(si.device(CAM).sonix);
		assertEquals(1, motion.get(3));
		assertEquals(5, motion.getInt(4));
	}

	@Test
	public void badTimersAndAlarmNumbersAreRefused() {
		DeviceActivity dev = cameraMenu(R.string.rec_timer_set);
		RecTimerListActivity t = next(RecTimerListActivity.class, 10000);
		waitFor(() -> t.getString(R.string.info_008_no_timer).equals(lastToast()), 10000);
		// Each column breaks one rule: an empty name with a valid 30 minutes, then 0 minutes, then
		// 1441, which is one more than 24 × 60.
		String[] names = { "", "Night", "Night" }, minutes = { "30", "0", "1441" };
		int[] errs = { R.string.info_008_timer_no_name, R.string.timer_desp_least_1min, R.string.timer_desp_most_24hours };
		for (int i = 0; i < errs.length; i++) {
			t.onClickSave(null);
			AlertDialog d = DeviceControlsTest.dialog();
			((EditText) d.findViewById(R.id.edt_rectimer_name)).setText(names[i]);
			((EditText) d.findViewById(R.id.edt_rectimer_duration)).setText(minutes[i]);
			DeviceControlsTest.yes();
			assertEquals(t.getString(errs[i]), lastToast());
		}
		t.finish();

		cameraMenu(dev, R.string.motion_detection_setting);
		VideoSensitActivity v = next(VideoSensitActivity.class, 10000);
		type(v, R.id.edt_viede_sensit_phone, "13800000001,1380000000200000");
		v.onClickSave(null);
		assertEquals(v.getString(R.string.video_sensit_phone_err), lastToast());
		DeviceControlsTest.pause(1000);
		assertTrue(si.device(CAM).recTimers.isEmpty());
		assertTrue(si.device(CAM).alarmPhones.isEmpty());
		assertTrue(!v.isFinishing());
	}
}
