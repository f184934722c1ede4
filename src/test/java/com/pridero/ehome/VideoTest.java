/*
 * Drives the video screen end to end: each test logs in, opens the camera's tile from the device
 * tab, builds VideoActivity from the intent that tile started, then acts through the screen's
 * toolbar, popups, dialogs and touch events and checks the camera's fields read through
 * si.device(CAM). Frames, sound and commands move on other threads, so results are awaited with
 * waitFor under a time limit in milliseconds, while pause sleeps the test thread in real time and
 * the main looper is idled separately where posted work must run. After each test the open screen
 * is closed, the camera must count no viewers, and its fields are set back to fixed values so one
 * test's changes do not reach the next.
 */
package com.pridero.ehome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixnezo.ds007.utils.AudioCodec;
import com.pridero.ehome.proto.CameraProtocol;
import com.pridero.ehome.wheel.WheelView;

import java.io.File;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandIn;

/** The camera's video screen, opened from the camera's tile on the device tab, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest extends AppHost {
	/**
	 * Serials of the camera and the plug; CAM is the "s100000000002_" part of the last-frame file
	 * name checked below.
	 */
	static final long CAM = 100000000002L, PLUG = 100000000003L;
	/**
	 * Set by watch() and by the last-frame test; leave() closes whatever screen it holds.
	 */
	ActivityController<VideoActivity> ctl;

	/** The phone's storage is mounted. */
	@Before
	public void storage() {
		// The snapshot and last-frame tests read files under getExternalFilesDir, so this state is
		// set before any screen starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void leave() throws Exception {
		// ctl is still null when a test fails before watch() built the screen.
		if (ctl != null)
			ctl.pause().stop().destroy();
		// The reset waits until the camera has no viewer left, so it comes after the screen's
		// session has ended.
		waitFor(() -> si.viewers(CAM) == 0, 5000);
		// Drops the source installed by microphone(), so later tests read no samples from it.
		ShadowAudioRecord.clearSource();
		StandIn.Dev d = si.device(CAM);
		// Writes are made under the same lock the tests take when they change status.
		synchronized (si) {
			d.encrypt = -123;
			d.fps = 5;
			d.width = 160;
			d.height = 120;
			d.quality = d.pan = d.tilt = d.talker = 0;
			// A fresh two-element array, since the pan and tilt test reads roll[0] and roll[1].
			d.roll = new int[2];
			d.status = 2;
			d.flipped = d.loss = false;
			// Restores the digest of "123456", the password watch() logs in with; the
			// wrong-password test changes it.
			d.md5 = md5("123456");
			// Empties the talk audio collected so far, so talkReachesTheCamera counts only its own
			// bytes.
			d.heard.reset();
			// Clears the bytes set by the flip and motion-detection tests.
			Arrays.fill(d.sonix, (byte) 0);
		}
	}

	/**
	 * MD5 of the UTF-8 bytes of s, the form the camera's md5 field holds.
	 */
	static byte[] md5(String s) throws Exception {
		return MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
	}

	/** Logs in, taps the camera on the device tab and brings up the video screen. */
	VideoActivity watch() {
		// Logs in as 100000000001; the saved last-frame name starts with "m" and this serial.
		TabHost th = login("100000000001", "123456").findViewById(android.R.id.tabhost);
		// Builds the device tab's activity from the intent stored in the spec tagged "device_tab".
		DeviceActivity dev = Robolectric.buildActivity(DeviceActivity.class,
				shadowOf(shadowOf(th).getSpecByTag("device_tab")).getContentAsIntent()).setup().get();
		GridView g = dev.findViewById(R.id.GridView_pagestyle_list);
		// A one-element array lets the lambda record the index; it stays -1 until a tile titled
		// "Hall camera" is listed.
		int[] at = { -1 };
		waitFor(() -> {
			for (int i = 0; i < g.getAdapter().getCount(); i++)
				if ("Hall camera".equals(((Map<?, ?>) g.getAdapter().getItem(i)).get("title")))
					at[0] = i;
			return at[0] >= 0;
		}, 15000);
		// Clicking the inner image layout of a freshly built item view is what starts the video
		// screen awaited below.
		g.getAdapter().getView(at[0], null, g).findViewById(R.id.RelativeLayout_menustyle_img).performClick();
		Intent[] got = new Intent[1];
		// Other activities may have been started first, such as during login; the loop drains them
		// until a VideoActivity intent appears.
		waitFor(() -> {
			Intent i = shadowOf(app).getNextStartedActivity();
			while (i != null && !i.getComponent().getClassName().equals(VideoActivity.class.getName()))
				i = shadowOf(app).getNextStartedActivity();
			return (got[0] = i) != null;
		}, 5000);
		// setup() runs create, start and resume, so the screen begins receiving frames.
		ctl = Robolectric.buildActivity(VideoActivity.class, got[0]).setup();
		return ctl.get();
	}

	static ImageView picture(VideoActivity v) {
		RelativeLayout c = v.findViewById(R.id.camera_content);
		// The last child of camera_content is taken as the view showing the picture.
		return (ImageView) c.getChildAt(c.getChildCount() - 1);
	}

	static Bitmap shown(VideoActivity v) {
		Drawable d = picture(v).getDrawable();
		// null when nothing, or a drawable that is not a bitmap, is shown.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	/** Waits for the next frame the camera sends. */
	static Bitmap frame(VideoActivity v) {
		Bitmap before = shown(v);
		// Compared by identity: only a different Bitmap object counts as the next frame.
		waitFor(() -> shown(v) != null && shown(v) != before, 10000);
		return shown(v);
	}

	/** Real time passing (SystemClock.sleep only moves the looper's clock). */
	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt fails the test instead of being swallowed.
			throw new AssertionError(e);
		}
	}

	/**
	 * item is both the position and the id; the tests use 0 for the quality menu, 1 for the pan
	 * and tilt pad, 2 for the switch popup, 3 for the menu with flip, motion detection and
	 * snapshot, and 4 for talk.
	 */
	static void tool(VideoActivity v, int item) {
		GridView tb = v.findViewById(R.id.toolbar);
		tb.performItemClick(tb.getAdapter().getView(item, null, tb), item, item);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	View popup() {
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	static String text(VideoActivity v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void touch(View view, int action, float x, float y, long at) {
		// Down time is 0 and the event time is at; the fling passes times 20 ms apart so it reads
		// as a quick swipe.
		view.dispatchTouchEvent(MotionEvent.obtain(0, at, action, x, y, 0));
	}

	@Test
	public void liveVideoIsShownStoppedAndItsLastFrameShownAgain() {
		VideoActivity v = watch();
		// 160 is the width leave() gives the camera.
		assertEquals(160, frame(v).getWidth());
		assertEquals(1, si.viewers(CAM));
		assertEquals("1", text(v, R.id.text_client_num));
		Intent i = v.getIntent();
		ctl.pause().stop().destroy();
		waitFor(() -> si.viewers(CAM) == 0, 5000);
		// Once the screen is closed, exactly one last-frame file is expected, named m<login
		// serial>s<camera serial>_.
		String[] saved = new File(app.getExternalFilesDir(null), VideoActivity.PATH_IMG_LAST_CAMERA).list();
		assertEquals(1, saved.length);
		assertTrue(saved[0].startsWith("m100000000001s100000000002_"));
		// With no copy held under "PIC_<serial>", the picture shown on the next create must come
		// from that file.
		assertNull(ObjectMap.getInstance().get("PIC_" + CAM));
		// Only create() runs, so the stored frame is checked before start and resume can bring a
		// live one.
		ctl = Robolectric.buildActivity(VideoActivity.class, i).create();
		assertEquals(160, shown(ctl.get()).getWidth());
		ctl.start().resume();
		frame(ctl.get());
	}

	@Test
	public void qualityAndFrameRateAreSet() {
		VideoActivity v = watch();
		frame(v);
		tool(v, 0);
		// Item 2 sets the camera to quality 2 and the label to the short HD text.
		shadowOf(dialog()).clickOnItem(2);
		waitFor(() -> si.device(CAM).quality == 2, 5000);
		frame(v);
		assertEquals(v.getString(R.string.quality_264_HD_short), text(v, R.id.camra_quality));
		tool(v, 0);
		// Item 3 opens the frame-settings popup instead of changing quality.
		shadowOf(dialog()).clickOnItem(3);
		View page = popup();
		page.findViewById(R.id.RelativeLayout_frame_set).performClick();
		AlertDialog rate = dialog();
		((WheelView) shadowOf(rate).getView()).setCurrentItem(2);
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the dialog's confirm posted before the radio button is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		page.findViewById(R.id.radioButton_framerate_mid).performClick();
		v.onClickSave(null);
		waitFor(() -> v.getString(R.string.video_setquality_ok).equals(lastToast()), 5000);
		// Saving sets the camera to 15 fps; frames sent afterwards are expected 640 wide.
		assertEquals(15, si.device(CAM).fps);
		waitFor(() -> frame(v).getWidth() == 640, 10000);
	}

	@Test
	public void cameraPansAndTiltsByPadAndFling() {
		// The same encrypt value jpegCameraOffersNoSoundOrTalk uses;
		// h264CameraIsSteeredOverItsVideoLink keeps the default -123.
		si.device(CAM).encrypt = 0;
		VideoActivity v = watch();
		frame(v);
		tool(v, 1);
		View left = popup().findViewById(R.id.RelativeLayout_popcloud_left);
		// Holding the left pad sets pan to 1 and roll to {1, 0}; releasing brings roll[0] back to
		// 0.
		touch(left, MotionEvent.ACTION_DOWN, 5, 5, 0);
		waitFor(() -> si.device(CAM).pan == 1, 5000);
		assertArrayEquals(new int[] { 1, 0 }, si.device(CAM).roll);
		touch(left, MotionEvent.ACTION_UP, 5, 5, 100);
		waitFor(() -> si.device(CAM).roll[0] == 0, 5000);
		// The fling uses the looper's uptime so its event times are current.
		long t = SystemClock.uptimeMillis();
		// The finger goes from y 400 to 200 in 40 ms, an upward swipe expected to give tilt -1.
		touch(picture(v), MotionEvent.ACTION_DOWN, 200, 400, t);
		touch(picture(v), MotionEvent.ACTION_MOVE, 200, 300, t + 20);
		touch(picture(v), MotionEvent.ACTION_UP, 200, 200, t + 40);
		waitFor(() -> si.device(CAM).tilt == -1, 5000);
		// Moves the main looper a second ahead so delayed work runs; roll[1] must then return to 0
		// while pan stays as the pad left it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> si.device(CAM).roll[1] == 0, 5000);
		assertEquals(1, si.device(CAM).pan);
	}

	@Test
	public void snapshotIsSavedUnderTodaysFolder() {
		VideoActivity v = watch();
		frame(v);
		// Item 2 of this menu takes the snapshot; the toast is asserted without any wait.
		tool(v, 3);
		shadowOf(dialog()).clickOnItem(2);
		assertEquals(v.getString(R.string.cap_complete), lastToast());
		// Exactly one file, named cap<digits>.jpg, under ihome/<getCalendar()>, decoding at the
		// camera's width of 160.
		File[] caps = new File(app.getExternalFilesDir(null), "ihome/" + v.getCalendar()).listFiles();
		assertEquals(1, caps.length);
		assertTrue(caps[0].getName().matches("cap\\d+\\.jpg"));
		assertEquals(160, BitmapFactory.decodeFile(caps[0].getPath()).getWidth());
	}

	/** A microphone giving 20 ms frames of the sample value 3000. */
	static void microphone() {
		// Each read sleeps 20 ms of real time, then fills n bytes with 16-bit samples low byte
		// first; an odd last byte is left untouched.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
				pause(20);
				for (int i = 0; i + 1 < n; i += 2) {
					// 3000 = 11 × 256 + 184, so the low byte holds 184 and the high byte 11.
					b[off + i] = (byte) 3000;
					b[off + i + 1] = (byte) (3000 >> 8);
				}
				return n;
			}
		});
	}

	@Test
	public void talkReachesTheCamera() {
		microphone();
		VideoActivity v = watch();
		frame(v);
		tool(v, 4);
		View bar = v.findViewById(R.id.RelativeLayout_record);
		assertEquals(View.VISIBLE, bar.getVisibility());
		touch(bar, MotionEvent.ACTION_DOWN, 5, 5, 0);
		// Waits for 3200 bytes, that is 1600 samples, to reach the camera.
		waitFor(() -> si.device(CAM).heard.size() >= 3200, 10000);
		assertTrue(si.device(CAM).talker != 0);
		touch(bar, MotionEvent.ACTION_UP, 5, 5, 100);
		waitFor(() -> si.device(CAM).talker == 0, 5000);
		byte[] one = new byte[1], pcm = new byte[2];
		// Encodes one sample into one byte and decodes it back, giving the two bytes the camera
		// should hear after any change the codec makes.
		AudioCodec.encode(new byte[] { (byte) 3000, (byte) (3000 >> 8) }, 0, 2, one, 0);
		AudioCodec.decode(one, 0, 1, pcm, 0);
		byte[] heard = si.device(CAM).heard.toByteArray();
		// Every 16-bit sample heard must equal that round-tripped value.
		for (int i = 0; i < heard.length; i += 2)
			assertArrayEquals(pcm, Arrays.copyOfRange(heard, i, i + 2));
	}

	@Test
	public void muteSilencesTheCameraSound() {
		AtomicInteger played = new AtomicInteger();
		// The listener adds the length of every audio write, so played counts bytes of sound
		// played.
		ShadowAudioTrack.OnAudioDataWrittenListener l = (track, data, format) -> played.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(l);
		try {
			VideoActivity v = watch();
			frame(v);
			waitFor(() -> played.get() > 3200, 10000);
			View mute = v.findViewById(R.id.Button_mute);
			assertEquals(View.VISIBLE, mute.getVisibility());
			mute.performClick();
			// 300 ms lets writes in flight finish before the count is taken; a further second with
			// no growth shows the sound is muted.
			pause(300);
			int at = played.get();
			pause(1000);
			assertEquals(at, played.get());
			mute.performClick();
			waitFor(() -> played.get() > at, 5000);
		} finally {
			// The listener is static, so it is removed even when an assertion fails.
			ShadowAudioTrack.removeAudioDataListener(l);
		}
	}

	@Test
	public void imageFlipsAndMotionDetectionSwitchesOff() {
		StandIn.Dev d = si.device(CAM);
		// Set before the screen opens; switching motion detection off must clear sonix[3] and
		// leave sonix[7] at 30.
		d.sonix[3] = 1;
		d.sonix[7] = 30;
		VideoActivity v = watch();
		frame(v);
		tool(v, 3);
		shadowOf(dialog()).clickOnItem(0);
		waitFor(() -> d.flipped, 5000);
		tool(v, 3);
		// With sonix[3] set, item 1 of this menu offers to close motion detection.
		assertEquals(v.getString(R.string.camera_close_motion_detection), shadowOf(dialog()).getItems()[1]);
		shadowOf(dialog()).clickOnItem(1);
		waitFor(() -> d.sonix[3] == 0, 5000);
		assertEquals(30, d.sonix[7]);
	}

	/** With SMS alerts on in the camera, switching motion detection off from the tool menu leaves SMS alerts on. */
	@Test
	public void motionDetectionSwitchKeepsTheCamerasSmsAlert() {
		StandIn.Dev d = si.device(CAM);
		d.sonix[3] = 1;
		d.sonix[10] = 1;
		VideoActivity v = watch();
		frame(v);
		tool(v, 3);
		assertEquals(v.getString(R.string.camera_close_motion_detection), shadowOf(dialog()).getItems()[1]);
		shadowOf(dialog()).clickOnItem(1);
		waitFor(() -> d.sonix[3] == 0, 5000);
		assertEquals(1, d.sonix[10]);
	}

	@Test
	public void plugAndLampAreSwitchedFromTheVideoScreen() {
		// A remote of devType 150 named "Hall lamp" under localId 9 is added for this test only;
		// finally removes it.
		StandIn.Remote lamp = new StandIn.Remote();
		lamp.localId = 9;
		lamp.devType = 150;
		lamp.ability = 2;
		lamp.name = "Hall lamp";
		si.device(GW).remotes.put(9, lamp);
		try {
			switchFromTheVideoScreen();
		} finally {
			si.device(GW).remotes.remove(9);
		}
	}

	void switchFromTheVideoScreen() {
		VideoActivity v = watch();
		frame(v);
		// the screen's own lists, which its queries fill; the stored list may come from the device tab's query first
		waitFor(() -> v.RemoteList != null && !v.RemoteList.isEmpty() && v.devList != null && !v.devList.isEmpty(), 10000);
		// Opens the switch popup after both of the screen's own lists are filled.
		tool(v, 2);
		AdapterView<?> main = popup().findViewById(R.id.HorizontialListView_pop_horizontalimage);
		// Clicking the lamp must set its state 11 to 1.
		main.performItemClick(null, item(main, "Hall lamp"), 0);
		waitFor(() -> Integer.valueOf(1).equals(si.device(GW).remotes.get(9).states.get(11)), 5000);
		// Clicking the plug replaces the popup's list with its keys: position 0 switches it to 1,
		// position 1 back to 0.
		main.performItemClick(null, item(main, "Desk plug"), 0);
		AdapterView<?> keys = popup().findViewById(R.id.HorizontialListView_pop_horizontalimage);
		keys.performItemClick(null, 0, 0);
		waitFor(() -> si.device(PLUG).plug == 1, 5000);
		keys.performItemClick(null, 1, 0);
		waitFor(() -> si.device(PLUG).plug == 0, 5000);
	}

	static int item(AdapterView<?> list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("name")))
				return i;
		// Fails with the name that no entry carries.
		throw new AssertionError(name);
	}

	@Test
	public void cameraWithAnotherPasswordIsRefusedWithoutAgentRetry() throws Exception {
		// The camera now holds another password's digest, so the login password is refused.
		si.device(CAM).md5 = md5("654321");
		int opened = si.device(CAM).opened;
		VideoActivity v = watch();
		waitFor(() -> v.getString(R.string.err_password_invalid).equals(text(v, R.id.err_label)), 10000);
		pause(500);
		shadowOf(Looper.getMainLooper()).idle();
		// After the error, half a second and an idle looper, exactly one more open shows the
		// screen made no second attempt.
		assertEquals(opened + 1, si.device(CAM).opened);
	}

	/** A frame that does not decode arrives after a good one: the picture holds no recycled bitmap, which would crash its next draw. */
	@Test
	public void undecodableFrameAfterAGoodOneLeavesNoRecycledPicture() {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone, bytes that don't decode give no bitmap
		VideoActivity v = watch();
		frame(v);
		synchronized (si) {
			// Status is set to 0 before the bad bytes are sent, so what shown() returns afterwards
			// follows them.
			si.device(CAM).status = 0;
		}
		pause(500);
		shadowOf(Looper.getMainLooper()).idle();
		// Bytes that are no image, sent as frame 1 through the object stored under "camera".
		byte[] bad = "not a picture".getBytes();
		((CameraProtocol) ObjectMap.getInstance().get("camera")).sendJpgMsg(1, bad, bad.length);
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap b = shown(v);
		// Passes when no bitmap is shown or the one shown is not recycled.
		assertFalse(b != null && b.isRecycled());
	}

	@Test
	public void framesLosingAFragmentAreCompletedOnRequest() {
		// With loss set, two frames must still arrive one after the other.
		si.device(CAM).loss = true;
		VideoActivity v = watch();
		frame(v);
		frame(v);
	}

	@Test
	public void videoGoesOnAfterTheCameraFallsSilentForOverASecond() {
		VideoActivity v = watch();
		frame(v);
		synchronized (si) {
			si.device(CAM).status = 0;
		}
		// 1.6 s without frames, more than a second; after status 2, a new frame must arrive and
		// err_label be hidden.
		pause(1600);
		synchronized (si) {
			si.device(CAM).status = 2;
		}
		frame(v);
		assertEquals(View.GONE, v.findViewById(R.id.err_label).getVisibility());
	}

	@Test
	public void talkIsRefusedWhileAnotherViewerTalks() {
		microphone();
		VideoActivity v = watch();
		frame(v);
		// Another talker is set first: pressing record shows others_are_talking, the recorder
		// thread stays off and talker stays 6.
		si.device(CAM).talker = 6;
		tool(v, 4);
		touch(v.findViewById(R.id.RelativeLayout_record), MotionEvent.ACTION_DOWN, 5, 5, 0);
		TextView said = popup().findViewById(R.id.textview_loading);
		waitFor(() -> v.getString(R.string.others_are_talking).equals(said.getText().toString()), 5000);
		assertEquals(false, com.pridero.ehome.utils.AudioRecorder.getInstance().isStartThread());
		assertEquals(6, si.device(CAM).talker);
	}

	@Test
	public void jpegCameraOffersNoSoundOrTalk() {
		// With encrypt 0, mute is hidden, talk gives a toast and no record bar, and the quality
		// menu lists just three items.
		si.device(CAM).encrypt = 0;
		VideoActivity v = watch();
		frame(v);
		assertEquals(View.GONE, v.findViewById(R.id.Button_mute).getVisibility());
		tool(v, 4);
		assertEquals(v.getString(R.string.video_nosupport_vol), lastToast());
		assertEquals(View.GONE, v.findViewById(R.id.RelativeLayout_record).getVisibility());
		tool(v, 0);
		assertEquals(Arrays.asList(v.getString(R.string.camera_intelligent), v.getString(R.string.camera_general),
				v.getString(R.string.camera_hd)), Arrays.asList(shadowOf(dialog()).getItems()));
	}

	@Test
	public void h264CameraIsSteeredOverItsVideoLink() {
		VideoActivity v = watch();
		frame(v);
		tool(v, 1);
		View up = popup().findViewById(R.id.RelativeLayout_popcloud_top);
		touch(up, MotionEvent.ACTION_DOWN, 5, 5, 0);
		// Holding the up pad raises tilt to at least 3.
		waitFor(() -> si.device(CAM).tilt >= 3, 5000);
		touch(up, MotionEvent.ACTION_UP, 5, 5, 100);
		// After release and 300 ms to settle, tilt must stay the same for another 500 ms, so
		// steering stops on release.
		pause(300);
		int tilt = si.device(CAM).tilt;
		pause(500);
		assertEquals(tilt, si.device(CAM).tilt);
	}
}
