package com.pridero.ehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIn;

/** C14: the early-education module's child internet: today's use, the rules and a temporary opening. */
@RunWith(RobolectricTestRunner.class)
public class EducationTest extends AppHost {

	EducationListActivity openEducation() {
		StandIn.Module mo = new StandIn.Module();
		mo.id = 100;
		si.device(GW).modules.add(mo);
		DeviceActivity dev = DeviceControlsTest.deviceTab(login("100000000001", "123456"));
		DeviceControlsTest.tap(dev, dev.getString(R.string.function_education));
		return next(EducationListActivity.class, 5000);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void edit(AlertDialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	@Test
	public void childInternetIsShownSetAndOpened() {
		si.device(GW).remain = 45;
		EducationListActivity edu = openEducation();
		TextView remain = edu.findViewById(R.id.text_edu_remain);
		waitFor(() -> remain.getText().length() > edu.getString(R.string.edu_remain_time).length(), 5000);
		assertTrue(remain.getText().toString(), remain.getText().toString().contains("45"));

		edu.onClickNetSet(null);
		waitFor(() -> dialog() != null && dialog().isShowing(), 5000);
		AlertDialog rules = dialog();
		((CheckBox) rules.findViewById(R.id.check_edu_enable)).setChecked(true);
		edit(rules, R.id.edt_edu_workday, "60");
		edit(rules, R.id.edt_edu_start, "8:00");
		edit(rules, R.id.edt_edu_end, "20:30");
		rules.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> si.device(GW).gnet.contains("workday-minute 60"), 5000);
		String g = si.device(GW).gnet;
		assertTrue(g, g.contains("\nenable\n") && g.contains("permit-time 8 0 to 20 30"));

		edu.onClickTempNet(null);
		AlertDialog open = dialog();
		edit(open, R.id.edt_edu_minute, "30");
		((CheckBox) open.findViewById(R.id.check_edu_study)).setChecked(true);
		open.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> si.device(GW).remain == 30, 5000);
		waitFor(() -> edu.getString(R.string.belter_info_config_ok).equals(lastToast()), 5000);
	}
}
