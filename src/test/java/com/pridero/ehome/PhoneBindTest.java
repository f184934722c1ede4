package com.pridero.ehome;

import static com.pridero.ehome.SecurityTest.dialog;
import static com.pridero.ehome.SecurityTest.open;
import static com.pridero.ehome.SecurityTest.press;
import static com.pridero.ehome.SecurityTest.rows;
import static com.pridero.ehome.SecurityTest.tab;
import static com.pridero.ehome.SecurityTest.text;
import static com.pridero.ehome.SecurityTest.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnezo.sqllite.SQLiteHelper;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

/** H: phone binding: apply, allow, approve or reject, list, the unbound phone's page. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBindTest extends AppHost {
	/** Each test starts from the data file, with no screen of an earlier test counted as shown. */
	@Before
	public void fresh() throws InterruptedException {
		si = SecurityTest.restartStandIn();
		MyActivity.sVisibleActivities.clear();
	}

	@Rule
	public final TestRule leaveNoData = SecurityTest.restartAfter();

	/**
	 * `model` and `msg` are derived from `name`: `phone("bob-uuid", "Bob")` gets model "Model
	 * Bob", which is why a list row later reads "Bob(Model Bob)".
	 */
	static StandIn.Phone phone(String uuid, String name) {
		StandIn.Phone p = new StandIn.Phone();
		p.uuid = uuid;
		p.name = name;
		p.model = "Model " + name;
		p.msg = "Hello from " + name;
		p.time = "2025-01-01 10:00";
		return p;
	}

	/** Serial-number login; with bound, this phone (its own bind uuid) is one of the gateway's bound phones. */
	MyTabHost login(boolean bound) {
		LoginActivity login = start();
		// Seeding this phone's own uuid makes the gateway count the test phone as bound. The
		// binding entry then opens `BindTabHost` instead of `NoBindPhoneActivity` (no phones
		// bound) or `UnBindPhoneActivity` (other phones bound).
		if (bound)
			si.device(GW).phones.add(phone(SQLiteHelper.getInstance().get_uuid(app), "Me"));
		type(login, R.id.editText_login_nameEdit, "100000000001");
		type(login, R.id.editText_login_pwdEdit, "123456");
		login.onClickLogin(null);
		return next(MyTabHost.class, 15000);
	}

	/** The More tab's phone binding entry. */
	static void bindEntry(MyTabHost main) {
		MoreActivity more = tab(main, R.id.FrameLayout_tab_more, MoreActivity.class);
		open(tile(more, more.getString(R.string.bind_phone)));
	}

	/**
	 * Returns the apply screen so callers can retype fields and resubmit, or check whether it
	 * finished.
	 */
	ApplyBindPhoneActivity apply(String name, String message) {
		ApplyBindPhoneActivity ap = next(ApplyBindPhoneActivity.class, 5000);
		type(ap, R.id.editText_phone_name, name);
		type(ap, R.id.editText_bind_dec, message);
		ap.onClickApply(null);
		return ap;
	}

	boolean applied(String name) {
		// Pending applications are kept apart from bound phones, so a phone can be checked in
		// either state by name.
		return si.device(GW).applies.stream().anyMatch(p -> p.name.equals(name));
	}

	boolean bound(String name) {
		return si.device(GW).phones.stream().anyMatch(p -> p.name.equals(name));
	}

	/** The rows of a bind list, as "name" texts. */
	static String row(ListView l, int i, int id) {
		// Each call inflates a fresh row with no convertView, so position `i` must already exist;
		// callers wait on `rows(l)` first.
		return ((TextView) l.getAdapter().getView(i, null, l).findViewById(id)).getText().toString();
	}

	@Test
	public void bindEntryOfADeviceWithoutBoundPhonesLeadsToApplying() {
		// No phones are seeded, so the entry shows the no-bound-phone page.
		bindEntry(login(false));
		NoBindPhoneActivity page = next(NoBindPhoneActivity.class, 5000);
		page.applyBind(null);
		// The page finishes itself before the apply screen comes up.
		assertTrue(page.isFinishing());
		next(ApplyBindPhoneActivity.class, 5000);
	}

	@Test
	public void applyingBindsTheFirstPhone() {
		bindEntry(login(false));
		next(NoBindPhoneActivity.class, 5000).applyBind(null);
		// With no phone bound yet, the first application is bound directly, with no approval step.
		apply("Tom", "Tom's phone");
		next(BindTabHost.class, 10000);
		assertEquals(app.getString(R.string.bind_succe), lastToast());
		// Index 0 is Tom because the phone list was empty before.
		StandIn.Phone tom = si.device(GW).phones.get(0);
		assertEquals("Tom", tom.name);
		assertEquals("Tom's phone", tom.msg);
		assertEquals(SQLiteHelper.getInstance().get_uuid(app), tom.uuid);
	}

	@Test
	public void applicationChecksNameAndMessage() {
		bindEntry(login(false));
		next(NoBindPhoneActivity.class, 5000).applyBind(null);
		// The empty name is caught first, so only the name tip is shown for this submission.
		ApplyBindPhoneActivity ap = apply("", "");
		assertEquals(app.getString(R.string.phone_name_tip), lastToast());
		// The assertion message shows the name limit is counted in bytes, not characters.
		type(ap, R.id.editText_phone_name, "名字有六个汉字");
		ap.onClickApply(null);
		assertEquals("over 16 bytes", app.getString(R.string.too_long), lastToast());
		type(ap, R.id.editText_phone_name, "Tom");
		// 40 ASCII digits make 40 bytes, one over the 39-byte description limit.
		type(ap, R.id.editText_bind_dec, "0123456789012345678901234567890123456789");
		ap.onClickApply(null);
		assertEquals("over 39 bytes", app.getString(R.string.dec_too_long), lastToast());
		waitFor(() -> true, 1000);
		// None of the three refused submissions bound a phone.
		assertTrue(si.device(GW).phones.isEmpty());
	}

	@Test
	public void aDeviceWithAllPhonesBoundRefuses() {
		// With a maximum of 1 and Ann bound, the gateway is full. `allowNew` still lets the
		// unbound phone reach the apply screen.
		si.cfg.setProperty("phones.max", "1");
		si.device(GW).phones.add(phone("ann-uuid", "Ann"));
		si.device(GW).allowNew = true;
		bindEntry(login(false));
		next(UnBindPhoneActivity.class, 5000).applyBind(null);
		ApplyBindPhoneActivity ap = apply("Tom", "");
		AlertDialog d = dialog(app.getString(R.string.err_operate), 10000);
		assertEquals(app.getString(R.string.bin_apply_full), shadowOf(d).getMessage());
		// Dismissing the error closes the apply screen without recording the application.
		press(d, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(ap.isFinishing());
		assertFalse(applied("Tom"));
	}

	@Test
	public void applyingFromTheLoginRefusedToAnUnboundPhone() {
		si.device(GW).phones.add(phone("ann-uuid", "Ann"));
		LoginActivity login = start();
		type(login, R.id.editText_login_nameEdit, "100000000001");
		type(login, R.id.editText_login_pwdEdit, "123456");
		login.onClickLogin(null);
		// Logging in directly from an unbound phone raises the `unbind_phone` dialog; its positive
		// button leads to the apply screen.
		press(dialog(app.getString(R.string.unbind_phone), 15000), DialogInterface.BUTTON_POSITIVE);
		apply("Tom", "let me in");
		AlertDialog d = dialog(app.getString(R.string.bind_send), 15000);
		assertEquals(app.getString(R.string.wait_respons), shadowOf(d).getMessage());
		// The application stays pending and is not bound.
		assertTrue(applied("Tom"));
	}

	@Test
	public void allowingBoundPhonesToLetNewPhonesLogIn() {
		// The checkbox should load as checked, because the flag starts true.
		si.device(GW).allowNew = true;
		bindEntry(login(true));
		BindTabHost tabs = next(BindTabHost.class, 5000);
		BindPhoneActivity set = tab(tabs, R.id.FrameLayout_tab_device, BindPhoneActivity.class);
		CheckBox allow = set.findViewById(R.id.login_checkBox);
		waitFor(() -> allow.isChecked(), 10000);
		allow.performClick();
		waitFor(() -> !si.device(GW).allowNew, 10000);
		allow.performClick();
		waitFor(() -> si.device(GW).allowNew, 10000);
	}

	@Test
	public void approvingAnApplication() {
		si.device(GW).applies.add(phone("bob-uuid", "Bob"));
		bindEntry(login(true));
		BindPhoneApplyListActivity list = tab(next(BindTabHost.class, 5000), R.id.FrameLayout_tab_category,
				BindPhoneApplyListActivity.class);
		ListView l = list.findViewById(R.id.listview_about);
		waitFor(() -> rows(l) == 1, 10000);
		assertEquals("Bob(Model Bob)", row(l, 0, R.id.list_style2_title));
		// The click listener sits on the row's `RelativeLayout`, so the layout is clicked instead
		// of the list item.
		l.getAdapter().getView(0, null, l).findViewById(R.id.RelativeLayout_list_style2).performClick();
		BindOperationActivity op = next(BindOperationActivity.class, 5000);
		op.approveBind(null);
		// The dialog title is the approve string joined to the success string.
		press(dialog(app.getString(R.string.approve) + app.getString(R.string.bind_apply_succ), 10000),
				DialogInterface.BUTTON_NEGATIVE);
		assertTrue(op.isFinishing());
		assertTrue(bound("Bob"));
		// Approval moves Bob from the applications to the bound phones.
		assertFalse(applied("Bob"));
	}

	@Test
	public void rejectedAlreadyHandledAndFull() {
		// With Me bound, a maximum of 2 leaves room for one more phone.
		si.cfg.setProperty("phones.max", "2");
		si.device(GW).applies.add(phone("bob-uuid", "Bob"));
		si.device(GW).applies.add(phone("cat-uuid", "Cat"));
		si.device(GW).applies.add(phone("dan-uuid", "Dan"));
		bindEntry(login(true));
		BindPhoneApplyListActivity list = tab(next(BindTabHost.class, 5000), R.id.FrameLayout_tab_category,
				BindPhoneApplyListActivity.class);
		ListView l = list.findViewById(R.id.listview_about);
		waitFor(() -> rows(l) == 3, 10000);
		BindOperationActivity[] ops = new BindOperationActivity[3];
		// `ops[i]` is opened from row `i`, so `ops[0]` is the top row.
		for (int i = 0; i < 3; i++) {
			l.getAdapter().getView(i, null, l).findViewById(R.id.RelativeLayout_list_style2).performClick();
			ops[i] = next(BindOperationActivity.class, 5000);
		}
		// Dan was added last but is listed first, so `ops[2]` belongs to Bob.
		assertEquals("newest first", "Dan" + app.getString(R.string.apply_bind), text(ops[0], R.id.text_phone_name));

		ops[2].rejectBind(null);
		dialog(app.getString(R.string.reject) + app.getString(R.string.bind_apply_succ), 10000);
		// Rejecting removes Bob from both lists.
		assertFalse(bound("Bob") || applied("Bob"));

		// Cat is made to look handled elsewhere: moved to the bound phones, with Ann recorded as
		// the handler under Cat's uuid. Approving Cat then reports "already [Ann] done".
		StandIn.Phone ann = phone("ann-uuid", "Ann");
		StandIn.Phone cat = si.device(GW).applies.stream().filter(p -> p.name.equals("Cat")).findFirst().get();
		si.device(GW).applies.remove(cat);
		si.device(GW).phones.add(cat);
		si.device(GW).handled.put(cat.uuid, ann);
		ops[1].approveBind(null);
		AlertDialog done = dialog(app.getString(R.string.err_operate), 10000);
		assertEquals(app.getString(R.string.already) + "[Ann]" + app.getString(R.string.done), shadowOf(done).getMessage());
		press(done, DialogInterface.BUTTON_NEGATIVE);

		// Me and Cat now fill the maximum of 2, so approving Dan must report the gateway full.
		ops[0].approveBind(null);
		// The latest dialog is polled by its message because this error's dialog is not looked up
		// by title.
		waitFor(() -> app.getString(R.string.bin_apply_full).equals(String.valueOf(shadowOf(
				org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000);
		assertFalse(bound("Dan"));
	}

	@Test
	public void boundPhonesAreListed() {
		// Ann plus the test phone, Me, give two rows.
		si.device(GW).phones.add(phone("ann-uuid", "Ann"));
		bindEntry(login(true));
		BindPhoneListActivity list = tab(next(BindTabHost.class, 5000), R.id.FrameLayout_tab_scene,
				BindPhoneListActivity.class);
		ListView l = list.findViewById(R.id.listview_about);
		waitFor(() -> rows(l) == 2, 10000);
		// The rows are compared as sets because their order is not asserted.
		assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("Ann", "Me")), new java.util.HashSet<String>(
				java.util.Arrays.asList(row(l, 0, R.id.liststyle_bind_name), row(l, 1, R.id.liststyle_bind_name))));
	}

	@Test
	public void approvingAPushedApplication() {
		login(true);
		si.device(GW).applies.add(phone("cat-uuid", "Cat"));
		// The application is added after login, and the push with code 217 makes the app show the
		// `bin_apply_tip` dialog naming Cat.
		si.push(GW, 217);
		AlertDialog d = dialog(app.getString(R.string.bin_apply_tip), 10000);
		assertTrue(String.valueOf(shadowOf(d).getMessage()).contains("Cat"));
		// The positive button approves Cat without opening any list.
		press(d, DialogInterface.BUTTON_POSITIVE);
		dialog(app.getString(R.string.approve) + app.getString(R.string.bind_apply_succ), 10000);
		assertTrue(bound("Cat"));
	}

	@Test
	public void unboundPhoneOfADeviceWithBoundPhonesAppliesForApproval() {
		si.device(GW).phones.add(phone("ann-uuid", "Ann"));
		// `allowNew` lets this unbound phone reach the apply screen through the binding entry.
		// With Ann already bound, the application waits for approval instead of binding directly.
		si.device(GW).allowNew = true;
		bindEntry(login(false));
		next(UnBindPhoneActivity.class, 5000).applyBind(null);
		apply("Tom", "");
		AlertDialog d = dialog(app.getString(R.string.bind_send), 10000);
		assertEquals(app.getString(R.string.wait_respons), shadowOf(d).getMessage());
		assertTrue(applied("Tom"));
	}
}
