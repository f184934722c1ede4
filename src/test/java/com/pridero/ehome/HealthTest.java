package com.pridero.ehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** Family members and their measurements, from the health module on the device tab. */
@RunWith(RobolectricTestRunner.class)
public class HealthTest extends FreshHost {
	/** A member as the scale keeps it (the CmdFmQ record). */
	static byte[] member(int id, String name, int year, int month, int height, int weightTenths, boolean current) {
		// Layout: year at 0, weight in tenths at 2, month at 4, height at 5, id at 9, current flag
		// at 11, a zero int at 12, then the UTF-8 name from 16; a name over 16 bytes overflows the
		// 32-byte buffer.
		ByteBuffer b = ByteBuffer.allocate(32);
		b.putShort((short) year).putShort((short) weightTenths).put((byte) month).put((byte) height).put((byte) 0)
				.put((byte) 0).put((byte) 0).put((byte) id).put((byte) 0).put((byte) (current ? 1 : 0)).putInt(0)
				.put(name.getBytes(StandardCharsets.UTF_8));
		// Unwritten name bytes stay zero, which name() strips.
		return b.array();
	}

	/** The scale with two members (Dad current) and the health list opened from its tile. */
	HealthListActivity openHealth() {
		// Module 280 is what the tile for the scale is expected to show from.
		StandIn.Dev gw = si.device(GW);
		StandIn.Module mo = new StandIn.Module();
		mo.id = 280;
		gw.modules.add(mo);
		gw.members.put(1, member(1, "Mum", 1980, 5, 165, 550, false));
		// Weight is in tenths, so 805 stands for 80.5.
		gw.members.put(2, member(2, "Dad", 1978, 3, 180, 805, true));
		DeviceActivity dev = DeviceControlsTest.deviceTab(login("100000000001", "123456"));
		DeviceControlsTest.tap(dev, dev.getString(R.string.belter_device_name));
		HealthListActivity h = next(HealthListActivity.class, 10000);
		waitFor(() -> list(h).getAdapter() != null && list(h).getAdapter().getCount() == 2, 10000);
		return h;
	}

	static ListView list(HealthListActivity h) {
		return h.findViewById(R.id.listview_pagestyle3list_list);
	}

	static View row(ListView l, int pos) {
		// Builds a fresh row view with no view to recycle, so the row can be checked even if the
		// list has not laid it out.
		return l.getAdapter().getView(pos, null, l);
	}

	static String name(StandIn.Dev gw, int id) {
		byte[] r = gw.members.get(id);
		// Reads the 16-byte name field at offset 16 and drops the padding zeros; returns null when
		// no member has that id.
		return r == null ? null : new String(r, 16, 16, StandardCharsets.UTF_8).replace("\0", "");
	}

	static void clickItem(int which) {
		AlertDialog d = DeviceControlsTest.dialog();
		// Clicks the given item of the latest dialog, such as a long-press menu.
		org.robolectric.Shadows.shadowOf(d).clickOnItem(which);
	}

	@Test
	public void membersAreListedCurrentFirst() {
		HealthListActivity h = openHealth();
		View first = row(list(h), 0);
		assertEquals("Dad", ((TextView) first.findViewById(R.id.fmlist_style_title)).getText().toString());
		// Only the current member's row shows the "next" marker.
		assertEquals(View.VISIBLE, first.findViewById(R.id.fmlist_style_next).getVisibility());
		assertEquals(View.GONE, row(list(h), 1).findViewById(R.id.fmlist_style_next).getVisibility());
	}

	@Test
	public void addingAMemberSavesItOnTheScale() {
		HealthListActivity h = openHealth();
		h.onClickSave(null);
		BelterMemberEditActivity form = next(BelterMemberEditActivity.class, 10000);
		type(form, R.id.editText_belter_name, "Kid");
		type(form, R.id.editText_belter_year, "2015");
		type(form, R.id.editText_belter_month, "7");
		type(form, R.id.editText_belter_height, "120");
		type(form, R.id.editText_belter_weight, "25.5");
		form.onClickSave(null);
		waitFor(form::isFinishing, 10000);
		StandIn.Dev gw = si.device(GW);
		assertEquals(3, gw.members.size());
		byte[] kid = gw.members.lastEntry().getValue();
		assertEquals("Kid", name(gw, gw.members.lastKey()));
		// The form's 25.5 is stored as 255 tenths at offset 2, and the height 120 as the byte at
		// offset 5.
		assertEquals(255, ByteBuffer.wrap(kid).getShort(2));
		assertEquals(120, kid[5] & 0xff);
	}

	@Test
	public void editingAMemberChangesItOnTheScale() {
		HealthListActivity h = openHealth();
		row(list(h), 1).findViewById(R.id.fmlist_right_arrow).performClick();
		BelterMemberEditActivity form = next(BelterMemberEditActivity.class, 10000);
		// Mum's stored 550 tenths is shown in the form as "55.0".
		assertEquals("55.0", ((TextView) form.findViewById(R.id.editText_belter_weight)).getText().toString());
		type(form, R.id.editText_belter_weight, "56.5");
		form.onClickSave(null);
		waitFor(form::isFinishing, 10000);
		StandIn.Dev gw = si.device(GW);
		assertEquals(2, gw.members.size());
		assertEquals("Mum", name(gw, 1));
		assertEquals(565, ByteBuffer.wrap(gw.members.get(1)).getShort(2));
	}

	@Test
	public void deletingAMemberRemovesItFromTheScale() {
		HealthListActivity h = openHealth();
		row(list(h), 1).findViewById(R.id.RelativeLayout_fmlist_style).performLongClick();
		// Item 0 of the row's long-press menu is expected to delete the member.
		clickItem(0);
		waitFor(() -> si.device(GW).members.size() == 1, 10000);
		assertEquals("Dad", name(si.device(GW), 2));
		assertEquals(1, list(h).getAdapter().getCount());
	}

	/** A record of one reading as the scale keeps it (the CmdMeasureQ record): 4 data bytes, then the type. */
	static byte[] measure(int time, int fm, int md, int type, int data) {
		// Layout: time in seconds at 0, member at 4, then bytes 5-7, the 4 data bytes at 8 and the
		// type at 12, 13 bytes in all.
		return ByteBuffer.allocate(13).putInt(time).put((byte) fm).put((byte) md).put((byte) 1).put((byte) 0)
				.putInt(data).put((byte) type).array();
	}

	@Test
	public void tappingAMemberMakesItCurrentAndShowsItsMeasurements() {
		StandIn.Dev gw = si.device(GW);
		int now = (int) (System.currentTimeMillis() / 1000);
		// Both readings belong to member 1; the second is newer and carries 72 in the top byte of
		// its data.
		gw.measures.add(measure(now - 7200, 1, 1, 29, 120 << 16));
		gw.measures.add(measure(now - 3600, 1, 2, 31, 72 << 24));
		HealthListActivity h = openHealth();
		row(list(h), 1).findViewById(R.id.RelativeLayout_fmlist_style).performClick();
		BelterMeasureLatelyActivity m = next(BelterMeasureLatelyActivity.class, 10000);
		// Byte 11 is the current flag: tapping Mum is expected to set hers and clear Dad's.
		waitFor(() -> gw.members.get(1)[11] == 1 && gw.members.get(2)[11] == 0, 10000);
		ListView l = m.findViewById(R.id.listview_belter_measure);
		waitFor(() -> l.getAdapter().getCount() == 2, 10000);
		String newest = ((TextView) row(l, 0).findViewById(R.id.text_belter_datalist_values)).getText().toString();
		assertTrue(newest, newest.contains("72"));
		// Calls the long-click listener directly because the rows are built off-screen by row();
		// confirming then deletes the newest reading.
		l.getOnItemLongClickListener().onItemLongClick(l, row(l, 0), 0, 0);
		DeviceControlsTest.yes();
		waitFor(() -> gw.measures.size() == 1 && l.getAdapter().getCount() == 1, 10000);
		assertFalse(((TextView) row(l, 0).findViewById(R.id.text_belter_datalist_values)).getText().toString().contains("72"));
	}

	@Test
	public void memberFormRefusesWhatTheScaleCannotKeep() {
		HealthListActivity h = openHealth();
		h.onClickSave(null);
		BelterMemberEditActivity form = next(BelterMemberEditActivity.class, 10000);
		type(form, R.id.editText_belter_year, "2015");
		type(form, R.id.editText_belter_month, "7");
		type(form, R.id.editText_belter_height, "120");
		type(form, R.id.editText_belter_weight, "25.5");
		form.onClickSave(null);
		assertEquals(form.getString(R.string.belter_name_empty), lastToast());
		// "Grandmother-Anna" is 16 characters and is expected to be refused as too long.
		type(form, R.id.editText_belter_name, "Grandmother-Anna");
		form.onClickSave(null);
		assertEquals(form.getString(R.string.too_long), lastToast());
		type(form, R.id.editText_belter_name, "Kid");
		type(form, R.id.editText_belter_month, "13");
		form.onClickSave(null);
		assertEquals(form.getString(R.string.belter_info_invalid), lastToast());
		// Waits so that a wrongly sent save would have shown up in the member count or closed the
		// form.
		DeviceControlsTest.pause(1000);
		assertFalse(form.isFinishing());
		assertEquals(2, si.device(GW).members.size());
	}

	@Test
	public void listAsksForACurrentMemberAndThenForAFirstOne() {
		StandIn.Dev gw = si.device(GW);
		StandIn.Module mo = new StandIn.Module();
		mo.id = 280;
		gw.modules.add(mo);
		// Only Mum is seeded and she is not current, so the list is expected to toast that no
		// member is current.
		gw.members.put(1, member(1, "Mum", 1980, 5, 165, 550, false));
		DeviceActivity dev = DeviceControlsTest.deviceTab(login("100000000001", "123456"));
		DeviceControlsTest.tap(dev, dev.getString(R.string.belter_device_name));
		HealthListActivity h = next(HealthListActivity.class, 10000);
		waitFor(() -> ShadowToast.showedToast(h.getString(R.string.belter_fm_no_next)), 10000);
		waitFor(() -> list(h).getAdapter() != null && list(h).getAdapter().getCount() == 1, 10000);
		row(list(h), 0).findViewById(R.id.RelativeLayout_fmlist_style).performLongClick();
		clickItem(0);
		// After deleting the only member the list is expected to ask for a first one.
		waitFor(() -> ShadowToast.showedToast(h.getString(R.string.belter_info_addmember)), 12000);
		assertTrue(gw.members.isEmpty());
	}

	/** The scale loses its members while the list shows them: after the reload the list shows no rows. */
	@Test
	public void listEmptiesWhenTheScaleLosesItsMembers() {
		HealthListActivity h = openHealth();
		// Waits on laid-out child rows rather than the adapter count, so the later check of zero
		// children means the rows really left the screen.
		waitFor(() -> list(h).getChildCount() == 2, 10000);
		synchronized (si) {
			si.device(GW).members.clear();
		}
		waitFor(() -> ShadowToast.showedToast(h.getString(R.string.belter_info_addmember)), 12000);
		waitFor(() -> list(h).getChildCount() == 0, 10000);
	}
}
