package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import com.pridero.ehome.proto.DsProtocol;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Device list screen. Long-pressing a row's bar opens a menu built from the row's device fields
 * and the share list. Each entry opens another screen or calls StartReboot, RemoteConfig or
 * sendRFSearch.
 */
public class DeviceActivity extends SlaveListActivity {
    /**
     * Adapter behind the device rows. notifyDataSetChanged() is called on it after each row change
     * made from a menu.
     */
    private DeciceAdapter DeviceAdapter;
    /**
     * One map per row. Keys read here: img (non-null on rows that get a menu), type (Integer, 1
     * for SubDevice), dev (a SubDevice or RemoteAttri) and isReporter (Boolean, may be absent).
     */
    private List<Map<String, Object>> mDataDevice;
    /**
     * One map per lamp cell. Each must hold an Integer drawable id under img.
     */
    List<Map<String, Object>> mDataRFLamp;
    /**
     * Share records, matched to devices by sn. It starts empty, and an empty list gives every
     * eligible device the share_device label.
     */
    private List<DsProtocol.PublicDevice> SharedDevice = new ArrayList<DsProtocol.PublicDevice>();
    /**
     * The which parameters of the dialog handlers shadow this field, and none of them writes it.
     */
    private int which;
    /**
     * Together with spport_ir, this enables the connect entry for remote dev_type 10 to 13. It
     * starts false.
     */
    private boolean hasForward = false;
    /**
     * Gates the area entry for remote devices only; sub-devices use their own supportArea. It is
     * set true when gcfg holds isSupportArea as "true".
     */
    private boolean SupportArea = false;

    /**
     * Builds the long-press menus for device rows. Each dialog's click handler maps item index to
     * action and must follow the item order of the array it is shown with.
     */
    private class DeciceAdapter extends BaseAdapter {

        /**
         * Attaches the row's long-press menu to holder.bar. position is captured when the listener
         * is set, so a recycled holder must get a new listener when it is bound to another row, or
         * it keeps acting on its old one.
         */
        private void addLongClickListener(final ViewHolder holder, final int position) {
            holder.bar.setOnLongClickListener(
                    new android.view.View.OnLongClickListener() {
                        // Returns true for the early exits, which show no menu. After building and
                        // showing a menu, it falls through to the SupportArea refresh and returns
                        // false.
                        public boolean onLongClick(View v) {
                            // Only rows with an img entry get a menu, and none while isPublic is
                            // set. Such presses return true and are consumed with no menu.
                            if (mDataDevice.get(position).get("img") != null && !isPublic) {
                                // type 1 marks a SubDevice under dev, and any other value is
                                // treated as a RemoteAttri. type must be present as an Integer on
                                // every row that has img.
                                if (((Integer) mDataDevice.get(position).get("type")).intValue() == 1) {
                                    int k;
                                    final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                    // This host's own entry with status 3 gets no menu, and
                                    // returning true consumes the press.
                                    if (ij_dev.sn == dispatchServer.serialNumber && ij_dev.status == 3)
                                        return true;
                                    // sub_type 204, 214 and 203 get no menu. They fall through to
                                    // the SupportArea refresh and the false return.
                                    if (ij_dev.sub_type != 204 && ij_dev.sub_type != 214 && ij_dev.sub_type != 203) {
                                        // sub_type 3 menus can add timer, motion-detection and
                                        // share entries. Other sub-types are handled in the
                                        // branches below.
                                        if (ij_dev.sub_type == 3) {
                                            // supportArea adds the device_mod_area entry right
                                            // after edit in every menu of this branch.
                                            if (ij_dev.supportArea) {
                                                // Three cases follow here. Status 2 with a share
                                                // list adds a share entry. Status 2 without a share
                                                // list gives the same menu minus sharing. Any other
                                                // status gets a shorter menu with no info or reboot
                                                // entry.
                                                if (SharedDevice != null && ij_dev.status == 2) {
                                                    String str_share = getString(R.string.share_device);
                                                    // The label becomes modify_share_info when the
                                                    // device's sn is already in SharedDevice, and stays
                                                    // share_device otherwise. k is declared once above
                                                    // and reused by every such scan in this method.
                                                    for (k = 0; k < SharedDevice.size(); k++) {
                                                        if (ij_dev.sn == SharedDevice.get(k).sn) {
                                                            str_share = getString(R.string.modify_share_info);
                                                            break;
                                                        }
                                                    }
                                                    if (ij_dev.status == 2) {
                                                        String[] items;
                                                        // Bit 0x4 of flag adds the timer and
                                                        // motion-detection entries after share.
                                                        // supportReboot adds reboot as the last entry.
                                                        if ((ij_dev.flag & 0x4) != 0) {
                                                            if (ij_dev.supportReboot) {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device),
                                                                        getString(R.string.device_mod_area), str_share, getString(R.string.rec_timer_set),
                                                                        getString(R.string.motion_detection_setting), getString(R.string.device_reboot_desp)};
                                                            } else {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device),
                                                                        getString(R.string.device_mod_area), str_share, getString(R.string.rec_timer_set),
                                                                        getString(R.string.motion_detection_setting)};
                                                            }
                                                        } else {
                                                            if (ij_dev.supportReboot) {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device),
                                                                        getString(R.string.device_mod_area), str_share, getString(R.string.device_reboot_desp)};
                                                            } else {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device),
                                                                        getString(R.string.device_mod_area), str_share};
                                                            }
                                                        }
                                                        // the only shared device is this host and the item is another device: no share entry
                                                        if (SharedDevice.size() == 1 && SharedDevice.get(0).sn == dispatchServer.serialNumber && ij_dev.sn != dispatchServer.serialNumber) {
                                                            if ((ij_dev.flag & 0x4) != 0) {
                                                                if (ij_dev.supportReboot) {
                                                                    items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device),
                                                                            getString(R.string.device_mod_area), getString(R.string.rec_timer_set),
                                                                            getString(R.string.motion_detection_setting), getString(R.string.device_reboot_desp)};
                                                                } else {
                                                                    items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device),
                                                                            getString(R.string.device_mod_area), getString(R.string.rec_timer_set),
                                                                            getString(R.string.motion_detection_setting)};
                                                                }
                                                            } else if (ij_dev.supportReboot)
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), getString(R.string.device_reboot_desp)};
                                                            else
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                                        }
                                                        // The handler below picks an action from the tapped
                                                        // index, so it has to follow this exact item order.
                                                        // With the share entry shown the order is info,
                                                        // edit, area, share. Timer and motion detection
                                                        // follow when flag bit 0x4 is set, and reboot comes
                                                        // last when supportReboot is set. With the share
                                                        // entry hidden, every entry after area moves up one.
                                                        // Example: bit 0x4 set, supportReboot true, share
                                                        // hidden gives info, edit, area, timer, motion,
                                                        // reboot, so index 3 is the timer and index 5 is
                                                        // reboot.
                                                        new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                                .setItems(items, new DialogInterface.OnClickListener() {
                                                                    // which is the tapped item index here and shadows
                                                                    // the activity field of the same name; this handler
                                                                    // never writes that field.
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        // The device is read again from mDataDevice at tap
                                                                        // time instead of reusing the one the menu was built
                                                                        // from. If the list changed while the dialog was
                                                                        // open, position can point at a different row than
                                                                        // the title names.
                                                                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");

                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        // sn is set for every index. Entries that need more
                                                                        // fields add them below.
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        if (which == 0) {
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, GatewayInfoActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        if (which == 1) {
                                                                            // Edit passes devtype, name, status and Exflag
                                                                            // together with sn.
                                                                            bundle.putInt("devtype", ij_dev.sub_type);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("status", ij_dev.status);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        if (which == 2) {
                                                                            if (checkLoginType()) {
                                                                                // Area change for a sub-device passes action 4,
                                                                                // obj_type 1, the sn and the current area_id. Every
                                                                                // area call in this listener uses the same action
                                                                                // value.
                                                                                bundle.putInt("action", 4);
                                                                                bundle.putInt("obj_type", 1);
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putInt("area_id", ij_dev.area_id);
                                                                                intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                startActivity(intent);
                                                                            } else return;
                                                                        }
                                                                        if (which == 3) {
                                                                            if (checkLoginType()) {
                                                                                // This test is the exact negation of the one that
                                                                                // dropped the share entry, so index 3 opens sharing
                                                                                // only when that entry was on screen. When it was
                                                                                // dropped, index 3 is the timer if bit 0x4 is set.
                                                                                // Otherwise it is reboot, which needs supportReboot;
                                                                                // the test just below repeats that rule.
                                                                                if ((SharedDevice.size() != 1 || SharedDevice.get(0).sn != dispatchServer.serialNumber) || (ij_dev.sn == dispatchServer.serialNumber)) {
                                                                                    boolean isShared = false;
                                                                                    String name = ij_dev.name, desc = "";
                                                                                    int province_id = 0, town_id = 0, category_id = 0;
                                                                                    // The first entry with a matching sn wins. With no
                                                                                    // match the defaults stay: the device's own name, an
                                                                                    // empty desc, zero province, town and category ids,
                                                                                    // and isShared false.
                                                                                    for (int k = 0; k < SharedDevice.size(); k++) {
                                                                                        if (SharedDevice.get(k).sn == ij_dev.sn) {
                                                                                            isShared = true;
                                                                                            name = SharedDevice.get(k).name;
                                                                                            desc = SharedDevice.get(k).desc;
                                                                                            province_id = SharedDevice.get(k).province_id;
                                                                                            town_id = SharedDevice.get(k).town_id;
                                                                                            category_id = SharedDevice.get(k).category_id;
                                                                                            break;
                                                                                        }
                                                                                    }
                                                                                    // The share screen receives the share record's
                                                                                    // values when one matched, and the device's own name
                                                                                    // with empty or zero fields otherwise.
                                                                                    bundle.putInt("devtype", ij_dev.sub_type);
                                                                                    bundle.putString("name", name);
                                                                                    bundle.putString("desc", desc);
                                                                                    bundle.putInt("province_id", province_id);
                                                                                    bundle.putInt("town_id", town_id);
                                                                                    bundle.putInt("category_id", category_id);
                                                                                    bundle.putInt("status", ij_dev.status);
                                                                                    bundle.putBoolean("isShared", isShared);
                                                                                    intent.putExtras(bundle);
                                                                                    intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                                    startActivity(intent);
                                                                                } else {
                                                                                    if ((ij_dev.flag & 0x4) == 0 && ij_dev.supportReboot)
                                                                                        StartReboot(ij_dev.sn);
                                                                                    else {
                                                                                        bundle.putString("name", ij_dev.name);
                                                                                        bundle.putInt("moduleid", ij_dev.module_id);
                                                                                        intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                        intent.putExtras(bundle);
                                                                                        startActivity(intent);
                                                                                    }
                                                                                }
                                                                            } else return;
                                                                        } else if (which == 4) {
                                                                            if (checkLoginType()) {
                                                                                // With the share entry hidden, index 4 exists only
                                                                                // with bit 0x4 and is motion detection. With the
                                                                                // share entry shown, it is the timer when bit 0x4 is
                                                                                // set and reboot when it is clear.
                                                                                if ((SharedDevice.size() == 1 && SharedDevice.get(0).sn == dispatchServer.serialNumber) && (ij_dev.sn != dispatchServer.serialNumber)) {
                                                                                    bundle.putString("name", ij_dev.name);
                                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                                    intent.putExtras(bundle);
                                                                                    intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                    startActivity(intent);
                                                                                } else {
                                                                                    if ((ij_dev.flag & 0x4) == 0 && ij_dev.supportReboot)
                                                                                        StartReboot(ij_dev.sn);
                                                                                    else {
                                                                                        bundle.putString("name", ij_dev.name);
                                                                                        bundle.putInt("moduleid", ij_dev.module_id);
                                                                                        intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                        intent.putExtras(bundle);
                                                                                        startActivity(intent);
                                                                                    }
                                                                                }
                                                                            } else return;
                                                                        } else if (which == 5) {
                                                                            if (checkLoginType()) {
                                                                                // With the share entry hidden, index 5 is reboot and
                                                                                // needs bit 0x4 plus supportReboot; without
                                                                                // supportReboot it does not exist. With the share
                                                                                // entry shown, index 5 is motion detection and needs
                                                                                // bit 0x4.
                                                                                if ((SharedDevice.size() == 1 && SharedDevice.get(0).sn == dispatchServer.serialNumber) && (ij_dev.sn != dispatchServer.serialNumber)) {
                                                                                    if ((ij_dev.flag & 0x4) != 0 && ij_dev.supportReboot)
                                                                                        StartReboot(ij_dev.sn);
                                                                                    else {
                                                                                        bundle.putString("name", ij_dev.name);
                                                                                        bundle.putInt("moduleid", ij_dev.module_id);
                                                                                        intent.putExtras(bundle);
                                                                                        intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                        startActivity(intent);
                                                                                    }
                                                                                } else {
                                                                                    bundle.putString("name", ij_dev.name);
                                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                                    intent.putExtras(bundle);
                                                                                    intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                    startActivity(intent);
                                                                                }
                                                                            } else return;
                                                                        } else if (which == 6) {
                                                                            // Index 6 appears only with the share entry, bit 0x4
                                                                            // and supportReboot, and is always reboot.
                                                                            if (checkLoginType())
                                                                                StartReboot(ij_dev.sn);
                                                                            else return;
                                                                        }
                                                                        // A plain item list closes itself after an item is
                                                                        // tapped. The early returns that skip this call
                                                                        // still leave the dialog closed.
                                                                        dialog.dismiss();
                                                                    }
                                                                }).show();
                                                    } else {
                                                        String[] items;
                                                        if ((ij_dev.flag & 0x4) != 0)
                                                            items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area), str_share, getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting)};
                                                        else
                                                            items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area), str_share};
                                                        if (SharedDevice.size() == 1 && SharedDevice.get(0).sn == dispatchServer.serialNumber && ij_dev.sn != dispatchServer.serialNumber) {
                                                            if ((ij_dev.flag & 0x4) != 0)
                                                                items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area), getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting)};
                                                            else
                                                                items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                                        }
                                                        new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                                .setItems(items, new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        if (which == 0) {
                                                                            DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("devtype", ij_dev.sub_type);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("status", ij_dev.status);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        if (which == 1) {
                                                                            if (checkLoginType()) {
                                                                                DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putInt("action", 4);
                                                                                bundle.putInt("obj_type", 1);
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putInt("area_id", ij_dev.area_id);
                                                                                intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                startActivity(intent);
                                                                            } else return;
                                                                        }
                                                                        if (which == 2) {
                                                                            if (checkLoginType()) {
                                                                                DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                                if ((SharedDevice.size() != 1 || SharedDevice.get(0).sn != dispatchServer.serialNumber) || (ij_dev.sn == dispatchServer.serialNumber)) {
                                                                                    boolean isShared = false;
                                                                                    String name = ij_dev.name, desc = "";
                                                                                    int province_id = 0, town_id = 0, category_id = 0;
                                                                                    for (int k = 0; k < SharedDevice.size(); k++) {
                                                                                        if (SharedDevice.get(k).sn == ij_dev.sn) {
                                                                                            isShared = true;
                                                                                            name = SharedDevice.get(k).name;
                                                                                            desc = SharedDevice.get(k).desc;
                                                                                            province_id = SharedDevice.get(k).province_id;
                                                                                            town_id = SharedDevice.get(k).town_id;
                                                                                            category_id = SharedDevice.get(k).category_id;
                                                                                            break;
                                                                                        }
                                                                                    }
                                                                                    Intent intent = new Intent();
                                                                                    Bundle bundle = new Bundle();
                                                                                    bundle.putInt("devtype", ij_dev.sub_type);
                                                                                    bundle.putLong("devSn", ij_dev.sn);
                                                                                    bundle.putString("name", name);
                                                                                    bundle.putString("desc", desc);
                                                                                    bundle.putInt("province_id", province_id);
                                                                                    bundle.putInt("town_id", town_id);
                                                                                    bundle.putInt("category_id", category_id);
                                                                                    bundle.putInt("status", ij_dev.status);
                                                                                    bundle.putBoolean("isShared", isShared);
                                                                                    intent.putExtras(bundle);
                                                                                    intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                                    startActivity(intent);
                                                                                } else {
                                                                                    Intent intent = new Intent();
                                                                                    Bundle bundle = new Bundle();
                                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                                    bundle.putString("name", ij_dev.name);
                                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                                    intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                    intent.putExtras(bundle);
                                                                                    startActivity(intent);
                                                                                }
                                                                            } else return;
                                                                        } else if (which == 3) {
                                                                            if (checkLoginType()) {
                                                                                DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                                if ((SharedDevice.size() == 1 && SharedDevice.get(0).sn == dispatchServer.serialNumber) && (ij_dev.sn != dispatchServer.serialNumber)) {
                                                                                    Intent intent = new Intent();
                                                                                    Bundle bundle = new Bundle();
                                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                                    bundle.putString("name", ij_dev.name);
                                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                                    intent.putExtras(bundle);
                                                                                    intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                    startActivity(intent);
                                                                                } else {
                                                                                    Intent intent = new Intent();
                                                                                    Bundle bundle = new Bundle();
                                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                                    bundle.putString("name", ij_dev.name);
                                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                                    intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                    intent.putExtras(bundle);
                                                                                    startActivity(intent);
                                                                                }
                                                                            } else return;
                                                                        } else if (which == 4) {
                                                                            if (checkLoginType()) {
                                                                                DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                startActivity(intent);
                                                                            } else return;
                                                                        }
                                                                        dialog.dismiss();
                                                                    }
                                                                }).show();
                                                    }
                                                } else if (ij_dev.status == 2) {
                                                    String[] items;
                                                    if ((ij_dev.flag & 0x4) != 0) {
                                                        if (ij_dev.supportReboot)
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting), getString(R.string.device_reboot_desp)};
                                                        else
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting)};
                                                    } else {
                                                        if (ij_dev.supportReboot)
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), getString(R.string.device_reboot_desp)};
                                                        else
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                                    }
                                                    // Example: bit 0x4 clear and supportReboot true give
                                                    // info, edit, area, reboot, so index 3 is reboot.
                                                    // With bit 0x4 set, index 3 is the timer, 4 is
                                                    // motion detection and 5 is reboot.
                                                    new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                            .setItems(items, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {

                                                                    DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");

                                                                    Intent intent = new Intent();
                                                                    Bundle bundle = new Bundle();

                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    if (which == 0) {
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, GatewayInfoActivity.class);
                                                                        startActivity(intent);
                                                                    }
                                                                    if (which == 1) {
                                                                        bundle.putInt("devtype", ij_dev.sub_type);
                                                                        bundle.putString("name", ij_dev.name);
                                                                        bundle.putInt("status", ij_dev.status);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                        startActivity(intent);
                                                                    } else if (which == 2) {
                                                                        if (checkLoginType()) {
                                                                            bundle.putInt("action", 4);
                                                                            bundle.putInt("obj_type", 1);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putInt("area_id", ij_dev.area_id);
                                                                            intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                            intent.putExtras(bundle);
                                                                            startActivity(intent);
                                                                        } else return;
                                                                    } else if (which == 3) {
                                                                        if (checkLoginType()) {
                                                                            // Index 3 is the timer when bit 0x4 is set. Without
                                                                            // bit 0x4 it exists only with supportReboot and is
                                                                            // reboot. With neither, the menu stops at index 2.
                                                                            if ((ij_dev.flag & 0x4) != 0 || !(ij_dev.supportReboot)) {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                startActivity(intent);
                                                                            } else StartReboot(ij_dev.sn);
                                                                        } else return;
                                                                    } else if (which == 4) {
                                                                        if (checkLoginType()) {
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                            startActivity(intent);
                                                                        } else return;
                                                                    } else if (which == 5) {
                                                                        // Index 5 exists only with bit 0x4 and
                                                                        // supportReboot.
                                                                        if (checkLoginType())
                                                                            StartReboot(ij_dev.sn);
                                                                        else return;
                                                                    }
                                                                    dialog.dismiss();
                                                                }
                                                            }).show();
                                                } else {
                                                    String[] items;
                                                    if ((ij_dev.flag & 0x4) != 0)
                                                        items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area), getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting)};
                                                    else
                                                        items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                                    new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                            .setItems(items, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                    Intent intent = new Intent();
                                                                    Bundle bundle = new Bundle();
                                                                    if (which == 0) {
                                                                        bundle.putInt("devtype", ij_dev.sub_type);
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putString("name", ij_dev.name);
                                                                        bundle.putInt("status", ij_dev.status);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                        startActivity(intent);
                                                                    } else if (which == 1) {
                                                                        if (checkLoginType()) {
                                                                            bundle.putInt("action", 4);
                                                                            bundle.putInt("obj_type", 1);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putInt("area_id", ij_dev.area_id);
                                                                            intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                            intent.putExtras(bundle);
                                                                            startActivity(intent);
                                                                        } else return;
                                                                    } else if (which == 2) {
                                                                        if (checkLoginType()) {
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                            intent.putExtras(bundle);
                                                                            startActivity(intent);
                                                                        } else return;
                                                                    } else if (which == 3) {
                                                                        if (checkLoginType()) {
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                            startActivity(intent);
                                                                        } else return;
                                                                    }
                                                                    dialog.dismiss();
                                                                }
                                                            }).show();
                                                }
                                            } else if (SharedDevice != null && ij_dev.status == 2) {
                                                String str_share = getString(R.string.share_device);
                                                for (k = 0; k < SharedDevice.size(); k++) {
                                                    if (ij_dev.sn == SharedDevice.get(k).sn) {
                                                        str_share = getString(R.string.modify_share_info);
                                                        break;
                                                    }
                                                }
                                                if (ij_dev.status == 2) {
                                                    String[] items;
                                                    if ((ij_dev.flag & 0x4) != 0) {
                                                        if (ij_dev.supportReboot)
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), str_share, getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting), getString(R.string.device_reboot_desp)};
                                                        else
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), str_share, getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting)};
                                                    } else if (ij_dev.supportReboot)
                                                        items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), str_share, getString(R.string.device_reboot_desp)};
                                                    else
                                                        items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), str_share};
                                                    // The same hiding rule as in the area menu applies.
                                                    // When SharedDevice holds only this host and this
                                                    // row is another device, the share entry is dropped
                                                    // and later entries move up one.
                                                    if (SharedDevice.size() == 1 && SharedDevice.get(0).sn == dispatchServer.serialNumber && ij_dev.sn != dispatchServer.serialNumber) {
                                                        if ((ij_dev.flag & 0x4) != 0) {
                                                            if (ij_dev.supportReboot)
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting), getString(R.string.device_reboot_desp)};
                                                            else
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting)};
                                                        } else if (ij_dev.supportReboot)
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_reboot_desp)};
                                                        else
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device)};
                                                    }
                                                    // Example: share hidden, bit 0x4 clear,
                                                    // supportReboot true gives info, edit, reboot, so
                                                    // index 2 is reboot. With the share entry shown,
                                                    // index 2 is share.
                                                    new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                            .setItems(items, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                    Intent intent = new Intent();
                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    if (which == 0) {
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, GatewayInfoActivity.class);
                                                                        startActivity(intent);
                                                                    }
                                                                    if (which == 1) {
                                                                        bundle.putInt("devtype", ij_dev.sub_type);
                                                                        bundle.putString("name", ij_dev.name);
                                                                        bundle.putInt("status", ij_dev.status);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                        startActivity(intent);
                                                                    }
                                                                    if (which == 2) {
                                                                        if (checkLoginType()) {
                                                                            // This is the negation of the hiding test, so
                                                                            // sharing opens only when the share entry was shown.
                                                                            // When it was hidden, index 2 is reboot without bit
                                                                            // 0x4 and with supportReboot, and the timer
                                                                            // otherwise.
                                                                            if ((SharedDevice.size() != 1 || SharedDevice.get(0).sn != dispatchServer.serialNumber) || (ij_dev.sn == dispatchServer.serialNumber)) {
                                                                                boolean isShared = false;
                                                                                String name = ij_dev.name, desc = "";
                                                                                int province_id = 0, town_id = 0, category_id = 0;
                                                                                for (int k = 0; k < SharedDevice.size(); k++) {
                                                                                    if (SharedDevice.get(k).sn == ij_dev.sn) {
                                                                                        isShared = true;
                                                                                        name = SharedDevice.get(k).name;
                                                                                        desc = SharedDevice.get(k).desc;
                                                                                        province_id = SharedDevice.get(k).province_id;
                                                                                        town_id = SharedDevice.get(k).town_id;
                                                                                        category_id = SharedDevice.get(k).category_id;
                                                                                        break;
                                                                                    }
                                                                                }
                                                                                bundle.putInt("devtype", ij_dev.sub_type);
                                                                                bundle.putString("name", name);
                                                                                bundle.putString("desc", desc);
                                                                                bundle.putInt("province_id", province_id);
                                                                                bundle.putInt("town_id", town_id);
                                                                                bundle.putInt("category_id", category_id);
                                                                                bundle.putInt("status", ij_dev.status);
                                                                                bundle.putBoolean("isShared", isShared);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                                startActivity(intent);
                                                                            } else if ((ij_dev.flag & 0x4) == 0 && ij_dev.supportReboot) {
                                                                                StartReboot(ij_dev.sn);
                                                                            } else {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else return;
                                                                    } else if (which == 3) {
                                                                        if (checkLoginType()) {
                                                                            // With the share entry hidden, index 3 is motion
                                                                            // detection and exists only with bit 0x4. With it
                                                                            // shown, index 3 is the timer, or reboot when bit
                                                                            // 0x4 is clear.
                                                                            if ((SharedDevice.size() == 1 && SharedDevice.get(0).sn == dispatchServer.serialNumber) && (ij_dev.sn != dispatchServer.serialNumber)) {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                startActivity(intent);
                                                                            } else if ((ij_dev.flag & 0x4) == 0 && ij_dev.supportReboot) {
                                                                                StartReboot(ij_dev.sn);
                                                                            } else {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else return;
                                                                    } else if (which == 4) {
                                                                        if (checkLoginType()) {
                                                                            // With the share entry hidden, index 4 is reboot and
                                                                            // needs bit 0x4 plus supportReboot. With it shown,
                                                                            // index 4 is motion detection and needs bit 0x4.
                                                                            if ((SharedDevice.size() == 1 && SharedDevice.get(0).sn == dispatchServer.serialNumber) && (ij_dev.sn != dispatchServer.serialNumber)) {
                                                                                if ((ij_dev.flag & 0x4) != 0 && ij_dev.supportReboot)
                                                                                    StartReboot(ij_dev.sn);
                                                                                else {
                                                                                    bundle.putString("name", ij_dev.name);
                                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                                    intent.putExtras(bundle);
                                                                                    intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                    startActivity(intent);
                                                                                }
                                                                            } else {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else return;
                                                                    } else if (which == 5) {
                                                                        // Index 5 exists only with the share entry shown,
                                                                        // bit 0x4 and supportReboot.
                                                                        if (checkLoginType())
                                                                            StartReboot(ij_dev.sn);
                                                                        else return;
                                                                    }
                                                                    dialog.dismiss();
                                                                }
                                                            }).show();
                                                } else {
                                                    String[] items;
                                                    if ((ij_dev.flag & 0x4) != 0)
                                                        items = new String[]{getString(R.string.edit_device), str_share, getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting)};
                                                    else
                                                        items = new String[]{getString(R.string.edit_device), str_share};
                                                    if (SharedDevice.size() == 1 && SharedDevice.get(0).sn == dispatchServer.serialNumber && ij_dev.sn != dispatchServer.serialNumber) {
                                                        if ((ij_dev.flag & 0x4) != 0)
                                                            items = new String[]{getString(R.string.edit_device), getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting)};
                                                        else
                                                            items = new String[]{getString(R.string.edit_device)};
                                                    }
                                                    new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                            .setItems(items, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    if (which == 0) {
                                                                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putInt("devtype", ij_dev.sub_type);
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putString("name", ij_dev.name);
                                                                        bundle.putInt("status", ij_dev.status);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                        startActivity(intent);
                                                                    }
                                                                    if (which == 1) {
                                                                        if (checkLoginType()) {
                                                                            DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            if ((SharedDevice.size() != 1 || SharedDevice.get(0).sn != dispatchServer.serialNumber) || (ij_dev.sn == dispatchServer.serialNumber)) {
                                                                                boolean isShared = false;
                                                                                String name = ij_dev.name, desc = "";
                                                                                int province_id = 0, town_id = 0, category_id = 0;
                                                                                for (int k = 0; k < SharedDevice.size(); k++) {
                                                                                    if (SharedDevice.get(k).sn == ij_dev.sn) {
                                                                                        isShared = true;
                                                                                        name = SharedDevice.get(k).name;
                                                                                        desc = SharedDevice.get(k).desc;
                                                                                        province_id = SharedDevice.get(k).province_id;
                                                                                        town_id = SharedDevice.get(k).town_id;
                                                                                        category_id = SharedDevice.get(k).category_id;
                                                                                        break;
                                                                                    }
                                                                                }
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putInt("devtype", ij_dev.sub_type);
                                                                                bundle.putLong("devSn", ij_dev.sn);
                                                                                bundle.putString("name", name);
                                                                                bundle.putString("desc", desc);
                                                                                bundle.putInt("province_id", province_id);
                                                                                bundle.putInt("town_id", town_id);
                                                                                bundle.putInt("category_id", category_id);
                                                                                bundle.putInt("status", ij_dev.status);
                                                                                bundle.putBoolean("isShared", isShared);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                                startActivity(intent);
                                                                            } else {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else return;
                                                                    } else if (which == 2) {
                                                                        if (checkLoginType()) {
                                                                            DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            if ((SharedDevice.size() == 1 && SharedDevice.get(0).sn == dispatchServer.serialNumber) && (ij_dev.sn != dispatchServer.serialNumber)) {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                startActivity(intent);
                                                                            } else {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else return;
                                                                    } else if (which == 3) {
                                                                        if (checkLoginType()) {
                                                                            DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                            startActivity(intent);
                                                                        } else return;
                                                                    }
                                                                    dialog.dismiss();
                                                                }
                                                            }).show();
                                                }
                                            } else if (ij_dev.status == 2) {
                                                String[] items;
                                                if ((ij_dev.flag & 0x4) != 0) {
                                                    if (ij_dev.supportReboot)
                                                        items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting), getString(R.string.device_reboot_desp)};
                                                    else
                                                        items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting)};
                                                } else if (ij_dev.supportReboot)
                                                    items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_reboot_desp)};
                                                else
                                                    items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device)};
                                                new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                        .setItems(items, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                Intent intent = new Intent();
                                                                Bundle bundle = new Bundle();
                                                                bundle.putLong("sn", ij_dev.sn);
                                                                if (which == 0) {
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(DeviceActivity.this, GatewayInfoActivity.class);
                                                                    startActivity(intent);
                                                                }
                                                                if (which == 1) {
                                                                    bundle.putInt("devtype", ij_dev.sub_type);
                                                                    bundle.putString("name", ij_dev.name);
                                                                    bundle.putInt("status", ij_dev.status);
                                                                    bundle.putInt("Exflag", ij_dev.Exflag);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                    startActivity(intent);
                                                                } else if (which == 2) {
                                                                    if (checkLoginType()) {
                                                                        // Without bit 0x4, index 2 can only be reboot. With
                                                                        // bit 0x4 it is the timer.
                                                                        if ((ij_dev.flag & 0x4) == 0 && ij_dev.supportReboot) {
                                                                            StartReboot(ij_dev.sn);
                                                                        } else {
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                            intent.putExtras(bundle);
                                                                            startActivity(intent);
                                                                        }
                                                                    } else return;
                                                                } else if (which == 3) {
                                                                    if (checkLoginType()) {
                                                                        bundle.putString("name", ij_dev.name);
                                                                        bundle.putInt("moduleid", ij_dev.module_id);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                        startActivity(intent);
                                                                    } else return;
                                                                } else if (which == 4) {
                                                                    // Index 4 exists only with bit 0x4 and
                                                                    // supportReboot.
                                                                    if (checkLoginType())
                                                                        StartReboot(ij_dev.sn);
                                                                    else return;
                                                                }
                                                                dialog.dismiss();
                                                            }
                                                        }).show();
                                            } else {
                                                String[] items;
                                                if ((ij_dev.flag & 0x4) != 0)
                                                    items = new String[]{getString(R.string.edit_device), getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting)};
                                                else
                                                    items = new String[]{getString(R.string.edit_device)};
                                                new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                        .setItems(items, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (which == 0) {
                                                                    DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                    Intent intent = new Intent();
                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putInt("devtype", ij_dev.sub_type);
                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    bundle.putString("name", ij_dev.name);
                                                                    bundle.putInt("status", ij_dev.status);
                                                                    bundle.putInt("Exflag", ij_dev.Exflag);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                    startActivity(intent);
                                                                } else if (which == 1) {
                                                                    if (checkLoginType()) {
                                                                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putString("name", ij_dev.name);
                                                                        bundle.putInt("moduleid", ij_dev.module_id);
                                                                        intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                        intent.putExtras(bundle);
                                                                        startActivity(intent);
                                                                    } else return;
                                                                } else if (which == 2) {
                                                                    if (checkLoginType()) {
                                                                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putString("name", ij_dev.name);
                                                                        bundle.putInt("moduleid", ij_dev.module_id);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                        startActivity(intent);
                                                                    } else return;
                                                                }
                                                                dialog.dismiss();
                                                            }
                                                        }).show();
                                            }
                                        } else if (ij_dev.sub_type == 1) {
                                            String[] items;
                                            if (ij_dev.status == 2) {
                                                if (ij_dev.supportArea) {
                                                    if (ij_dev.supportReboot)
                                                        items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), getString(R.string.device_reboot_desp)};
                                                    else
                                                        items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                                } else {
                                                    if (ij_dev.supportReboot)
                                                        items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_reboot_desp)};
                                                    else
                                                        items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device)};
                                                }

                                            } else if (ij_dev.supportArea) {
                                                items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                            } else {
                                                items = new String[]{getString(R.string.edit_device)};
                                            }
                                            new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                    .setItems(items, new DialogInterface.OnClickListener() {
                                                        // The index meaning depends on status. With status
                                                        // 2, index 0 is info and index 1 is edit. With any
                                                        // other status, index 0 is edit and index 1 is area.
                                                        public void onClick(DialogInterface dialog, int which) {

                                                            DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                            Intent intent = new Intent();
                                                            Bundle bundle = new Bundle();
                                                            bundle.putLong("sn", ij_dev.sn);
                                                            if (which == 0) {
                                                                if (ij_dev.status == 2) {
                                                                    bundle.putInt("Exflag", ij_dev.Exflag);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(DeviceActivity.this, GatewayInfoActivity.class);
                                                                    startActivity(intent);
                                                                } else if (ij_dev.sub_type != 3 && ij_dev.sn == dispatchServer.serialNumber && ij_dev.module_id > 0) {
                                                                    bundle.putString("name", ij_dev.name);
                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                    bundle.putInt("Exflag", ij_dev.Exflag);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                    startActivity(intent);
                                                                } else {
                                                                    bundle.putInt("devtype", ij_dev.sub_type);
                                                                    bundle.putString("name", ij_dev.name);
                                                                    bundle.putInt("status", ij_dev.status);
                                                                    bundle.putInt("Exflag", ij_dev.Exflag);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                    startActivity(intent);
                                                                }
                                                            }
                                                            if (which == 1) {
                                                                if (ij_dev.status == 2) {
                                                                    if (ij_dev.sub_type != 3 && ij_dev.sn == dispatchServer.serialNumber && ij_dev.module_id > 0) {
                                                                        bundle.putString("name", ij_dev.name);
                                                                        bundle.putInt("moduleid", ij_dev.module_id);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                        startActivity(intent);
                                                                    } else {
                                                                        bundle.putInt("devtype", ij_dev.sub_type);
                                                                        bundle.putString("name", ij_dev.name);
                                                                        bundle.putInt("status", ij_dev.status);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                        startActivity(intent);
                                                                    }
                                                                } else {
                                                                    bundle.putInt("action", 4);
                                                                    bundle.putInt("obj_type", 1);
                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    bundle.putInt("area_id", ij_dev.area_id);
                                                                    intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                    intent.putExtras(bundle);
                                                                    startActivity(intent);
                                                                }
                                                            } else if (which == 2) {
                                                                // Index 2 exists only with status 2. It is area when
                                                                // supportArea is set and reboot otherwise, which
                                                                // needs supportReboot.
                                                                if (checkLoginType()) {
                                                                    if (ij_dev.supportArea) {
                                                                        bundle.putInt("action", 4);
                                                                        bundle.putInt("obj_type", 1);
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putInt("area_id", ij_dev.area_id);
                                                                        intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                        intent.putExtras(bundle);
                                                                        startActivity(intent);
                                                                    } else if (ij_dev.supportReboot) {
                                                                        StartReboot(ij_dev.sn);
                                                                    }
                                                                }
                                                            } else if (which == 3 && checkLoginType()) {
                                                                StartReboot(ij_dev.sn);
                                                            }
                                                        }
                                                    }).show();
                                        } else if (ij_dev.sub_type != 2 && ij_dev.sub_type != 3 && ij_dev.sub_type != 6
                                                && ij_dev.sub_type != 0 && ij_dev.sub_type != 9 && ij_dev.sub_type != 8) {
                                            if (ij_dev.supportArea) {
                                                new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                        .setItems(new String[]{getString(R.string.edit_device)}, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (which == 0) {
                                                                    DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                    Intent intent = new Intent();
                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    bundle.putString("name", ij_dev.name);
                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                    startActivity(intent);
                                                                } else if (which == 1 && checkLoginType()) {
                                                                    DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                    Intent intent = new Intent();
                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putInt("action", 4);
                                                                    bundle.putInt("obj_type", 1);
                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    bundle.putInt("area_id", ij_dev.area_id);
                                                                    intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                    intent.putExtras(bundle);
                                                                    startActivity(intent);
                                                                }
                                                            }
                                                        }).show();
                                            } else {
                                                new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                        .setItems(new String[]{getString(R.string.edit_device)}, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (which == 0 && checkLoginType()) {
                                                                    DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                    Intent intent = new Intent();
                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    bundle.putString("name", ij_dev.name);
                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                    startActivity(intent);
                                                                }
                                                            }
                                                        }).show();
                                            }
                                        } else {
                                            String[] items;
                                            // This host's own entry with a positive module_id
                                            // never gets a share entry, whatever SharedDevice
                                            // holds.
                                            if (ij_dev.sub_type != 3 && ij_dev.sn == dispatchServer.serialNumber && ij_dev.module_id > 0) {
                                                if (ij_dev.status == 2) {
                                                    if (ij_dev.supportReboot) {
                                                        if (ij_dev.supportArea)
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), getString(R.string.device_reboot_desp)};
                                                        else
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_reboot_desp)};
                                                    } else {
                                                        if (ij_dev.supportArea)
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                                        else
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device)};
                                                    }
                                                } else {
                                                    if (ij_dev.supportArea)
                                                        items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                                    else
                                                        items = new String[]{getString(R.string.edit_device)};
                                                }
                                            } else if (SharedDevice != null && ij_dev.status == 2) {
                                                // A share entry is shown unless SharedDevice holds
                                                // exactly one record and that record is this host.
                                                // In that case only the host itself keeps the entry,
                                                // in the next branch.
                                                if (SharedDevice.size() != 1 || SharedDevice.get(0).sn != dispatchServer.serialNumber) {
                                                    String str_share = getString(R.string.share_device);
                                                    for (k = 0; k < SharedDevice.size(); k++) {
                                                        if (SharedDevice.get(k).sn == ij_dev.sn) {
                                                            str_share = getString(R.string.modify_share_info);
                                                            break;
                                                        }
                                                    }
                                                    if (ij_dev.status == 2) {
                                                        if (ij_dev.supportReboot) {
                                                            if (ij_dev.supportArea) {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), str_share, getString(R.string.device_reboot_desp)};
                                                            } else {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), str_share, getString(R.string.device_reboot_desp)};
                                                            }
                                                        } else {
                                                            if (ij_dev.supportArea) {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), str_share};
                                                            } else {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), str_share};
                                                            }
                                                        }
                                                    } else {
                                                        if (ij_dev.supportArea) {
                                                            items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area), str_share};
                                                        } else {
                                                            items = new String[]{getString(R.string.edit_device), str_share};
                                                        }
                                                    }
                                                } else if (ij_dev.sn == dispatchServer.serialNumber) {
                                                    String str_share = getString(R.string.share_device);
                                                    for (k = 0; k < SharedDevice.size(); k++) {
                                                        if (SharedDevice.get(k).sn == ij_dev.sn) {
                                                            str_share = getString(R.string.modify_share_info);
                                                            break;
                                                        }
                                                    }
                                                    if (ij_dev.status == 2) {
                                                        if (ij_dev.supportReboot) {
                                                            if (ij_dev.supportArea) {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), str_share, getString(R.string.device_reboot_desp)};
                                                            } else {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), str_share, getString(R.string.device_reboot_desp)};
                                                            }
                                                        } else {
                                                            if (ij_dev.supportArea) {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), str_share};
                                                            } else {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), str_share};
                                                            }
                                                        }
                                                    } else {
                                                        if (ij_dev.supportArea) {
                                                            items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area), str_share};
                                                        } else {
                                                            items = new String[]{getString(R.string.edit_device), str_share};
                                                        }
                                                    }
                                                } else if (ij_dev.status == 2) {
                                                    if (ij_dev.supportReboot) {
                                                        if (ij_dev.supportArea) {
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), getString(R.string.device_reboot_desp)};
                                                        } else {
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_reboot_desp)};
                                                        }
                                                    } else if (ij_dev.supportArea) {
                                                        items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                                    } else {
                                                        items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device)};
                                                    }
                                                } else if (ij_dev.supportArea) {
                                                    items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                                } else {
                                                    items = new String[]{getString(R.string.edit_device)};
                                                }
                                            } else if (SharedDevice != null) {
                                                // A status other than 2 gets a share entry only for
                                                // a device already in SharedDevice, and then always
                                                // with the modify label.
                                                boolean isFound = false;
                                                String str_share = getString(R.string.share_device);
                                                for (k = 0; k < SharedDevice.size(); k++) {
                                                    if (SharedDevice.get(k).sn == ij_dev.sn) {
                                                        str_share = getString(R.string.modify_share_info);
                                                        isFound = true;
                                                        break;
                                                    }
                                                }
                                                if (isFound) {
                                                    if (ij_dev.status == 2) {
                                                        if (ij_dev.supportReboot) {
                                                            if (ij_dev.supportArea) {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), str_share, getString(R.string.device_reboot_desp)};
                                                            } else {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), str_share, getString(R.string.device_reboot_desp)};
                                                            }
                                                        } else if (ij_dev.supportArea) {
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), str_share};
                                                        } else {
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), str_share};
                                                        }
                                                    } else if (ij_dev.supportArea) {
                                                        items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area), str_share};
                                                    } else {
                                                        items = new String[]{getString(R.string.edit_device), str_share};
                                                    }
                                                } else if (ij_dev.status == 2) {
                                                    if (ij_dev.supportReboot) {
                                                        if (ij_dev.supportArea) {
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), getString(R.string.device_reboot_desp)};
                                                        } else {
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_reboot_desp)};
                                                        }
                                                    } else if (ij_dev.supportArea) {
                                                        items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                                    } else {
                                                        items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device)};
                                                    }
                                                } else if (ij_dev.supportArea) {
                                                    items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                                } else {
                                                    items = new String[]{getString(R.string.edit_device)};
                                                }
                                            } else {
                                                if (ij_dev.status == 2) {
                                                    if (ij_dev.supportReboot) {
                                                        if (ij_dev.supportArea) {
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), getString(R.string.device_reboot_desp)};
                                                        } else {
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_reboot_desp)};
                                                        }
                                                    } else {
                                                        if (ij_dev.supportArea) {
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                                        } else {
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device)};
                                                        }
                                                    }
                                                } else {
                                                    if (ij_dev.supportArea) {
                                                        items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                                    } else {
                                                        items = new String[]{getString(R.string.edit_device)};
                                                    }
                                                }
                                            }

                                            // The handlers below pick an action from the item
                                            // index alone. Each one uses a fixed layout chosen
                                            // only by status, supportReboot and supportArea, with
                                            // share in a fixed slot. items above also depends on
                                            // the share state. Any change to how items is built
                                            // needs the matching handler changed by hand, or a tap
                                            // runs the action of a different entry.
                                            if (ij_dev.status == 2) {
                                                if (ij_dev.supportReboot) {
                                                    if (ij_dev.supportArea)
                                                        new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                                .setItems(items, new DialogInterface.OnClickListener() {
                                                                    // Index layout handled here: 0 info, 1 edit, 2 area,
                                                                    // 3 share, 4 reboot.
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        if (which == 0) {
                                                                            // In these menus Exflag goes to GatewayInfoActivity
                                                                            // along with sn.
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, GatewayInfoActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        if (which == 1) {
                                                                            if (ij_dev.sub_type != 3 && ij_dev.sn == dispatchServer.serialNumber && ij_dev.module_id > 0) {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                                startActivity(intent);
                                                                            } else {
                                                                                bundle.putInt("devtype", ij_dev.sub_type);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("status", ij_dev.status);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else if (which == 2) {
                                                                            if (checkLoginType()) {
                                                                                bundle.putInt("action", 4);
                                                                                bundle.putInt("obj_type", 1);
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putInt("area_id", ij_dev.area_id);
                                                                                intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else if (which == 3) {
                                                                            if (checkLoginType()) {
                                                                                // The share extras in these menus also carry Exflag,
                                                                                // unlike the sub_type 3 menus.
                                                                                boolean isShared = false;
                                                                                String name = ij_dev.name, desc = "";
                                                                                int province_id = 0, town_id = 0, category_id = 0;
                                                                                for (int k = 0; k < SharedDevice.size(); k++) {
                                                                                    if (SharedDevice.get(k).sn == ij_dev.sn) {
                                                                                        isShared = true;
                                                                                        name = SharedDevice.get(k).name;
                                                                                        desc = SharedDevice.get(k).desc;
                                                                                        province_id = SharedDevice.get(k).province_id;
                                                                                        town_id = SharedDevice.get(k).town_id;
                                                                                        category_id = SharedDevice.get(k).category_id;
                                                                                        break;
                                                                                    }
                                                                                }
                                                                                bundle.putInt("devtype", ij_dev.sub_type);
                                                                                bundle.putString("name", name);
                                                                                bundle.putString("desc", desc);
                                                                                bundle.putInt("province_id", province_id);
                                                                                bundle.putInt("town_id", town_id);
                                                                                bundle.putInt("category_id", category_id);
                                                                                bundle.putInt("status", ij_dev.status);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                bundle.putBoolean("isShared", isShared);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                                startActivity(intent);
                                                                                return;
                                                                            }
                                                                        } else if (which == 4 && checkLoginType()) {
                                                                            StartReboot(ij_dev.sn);
                                                                        }
                                                                    }
                                                                }).show();
                                                    else
                                                        new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                                .setItems(items, new DialogInterface.OnClickListener() {
                                                                    // Index layout handled here: 0 info, 1 edit, 2
                                                                    // share, 3 reboot.
                                                                    public void onClick(DialogInterface dialog, int which) {

                                                                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        if (which == 0) {
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, GatewayInfoActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        if (which == 1) {
                                                                            if (checkLoginType()) {
                                                                                if (ij_dev.sub_type != 3 && ij_dev.sn == dispatchServer.serialNumber && ij_dev.module_id > 0) {
                                                                                    bundle.putString("name", ij_dev.name);
                                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                                    bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                    intent.putExtras(bundle);
                                                                                    intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                                    startActivity(intent);
                                                                                } else {
                                                                                    bundle.putInt("devtype", ij_dev.sub_type);
                                                                                    bundle.putString("name", ij_dev.name);
                                                                                    bundle.putInt("status", ij_dev.status);
                                                                                    bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                    intent.putExtras(bundle);
                                                                                    intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                                    startActivity(intent);
                                                                                }
                                                                            }
                                                                        } else if (which == 2) {
                                                                            if (checkLoginType()) {
                                                                                boolean isShared = false;
                                                                                String name = ij_dev.name, desc = "";
                                                                                int province_id = 0, town_id = 0, category_id = 0;
                                                                                for (int k = 0; k < SharedDevice.size(); k++) {
                                                                                    if (SharedDevice.get(k).sn == ij_dev.sn) {
                                                                                        isShared = true;
                                                                                        name = SharedDevice.get(k).name;
                                                                                        desc = SharedDevice.get(k).desc;
                                                                                        province_id = SharedDevice.get(k).province_id;
                                                                                        town_id = SharedDevice.get(k).town_id;
                                                                                        category_id = SharedDevice.get(k).category_id;
                                                                                        break;
                                                                                    }
                                                                                }
                                                                                bundle.putInt("devtype", ij_dev.sub_type);
                                                                                bundle.putString("name", name);
                                                                                bundle.putString("desc", desc);
                                                                                bundle.putInt("province_id", province_id);
                                                                                bundle.putInt("town_id", town_id);
                                                                                bundle.putInt("category_id", category_id);
                                                                                bundle.putInt("status", ij_dev.status);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                bundle.putBoolean("isShared", isShared);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                                startActivity(intent);
                                                                                return;
                                                                            }
                                                                        } else if (which == 3 && checkLoginType()) {
                                                                            StartReboot(ij_dev.sn);
                                                                        }
                                                                    }
                                                                }).show();
                                                } else if (ij_dev.supportArea) {
                                                    new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                            .setItems(items, new DialogInterface.OnClickListener() {
                                                                // Index layout handled here: 0 info, 1 edit, 2 area,
                                                                // 3 share.
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    if (which == 0) {
                                                                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, GatewayInfoActivity.class);
                                                                        startActivity(intent);
                                                                    }
                                                                    if (which == 1) {
                                                                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        if (ij_dev.sub_type != 3 && ij_dev.sn == dispatchServer.serialNumber && ij_dev.module_id > 0) {
                                                                            if (checkLoginType()) {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else {
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("devtype", ij_dev.sub_type);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("status", ij_dev.status);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                    } else if (which == 2) {
                                                                        if (checkLoginType()) {
                                                                            DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("action", 4);
                                                                            bundle.putInt("obj_type", 1);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putInt("area_id", ij_dev.area_id);
                                                                            intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                            intent.putExtras(bundle);
                                                                            startActivity(intent);
                                                                        }
                                                                    } else if (which == 3 && checkLoginType()) {
                                                                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        boolean isShared = false;
                                                                        String name = ij_dev.name, desc = "";
                                                                        int province_id = 0, town_id = 0, category_id = 0;
                                                                        for (int k = 0; k < SharedDevice.size(); k++) {
                                                                            if (SharedDevice.get(k).sn == ij_dev.sn) {
                                                                                isShared = true;
                                                                                name = SharedDevice.get(k).name;
                                                                                desc = SharedDevice.get(k).desc;
                                                                                province_id = SharedDevice.get(k).province_id;
                                                                                town_id = SharedDevice.get(k).town_id;
                                                                                category_id = SharedDevice.get(k).category_id;
                                                                                break;
                                                                            }
                                                                        }
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putInt("devtype", ij_dev.sub_type);
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putString("name", name);
                                                                        bundle.putString("desc", desc);
                                                                        bundle.putInt("province_id", province_id);
                                                                        bundle.putInt("town_id", town_id);
                                                                        bundle.putInt("category_id", category_id);
                                                                        bundle.putInt("status", ij_dev.status);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        bundle.putBoolean("isShared", isShared);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                        startActivity(intent);
                                                                        return;
                                                                    }
                                                                }
                                                            }).show();
                                                } else {
                                                    new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                            .setItems(items, new DialogInterface.OnClickListener() {
                                                                // Index layout handled here: 0 info, 1 edit, 2
                                                                // share.
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    if (which == 0) {
                                                                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, GatewayInfoActivity.class);
                                                                        startActivity(intent);
                                                                    }
                                                                    if (which == 1) {
                                                                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        if (ij_dev.sub_type != 3 && ij_dev.sn == dispatchServer.serialNumber && ij_dev.module_id > 0) {
                                                                            if (checkLoginType()) {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else {
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("devtype", ij_dev.sub_type);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("status", ij_dev.status);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                    } else if (which == 2 && checkLoginType()) {
                                                                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        boolean isShared = false;
                                                                        String name = ij_dev.name, desc = "";
                                                                        int province_id = 0, town_id = 0, category_id = 0;
                                                                        for (int k = 0; k < SharedDevice.size(); k++) {
                                                                            if (SharedDevice.get(k).sn == ij_dev.sn) {
                                                                                isShared = true;
                                                                                name = SharedDevice.get(k).name;
                                                                                desc = SharedDevice.get(k).desc;
                                                                                province_id = SharedDevice.get(k).province_id;
                                                                                town_id = SharedDevice.get(k).town_id;
                                                                                category_id = SharedDevice.get(k).category_id;
                                                                                break;
                                                                            }
                                                                        }
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putInt("devtype", ij_dev.sub_type);
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putString("name", name);
                                                                        bundle.putString("desc", desc);
                                                                        bundle.putInt("province_id", province_id);
                                                                        bundle.putInt("town_id", town_id);
                                                                        bundle.putInt("category_id", category_id);
                                                                        bundle.putInt("status", ij_dev.status);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        bundle.putBoolean("isShared", isShared);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                        startActivity(intent);
                                                                        return;
                                                                    }
                                                                }
                                                            }).show();
                                                }
                                            } else if (ij_dev.supportArea) {
                                                new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                        .setItems(items, new DialogInterface.OnClickListener() {
                                                            // Index layout handled here: 0 edit, 1 area, 2
                                                            // share.
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (which == 0) {
                                                                    DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                    if (ij_dev.sub_type != 3 && ij_dev.sn == dispatchServer.serialNumber && ij_dev.module_id > 0) {
                                                                        if (checkLoginType()) {
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                    } else {
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putInt("devtype", ij_dev.sub_type);
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putString("name", ij_dev.name);
                                                                        bundle.putInt("status", ij_dev.status);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                        startActivity(intent);
                                                                    }
                                                                } else if (which == 1) {
                                                                    if (checkLoginType()) {
                                                                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putInt("action", 4);
                                                                        bundle.putInt("obj_type", 1);
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putInt("area_id", ij_dev.area_id);
                                                                        intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                        intent.putExtras(bundle);
                                                                        startActivity(intent);
                                                                    }
                                                                } else if (which == 2 && checkLoginType()) {
                                                                    DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                    boolean isShared = false;
                                                                    String name = ij_dev.name, desc = "";
                                                                    int province_id = 0, town_id = 0, category_id = 0;
                                                                    for (int k = 0; k < SharedDevice.size(); k++) {
                                                                        if (SharedDevice.get(k).sn == ij_dev.sn) {
                                                                            isShared = true;
                                                                            name = SharedDevice.get(k).name;
                                                                            desc = SharedDevice.get(k).desc;
                                                                            province_id = SharedDevice.get(k).province_id;
                                                                            town_id = SharedDevice.get(k).town_id;
                                                                            category_id = SharedDevice.get(k).category_id;
                                                                            break;
                                                                        }
                                                                    }
                                                                    Intent intent = new Intent();
                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putInt("devtype", ij_dev.sub_type);
                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    bundle.putString("name", name);
                                                                    bundle.putString("desc", desc);
                                                                    bundle.putInt("province_id", province_id);
                                                                    bundle.putInt("town_id", town_id);
                                                                    bundle.putInt("category_id", category_id);
                                                                    bundle.putInt("status", ij_dev.status);
                                                                    bundle.putBoolean("isShared", isShared);
                                                                    bundle.putInt("Exflag", ij_dev.Exflag);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                    startActivity(intent);
                                                                    return;
                                                                }
                                                            }
                                                        }).show();
                                            } else {
                                                new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                        .setItems(items, new DialogInterface.OnClickListener() {
                                                            // Index layout handled here: 0 edit, 1 share.
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (which == 0) {
                                                                    DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                    if (ij_dev.sub_type != 3 && ij_dev.sn == dispatchServer.serialNumber && ij_dev.module_id > 0) {
                                                                        if (checkLoginType()) {
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                    } else {
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putInt("devtype", ij_dev.sub_type);
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putString("name", ij_dev.name);
                                                                        bundle.putInt("status", ij_dev.status);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                        startActivity(intent);
                                                                    }
                                                                } else if (which == 1 && checkLoginType()) {
                                                                    DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                    boolean isShared = false;
                                                                    String name = ij_dev.name, desc = "";
                                                                    int province_id = 0, town_id = 0, category_id = 0;
                                                                    for (int k = 0; k < SharedDevice.size(); k++) {
                                                                        if (SharedDevice.get(k).sn == ij_dev.sn) {
                                                                            isShared = true;
                                                                            name = SharedDevice.get(k).name;
                                                                            desc = SharedDevice.get(k).desc;
                                                                            province_id = SharedDevice.get(k).province_id;
                                                                            town_id = SharedDevice.get(k).town_id;
                                                                            category_id = SharedDevice.get(k).category_id;
                                                                            break;
                                                                        }
                                                                    }
                                                                    Intent intent = new Intent();
                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putInt("devtype", ij_dev.sub_type);
                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    bundle.putString("name", name);
                                                                    bundle.putString("desc", desc);
                                                                    bundle.putInt("province_id", province_id);
                                                                    bundle.putInt("town_id", town_id);
                                                                    bundle.putInt("category_id", category_id);
                                                                    bundle.putInt("status", ij_dev.status);
                                                                    bundle.putBoolean("isShared", isShared);
                                                                    bundle.putInt("Exflag", ij_dev.Exflag);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                    startActivity(intent);
                                                                    return;
                                                                }
                                                            }
                                                        }).show();
                                            }
                                        }
                                    }
                                } else {
                                    // Every row whose type is not 1 holds a RemoteAttri under dev.
                                    DsProtocol.RemoteAttri remote_dev = (DsProtocol.RemoteAttri) mDataDevice.get(position).get("dev");
                                    String str_reporter = "\u8bbe\u7f6e\u4e3a\u4e2d\u7ee7\u5668";
                                    boolean isRF = false;
                                    // dev_type 150 to 152 inclusive counts as RF. Only RF devices
                                    // get the reporter entry.
                                    if (remote_dev.dev_type >= 150 && remote_dev.dev_type <= 152) {
                                        isRF = true;
                                    }
                                    // isReporter must be a Boolean when present. The default label
                                    // is kept unless the entry holds true.
                                    if (mDataDevice.get(position).get("isReporter") != null
                                            && (Boolean) mDataDevice.get(position).get("isReporter")) {
                                        str_reporter = "\u53d6\u6d88\u4f5c\u4e3a\u4e2d\u7ee7\u5668";
                                    } else if (mDataDevice.get(position).get("isReporter") != null
                                            && !(Boolean) mDataDevice.get(position).get("isReporter")) {
                                        str_reporter = "\u8bbe\u7f6e\u4e3a\u4e2d\u7ee7\u5668";
                                    }
                                    // dev_type 136 gets no menu. Returning true consumes the long
                                    // press.
                                    if (remote_dev.dev_type == 136) {
                                        return true;
                                    }
                                    String[] items;
                                    // This listener writes SupportArea only after the menu is
                                    // built, at the end of onLongClick. A change made there shows
                                    // from the next long press on, and the field starts false.
                                    if (SupportArea) {
                                        // && binds tighter than ||, so this reads (neither
                                        // spport_ir nor hasForward) or dev_type outside 10..13.
                                        // The connect entry (device_connect_001e) therefore
                                        // appears only when spport_ir or hasForward is set and
                                        // dev_type is 10 to 13 inclusive. Example: dev_type 12
                                        // with hasForward true shows it; dev_type 14 never does,
                                        // whatever the flags.
                                        if (!spport_ir && !hasForward || remote_dev.dev_type < 10 || remote_dev.dev_type > 13) {
                                            if (isRF) {
                                                items = new String[]{getString(R.string.rename_device), getString(R.string.device_mod_area), str_reporter, getString(R.string.delete_device)};
                                            } else {
                                                items = new String[]{getString(R.string.rename_device), getString(R.string.device_mod_area), getString(R.string.delete_device)};
                                            }
                                        } else if (isRF) {
                                            items = new String[]{getString(R.string.rename_device), getString(R.string.device_mod_area), getString(R.string.device_connect_001e), str_reporter, getString(R.string.delete_device)};
                                        } else {
                                            items = new String[]{getString(R.string.rename_device), getString(R.string.device_mod_area), getString(R.string.device_connect_001e), getString(R.string.delete_device)};
                                        }
                                    } else if (!spport_ir && !hasForward || remote_dev.dev_type < 10 || remote_dev.dev_type > 13) {
                                        if (isRF) {
                                            items = new String[]{getString(R.string.rename_device), str_reporter, getString(R.string.delete_device)};
                                        } else {
                                            items = new String[]{getString(R.string.rename_device), getString(R.string.delete_device)};
                                        }
                                    } else if (isRF) {
                                        items = new String[]{getString(R.string.rename_device), getString(R.string.device_connect_001e), str_reporter, getString(R.string.delete_device)};
                                    } else {
                                        items = new String[]{getString(R.string.rename_device), getString(R.string.device_connect_001e), getString(R.string.delete_device)};
                                    }
                                    // Remote layouts with SupportArea are rename, area, then
                                    // connect if shown, reporter if RF, and delete. Without
                                    // SupportArea they are rename, then connect if shown, reporter
                                    // if RF, and delete. The handler rebuilds the same conditions
                                    // from the row and the fields at tap time to map the index
                                    // back.
                                    new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                            .setItems(items, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    DsProtocol.RemoteAttri remote_dev = (DsProtocol.RemoteAttri) mDataDevice.get(position).get("dev");
                                                    boolean is_rf = false;
                                                    // is_set_repot is true only when isReporter exists
                                                    // and holds false, which sends RFReporter down its
                                                    // set path. An absent entry leaves it false.
                                                    boolean is_set_repot = false;
                                                    if (remote_dev.dev_type >= 150 && remote_dev.dev_type <= 152) {
                                                        is_rf = true;
                                                    }
                                                    if (mDataDevice.get(position).get("isReporter") != null
                                                            && !(Boolean) mDataDevice.get(position).get("isReporter")) {
                                                        is_set_repot = true;
                                                    }
                                                    if (which == 0) {
                                                        if (checkLoginType()) {
                                                            // The title text is written into remote_dev.name
                                                            // before showChangeRemoteName runs. The rename
                                                            // therefore starts from the name shown on screen,
                                                            // and the row's stored object is changed by this
                                                            // assignment.
                                                            remote_dev.name = holder.title.getText().toString();
                                                            showChangeRemoteName(remote_dev, position);
                                                        }
                                                    } else if (which == 1) {
                                                        if (checkLoginType()) {
                                                            // Index 1 is area when SupportArea is set.
                                                            // Otherwise, in the plain menu it is the reporter
                                                            // for an RF device and delete for any other. In the
                                                            // menu with the connect entry it is connect.
                                                            if (SupportArea) {
                                                                Intent intent = new Intent();
                                                                Bundle bundle = new Bundle();
                                                                bundle.putInt("action", 4);
                                                                // obj_type 2 with local_id addresses a remote
                                                                // device. The sub-device area calls pass obj_type 1
                                                                // with sn instead.
                                                                bundle.putInt("obj_type", 2);
                                                                bundle.putInt("local_id", remote_dev.local_id);
                                                                bundle.putInt("area_id", remote_dev.area_id);
                                                                intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                intent.putExtras(bundle);
                                                                startActivity(intent);
                                                            } else if (!spport_ir && !hasForward || remote_dev.dev_type < 10 || remote_dev.dev_type > 13) {
                                                                if (is_rf) {
                                                                    RFReporter(remote_dev, is_set_repot);
                                                                } else {
                                                                    DelRemoteDevice();
                                                                }
                                                            } else {
                                                                ChangeIrRepeater();
                                                            }
                                                        }
                                                    } else if (which == 2) {
                                                        if (checkLoginType()) {
                                                            // Index 2 is checked without SupportArea first. In
                                                            // the plain menu it is the reporter for an RF device
                                                            // when SupportArea is set and delete in every other
                                                            // case. In the menu with the connect entry it opens
                                                            // the repeater change.
                                                            if (!spport_ir && !hasForward || remote_dev.dev_type < 10 || remote_dev.dev_type > 13) {
                                                                if (is_rf && SupportArea) {
                                                                    RFReporter(remote_dev, is_set_repot);
                                                                } else {
                                                                    DelRemoteDevice();
                                                                }
                                                            } else {
                                                                ChangeIrRepeater();
                                                            }
                                                        }
                                                    } else if (which == 3) {
                                                        if (checkLoginType()) {
                                                            // Index 3 is the reporter only in the area menu that
                                                            // has both the connect entry and an RF device. In
                                                            // every other layout long enough to have an index 3,
                                                            // it is delete.
                                                            if (is_rf && (spport_ir || hasForward)
                                                                    && remote_dev.dev_type >= 10 && remote_dev.dev_type <= 13
                                                                    && SupportArea) {
                                                                RFReporter(remote_dev, is_set_repot);
                                                            } else {
                                                                DelRemoteDevice();
                                                            }
                                                        }
                                                    } else if (which == 4 && checkLoginType()) {
                                                        // Index 4 exists only in the area menu with the
                                                        // connect entry and an RF device, where it is
                                                        // delete.
                                                        DelRemoteDevice();
                                                    }
                                                }

                                                // Toggles the RF reporter role. It appends a state
                                                // 17 entry to States, calls sendRFSearch with bind
                                                // action 3 to set or 4 to clear, stores the flag in
                                                // the row and redraws. Worked cases: isReporter true
                                                // gives the clear path (17 = 0, action 4, stored
                                                // false). isReporter false gives the set path (17 =
                                                // 1, action 3, stored true). isReporter absent also
                                                // takes the set path (17 = 1, action 3), but the
                                                // value stored is false, because is_set_reporter is
                                                // false then.
                                                private void RFReporter(DsProtocol.RemoteAttri remote_dev, boolean is_set_reporter) {
                                                    int bind_action;
                                                    // The clear path needs both an unset request and an
                                                    // existing isReporter entry. A row with no entry
                                                    // always goes to the set path.
                                                    if (!is_set_reporter && mDataDevice.get(position).get("isReporter") != null) {
                                                        // Each call appends another state 17 entry to States
                                                        // rather than replacing an earlier one.
                                                        remote_dev.States.add(proto.newRemoteState(17, 0));
                                                        bind_action = 4;
                                                    } else {
                                                        remote_dev.States.add(proto.newRemoteState(17, 1));
                                                        bind_action = 3;
                                                    }
                                                    sendRFSearch(bind_action, remote_dev.local_id);
                                                    // After this the row always has an isReporter entry,
                                                    // so later menus pick the reporter label from it.
                                                    mDataDevice.get(position).put("isReporter", is_set_reporter);
                                                    DeviceAdapter.notifyDataSetChanged();
                                                }

                                                // Opens DeviceIrRepeaterListActivity with the remote
                                                // device's fields, read again from position at call
                                                // time. version is always 1 and the ChangeIrRepeater
                                                // flag is always true here.
                                                private void ChangeIrRepeater() {
                                                    DsProtocol.RemoteAttri remote_dev = (DsProtocol.RemoteAttri) mDataDevice.get(position).get("dev");
                                                    Intent intent = new Intent();
                                                    Bundle bundle = new Bundle();
                                                    bundle.putInt("area_id", remote_dev.area_id);
                                                    bundle.putInt("local_id", remote_dev.local_id);
                                                    bundle.putInt("dev_type", remote_dev.dev_type);
                                                    bundle.putInt("ability", remote_dev.ability);
                                                    bundle.putInt("ir_id", remote_dev.ir_id);
                                                    bundle.putInt("factory_id", remote_dev.factory_id);
                                                    bundle.putInt("time_stamp_id", remote_dev.time_stamp_id);
                                                    bundle.putString("name", remote_dev.name);
                                                    bundle.putInt("ir_addr", remote_dev.ir_addr);
                                                    bundle.putInt("version", 1);
                                                    // module_name goes out under the key model_name. A
                                                    // null module_name is sent as an empty string so the
                                                    // extra is always a String.
                                                    if (remote_dev.module_name == null) {
                                                        bundle.putString("model_name", "");
                                                    } else {
                                                        bundle.putString("model_name", remote_dev.module_name);
                                                    }
                                                    bundle.putLong("bind_sn", remote_dev.bind_sn);
                                                    bundle.putInt("alarm_flag", remote_dev.alarm_flag);
                                                    bundle.putBoolean("ChangeIrRepeater", true);
                                                    intent.setClass(DeviceActivity.this, DeviceIrRepeaterListActivity.class);
                                                    intent.putExtras(bundle);
                                                    startActivity(intent);
                                                }

                                                // Asks for confirmation, and only the OK button
                                                // deletes. checkLoginType() is tested again here, so
                                                // the prompt never appears when it returns false.
                                                private void DelRemoteDevice() {
                                                    if (checkLoginType()) {
                                                        new AlertDialog.Builder(DeviceActivity.this)
                                                                .setTitle(R.string.prompt_latelyrecord)
                                                                .setMessage(R.string.sure_delete_device)
                                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialoginterface, int i) {
                                                                        DsProtocol.RemoteAttri remote_dev = (DsProtocol.RemoteAttri) mDataDevice.get(position).get("dev");
                                                                        // DelRemote is assigned before RemoteConfig(3, ...)
                                                                        // runs, so it already refers to this device during
                                                                        // that call.
                                                                        DelRemote = remote_dev;
                                                                        RemoteConfig(3, remote_dev);
                                                                        // A RemoteList entry matches only when both
                                                                        // time_stamp_id and local_id agree. Only the first
                                                                        // match is removed, and gcfg gets the list written
                                                                        // back only when something was removed.
                                                                        for (int j = 0; j < RemoteList.size(); j++) {
                                                                            if (remote_dev.time_stamp_id == RemoteList.get(j).time_stamp_id
                                                                                    && remote_dev.local_id == RemoteList.get(j).local_id) {
                                                                                RemoteList.remove(j);
                                                                                gcfg.put("RemoteList", RemoteList);
                                                                                break;
                                                                            }
                                                                        }
                                                                        // The row is removed from mDataDevice whether or not
                                                                        // a RemoteList entry matched. position is the one
                                                                        // captured when the listener was attached.
                                                                        mDataDevice.remove(position);
                                                                        DeviceAdapter.notifyDataSetChanged();
                                                                    }
                                                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                                    // Cancel does nothing, and the button closes the
                                                                    // dialog by itself.
                                                                    public void onClick(DialogInterface dialoginterface, int i) {
                                                                    }
                                                                }).show();
                                                    }
                                                }
                                            }).show();
                                }
                            } else return true;
                            // Only the exact string "true" sets SupportArea. Null or any other
                            // value leaves it as it was, and nothing here ever sets it back to
                            // false. The click handlers of the dialog just shown read SupportArea
                            // when tapped, after this update has run.
                            String isSupportArea = (String) gcfg.get("isSupportArea");
                            if (isSupportArea != null && isSupportArea.equals("true"))
                                SupportArea = true;

                            // Returning false reports the long press to the view as not consumed.
                            // This is also where the no-menu rows for sub_type 204, 214 and 203
                            // end.
                            return false;
                        }
                    });
        }
    }

    /**
     * Cached views for one device row. bar carries the long-press listener, and title supplies the
     * dialog title and, for remote devices, the name handed to rename.
     */
    public final class ViewHolder {
        ImageView img, img_bk;
        TextView title;
        ImageView status;
        ImageView share;
        ImageCache.BitmapRefenceObject bmObj;
        GridView rf_lamp;
        View view_device, bar;
    }

    /**
     * Grid adapter over mDataRFLamp. Each cell shows the drawable id stored under img.
     */
    private class RFLampAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mInflater;

        public RFLampAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The size is read from the field on every call, so changing or replacing mDataRFLamp
            // needs notifyDataSetChanged() on this adapter.
            return mDataRFLamp.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataRFLamp.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids do not stay with an item when the list
            // changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewRFHolder holder;
            // Cells are inflated once and then recycled, with their holder kept in the view tag.
            if (convertView == null) {
                holder = new ViewRFHolder();
                // Inflating with a null parent drops the layout_* attributes on the root element
                // of controller_light_grid.
                convertView = mInflater.inflate(R.layout.controller_light_grid, null);
                holder.img = (ImageView) convertView.findViewById(R.id.imageView_controllerlight_light);
                convertView.setTag(holder);
            } else {
                holder = (ViewRFHolder) convertView.getTag();
            }
            // A missing img entry throws NullPointerException on unboxing, and a non-Integer one
            // throws ClassCastException.
            holder.img.setImageResource((Integer) mDataRFLamp.get(position).get("img"));
            return convertView;
        }
    }

    /**
     * Cached image view for one lamp cell, stored in the cell's tag.
     */
    public final class ViewRFHolder {
        ImageView img;
    }
}
