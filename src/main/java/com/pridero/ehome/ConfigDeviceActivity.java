/*
 * Lets the user find devices on the local Wi-Fi network and send one of them the phone's current
 * Wi-Fi settings. On start it sends broadcast scan packets, and each scan reply refreshes or adds
 * an entry in the shared LanDevs list that MyListAdapter shows. Tapping a row stores that device's
 * serial and auth bytes and opens a dialog. Confirming it tries the default password first, then
 * asks for another if auth fails, while a timer thread watches for replies. A successful auth is
 * followed by config packets that carry a text configuration built from the SSID and the typed
 * password. The first reply to each stage decides the outcome, tracked by isRecvAuth and
 * isRecvConfig.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol.LanDevInfo;
import com.pridero.ehome.proto.Log;
import com.pridero.ehome.utils.WifiConnect;

import java.util.ArrayList;
import java.util.List;

public class ConfigDeviceActivity extends MyActivity {
    private ListView List;
    private MyListAdapter ListAdapter;

    private ConnectivityManager cm;
    private NetworkInfo net_info;
    private WifiConnect wifiConnect;
    private int ConnectivityType;
    private String wifi_ssid;
    private String wifi_passwd;
    private AlertDialog ConfigDevDialog;
    private AlertDialog FindConfigDevDialog;
    /**
     * Serial of the device being configured, set when a list row is tapped and sent as dest_sn in
     * the auth and config packets.
     */
    private long dest_sn;
    /**
     * Auth bytes copied from the tapped row; DeviceAuth uses them only when the device is no
     * longer in LanDevs.
     */
    private byte[] auth;
    /**
     * Latch set by the first auth reply, because each auth request goes out three times and later
     * duplicate replies must be ignored; the timer thread also reads it to choose its deadline.
     */
    private boolean isRecvAuth;
    private boolean isRecvConfig;
    /**
     * Written by handler threads and read by the timer thread's loop, hence volatile; setting it
     * to true ends the current timer without a timeout message.
     */
    private volatile boolean TimeOutStop;
    private TextView title;
    private TextView text_Config_sn;
    /**
     * Devices found by scanning; every access from the handlers is wrapped in synchronized
     * (LanDevs), and the adapter reads it for row count and content.
     */
    private List<LanDevInfo> LanDevs = new ArrayList<LanDevInfo>();

    /**
     * Message codes for TimeOutHandler; the timer thread sends ConfigTimeOut.
     */
    private final int ResendAuth = 0x111;
    private final int ConfigTimeOut = 0x222;
    /**
     * True only while the password being tried was typed by the user, so that an auth failure can
     * be reported as a wrong device password rather than just reopening the prompt.
     */
    private boolean isPasswdErr = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pagestyle_safe_contacts);
        getViews();
        wifiConnect = new WifiConnect(this);
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        LanDevs.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no active network the type becomes 0, which also equals
        // ConnectivityManager.TYPE_MOBILE; in both cases the TYPE_WIFI test below fails and the
        // no_wifi alert is shown.
        net_info = cm.getActiveNetworkInfo();
        if (net_info == null) {
            ConnectivityType = 0;
        } else {
            ConnectivityType = net_info.getType();
        }

        if (ConnectivityType == ConnectivityManager.TYPE_WIFI) {
            wifi_ssid = wifiConnect.getSSID();
            // Clearing the queue first drops packets left from an earlier session before the first
            // scan is queued and the sending thread is started.
            ScanThread.clear();
            ScanDevice();
            ScanThread.startThread();
            // Three more scans 100 ms apart on a background thread, so that a device that misses
            // one broadcast still has more chances to answer.
            new Thread() {
                public void run() {
                    for (int i = 0; i < 3; i++) {
                        try {
                            ScanDevice();
                            sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        } else {
            AlertToast.showAlert(this, getString(R.string.no_wifi));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void getViews() {
        List = (ListView) findViewById(R.id.listview_pagestyleContacts_list);
        title = (TextView) findViewById(R.id.text_pagestyleContacts_title);
        title.setText(R.string.config_camera_internet);
        List.setDivider(null);
        ListAdapter = new MyListAdapter(this);
        ((Button) findViewById(R.id.btn_pagestyleContacts_save)).setVisibility(View.GONE);
        List.setAdapter(ListAdapter);
    }

    private void ScanDevice() {
        // Packet.clone may return null, in which case nothing is sent; a build error from
        // makeSendBuffer is shown as a toast instead of being queued.
        Packet pkt = Packet.clone("CmdDeviceScan", (int) (src_sn + 2), ScanDeviceHandler, true, 3);
        if (pkt != null) {
            Bundle sData = new Bundle();
            sData.putLong("src_sn", src_sn);
            if (pkt.makeSendBuffer(sData) != 0) {
                AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), ""));
            } else {
                // Scan requests are broadcast on the local network
                pkt.setPeerip("255.255.255.255");
                ScanThread.add(pkt);
            }
        }
    }

    private MyHandler ScanDeviceHandler = new MyHandler() {
        public void handleMessage(Message m) {
            // Each reply carries one device's serial, sub type, IP, flag bits, run mode and auth
            // bytes in rData.
            if (getError(m) == 0) {
                long sn = rData.getLong("sn");
                int sub_type = rData.getInt("sub_type");
                String ip = rData.getString("ip");
                int flag = rData.getInt("flag", 0);
                int mode = rData.getInt("mode", 0);
                byte[] auth = rData.getByteArray("auth");

                // One pass both refreshes the replying device and collects stale ones; the
                // replying device gets last_alive_time = cur_time before the age test, so it is
                // never removed in the same pass.
                synchronized (LanDevs) {
                    boolean isFound = false;
                    LanDevInfo LanDev;
                    long cur_time = System.currentTimeMillis();

                    // Stale entries are gathered first and removed afterwards so that the index
                    // loop over LanDevs is not disturbed by removals.
                    List<LanDevInfo> rmids = new ArrayList<LanDevInfo>();

                    for (int i = 0; i < LanDevs.size(); i++) {
                        LanDev = LanDevs.get(i);

                        // A known serial is updated in place whatever its sub type; for example
                        // flag 0x21 has bit 0x20 set, so is_config becomes false.
                        if (sn == LanDev.dev_sn) {
                            isFound = true;
                            LanDev.dev_type = sub_type;
                            LanDev.ip = ip;
                            LanDev.dev_run_mode = mode;
                            LanDev.last_alive_time = cur_time;
                            // Bit 0x20 set means the device is not configured yet
                            LanDev.is_config = (flag & 0x20) == 0;
                            LanDev.auth = auth;
                        }

                        // Drop devices that have not answered for 9 seconds
                        if ((cur_time - LanDev.last_alive_time) > 9000) {
                            rmids.add(LanDev);
                        }
                    }

                    // Stale devices are only pruned when some reply arrives; if no device answers,
                    // the list keeps its old entries.
                    for (int i = 0; i < rmids.size(); i++) {
                        Log.e("remove sn = " + rmids.get(i).dev_sn);
                        LanDevs.remove(rmids.get(i));
                    }
                    // Only sub type 3 devices are added as new entries; replies from unknown
                    // serials of other sub types only trigger pruning.
                    if (sub_type == 3 && !isFound) {
                        LanDev = proto.new_LanDevInfo();
                        LanDev.dev_sn = sn;
                        LanDev.dev_type = sub_type;
                        LanDev.ip = ip;
                        LanDev.dev_run_mode = mode;
                        LanDev.last_alive_time = cur_time;
                        LanDev.is_config = (flag & 0x20) == 0;
                        LanDev.auth = auth;
                        LanDevs.add(LanDev);
                    }

                    // Called for every successful reply, even when nothing changed, so the rows
                    // always show the latest IP, state and mode.
                    ListAdapter.notifyDataSetChanged();
                }
            } else {
                AlertToast.showAlert(ConfigDeviceActivity.this,
                        getErrStr(errNo, getString(R.string.loginfail)));
            }
        }
    };

    /**
     * Builds one auth request for dest_sn with the given password, taking the auth bytes from the
     * current LanDevs entry when it exists, since scan replies may have replaced them since the
     * tap.
     */
    private void DeviceAuth(String pwd) {
        Packet pkt = Packet.clone("CmdCfgptAuth", (int) (src_sn + 0), DeviceAuthHandler);
        if (pkt != null) {
            LanDevInfo LanDev = null;
            // Only the lookup is locked; the packet is built and queued outside the lock.
            synchronized (LanDevs) {
                for (int i = 0; i < LanDevs.size(); i++) {
                    if (LanDevs.get(i).dev_sn == dest_sn) {
                        LanDev = LanDevs.get(i);
                        break;
                    }
                }
            }
            Bundle sData = new Bundle();
            sData.putLong("src_sn", src_sn);
            sData.putString("pwd", pwd);

            // Fallback to the bytes captured at tap time covers a device pruned from LanDevs
            // between the tap and this call.
            if (LanDev != null)
                sData.putByteArray("auth", LanDev.auth);
            else
                sData.putByteArray("auth", auth);
            sData.putLong("dest_sn", dest_sn);
            if (pkt.makeSendBuffer(sData) != 0) {
                AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), ""));
                return;
            }

            ScanThread.add(pkt);
        }
    }

    private MyHandler DeviceAuthHandler = new MyHandler() {
        public void handleMessage(Message m) {
            if (getError(m) != 0) {
                AlertToast.showAlert(ConfigDeviceActivity.this,
                        getErrStr(errNo, getString(R.string.loginfail)));
            } else {
                int result = rData.getInt("result", 0);
                Log.e("result = " + result);
                if (result != 0) {
                    // A nonzero result means the password was rejected; only the first reply of
                    // the three requests is acted on.
                    if (isRecvAuth == false) {
                        Log.e("认证失败");
                        isRecvAuth = true;
                        // Stops the timer loop so it sends no ConfigTimeOut for this attempt, then
                        // restarts scanning so the list keeps updating.
                        TimeOutStop = true;

                        ScanThread.clear();
                        ScanDevice();

                        if (ConfigDevDialog != null && ConfigDevDialog.isShowing()) {
                            ConfigDevDialog.dismiss();
                        }

                        // The message is shown only after a user-typed password failed; a failure
                        // of the default password goes straight to the prompt.
                        if (isPasswdErr) {
                            AlertToast.showAlert(ConfigDeviceActivity.this,
                                    getString(R.string.device_pwd_err));
                        }

                        // Each failure opens a new password dialog, and confirming it restarts the
                        // timer and the auth sequence.
                        showInputPwdDialog(null);
                    }
                } else {
                    // Zero means the device accepted the password; the scan restarts and
                    // isPasswdErr is cleared before configuration begins.
                    if (isRecvAuth == false) {
                        Log.e("认证成功");
                        isRecvAuth = true;

                        ScanThread.clear();
                        isPasswdErr = false;
                        ScanDevice();

                        // Waits one second after auth, then sends the config request three times
                        // 100 ms apart; isRecvConfig is reset here so the first config reply is
                        // acted on.
                        new Thread() {
                            public void run() {
                                isRecvConfig = false;
                                try {
                                    sleep(1000);
                                    for (int i = 0; i < 3; i++) {
                                        DeviceSetConfig();
                                        sleep(100);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }
                }
            }
        }
    };

    /**
     * Builds the text configuration pushed to the device; for ssid Home and an empty pwd the
     * ap_client block ends with " ssid1 Home", " no password", " no password1", while pwd abc
     * gives " password1 abc" as the last line instead.
     */
    private String getConfigFile(String ssid, String pwd) {
        String password = "no password1";
        if (pwd.length() > 0) {
            password = "password1 " + pwd;
        }
        StringBuffer sb = new StringBuffer();
        // The output always contains the misc, wan, wifi and ap_client blocks in this order, each
        // opened by a "!" line, and ends with "end".
        sb.append("!\n" + "misc\n" + " mode independence\n" + "!\n" + "wan\n"
                + " router_mode\n"
                + " type_line 2\n"
                + " type dhcp\n" + "!\n" + "wifi\n" + " enable\n" + " wifi mode 1\n" + "!\n"
                + "ap_client\n" + " ssid1 " + ssid + "\n"
                + " no password\n" + " " + password + "\n" + "!\n" + "end"
                );
        return sb.toString();
    }

    /**
     * Sends the configuration built from wifi_ssid and wifi_passwd, which the connect dialog set,
     * to the device at dest_sn.
     */
    private void DeviceSetConfig() {
        Packet pkt = Packet.clone("CmdCfgptSetConfig", (int) (src_sn + 0),
                DeviceSetConfigHandler);
        if (pkt != null) {
            Bundle sData = new Bundle();
            sData.putLong("src_sn", src_sn);
            sData.putInt("req_id", 0);

            sData.putString("data", getConfigFile(wifi_ssid, wifi_passwd));
            sData.putString("pwd", "123456");
            sData.putLong("dest_sn", dest_sn);
            if (pkt.makeSendBuffer(sData) != 0) {
                AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), ""));
            } else {
                ScanThread.add(pkt);
            }
        }
    }

    private MyHandler DeviceSetConfigHandler = new MyHandler() {
        public void handleMessage(Message m) {
            if (getError(m) != 0) {
                AlertToast.showAlert(ConfigDeviceActivity.this,
                        getErrStr(errNo, getString(R.string.loginfail)));
            } else {
                int result = rData.getInt("result", 0);
                long sn = rData.getLong("sn");
                Log.e("result = " + result);
                if (result != 0) {
                    // Nonzero result: configuration was refused; the timer is stopped, scanning
                    // restarts, and the device whose serial is in the reply is removed from the
                    // list.
                    if (isRecvConfig == false) {
                        isRecvConfig = true;
                        TimeOutStop = true;

                        ScanThread.clear();
                        ScanDevice();

                        if (ConfigDevDialog != null && ConfigDevDialog.isShowing()) {
                            ConfigDevDialog.dismiss();
                        }
                        AlertToast.showAlert(ConfigDeviceActivity.this,
                                getString(R.string.configure_faild));

                        // Removing by index and breaking at once avoids skipping elements after
                        // the removal.
                        synchronized (LanDevs) {
                            for (int i = 0; i < LanDevs.size(); i++) {
                                LanDevInfo LanDev = LanDevs.get(i);
                                if (LanDev.dev_sn == sn) {
                                    LanDevs.remove(i);
                                    break;
                                }
                            }
                        }
                        ListAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Zero result: configuration accepted; the queue is cleared and the activity
                    // closes, so no new scan is queued.
                    if (isRecvConfig == false) {
                        isRecvConfig = true;
                        TimeOutStop = true;

                        ScanThread.clear();

                        if (ConfigDevDialog != null && ConfigDevDialog.isShowing()) {
                            ConfigDevDialog.dismiss();
                        }
                        AlertToast.showAlert(ConfigDeviceActivity.this,
                                getString(R.string.configure_completed));
                        finish();
                    }
                }

            }
        }
    };

    /**
     * Creates the non-cancelable progress dialog once and reuses it; every outcome path dismisses
     * it if it is showing.
     */
    private void ShowConfigDevDialog() {
        if (ConfigDevDialog == null) {
            AlertDialog.Builder Builder1 = new AlertDialog.Builder(this);
            Builder1.setTitle(R.string.configuring);
            Builder1.setMessage(R.string.info_configuring);
            Builder1.setCancelable(false);
            ConfigDevDialog = Builder1.create();
        }

        if (!ConfigDevDialog.isShowing()) {
            ConfigDevDialog.show();
        }
    }

    /**
     * Builds the connect dialog on the first call only, so edt_pwd and the button listeners belong
     * to that first layout; later calls only update the serial text and show the dialog again.
     */
    private void ShowConfigDevDialog(long sn) {
        if (FindConfigDevDialog == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_find_unconfig_dev, null);
            text_Config_sn = (TextView) layout
                    .findViewById(R.id.TextView_dialog_find_unconfig_dev_sn);

            final EditText edt_pwd = (EditText) layout
                    .findViewById(R.id.EditText_dialog_find_unconfig_dev_config_set_pwd);
            TextView Readme = (TextView) layout
                    .findViewById(R.id.TextView_dialog_find_unconfig_dev_readme);

            Readme.setVisibility(View.GONE);

            AlertDialog.Builder Builder1 = new AlertDialog.Builder(this);
            Builder1.setTitle(R.string.wireless_configuration);
            Builder1.setView(layout);
            Builder1.setCancelable(false);
            Builder1.setPositiveButton(getString(R.string.configure_now),
                    new DialogInterface.OnClickListener() {
                        // The SSID is read from the phone's current Wi-Fi connection, and the
                        // typed text becomes the Wi-Fi password placed in the device
                        // configuration, not the device password.
                        public void onClick(final DialogInterface dialog, int which) {
                            WifiConnect wifiConnect = new WifiConnect(context);
                            wifiConnect.openWifi();
                            wifi_ssid = wifiConnect.getSSID();
                            wifi_passwd = edt_pwd.getText().toString();
                            ShowConfigDevDialog();
                            // Both flags are reset before the thread starts, so the timer and the
                            // auth handler start from a fresh attempt using the default password.
                            isRecvAuth = false;
                            isPasswdErr = false;
                            new Thread() {
                                public void run() {
                                    try {
                                        startConfigTimer();

                                        // First try the device's default password
                                        for (int i = 0; i < 3; i++) {
                                            ConfigDeviceActivity.this.DeviceAuth("123456");
                                            sleep(100);
                                        }

                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                        }
                    }
                    )
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    if (FindConfigDevDialog != null
                                            && FindConfigDevDialog.isShowing()) {
                                        FindConfigDevDialog.dismiss();
                                    }
                                }
                            }
                    );

            FindConfigDevDialog = Builder1.create();
        }
        // Runs on every call, so the reused dialog always shows the serial of the row just tapped.
        text_Config_sn.setText(proto.formatSn(sn));

        if (!FindConfigDevDialog.isShowing()) {
            FindConfigDevDialog.show();
        }
    }

    /**
     * Polls every 500 ms on its own thread: before any auth reply it allows 10 s from its start,
     * and once isRecvAuth is true it allows 5 s from the same start. For example, an auth reply at
     * 6 s makes the next poll send ConfigTimeOut at once, while a config reply before that sets
     * TimeOutStop and ends the loop quietly.
     */
    private void startConfigTimer() {
        new Thread() {
            public void run() {
                try {
                    long start = System.currentTimeMillis();
                    long end = System.currentTimeMillis();
                    // Reset inside the thread, so a TimeOutStop set before this line runs is
                    // overwritten and the loop starts anyway.
                    TimeOutStop = false;
                    while (!TimeOutStop) {
                        end = System.currentTimeMillis();
                        // A timeout is posted at most once per timer, since the loop breaks right
                        // after sending it.
                        if (isRecvAuth) {
                            if (end - start > 5000) {
                                TimeOutHandler.sendEmptyMessage(ConfigTimeOut);
                                break;
                            }

                        } else if (end - start > 10000) {
                            Log.e("ConfigTimeOut");
                            TimeOutHandler.sendEmptyMessage(ConfigTimeOut);
                            break;
                        }

                        sleep(500);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Created on the thread that builds the activity, so messages posted from the timer thread are
     * handled there, where dialogs and toasts can be used.
     */
    private Handler TimeOutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ResendAuth) {
                new Thread() {
                    public void run() {
                        try {
                            isRecvAuth = false;
                            for (int i = 0; i < 3; i++) {
                                ConfigDeviceActivity.this.DeviceAuth("123456");
                                sleep(100);
                            }

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else if (msg.what == ConfigTimeOut) {
                // On timeout an auth reply counts as done: if auth was accepted but no config
                // reply came within the window, the activity still reports completion and
                // finishes; with no auth reply at all it only reports a timeout.
                if (ConfigDevDialog != null && ConfigDevDialog.isShowing()) {
                    ConfigDevDialog.dismiss();
                }

                if (isRecvAuth) {
                    AlertToast.showAlert(ConfigDeviceActivity.this,
                            getString(R.string.configure_completed));
                    finish();
                } else {
                    AlertToast.showAlert(ConfigDeviceActivity.this,
                            getString(R.string.configure_timeout));
                }
            }
        }
    };

    /**
     * Prompts for the device password after the default one fails; each call inflates a new layout
     * and dialog.
     */
    private void showInputPwdDialog(View v) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.changenick, null);
        TextView text = (TextView) layout.findViewById(R.id.text_device_chgnick);
        final EditText edt_nickname = (EditText) layout.findViewById(R.id.edt_device_nickname);
        text.setText(getString(R.string.default_device_pwd_error));
        edt_nickname.setHint(getString(R.string.login_input_pwd));
        edt_nickname.setSingleLine();
        edt_nickname.setSelection(edt_nickname.getText().length());

        AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
        dbuilder.setView(layout);
        dbuilder.setCancelable(false);
        dbuilder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int whichButton) {
                        // An empty entry closes this dialog and opens a fresh one, so the user
                        // stays in the prompt until a password is entered or Cancel is pressed.
                        if (edt_nickname.getText().toString().length() <= 0) {
                            AlertToast.showAlert(ConfigDeviceActivity.this,
                                    getString(R.string.login_input_pwd));
                            dialog.dismiss();
                            showInputPwdDialog(null);
                        } else {
                            ShowConfigDevDialog();
                            isRecvAuth = false;
                            // Marks this attempt as user-typed so that another rejection shows the
                            // wrong-password message before the prompt reopens.
                            isPasswdErr = true;

                            new Thread() {
                                public void run() {
                                    try {
                                        startConfigTimer();

                                        for (int i = 0; i < 3; i++) {
                                            ConfigDeviceActivity.this.DeviceAuth(edt_nickname
                                                    .getText().toString());
                                            sleep(100);
                                        }

                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                            dialog.dismiss();
                        }
                    }
                }
                ).setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int whichButton) {
                            }
                        }
                );

        dbuilder.show();
    }

    /**
     * Shows one row per entry in LanDevs, reading the list directly, so it changes whenever the
     * handlers call notifyDataSetChanged.
     */
    public class MyListAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mInflater;

        public MyListAdapter(Context context) {
            super();
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return LanDevs.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Recycled rows keep their Holder in the view tag, so the findViewById lookups happen only
         * when a row view is first inflated.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                holder = new Holder();
                convertView = mInflater.inflate(R.layout.liststyle_user_device, null);
                holder.check = (ImageView) convertView
                        .findViewById(R.id.liststyle_public_img_arrow);
                holder.text_title = (TextView) convertView
                        .findViewById(R.id.liststyle_user_device_title);
                holder.text_desp = (TextView) convertView
                        .findViewById(R.id.liststyle_user_device_desc);
                holder.img = (ImageView) convertView
                        .findViewById(R.id.liststyle_user_device_title_img);
                holder.device_bar = convertView
                        .findViewById(R.id.RelativeLayout_liststyle_user_device);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // The description line joins IP, configured state and run mode text, separated by two
            // spaces.
            LanDevInfo LanDev = LanDevs.get(position);
            holder.text_title.setText(proto.formatSn(LanDev.dev_sn));
            holder.check.setVisibility(View.GONE);
            holder.img.setImageResource(R.drawable.public_list_ij003);
            holder.text_desp.setVisibility(View.VISIBLE);
            holder.text_desp.setText(LanDev.ip
                    + "  "
                    + (LanDev.is_config ? getString(R.string.configured)
                            : getString(R.string.not_configured)) + "  "
                    + getMode(LanDev.dev_run_mode));

            // The listener is set again on every bind because a recycled view may have shown a
            // different position.
            addClickListener(holder, position);
            return convertView;
        }

        /**
         * The row's position is captured, and the entry is read from LanDevs when the click
         * happens rather than when the row was drawn.
         */
        private void addClickListener(Holder holder, final int position) {
            holder.device_bar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the tapped device's auth bytes and serial in the activity fields
                    // that DeviceAuth and DeviceSetConfig read.
                    LanDevInfo LanDev = LanDevs.get(position);
                    auth = LanDev.auth;
                    dest_sn = LanDev.dev_sn;
                    ShowConfigDevDialog(dest_sn);
                }
            });
        }
    }

    /**
     * Maps run modes 0, 1 and 2 to text; any other value gives an empty string, so the row ends
     * with the separator and no mode.
     */
    private String getMode(int mode) {
        String ret = "";
        switch (mode) {
            case 0:
                ret = getString(R.string.slave_mode);
                break;
            case 1:
                ret = getString(R.string.master_mode);
                break;
            case 2:
                ret = getString(R.string.independent_mode);
                break;
        }
        return ret;
    }

    /**
     * Caches the row's child views for reuse by getView.
     */
    public class Holder {
        ImageView check;
        TextView text_title;
        TextView text_desp;
        ImageView img;
        View device_bar;
    }
}
