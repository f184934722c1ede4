/*
 * Drives LearnGuideActivity's pages: each test opens a remote page, taps an unlearned key or
 * relearn item, then presses buttons on whatever page the guide shows. The before hook removes
 * learn.code so that a code arrives only when a test calls si.learn, and the after hook puts it
 * back. page() reads the guide's private views list by reflection and indexes it with the
 * ViewPager's current item, so press() and image() always act on the visible page. Each test then
 * polls for a page change or for the guide to finish, and checks the key table of the StandIn
 * remote.
 */
package com.pridero.ehome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

import standin.StandIn;

/** Learning a key code through LearnGuideActivity, opened from a remote's unlearned key. */
@RunWith(RobolectricTestRunner.class)
public class LearnGuideTest extends RemotesHost {
	/**
	 * The code fed in through si.learn; anEmptyOrDuplicateCodeIsNotSaved also stores it on another
	 * remote to create a duplicate.
	 */
	static final byte[] CODE = { 9, 8, 7, 6, 5, 4, 3, 2 };
	private String autoCode;

	/** Keys are learned only when the test presses one on the remote (StandIn.learn). */
	@Before
	public void learnOnlyOnRequest() {
		synchronized (si) {
			// Properties.remove returns the old value, kept for the after hook; null means it was
			// unset, and nothing is restored.
			autoCode = (String) si.cfg.remove("learn.code");
		}
	}

	@After
	public void restoreLearning() {
		synchronized (si) {
			if (autoCode != null)
				si.cfg.setProperty("learn.code", autoCode);
		}
	}

	/** The page the guide shows now. */
	@SuppressWarnings("unchecked")
	static View page(LearnGuideActivity a) {
		try {
			// views is private. If the field cannot be read, the reflection failure is rethrown as
			// IllegalStateException.
			Field f = LearnGuideActivity.class.getDeclaredField("views");
			f.setAccessible(true);
			return ((List<View>) f.get(a)).get(pageIndex(a));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static int pageIndex(LearnGuideActivity a) {
		return ((ViewPager) a.findViewById(R.id.whatsnew_viewpager)).getCurrentItem();
	}

	static void press(LearnGuideActivity a, int id) {
		page(a).findViewById(id).performClick();
	}

	static int image(View page, int id) {
		ImageView v = page.findViewById(id);
		// Returns the resource id the drawable was created from, or 0 when the image is empty.
		return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	DeviceInfraredTV2Activity openTv(StandIn.Remote tv) {
		// Logs in, opens the remote's tile by its name and waits for its keys to load.
		openTile(login("100000000001", "123456"), tv.name);
		DeviceInfraredTV2Activity a = next(DeviceInfraredTV2Activity.class, 5000);
		waitKeys(a);
		return a;
	}

	/** Taps the TV's unlearned power key and answers "learn it". */
	LearnGuideActivity learnPower(DeviceInfraredTV2Activity a) {
		click(a, R.id.button_power);
		answerYes();
		return next(LearnGuideActivity.class, 5000);
	}

	LearnGuideActivity learnTvPower(StandIn.Remote tv) {
		return learnPower(openTv(tv));
	}

	@Test
	public void keyIsLearnedOnTheRepeaterWithinTheCountdownAndSaved() {
		StandIn.Remote tv = remote(50, 10, 0, "Kids TV");
		LearnGuideActivity g = learnTvPower(tv);
		press(g, R.id.button_learnguide_next);
		View countdown = page(g);
		// Either 3 or 2 is accepted, because the countdown may already have ticked by the first
		// check.
		waitFor(() -> image(countdown, R.id.imageView_countdown_showtem1) == R.drawable.air_show_3
				|| image(countdown, R.id.imageView_countdown_showtem1) == R.drawable.air_show_2, 5000);
		// Polls until si.learn reports 1; the guide then moves to page 2, where next3 saves the
		// code.
		waitFor(() -> si.learn(GW, 1, CODE) == 1, 5000);
		waitFor(() -> pageIndex(g) == 2, 5000);
		press(g, R.id.button_learnguide_next3);
		waitFor(g::isFinishing, 5000);
		// 0x26 is 38, the TV power key.
		StandIn.Key k = tv.keys.get(0x26);
		assertTrue(k.valid);
		assertArrayEquals(CODE, k.code);
	}

	@Test
	public void infraredRelearnTriesThePulseMultipleAndOverwritesTheCode() {
		StandIn.Remote box = remote(52, 254, 2, "Bar box", "41:OK");
		// Setting bit 0x20 on the gateway's first module makes the pulse button show on the learn
		// page.
		modules(GW, l -> l.get(0).flag |= 0x20);
		openTile(login("100000000001", "123456"), "Bar box");
		DeviceInfraredTVBoxActivity b = next(DeviceInfraredTVBoxActivity.class, 5000);
		waitKeys(b);
		// Item 0 of the long-press menu starts relearning the OK key, which is already learned.
		b.findViewById(R.id.button_ok).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		LearnGuideActivity g = next(LearnGuideActivity.class, 5000);
		g.onClickStep1Next(null);
		press(g, R.id.button_learnguide_next);
		assertEquals(View.VISIBLE, page(g).findViewById(R.id.button_step3_pulse).getVisibility());
		waitFor(() -> si.learn(GW, 1, CODE) == 1, 5000);
		waitFor(() -> page(g).findViewById(R.id.button_step3_repeat).isClickable(), 5000);

		press(g, R.id.button_step3_pulse);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length == 5, 5000);
		// The pulse menu has five items. Item 2, once confirmed, sets the box's pulse to 2 and
		// starts a new learn; two sends are recorded before the test moves on.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		answerYes();
		waitFor(() -> box.pulse == 2, 5000);
		byte[] longer = { 1, 1, 2, 2, 3, 3 };
		waitFor(() -> si.learn(GW, 1, longer) == 1, 5000);
		waitFor(() -> box.sent.size() == 2, 5000);

		g.onClickStep3Next(null);
		press(g, R.id.button_learnguide_next3);
		waitFor(g::isFinishing, 5000);
		// The longer relearned code replaced the original one.
		assertArrayEquals(longer, box.keys.get(41).code);
	}

	@Test
	public void customRemoteOfFactoryZeroLearnsOnTheHost() {
		StandIn.Remote diy = remote(53, 254, 0, "Lamp remote", "300:Dim:-");
		openTile(login("100000000001", "123456"), "Lamp remote");
		DeviceDIY2ControlActivity d = next(DeviceDIY2ControlActivity.class, 5000);
		waitKeys(d);
		diyKey(d, 0).performClick();
		answerYes();
		LearnGuideActivity g = next(LearnGuideActivity.class, 5000);
		// Factory 0 passes through unchanged. Way 2 is refused with a no-host toast, and way 1
		// learns through GW.
		assertEquals(0, g.getIntent().getIntExtra("factory_id", -1));
		press(g, R.id.RelativeLayout_way_2);
		assertEquals(app.getString(R.string.learnguide_wifi_no_host), lastToast());

		press(g, R.id.RelativeLayout_way_1);
		g.onClickStep2Next(null);
		press(g, R.id.button_learnguide_next3);
		waitFor(() -> si.learn(GW, 1, CODE) == 1, 5000);
		// This path has more pages, so the save button sits on page 4 rather than 2.
		waitFor(() -> pageIndex(g) == 4, 5000);
		press(g, R.id.button_learnguide_next3);
		waitFor(g::isFinishing, 5000);
		assertArrayEquals(CODE, diy.keys.get(300).code);
	}

	@Test
	public void learningStopsWhenItTimesOutOrTheUserLeaves() {
		StandIn.Remote tv = remote(54, 10, 0, "Attic TV");
		LearnGuideActivity g = learnTvPower(tv);
		press(g, R.id.button_learnguide_next);
		// With no code fed in, learning times out within the 40-second poll. The guide returns to
		// page 0 and the gateway stops learning.
		waitFor(() -> app.getString(R.string.learn_timeout).equals(lastToast()), 40000);
		assertEquals(0, pageIndex(g));
		waitFor(() -> si.learning(GW) == 0, 5000);

		press(g, R.id.button_learnguide_next);
		waitFor(() -> pageIndex(g) == 1, 5000);
		// Leaving mid-learn finishes the guide and stops learning, and the key stays invalid.
		g.onClickBk(null);
		assertTrue(g.isFinishing());
		waitFor(() -> si.learning(GW) == 0, 5000);
		assertTrue(!tv.keys.get(0x26).valid);
	}

	@Test
	public void anEmptyOrDuplicateCodeIsNotSaved() {
		StandIn.Remote hall = remote(55, 10, 0, "Hall TV", "38:Power");
		// Hall TV already holds CODE on key 38, so learning CODE for Porch TV collides with it.
		hall.keys.get(38).code = CODE;
		StandIn.Remote tv = remote(56, 10, 0, "Porch TV");
		DeviceInfraredTV2Activity a = openTv(tv);
		LearnGuideActivity g = learnPower(a);
		press(g, R.id.button_learnguide_next);
		// An empty code closes the guide with a failure toast and saves nothing.
		waitFor(() -> si.learn(GW, 1, new byte[0]) == 1, 5000);
		waitFor(g::isFinishing, 5000);
		assertEquals(app.getString(R.string.err_remote_code_learn_failed), lastToast());

		LearnGuideActivity g2 = learnPower(a);
		press(g2, R.id.button_learnguide_next);
		waitFor(() -> si.learn(GW, 1, CODE) == 1, 5000);
		waitFor(() -> pageIndex(g2) == 2, 5000);
		press(g2, R.id.button_learnguide_next3);
		waitFor(() -> pageIndex(g2) == 1, 5000);
		// The duplicate toast names the other remote and key. The guide goes back to page 1 and
		// stays open.
		assertEquals("\u201cHall TV\u201d\u7684\u201cPower\u201d\u6309\u952e\u5df2\u5b66\u4e60\u4e86\u8be5\u7f16\u7801", lastToast());
		assertTrue(!g2.isFinishing());
		assertTrue(!tv.keys.get(0x26).valid);
	}

	@Test
	public void alarmSensorCodeIsLearnedTwiceAndSaved() {
		StandIn.Remote door = remote(57, 134, 4, "Back door");
		openTile(login("100000000001", "123456"), "Back door");
		DeviceSecurityActivity s = next(DeviceSecurityActivity.class, 5000);
		waitKeys(s);
		s.onClickAgain(null);
		LearnGuideActivity g = next(LearnGuideActivity.class, 5000);
		g.onClickStep2Next(null);
		press(g, R.id.button_learnguide_next3);
		View first = page(g);
		// Next stays disabled until each of the two learns arrives. Here si.learn gets 2 rather
		// than 1, and the code is stored under key 0x40000001.
		assertTrue(!first.findViewById(R.id.button_learnguide_next3).isClickable());
		waitFor(() -> si.learn(GW, 2, CODE) == 1, 5000);
		waitFor(() -> first.findViewById(R.id.button_learnguide_next3).isClickable(), 5000);
		press(g, R.id.button_learnguide_next3);
		assertEquals(3, pageIndex(g));
		waitFor(() -> si.learn(GW, 2, CODE) == 1, 5000);
		waitFor(() -> page(g).findViewById(R.id.button_learnguide_next3).isClickable(), 5000);
		press(g, R.id.button_learnguide_next3);
		waitFor(g::isFinishing, 5000);
		assertArrayEquals(CODE, door.keys.get(0x40000001).code);
	}

	/** From the AVC plug's tile, learns its first way's key until the confirmation shows. */
	private LearnGuideActivity learnFirstPlugKey(StandIn.Remote plug) {
		plug.states.put(16, 1);
		plug.states.put(15, 2);
		openTile(login("100000000001", "123456"), plug.name);
		DevicePlugControlActivity p = next(DevicePlugControlActivity.class, 5000);
		waitKeys(p);
		GridView gv = p.findViewById(R.id.GridView_controllight_ways);
		// The first cell is built from the adapter and its style area is clicked, which offers
		// learning.
		gv.getAdapter().getView(0, null, gv).findViewById(R.id.relativeLayout_controllerlight_lightstyle).performClick();
		answerYes();
		LearnGuideActivity g = next(LearnGuideActivity.class, 5000);
		press(g, R.id.button_learnguide_next);
		press(g, R.id.button_learnguide_next3);
		waitFor(() -> si.learn(GW, 1, CODE) == 1, 5000);
		waitFor(() -> pageIndex(g) == 2, 5000);
		press(g, R.id.button_learnguide_next3);
		// Instead of finishing, the guide ends on a confirmation dialog, which callers answer or
		// inspect.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
		return g;
	}

	@Test
	public void avcPlugKeyIsLearnedAndConfirmed() {
		StandIn.Remote plug = remote(58, 132, 10000, "Wall plug");
		LearnGuideActivity g = learnFirstPlugKey(plug);
		assertTrue(!g.isFinishing());
		answerYes();
		assertTrue(g.isFinishing());
		// The plug was created with no keys, so the learned key is the first in its sorted map.
		int key = plug.keys.firstKey();
		assertArrayEquals(CODE, plug.keys.get(key).code);
	}

	/** Learning a plug key whose name holds a "$" shows the confirmation naming that key, and the screen stays up. */
	@Test
	public void avcPlugKeyNamedWithADollarIsConfirmed() {
		StandIn.Remote plug = remote(59, 132, 10000, "Study plug", "51:Lamp $1:-");
		LearnGuideActivity g = learnFirstPlugKey(plug);
		// The message keeps "Lamp $1" as written.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Lamp $1"));
		assertTrue(!g.isFinishing());
	}
}
