package com.pridero.ehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

/** The early-education module's child internet: today's use, the rules and a temporary opening. */
@RunWith(RobolectricTestRunner.class)
public class EducationTest extends FreshHost {
	EducationListActivity openEducation() {
		StandIn.Module mo = new StandIn.Module();
		mo.id = 100;
		si.device(GW).modules.add(mo);
		DeviceActivity dev = DeviceControlsTest.deviceTab(login("100000000001", "123456"));
		DeviceControlsTest.tap(dev, dev.getString(R.string.function_education));
		return next(EducationListActivity.class, 10000);
	}

	/**
	 * Delegates to the same latest-dialog lookup DeviceControlsTest uses, so both test classes
	 * read dialogs one way.
	 */
	static AlertDialog dialog() {
		return DeviceControlsTest.dialog();
	}

	static void edit(AlertDialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	@Test
	public void childInternetIsShownSetAndOpened() {
		si.device(GW).remain = 45;
		EducationListActivity edu = openEducation();
		TextView remain = edu.findViewById(R.id.text_edu_remain);
		// The label starts out as the bare resource text; a longer text means the remaining
		// minutes have been appended.
		waitFor(() -> remain.getText().length() > edu.getString(R.string.edu_remain_time).length(), 10000);
		assertTrue(remain.getText().toString(), remain.getText().toString().contains("45"));

		edu.onClickNetSet(null);
		waitFor(() -> dialog() != null && dialog().isShowing(), 10000);
		AlertDialog rules = dialog();
		((CheckBox) rules.findViewById(R.id.check_edu_enable)).setChecked(true);
		edit(rules, R.id.edt_edu_workday, "60");
		edit(rules, R.id.edt_edu_start, "8:00");
		edit(rules, R.id.edt_edu_end, "20:30");
		DeviceControlsTest.yes();
		waitFor(() -> si.device(GW).gnet.contains("workday-minute 60"), 10000);
		String g = si.device(GW).gnet;
		assertTrue(g, g.contains("\nenable\n") && g.contains("permit-time 8 0 to 20 30"));

		edu.onClickTempNet(null);
		AlertDialog open = dialog();
		edit(open, R.id.edt_edu_minute, "30");
		((CheckBox) open.findViewById(R.id.check_edu_study)).setChecked(true);
		DeviceControlsTest.yes();
		waitFor(() -> si.device(GW).remain == 30, 10000);
		waitFor(() -> edu.getString(R.string.belter_info_config_ok).equals(lastToast()), 10000);
	}

	@Test
	public void badRulesAndOpeningsAreRefused() {
		String rules = si.device(GW).gnet;
		EducationListActivity edu = openEducation();
		edu.onClickNetSet(null);
		waitFor(() -> dialog() != null && dialog().isShowing(), 10000);
		edit(dialog(), R.id.edt_edu_start, "8:15");
		edit(dialog(), R.id.edt_edu_end, "20:00");
		DeviceControlsTest.yes();
		// The test expects 8:15-20:00 to be refused with the time error toast.
		assertEquals(edu.getString(R.string.edu_time_err), lastToast());

		edu.onClickTempNet(null);
		edit(dialog(), R.id.edt_edu_minute, "0");
		DeviceControlsTest.yes();
		assertEquals(edu.getString(R.string.edu_minute_err), lastToast());
		DeviceControlsTest.pause(1000);
		assertEquals(rules, si.device(GW).gnet);
		assertEquals(0, si.device(GW).remain);
	}

	/** The user sets the permitted time to 8:00-24:30: it is refused and the device keeps its rules. */
	@Test
	public void permitTimeEndingPastMidnightIsRefused() {
		String rules = si.device(GW).gnet;
		EducationListActivity edu = openEducation();
		edu.onClickNetSet(null);
		waitFor(() -> dialog() != null && dialog().isShowing(), 10000);
		edit(dialog(), R.id.edt_edu_start, "8:00");
		edit(dialog(), R.id.edt_edu_end, "24:30");
		DeviceControlsTest.yes();
		assertEquals(edu.getString(R.string.edu_time_err), lastToast());
		DeviceControlsTest.pause(1000);
		assertEquals(rules, si.device(GW).gnet);
	}

	/** The user saves the rules of a device that has further settings after its permitted time: the device keeps them. */
	@Test
	public void savingRulesKeepsTheDevicesOtherSettings() {
		// The rules carry a "url-filter on" line after the permit time; saving without edits is
		// expected to raise last-modify from 5 to 6 and keep that line.
		si.device(GW).gnet = "green-net\nlast-modify 5\nno enable\npermit-time 8 0 to 20 30\nurl-filter on\n";
		EducationListActivity edu = openEducation();
		edu.onClickNetSet(null);
		waitFor(() -> dialog() != null && dialog().isShowing(), 10000);
		DeviceControlsTest.yes();
		waitFor(() -> si.device(GW).gnet.contains("last-modify 6"), 10000);
		String g = si.device(GW).gnet;
		assertTrue(g, g.contains("permit-time 8 0 to 20 30\n") && g.contains("\nurl-filter on\n"));
	}
}
