/*
 * Robolectric tests drive the app's security features end to end against StandIn: each test seeds
 * StandIn records, logs in through main(), then reaches screens with tab(), tile(), sensor() and
 * next(), and acts through click handlers, dialog buttons and list rows. Much of the app answers
 * asynchronously, so most checks poll with waitFor and a timeout instead of asserting at once.
 * StandIn is restarted from its data file before and after each test, and
 * MyActivity.sVisibleActivities is cleared, so records one test changes are reloaded for the next.
 * A rule makes ShadowMediaPlayer accept every sound and collects each created player into players
 * for the siren check.
 */
package com.pridero.ehome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixnezo.sqllite.SQLiteHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandIn;

/** G: the security tab, alarm sensors, SMS contacts, sound-light links, the alarm log, pushed alarms and notices. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest extends AppHost {
	/**
	 * Serial of the second device, used in the visitor tests both as the alarm's source and as the
	 * "sn" extra the video screen must receive.
	 */
	static final long CAMERA = 100000000002L;
	/**
	 * Key id under which a sensor's alarm message is kept in its keys map; sensorSettingsAreSaved
	 * reads the saved text back from it, and the learn guide must receive it as "key_id".
	 */
	static final int MESSAGE_KEY = 0x40000001;
	/** The players the app made, as the phone's media service sees them. */
	final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	/** The phone has the sounds the app plays (the default notification sound, the raw alarm). */
	@Rule
	public final TestRule sounds = (base, d) -> new Statement() {
		public void evaluate() throws Throwable {
			// ShadowMediaPlayer needs media info for a data source before it can prepare; this
			// answers every source with a 1000 ms duration and no preparation delay, so any sound
			// the app sets can play.
			ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
			// Set before base.evaluate(), so every player created during the test lands in
			// players, which each test instance starts empty.
			ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
			base.evaluate();
		}
	};

	/** Each test starts from the data file, with no screen of an earlier test counted as shown. */
	@Before
	public void fresh() throws InterruptedException {
		// Runs before the test body, so records the test then adds through si.device(...) go onto
		// data freshly loaded from the file.
		si = restartStandIn();
		// Cleared so that home() pauses only this test's screens.
		MyActivity.sVisibleActivities.clear();
	}

	/** The stand-ins started again from the data file, once their ports are free. */
	static StandIn restartStandIn() throws InterruptedException {
		// Stopped first so the ports can be released; start() can still fail for a while after
		// that.
		StandIn.stop();
		// i runs from 0 to 50, so up to 51 attempts 100 ms apart (about 5 s); only the last
		// UncheckedIOException is rethrown, and any other exception propagates at once.
		for (int i = 0;; i++)
			try {
				return StandIn.start();
			} catch (java.io.UncheckedIOException e) {
				if (i == 50)
					throw e;
				Thread.sleep(100);
			}
	}

	/** Once a test is over (its queue stopped), the stand-ins start again from the data file for later tests. */
	@Rule
	public final TestRule leaveNoData = restartAfter();

	static TestRule restartAfter() {
		return (base, d) -> new Statement() {
			public void evaluate() throws Throwable {
				// The restart sits in finally, so it also runs after a test fails or throws.
				try {
					base.evaluate();
				} finally {
					restartStandIn();
				}
			}
		};
	}

	/** Login to the gateway, given its alarm module (282, with the push switch), and the device tab brought up once it has read the device list. */
	MyTabHost main() {
		// The module is added before login, so the module list the app reads at login already
		// includes it.
		StandIn.Module alarm = new StandIn.Module();
		alarm.id = 282;
		alarm.flag = 1;
		si.device(GW).modules.add(alarm);
		MyTabHost main = login("100000000001", "123456");
		// Right after login the current tab is the device tab; its content intent is built into
		// DeviceActivity by hand, the same way tab() does.
		TabHost th = main.findViewById(android.R.id.tabhost);
		Robolectric.buildActivity(DeviceActivity.class, shadowOf(shadowOf(th).getCurrentTabSpec()).getContentAsIntent())
				.setup();
		waitFor(() -> ObjectMap.getInstance().get("spport_push_switch") != null, 10000); // the device list is read
		return main;
	}

	/** Clicks a tab of a tab screen and brings up the activity the tab holds, as the host embeds it. */
	static <T extends Activity> T tab(Activity host, int frame, Class<T> cls) {
		// The click changes the current tab, so the content intent read next belongs to the tab
		// just chosen.
		click(host, frame);
		TabHost th = host.findViewById(android.R.id.tabhost);
		Intent i = shadowOf(shadowOf(th).getCurrentTabSpec()).getContentAsIntent();
		// Fails early when the frame id leads to a tab holding another activity.
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** The grid tile (menustyle) whose title starts with this text, once shown. */
	static View tile(Activity a, String title) {
		GridView g = a.findViewById(R.id.GridView_pagestyle_list);
		View[] v = new View[1];
		// Polls because the grid fills only after its queries are answered. Each poll inflates
		// every tile anew with a null convertView, and a later match overwrites an earlier one.
		// The prefix match lets the log tile be found by its bare title while it shows a count,
		// e.g. the title followed by " (2)".
		waitFor(() -> {
			for (int i = 0; i < g.getAdapter().getCount(); i++) {
				View t = g.getAdapter().getView(i, null, g);
				if (((TextView) t.findViewById(R.id.textView_menustyle_img)).getText().toString().startsWith(title))
					v[0] = t;
			}
			return v[0] != null;
		}, 10000);
		return v[0];
	}

	static String title(View tile) {
		return ((TextView) tile.findViewById(R.id.textView_menustyle_img)).getText().toString();
	}

	static void open(View tile) {
		// The click goes to the tile's inner RelativeLayout, not to the tile root.
		tile.findViewById(R.id.RelativeLayout_menustyle_img).performClick();
	}

	/** The security tab's sensor page, once its queries are answered. */
	DeviceSecurityActivity sensor(MyTabHost main, String name) {
		// tab() brings up SecurityActivity, tile() waits for the named sensor's tile, and open()
		// starts the sensor page that next() then picks up.
		open(tile(tab(main, R.id.FrameLayout_tab_safe, SecurityActivity.class), name));
		DeviceSecurityActivity ds = next(DeviceSecurityActivity.class, 5000);
		// its queries go out from an AsyncTask, which may wait up to 15 s behind an earlier screen's
		waitFor(() -> ds.myTask.getCancel(), 25000);
		return ds;
	}

	/** Waits until the app holds its remote list (each new query of it drops the one held). */
	static void remotesHeld() {
		waitFor(() -> ObjectMap.getInstance().get("RemoteList") != null, 10000);
	}

	/** Waits until the sensor page shows n SMS numbers (its query answered). */
	static void numbers(DeviceSecurityActivity ds, int n) {
		// The resource text carries an X placeholder; for n = 2 every X becomes "2" and the result
		// is compared to the shown total.
		String want = ds.getString(R.string.safepage_contact_total).replace("X", "" + n);
		waitFor(() -> want.equals(text(ds, R.id.text_pagestylesafe_total)), 10000);
	}

	/** The Home key: every shown screen of the app is paused and stopped. */
	static void home() {
		android.app.Instrumentation in = android.app.ActivityThread.currentActivityThread().getInstrumentation();
		// Iterates over a copy, so the loop is unaffected if the pause or stop callbacks change
		// the set.
		for (Object a : new ArrayList<Object>(MyActivity.sVisibleActivities)) {
			// Pause comes before stop, the order Android itself uses.
			in.callActivityOnPause((Activity) a);
			in.callActivityOnStop((Activity) a);
		}
	}

	/** Waits for a shown dialog with this title. */
	static AlertDialog dialog(String title, long ms) {
		AlertDialog[] d = new AlertDialog[1];
		// Checks every shown dialog on each poll and keeps the last showing AlertDialog whose
		// title matches. The title goes through String.valueOf, so a dialog without a title
		// compares as "null".
		waitFor(() -> {
			for (Dialog x : ShadowDialog.getShownDialogs())
				if (x instanceof AlertDialog && x.isShowing()
						&& title.equals(String.valueOf(shadowOf((AlertDialog) x).getTitle())))
					d[0] = (AlertDialog) x;
			return d[0] != null;
		}, ms);
		return d[0];
	}

	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Idling the main looper runs the work the button click posted, such as dismissing the
		// dialog or starting a screen, before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A long press as the view's listener gets it (a WebView hands its own to its engine). */
	static void longPress(View v) {
		shadowOf(v).getOnLongClickListener().onLongClick(v);
	}

	static int rows(ListView l) {
		// Only rows of the wrapped adapter are counted, so header and footer views are left out:
		// the log page with 20 rows and a "more" footer counts 20, with the footer at position 20.
		// A missing adapter counts as 0.
		return l.getAdapter() instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter().getCount()
				: l.getAdapter() == null ? 0 : l.getAdapter().getCount();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static StandIn.Remote remote(StandIn si, int localId, int type, String name) {
		// Stored on the device under localId, so it takes the place of any remote already held
		// there; tests call this before main() so that the login reads it.
		StandIn.Remote r = new StandIn.Remote();
		r.localId = localId;
		r.devType = type;
		r.name = name;
		si.device(GW).remotes.put(localId, r);
		return r;
	}

	/** The phone's contacts, as its contacts provider gives them. */
	public static class PhoneBook extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// The cursor takes its columns from the caller's projection and each row has two
			// values, so the query must ask for exactly two columns; MatrixCursor.addRow throws
			// IllegalArgumentException when the counts differ.
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(new Object[] { "Alice", "138-0000-1111" });
			// The numbers carry dashes and spaces; smsNumbersFromTheListAndThePhoneBook expects
			// the saved number as digits only.
			c.addRow(new Object[] { "Bob", "139 0000 2222" });
			return c;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void securityTabListsTheAlarmSensorsAndLeadsToTheirPagesAndTheLog() {
		MyTabHost main = main();
		SecurityActivity sec = tab(main, R.id.FrameLayout_tab_safe, SecurityActivity.class);
		View door = tile(sec, "Door sensor");
		GridView g = sec.findViewById(R.id.GridView_pagestyle_list);
		// The grid holds only the log tile and the alarm sensor's tile, as the message says.
		assertEquals("the log and the one alarm sensor, not the light", 2, g.getAdapter().getCount());
		open(door);
		DeviceSecurityActivity ds = next(DeviceSecurityActivity.class, 5000);
		assertEquals("Door sensor", text(ds, R.id.text_pagestylesafe_title));

		// With no alarms recorded, opening the log ends in the empty-log toast instead of a list.
		open(tile(sec, app.getString(R.string.safe_log_title)));
		next(SecurityLogActivity.class, 5000);
		waitFor(() -> app.getString(R.string.safe_log_empty).equals(lastToast()), 10000);
	}

	@Test
	public void rfAlarmIsListedWithoutLearningAndSavedAsRf() {
		// The remote is added before login so the security tab lists it; the save must leave its
		// type at 153.
		remote(si, 4, 153, "RF smoke");
		MyTabHost main = main();
		DeviceSecurityActivity ds = sensor(main, "RF smoke");
		// The learning prompt stays hidden for this sensor, as the test name says, since it needs
		// no learning.
		assertEquals(View.GONE, ds.findViewById(R.id.RelativeLayout_pagestylesafe_info_alert).getVisibility());
		ds.onClickSave(null);
		waitFor(() -> ds.isFinishing(), 10000);
		assertEquals(153, si.device(GW).remotes.get(4).devType);
	}

	@Test
	public void sensorSettingsAreSaved() {
		MyTabHost main = main();
		DeviceSecurityActivity ds = sensor(main, "Door sensor");
		// The message text and the push checkbox are both changed before a single save.
		type(ds, R.id.editText_pagestylesafe_content, "Front door opened");
		click(ds, R.id.check_safe_pushswitch);
		ds.onClickSave(null);
		waitFor(() -> ds.isFinishing(), 10000);
		StandIn.Remote door = si.device(GW).remotes.get(2);
		// 0x02 | 0x04 = 6 is the flag value the save must write.
		assertEquals("SMS off, push on", 0x02 | 0x04, door.alarmFlag);
		assertEquals("Front door opened", door.keys.get(MESSAGE_KEY).name);

		// Opening the sensor again reads the saved message back from StandIn into the field.
		assertEquals("Front door opened", text(sensor(main, "Door sensor"), R.id.editText_pagestylesafe_content));
	}

	@Test
	public void smsNeedsNumbersAndPush() {
		StandIn.Key k = new StandIn.Key();
		k.id = MESSAGE_KEY;
		k.name = "Door!";
		// A message already exists under MESSAGE_KEY, so the save later counts as an update and
		// shows safepage_device_save.
		si.device(GW).remotes.get(2).keys.put(MESSAGE_KEY, k);
		MyTabHost main = main();
		DeviceSecurityActivity none = sensor(main, "Door sensor");
		// With no SMS numbers the checkbox springs back unchecked and a toast asks for a contact
		// first.
		click(none, R.id.check_safe_slipswitch);
		assertFalse(((CheckBox) none.findViewById(R.id.check_safe_slipswitch)).isChecked());
		assertEquals(app.getString(R.string.safe_contact_first), lastToast());

		// One number is set directly on the remote, and a new sensor page reads it; numbers(ds, 1)
		// waits for that query.
		si.device(GW).remotes.get(2).alarmPhones = new String[] { "13800001234" };
		DeviceSecurityActivity ds = sensor(main, "Door sensor");
		numbers(ds, 1);
		CheckBox sms = ds.findViewById(R.id.check_safe_slipswitch), push = ds.findViewById(R.id.check_safe_pushswitch);
		click(ds, R.id.check_safe_slipswitch);
		assertTrue("SMS turns push on", sms.isChecked() && push.isChecked());
		click(ds, R.id.check_safe_pushswitch);
		assertFalse("push off turns SMS off", sms.isChecked());
		// After push was turned off this click turns SMS on again, which also turns push back on,
		// so the save writes 0x01 | 0x04 = 5.
		click(ds, R.id.check_safe_slipswitch);
		ds.onClickSave(null);
		waitFor(() -> ds.isFinishing(), 10000);
		assertEquals("an existing message is updated", app.getString(R.string.safepage_device_save), lastToast());
		assertEquals(0x01 | 0x04, si.device(GW).remotes.get(2).alarmFlag);
	}

	@Test
	public void aLearnedSensorShowsItAndRelearningAsksFirst() {
		StandIn.Key k = new StandIn.Key();
		k.id = MESSAGE_KEY;
		k.valid = true;
		// A valid key with a code makes the sensor count as learned, so the page shows the
		// already-learned text.
		k.code = new byte[] { 9 };
		si.device(GW).remotes.get(2).keys.put(MESSAGE_KEY, k);
		MyTabHost main = main();
		DeviceSecurityActivity ds = sensor(main, "Door sensor");
		assertEquals(app.getString(R.string.safepage_alert_already), text(ds, R.id.text_safepage_alert));
		ds.onClickAgain(null);
		AlertDialog d = dialog(app.getString(R.string.safe_again_title), 3000);
		assertEquals(app.getString(R.string.safe_code_again), shadowOf(d).getMessage());
		press(d, DialogInterface.BUTTON_NEGATIVE);
		// Cancelling the relearn dialog must start no screen.
		assertNull(shadowOf(app).getNextStartedActivity());
		ds.onClickAgain(null);
		press(dialog(app.getString(R.string.safe_again_title), 3000), DialogInterface.BUTTON_POSITIVE);
		// Confirming starts the learn guide for the sensor's message key.
		assertEquals(MESSAGE_KEY, next(LearnGuideActivity.class, 3000).getIntent().getIntExtra("key_id", 0));
	}

	@Test
	public void smsNumbersFromTheListAndThePhoneBook() {
		// The provider is registered under the contacts authority and the permission is granted,
		// so the contacts screen can read the two rows PhoneBook returns.
		Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
		MyTabHost main = main();
		DeviceSecurityActivity ds = sensor(main, "Door sensor");
		ds.onClickEdit(null);
		DeviceSecurityContactsListActivity list = next(DeviceSecurityContactsListActivity.class, 5000);
		type(list, R.id.editText_contacts_number, "13800001234");
		// A typed number is added to the list before the phone book is opened.
		list.onClickAdd(null);
		list.onClickContacts(null);
		DeviceSecurityContactsActivity book = next(DeviceSecurityContactsActivity.class, 5000);
		ListView l = book.findViewById(R.id.ListView_select_contacts_list);
		assertEquals(2, rows(l));
		// Row 1 is the second contact, whose number has spaces in it.
		l.performItemClick(l.getAdapter().getView(1, null, l), 1, 0);
		// The result the contacts screen set is handed back to the list screen by hand, paired
		// with the intent the list started it with.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
				shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
		list.onClickSave(null);
		waitFor(() -> list.isFinishing(), 10000);
		// The typed number comes first and the picked one second, with its spaces dropped.
		assertArrayEquals(new String[] { "13800001234", "13900002222" }, si.device(GW).remotes.get(2).alarmPhones);
		numbers(sensor(main, "Door sensor"), 2);
	}

	@Test
	public void badNumbersAreRefusedAndDeletedOnesNotSaved() {
		si.device(GW).remotes.get(2).alarmPhones = new String[] { "13800001234", "13900002222" };
		MyTabHost main = main();
		DeviceSecurityActivity ds = sensor(main, "Door sensor");
		numbers(ds, 2);
		ds.onClickEdit(null);
		DeviceSecurityContactsListActivity list = next(DeviceSecurityContactsListActivity.class, 5000);
		type(list, R.id.editText_contacts_number, "12ab");
		// "12ab" is refused with a toast and the list keeps its two rows.
		list.onClickAdd(null);
		assertEquals(app.getString(R.string.contacts_number_invalid), lastToast());
		ListView l = list.findViewById(R.id.listview_pagestyleContacts_list);
		assertEquals(2, rows(l));
		// Deleting row 0 takes out the first number; only the save afterwards writes to StandIn.
		l.getAdapter().getView(0, null, l).findViewById(R.id.Button_contacts_delete).performClick();
		list.onClickSave(null);
		waitFor(() -> list.isFinishing(), 10000);
		assertArrayEquals(new String[] { "13900002222" }, si.device(GW).remotes.get(2).alarmPhones);
	}

	@Test
	public void soundLightAlarmLinkedToTheSensor() {
		// The bit is set on module 281 before login, and the wait on "spport_qrcode" below lets
		// the app read it before the sensor page opens.
		si.device(GW).module(281).flag |= 0x80;
		remote(si, 3, 135, "Siren");
		MyTabHost main = main();
		waitFor(() -> ObjectMap.getInstance().get("spport_qrcode") != null, 10000);
		DeviceSecurityActivity ds = sensor(main, "Door sensor");
		assertEquals(View.VISIBLE, ds.findViewById(R.id.RelativeLayout_pagestylesafe_soundlight).getVisibility());
		// The sound-light total shows the closed text while the switch is off and nothing is
		// linked.
		waitFor(() -> app.getString(R.string.soundlight_closed).equals(text(ds, R.id.text_pagestylesafe_soundlight_total)), 10000);
		// The edit screen works from the remote list the app holds, so it is opened only once that
		// list is held.
		remotesHeld();
		ds.onClickSoundlightEdit(null);
		ConfigSoundlightActivity cs = next(ConfigSoundlightActivity.class, 5000);
		// The switch is turned on first, then the single row is tapped to link it; the test then
		// waits until StandIn holds one link, to remote 3, with the switch on.
		click(cs, R.id.checkbox_config_soundlight_slipswitch);
		ListView l = cs.findViewById(R.id.listview_config_soundlight_list);
		assertEquals(1, rows(l));
		l.getAdapter().getView(0, null, l).findViewById(R.id.RelativeLayout_liststyle_device).performClick();
		StandIn.Remote door = si.device(GW).remotes.get(2);
		waitFor(() -> door.soundIds.length == 1, 10000);
		assertTrue(door.soundSwitch);
		assertEquals(3, door.soundIds[0]);
	}

	@Test
	public void unlinkingAndNoSoundLightDevice() {
		si.device(GW).module(281).flag |= 0x80;
		StandIn.Remote door = si.device(GW).remotes.get(2);
		MyTabHost main = main();
		waitFor(() -> ObjectMap.getInstance().get("spport_qrcode") != null, 10000);
		DeviceSecurityActivity ds = sensor(main, "Door sensor");
		remotesHeld();
		ds.onClickSoundlightEdit(null);
		// With no sound-light remote, the edit button only shows a toast.
		assertEquals(app.getString(R.string.no_soundlight_connect), lastToast());

		remote(si, 3, 135, "Siren");
		remote(si, 5, 135, "Hall siren");
		// Two links and the switch are set straight on StandIn's record, and the sensor page
		// opened next shows a total of 2.
		door.soundSwitch = true;
		door.soundIds = new int[] { 3, 5 };
		DeviceSecurityActivity again = sensor(main, "Door sensor");
		waitFor(() -> app.getString(R.string.soundlight_tatol).replace("X", "2")
				.equals(text(again, R.id.text_pagestylesafe_soundlight_total)), 10000);
		remotesHeld();
		again.onClickSoundlightEdit(null);
		ConfigSoundlightActivity cs = next(ConfigSoundlightActivity.class, 5000);
		ListView l = cs.findViewById(R.id.listview_config_soundlight_list);
		// Tapping row 0 unlinks remote 3 and leaves only 5.
		l.getAdapter().getView(0, null, l).findViewById(R.id.RelativeLayout_liststyle_device).performClick();
		waitFor(() -> Arrays.equals(new int[] { 5 }, door.soundIds), 10000);
		click(cs, R.id.checkbox_config_soundlight_slipswitch);
		waitFor(() -> !door.soundSwitch, 10000);
		// Turning the switch off keeps the link to 5 and hides the list.
		assertArrayEquals("the switch keeps the links", new int[] { 5 }, door.soundIds);
		assertEquals(View.INVISIBLE, l.getVisibility());
	}

	@Test
	public void readingTheAlarmLogMarksItReadAndClearsTheBadge() {
		// Two alarms are recorded before login, so the tab badge and the log tile both count 2.
		si.alarm(GW, 4, 2, "Door sensor", "Door opened");
		si.alarm(GW, 4, 2, "Door sensor", "Door opened again");
		MyTabHost main = main();
		TextView badge = main.findViewById(R.id.TextView_tab_safe_remind);
		waitFor(() -> badge.getVisibility() == View.VISIBLE, 10000);
		assertEquals("2", badge.getText().toString());
		SecurityActivity sec = tab(main, R.id.FrameLayout_tab_safe, SecurityActivity.class);
		View log = tile(sec, app.getString(R.string.safe_log_title));
		assertEquals(app.getString(R.string.safe_log_title) + " (2)", title(log));
		open(log);
		SecurityLogActivity page = next(SecurityLogActivity.class, 5000);
		ListView l = page.findViewById(R.id.listview_pagestyle2list_list);
		waitFor(() -> rows(l) == 2, 10000);
		View first = l.getAdapter().getView(0, null, l);
		// The newest alarm comes first.
		assertEquals("Door opened again", ((TextView) first.findViewById(R.id.text_safepush_sms)).getText().toString());
		assertEquals(View.INVISIBLE, badge.getVisibility());
		// Opening the log stores both alarms' uuids as read and hides the badge.
		assertEquals(new java.util.HashSet<Integer>(Arrays.asList(1, 2)), SQLiteHelper.getInstance().get_uuids(app, GW));
	}

	@Test
	public void theLogComesAPageAtATime() {
		// 21 alarms make one more than the first page of 20.
		for (int i = 1; i <= 21; i++)
			si.alarm(GW, 4, 2, "Door sensor", "Opened " + i);
		MyTabHost main = main();
		open(tile(tab(main, R.id.FrameLayout_tab_safe, SecurityActivity.class), app.getString(R.string.safe_log_title)));
		SecurityLogActivity page = next(SecurityLogActivity.class, 5000);
		ListView l = page.findViewById(R.id.listview_pagestyle2list_list);
		waitFor(() -> rows(l) == 20, 10000);
		// Position 20 is the footer past the 20 rows, visible while more remain.
		View more = l.getAdapter().getView(20, null, l);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		// The click loads the last alarm and hides the footer; all 21 uuids end up stored.
		waitFor(() -> rows(l) == 21, 10000);
		assertEquals(View.GONE, more.getVisibility());
		assertEquals(21, SQLiteHelper.getInstance().get_uuids(app, GW).size());
	}

	@Test
	public void alarmWhileTheAppIsInFront() {
		MyTabHost main = main();
		tab(main, R.id.FrameLayout_tab_safe, SecurityActivity.class);
		// The alarm arrives while the security tab is shown, so it appears at once in a detail
		// dialog.
		StandIn.Alarm a = si.alarm(GW, 4, 2, "Door sensor", "Door opened");
		AlertDialog d = dialog(app.getString(R.string.safe_detail_log_title), 10000);
		assertEquals("Door opened",
				((TextView) shadowOf(d).getView().findViewById(R.id.text_safepush_sms)).getText().toString());
		Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// The vibrator must have been given exactly this pattern.
		assertArrayEquals(new long[] { 800, 150, 400, 130 }, shadowOf(v).getPattern());
		press(d, DialogInterface.BUTTON_POSITIVE);
		// Confirming the dialog stores the alarm's uuid as read.
		assertTrue(SQLiteHelper.getInstance().get_uuids(app, GW).contains(a.uuid));
	}

	@Test
	public void helpAlarmSoundsTheSirenAndAlarmsInBackgroundNotify() {
		MyTabHost main = main();
		si.alarm(GW, 7, 2, "Help button", "Help!");
		AlertDialog d = dialog(app.getString(R.string.safe_detail_log_title), 10000);
		// The help alarm must be playing the raw alarm sound; players holds every player created
		// since the test began.
		waitFor(() -> players.stream().anyMatch(p -> p.getSourceResId() == R.raw.alarm && p.isReallyPlaying()), 5000);
		press(d, DialogInterface.BUTTON_POSITIVE);

		// After home() every screen is stopped, so the next alarms must produce notification 123
		// instead of a dialog.
		home();
		si.alarm(GW, 4, 2, "Door sensor", "Door opened");
		si.alarm(GW, 4, 2, "Door sensor", "Door opened again");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getNotification(123) != null
				&& "您有2条未读报警日志".equals(String.valueOf(shadowOf(nm).getNotification(123).extras.getCharSequence(Notification.EXTRA_TITLE))), 10000);
		// The notification's PendingIntent is opened through BridgeActivity, which must lead to
		// the log; the notification then goes and the unread count drops to 0.
		Robolectric.buildActivity(BridgeActivity.class, shadowOf(shadowOf(nm).getNotification(123).contentIntent).getSavedIntent()).setup();
		next(SecurityLogActivity.class, 5000);
		waitFor(() -> shadowOf(nm).getNotification(123) == null, 10000);
		assertEquals(0, ObjectMap.getInstance().getInt("unread_logs"));
	}

	@Test
	public void visitorAlertOpensLiveVideoOfTheDoorCamera() {
		main();
		home();
		si.alarm(CAMERA, 200, 0, "Doorbell", "Visitor");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A visitor event from CAMERA posts notification 100, apart from the alarm notification
		// 123.
		waitFor(() -> shadowOf(nm).getNotification(100) != null, 10000);
		Robolectric.buildActivity(BridgeActivity.class, shadowOf(shadowOf(nm).getNotification(100).contentIntent).getSavedIntent()).setup();
		Intent video = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(CAMERA, video.getLongExtra("sn", 0));
		// The video screen must get the camera's serial and module 121.
		assertEquals(121, video.getIntExtra("moduleid", 0));
	}

	/** A visitor, then an alarm in the background; each notification opens its own screen. */
	@Test
	public void visitorThenAlarmNotificationsOpenTheirOwnScreens() throws Exception {
		main();
		home();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		si.alarm(CAMERA, 200, 0, "Doorbell", "Visitor");
		waitFor(() -> shadowOf(nm).getNotification(100) != null, 10000);
		si.alarm(GW, 4, 2, "Door sensor", "Door opened");
		waitFor(() -> shadowOf(nm).getNotification(123) != null, 10000);
		// Drains every activity start recorded so far, so the next getNextStartedActivity returns
		// only what send() starts.
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		// Sending notification 100 after 123 was posted must still open video, so each
		// notification keeps its own intent; the target screen is named in the "class" extra.
		shadowOf(nm).getNotification(100).contentIntent.send();
		Intent video = shadowOf(app).getNextStartedActivity();
		assertEquals("VideoActivity", video.getStringExtra("class"));
		assertEquals(CAMERA, video.getLongExtra("sn", 0));
		shadowOf(nm).getNotification(123).contentIntent.send();
		assertEquals("SecurityLogActivity", shadowOf(app).getNextStartedActivity().getStringExtra("class"));
	}

	@Test
	public void pushedNoticeIsStoredAndShown() {
		main();
		si.notice(GW, 1, "<html><head><title>公告 Water</title></head><body>No water on Monday</body></html>");
		// The notice is seeded first and then announced by push 209; the notice dialog's negative
		// button opens the notice page.
		si.push(GW, 209);
		AlertDialog d = dialog(app.getString(R.string.resave), 10000);
		press(d, DialogInterface.BUTTON_NEGATIVE);
		NoticePageActivity page = next(NoticePageActivity.class, 5000);
		ListView l = page.findViewById(R.id.listview_notice);
		assertEquals(1, rows(l));
		// The list shows the name in a longer form than the page's title element, as asserted.
		assertEquals("公告信息 Water", ((TextView) l.getAdapter().getView(0, null, l).findViewById(R.id.text_safepush_name)).getText().toString());
		// After notice 1 is stored, the next expected id is 2.
		assertEquals("the next notice expected", 2, SQLiteHelper.getInstance().get_expect_id(app, 1, GW));
	}

	@Test
	public void noticesAreCountedAndDeleted() {
		main();
		si.notice(GW, 1, "<html><title>公告 One</title><body>1</body></html>");
		AlertDialog d = dialog(app.getString(R.string.resave), 10000);
		// The second notice arrives while the first dialog is shown, and the dialog's count must
		// change to two unread notices.
		si.notice(GW, 0, "<html><title>公告 Two</title><body>2</body></html>");
		ListView count = shadowOf(d).getView().findViewById(R.id.LinearLayout_notify_list);
		waitFor(() -> ((TextView) count.getAdapter().getView(0, null, count).findViewById(R.id.notice_tip)).getText().toString().equals("你有2条未读公告信息"), 10000);
		press(d, DialogInterface.BUTTON_NEGATIVE);
		NoticePageActivity page = next(NoticePageActivity.class, 5000);
		ListView l = page.findViewById(R.id.listview_notice);
		assertEquals(2, rows(l));
		// The row view's own long-click listener is called; item 0 of its menu deletes at once,
		// and the later notice was row 0.
		longPress(l.getAdapter().getView(0, null, l).findViewById(R.id.list_item_wv));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(1, rows(l));
		assertEquals("公告信息 One", ((TextView) l.getAdapter().getView(0, null, l).findViewById(R.id.text_safepush_name)).getText().toString());
		longPress(l.getAdapter().getView(0, null, l).findViewById(R.id.list_item_wv));
		// Item 1 asks for confirmation first; once it is confirmed the list is empty and the
		// empty-page tip is shown.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		press(dialog(app.getString(R.string.suer_del), 3000), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, rows(l));
		assertEquals(app.getString(R.string.null_notice), text(page, R.id.button_pagestyle3_tip_text));
	}

	/** The user unlinks a sound-light row, then taps it again once it is drawn anew: the sensor is linked to it again. */
	@Test
	public void soundLightRowTappedTwiceIsLinkedAgain() {
		si.device(GW).module(281).flag |= 0x80;
		remote(si, 3, 135, "Siren");
		StandIn.Remote door = si.device(GW).remotes.get(2);
		door.soundSwitch = true;
		door.soundIds = new int[] { 3 };
		MyTabHost main = main();
		waitFor(() -> ObjectMap.getInstance().get("spport_qrcode") != null, 10000);
		DeviceSecurityActivity ds = sensor(main, "Door sensor");
		waitFor(() -> app.getString(R.string.soundlight_tatol).replace("X", "1")
				.equals(text(ds, R.id.text_pagestylesafe_soundlight_total)), 10000);
		remotesHeld();
		ds.onClickSoundlightEdit(null);
		ConfigSoundlightActivity cs = next(ConfigSoundlightActivity.class, 5000);
		ListView l = cs.findViewById(R.id.listview_config_soundlight_list);
		// The first tap unlinks remote 3, leaving no links.
		l.getAdapter().getView(0, null, l).findViewById(R.id.RelativeLayout_liststyle_device).performClick();
		waitFor(() -> door.soundIds.length == 0, 10000);
		// The row is built again from the adapter before the second tap, which must link remote 3
		// again.
		l.getAdapter().getView(0, null, l).findViewById(R.id.RelativeLayout_liststyle_device).performClick();
		waitFor(() -> Arrays.equals(new int[] { 3 }, door.soundIds), 10000);
	}

	/** A pushed notice batch carries a notice and an alarm record while the app is in front: both are shown. */
	@Test
	public void noticeBatchWithAnAlarmShowsTheAlarmToo() {
		main();
		byte[] h = "<html><title>公告 Gas</title><body>No gas</body></html>".getBytes(StandardCharsets.UTF_8),
				name = "Door sensor\0".getBytes(StandardCharsets.UTF_8), msg = "Door opened".getBytes(StandardCharsets.UTF_8);
		// The buffer holds 60 fixed bytes (4+1+3+2+4+4+4 before the page,
		// 2+4+2+2+4+4+4+4+2+2+2+2+1+1+1+1 after it) plus the page, name and message, so array()
		// ends exactly at the message. Name and message lengths are written as single bytes: 12
		// for "Door sensor" with its trailing zero, 11 for "Door opened".
		ByteBuffer b = ByteBuffer.allocate(60 + h.length + name.length + msg.length).putInt(1).put((byte) 2).put(new byte[3])
				.putShort((short) 1).putInt(0).putInt(0).putInt(h.length).put(h)
				.putShort((short) 3).putInt(0).putShort((short) 0).putShort((short) 1).putInt(0)
				.putInt(1).putInt(0).putInt(0).putShort((short) 0).putShort((short) 0).putShort((short) 4).putShort((short) 2)
				.put((byte) 0).put((byte) name.length).put((byte) msg.length).put((byte) 0).put(name).put(msg);
		si.push(GW, 206, b.array());
		// The alarm dialog is checked first; the notice dialog is looked up by its own title among
		// all shown dialogs, whichever is on top.
		AlertDialog d = dialog(app.getString(R.string.safe_detail_log_title), 10000);
		assertEquals("Door opened",
				((TextView) shadowOf(d).getView().findViewById(R.id.text_safepush_sms)).getText().toString());
		dialog(app.getString(R.string.resave), 10000);
		// After this batch the next expected notice id is 3.
		assertEquals("the next notice expected", 3, SQLiteHelper.getInstance().get_expect_id(app, 1, GW));
	}
}
