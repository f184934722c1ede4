/*
 * Guides the phone through configuring a camera over Wi-Fi: it joins the camera's open network,
 * finds the camera by broadcast scan, logs in with a device password and pushes the home network
 * settings, then rejoins the home network and waits until the camera answers a scan there. Each
 * stage runs on a worker thread (a polling thread or an anonymous retry loop) that posts to a
 * stage-specific Handler, and that handler starts the next stage. The stages share state through
 * activity fields: stop flags, ConnectCount, the camera's sn/ip/auth token and the home SSID,
 * password and cipher.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.Log;
import com.pridero.ehome.utils.WifiConnect;

import java.util.List;

/**
 * One activity instance drives a single configuration attempt at a time. Progress runs 0–25 while
 * joining the camera, 35 once it is found, 50 after authentication, 50–75 while rejoining home
 * Wi-Fi and 75–100 while waiting for the camera to appear there.
 */
public class ConfigDeviceByWifiActivity extends MyActivity
{
    /**
     * Message codes shared by every progress handler; each worker thread posts one of these three
     * values.
     */
    private final int WifiConnectSuccess = 1;
    private final int WifiConnecting = 2;
    private final int WifiConnectTimeOut = 3;
    private AlertDialog SetPwdDialog, ConfigDevDialog;
    private WifiConnect wifiConnect;
    private TextView text_Progress_percentage, text_Progress_fraction, text_config;
    private ProgressBar Progress;
    /**
     * Seconds elapsed in the current polling thread. It is written by WifiConnectThread or
     * FindDeviceThread and read by the handlers to compute progress, so its value is the one
     * current when a message is handled, not when it was posted.
     */
    private int ConnectCount;

    /**
     * Receives the result of each addNetwork call.
     */
    private int wifi_configID;
    
    /**
     * Token taken from the camera's scan reply and sent with each authentication request. It is
     * reset to null whenever a new camera is selected.
     */
    private byte[] auth = null;
    /**
     * Serial number and IP of the camera that answered the first scan; auth and set-config packets
     * go to this SN and IP.
     */
    private long dest_sn;
    /**
     * Home network SSID, password and cipher captured before leaving it, so the phone can rejoin
     * it after configuring or after any failure.
     */
    private String dest_ip, wifi_ssid, wifi_passwd;
    private WifiConnect.WifiCipherType wifi_CipherType;

    private ScanResult wifiResult;
    private List<ScanResult> mWifiList;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_device);

        wifiConnect = new WifiConnect(this);
        wifiConnect.openWifi();
        isRecvScan = false;
        ScanThread.clear();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
    
    /**
     * Raises every loop's stop flag so the worker threads end on their next check. It also sets
     * destroyed so handlers drop any message that arrives later.
     */
    @Override
    public void onDestroy()
    {
       destroyed = true;
       stop = true;
       ScanStop = true;
       AuthStop = true;
       ScanThread.stopThread();
       super.onDestroy();
    }

    @Override
    public void onClickBk(View v)
    {
        finish();
    }
    
    /**
     * Rejects the start unless Wi-Fi is enabled. Otherwise it records the SSID the phone is on now
     * and that network's cipher type; both are needed later to rejoin home Wi-Fi.
     */
    public void onClickStart(View v)
    {
        int state = wifiConnect.checkState();
        if (state != WifiManager.WIFI_STATE_ENABLED)
        {
            AlertToast.showAlert(ConfigDeviceByWifiActivity.this, getString(R.string.sure_confirm_connected_home_wifi));
        }
        else
        {
            wifi_ssid = wifiConnect.getSSID();
            wifi_CipherType = wifiConnect.getCapabilities(wifi_ssid);
            ShowSetPwdDialog();
        }
    }

    /**
     * Loop flag shared by WifiConnectThread and FindDeviceThread. Each thread clears it when it
     * starts. ScanDeviceHandler sets it when the camera is seen on the home network, and onDestroy
     * sets it when the activity ends.
     */
    boolean stop = true;
    private boolean destroyed;

    /**
     * Polls once per second until the phone's current network reports status 0, then posts
     * success. It gives up after 60 polls.
     */
    private class WifiConnectThread extends Thread
    {
        private Handler mHandler;

        public void setHandler(Handler handler)
        {
            mHandler = handler;
        }

        @Override
        public void run()
        {
            // Both fields are reset here because they are shared with FindDeviceThread and may
            // hold values from an earlier stage.
            stop = false;
            ConnectCount = 0;
            try
            {
                Log.e("wifiConnect.getSSID() = " + wifiConnect.getSSID());
                // If stop is raised from outside, the loop also exits into the success post.
                // Handlers ignore that post once destroyed is set.
                while (!stop && (0 != wifiConnect.getStatus(wifiConnect.getSSID())))
                {
                    // Example: after 60 one-second polls without status 0, this posts the timeout
                    // and returns, with no success message.
                    if (ConnectCount >= 60)
                    {
                        if (mHandler != null)
                        {
                            mHandler.sendEmptyMessage(WifiConnectTimeOut);
                        }
                        return;
                    }

                    ConnectCount++;
                    if (mHandler != null)
                    {
                        mHandler.sendEmptyMessage(WifiConnecting);
                    }
                    sleep(1000);
                }

                if (mHandler != null)
                {
                    mHandler.sendEmptyMessage(WifiConnectSuccess);
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the stage where the phone joins the camera's own network.
     */
    private Handler WifiConnectHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            if (destroyed) return;
            if (msg.what == WifiConnectSuccess)
            {
                // Joined the camera's network: progress 25, then start the broadcast scan loop.
                setConfigProgress(25);
                // 当连接上指定wifi后的动作
                System.out.println(getString(R.string.successful_connection));
                text_config.setText(getString(R.string.configuring_camera));
                // The send thread must be running before scan packets are queued. isRecvScan and
                // ScanStop are reset first so the first reply is accepted and the loop runs.
                ScanThread.startThread();
                isRecvScan = false;
                ScanStop = false;
                // Sends three scan broadcasts per second until ScanDeviceHandler sets ScanStop.
                // After 15 rounds (45 packets) it reports a timeout through AuthDeviceHandler.
                new Thread()
                {                  
                    public void run()
                    {
                        try
                        {
                            int cnt = 0;
                            while (!ScanStop)
                            {
                                if (cnt >= 15)
                                {
                                    AuthDeviceHandler.sendEmptyMessage(WifiConnectTimeOut);
                                    return;
                                }
                                ScanDevice();
                                ScanDevice();
                                ScanDevice();
                                cnt++;
                                sleep(1000);
                            }                          
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
            else if (msg.what == WifiConnecting)
            {
                // Maps 0–60 seconds onto 0–25 percent with integer division; for example 30
                // seconds gives 30*25/60 = 12.
                setConfigProgress((ConnectCount * 25) / 60);
                System.out.println("连接中... " + ConnectCount);
            }
            else if (msg.what == WifiConnectTimeOut)
            {
                // 1分钟连接未上，提示退出连接
                setConfigProgress(100);
                if (ConfigDevDialog != null && ConfigDevDialog.isShowing())
                {
                    ConfigDevDialog.dismiss();
                }
                // On timeout the home network is added back from the saved SSID, password and
                // cipher.
                AlertToast.showAlert(ConfigDeviceByWifiActivity.this,
                        getString(R.string.connect_camera_timeout));
                // 连接回WIFI
                wifi_configID = wifiConnect.addNetwork(wifiConnect.CreateWifiInfo(wifi_ssid, wifi_passwd, wifi_CipherType));
            }
        }

    };
    
    /**
     * Handles the stage where the phone rejoins the home network after the camera has been
     * configured.
     */
    private Handler WifiConnectBackHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            if (destroyed) return;
            if (msg.what == WifiConnectSuccess)
            {
                // Back on home Wi-Fi: isFindDev switches ScanDeviceHandler into matching mode
                // before FindDeviceThread starts sending scans.
                setConfigProgress(75);
                System.out.println(getString(R.string.successful_connection));             
                isFindDev = true;
                ScanThread.startThread();

                FindDeviceThread FindDecice = new FindDeviceThread();
                FindDecice.setHandler(FindDeviceHandler);
                FindDecice.start();
                text_config.setText(getString(R.string.detecting_camera_access));
            }

            else if (msg.what == WifiConnecting)
            {
                // Once the find stage has begun, late connecting messages no longer move the bar
                // back into the 50–75 range.
                if(!isFindDev)
                {
                    // Offset by 50; for example 30 seconds gives 30*25/60 + 50 = 62.
                    setConfigProgress((ConnectCount * 25) / 60 + 50);
                }
                System.out.println("连接回 " + wifi_ssid + " ... " + ConnectCount);
            }

            else if (msg.what == WifiConnectTimeOut)
            {
                // 1分钟连接未上，提示退出连接
                setConfigProgress(100);
                if (ConfigDevDialog != null && ConfigDevDialog.isShowing())
                {
                    ConfigDevDialog.dismiss();
                }
                AlertToast.showAlert(ConfigDeviceByWifiActivity.this,
                        getString(R.string.connect_wifi_timeout));
                System.out.println("连接超时");
                // 连接回WIFI
                wifi_configID = wifiConnect.addNetwork(wifiConnect.CreateWifiInfo(wifi_ssid, wifi_passwd, wifi_CipherType));
            }
        }

    };
    
    private boolean isFindDev;
    /**
     * Handles the final stage, waiting for the configured camera to answer a scan on the home
     * network. Success ends the activity.
     */
    private Handler FindDeviceHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            if (destroyed) return;
            if (msg.what == WifiConnectSuccess)
            {
                // Success is posted only when ScanDeviceHandler matched dest_sn and raised stop.
                setConfigProgress(100);
                if (ConfigDevDialog != null && ConfigDevDialog.isShowing())
                {
                    ConfigDevDialog.dismiss();
                }
                AlertToast.showAlert(ConfigDeviceByWifiActivity.this,
                        getString(R.string.config_camera_successful));
                finish();
            }

            else if (msg.what == WifiConnecting)
            {
                // Each one-second tick also sends one scan broadcast. At 60 seconds the bar
                // reaches 60*25/60 + 75 = 100.
                setConfigProgress((ConnectCount * 25) / 60 + 75);
                ScanDevice();
                System.out.println("配置中... " + ConnectCount);
            }

            else if (msg.what == WifiConnectTimeOut)
            {
                // 1分钟未找到主机，提示退出连接
                setConfigProgress(100);
                if (ConfigDevDialog != null && ConfigDevDialog.isShowing())
                {
                    ConfigDevDialog.dismiss();
                }
                AlertToast.showAlert(ConfigDeviceByWifiActivity.this,
                        getString(R.string.scan_camera_timeout));

                System.out.println("连接超时");
            }
        }

    };

    /**
     * Ticks once per second and posts WifiConnecting each time, so its handler can rescan. It only
     * leaves the loop with success when stop is raised from outside, and it times out after 60
     * ticks.
     */
    private class FindDeviceThread extends Thread
    {
        private Handler mHandler;

        public void setHandler(Handler handler)
        {
            mHandler = handler;
        }

        @Override
        public void run()
        {
            stop = false;
            ConnectCount = 0;
            try
            {
                Log.e("wifiConnect.getSSID() = " + wifiConnect.getSSID());
                while (!stop)
                {
                    if (ConnectCount >= 60)
                    {
                        if (mHandler != null)
                        {
                            mHandler.sendEmptyMessage(WifiConnectTimeOut);
                        }
                        return;
                    }

                    ConnectCount++;
                    if (mHandler != null)
                    {
                        mHandler.sendEmptyMessage(WifiConnecting);
                    }
                    sleep(1000);
                }

                if (mHandler != null)
                {
                    mHandler.sendEmptyMessage(WifiConnectSuccess);
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues one broadcast scan request carrying src_sn. Replies go to ScanDeviceHandler. If
     * building the buffer fails, the packet's error is shown and nothing is queued.
     */
    private void ScanDevice()
    {
        Packet pkt = Packet.clone("CmdDeviceScan", (int) (src_sn + 2),
                ScanDeviceHandler);
        if (pkt != null)
        {
            Bundle sData = new Bundle();
            sData.putLong("src_sn", src_sn);
            if (pkt.makeSendBuffer(sData) == 0)
            {
                pkt.setPeerip("255.255.255.255");
                ScanThread.add(pkt);
            }
            else
                AlertToast.showAlert(this,
                        getErrStr(pkt.getErrNo(), ""));
        }
    }

    /**
     * Queues one authentication request to the camera's IP. It carries the password, the token
     * from the scan and the camera's SN; replies go to DeviceAuthHandler.
     */
    private void DeviceAuth(String pwd)
    {
        Packet pkt = Packet.clone("CmdCfgptAuth", (int) (src_sn + 0),
                DeviceAuthHandler);
        if (pkt != null)
        {
            Bundle sData = new Bundle();
            sData.putLong("src_sn", src_sn);
            // *摄像机设备的认证密码
            sData.putString("pwd", pwd);

            // *通过设备搜索得到的加密鉴权字串，AuthenticationToken,
            sData.putByteArray("auth", auth);
            // *设备的SN
            sData.putLong("dest_sn", dest_sn);

            if (pkt.makeSendBuffer(sData) == 0)
            {
                pkt.setPeerip(dest_ip);
                ScanThread.add(pkt);
            }
            else
                AlertToast.showAlert(this,
                        getErrStr(pkt.getErrNo(), ""));
        }
    }

    /**
     * Queues the network settings for the camera. It carries the req_id from the successful
     * authentication and the text from getConfigFile. Replies are routed to ScanDeviceHandler,
     * where in this stage only the trailing token refresh can apply.
     */
    private void DeviceSetConfig()
    {
        Packet pkt = Packet.clone("CmdCfgptSetConfig", (int) (src_sn + 0),
                ScanDeviceHandler);
        if (pkt != null)
        {
            sData = new Bundle();
            sData.putLong("src_sn", src_sn);
            // *设备认证返回的TransactionNumber
            sData.putInt("req_id", req_id);
            sData.putString("data", getConfigFile(wifi_ssid, wifi_passwd));
            sData.putString("pwd", "123456");
            // *设备的SN
            sData.putLong("dest_sn", dest_sn);

            if (pkt.makeSendBuffer(sData) == 0)
            {
                pkt.setPeerip(dest_ip);
                ScanThread.add(pkt);
            }
            else
                AlertToast.showAlert(this,
                        getErrStr(pkt.getErrNo(), ""));
        }
    }

    /**
     * Builds a plain-text settings block for the camera. Example: ssid "Home", pwd "abc" gives a
     * block ending with " ssid1 Home\n no password\n password1 abc\n!\nend". An empty password
     * puts "no password1" in that line instead.
     */
    private String getConfigFile(String ssid, String pwd)
    {
        if (pwd.length() > 0)
        {
            pwd = "password1 " + pwd;
        }
        else
        {
            pwd = "no password1";
        }

        StringBuffer sb = new StringBuffer();
        sb.append("!\nmisc\n mode independence\n!\nwan\n router_mode\n type_line 2\n type dhcp\n!\nwifi\n enable\n wifi mode 1\n!\nap_client\n ssid1 "
                + ssid + "\n no password\n " + pwd + "\n!\nend");
        return sb.toString();
    }
    
    private int req_id;

    /**
     * isRecvScan makes only the first scan reply start authentication. ScanStop ends the scan
     * broadcast loop.
     */
    private boolean isRecvScan, ScanStop;

    /**
     * Handles scan replies in two modes. While isFindDev is set, it only watches for dest_sn on
     * the home network. Otherwise, the first reply picks the camera and starts authentication.
     */
    private Handler ScanDeviceHandler = new MyHandler()
    {

        public void handleMessage(Message msg)
        {
            if (destroyed) return;
            if (getError(msg) != 0)
            {
                AlertToast.showAlert(ConfigDeviceByWifiActivity.this, getErrStr(errNo,
                        getString(R.string.loginfail)));
            }
            else
            {
                long sn = 0;
                if (isFindDev)
                {
                    sn = rData.getLong("sn");
                    // A match clears isFindDev and raises stop. FindDeviceThread then leaves its
                    // loop and posts success.
                    if (sn == dest_sn)
                    {
                        isFindDev = false;
                        stop = true;
                    }
                }

                else
                {
                    if (!isRecvScan)
                    {
                        // The first reply fixes which camera is configured. Later replies are
                        // ignored by this branch because isRecvScan is now true.
                        dest_sn = rData.getLong("sn");
                        dest_ip = rData.getString("ip");
                        auth = rData.getByteArray("auth");
                        isRecvScan = true;
                        // 需要重新进行账号密码认证
                        isRecvAuth = false;
                        // Ends the scan broadcast loop and drops any scan packets still queued, so
                        // the queue carries only authentication traffic.
                        ScanStop = true;
                        AuthStop = false;
                        // 传输进度（35）
                        setConfigProgress(35);
                        ScanThread.clear();
                        // Retries the default password three times per second until a reply sets
                        // AuthStop. After 10 rounds it reports a timeout.
                        new Thread()
                        {
                            public void run()
                            {
                                try
                                {
                                    int cnt = 0;
                                    while (!AuthStop)
                                    {
                                        if (cnt >= 10)
                                        {
                                            AuthDeviceHandler.sendEmptyMessage(WifiConnectTimeOut);
                                            return;
                                        }
                                        DeviceAuth("123456");
                                        DeviceAuth("123456");
                                        DeviceAuth("123456");
                                        cnt++;
                                        sleep(1000);
                                        
                                    }                                         
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                        // 如果为初始密码，不弹出输入，采用默认的密码登录
                        for (int i = 0; i < 10; i++)
                        {
                            DeviceAuth("123456");
                        }
                    }
                }
                // Whenever any reply from the chosen camera carries a token, the stored token is
                // replaced, so the next auth packets use the newest one.
                if (rData.getByteArray("auth") != null && rData.getLong("sn") == dest_sn)
                    auth = rData.getByteArray("auth");
            }
        }
    };

    /**
     * Set by the first authentication reply so that duplicate replies to the many queued requests
     * trigger only one action.
     */
    private boolean isRecvAuth;

    /**
     * Handles authentication replies; a nonzero result means the password was rejected.
     */
    private Handler DeviceAuthHandler = new MyHandler()
    {
        public void handleMessage(Message msg)
        {
            if (destroyed) return;
            if (getError(msg) != 0)
            {
                AlertToast.showAlert(ConfigDeviceByWifiActivity.this, getErrStr(errNo,
                        getString(R.string.loginfail)));
            }
            else
            {
                int result = rData.getInt("result", 0);
                Log.e("result = " + result);
                if (result != 0)
                {
                    Log.e("认证失败");
                    
                    // 默认密码认证失败，提示输入设备密码
                    if (!isRecvAuth)
                    {
                        // Stops the retry loop and clears queued auth packets before asking the
                        // user for the device password.
                        AuthStop = true;
                        ScanThread.clear();
                        isRecvAuth = true;
                        if (ConfigDevDialog != null && ConfigDevDialog.isShowing())
                        {
                            ConfigDevDialog.dismiss();
                        }
                        showChangeNicknameDialog(null);
                    }
                }
                else
                {
                    // 认证成功，开始配置摄像机
                    Log.e("认证成功");
                    
                    // Only the first success sends the configuration, even though up to dozens of
                    // auth requests may be answered.
                    if (!isRecvAuth)
                    {
                        AuthStop = true;
                        // 成功
                        isRecvAuth = true;
                        // 认证成功后，同时获取摄像头返回的tNumber
                        req_id = rData.getInt("req_id");
                        ScanThread.clear();
                        for (int i = 0; i < 10; i++)
                        {
                            DeviceSetConfig();
                        }
                        // After one second the queued set-config packets have had time to go out.
                        // Then the send thread stops, the home network is added back and
                        // WifiConnectThread starts polling it with WifiConnectBackHandler.
                        new Handler().postDelayed(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                if (destroyed) return;
                                ScanThread.stopThread();
                                // 连接到指定wifi
                                wifi_configID = wifiConnect.addNetwork(wifiConnect.CreateWifiInfo(wifi_ssid, wifi_passwd, wifi_CipherType));
                                WifiConnectThread WifiConnect = new WifiConnectThread();
                                WifiConnect.setHandler(WifiConnectBackHandler);
                                WifiConnect.start();
                                
                               setConfigProgress(50);
                                
                            }                        
                        }, 1000);
                    }
                }
            }
        }
    };
    /**
     * Loop flag for the authentication retry threads; it is set when a reply arrives, on destroy,
     * or before the password prompt.
     */
    private boolean AuthStop;
    /**
     * On error codes 100 or 101 it aborts the attempt: it closes the progress dialog, stops and
     * clears the send thread, and adds the home network back.
     */
    protected MyHandler generalHandler = new MyHandler()
    {

        public void handleMessage(Message msg)
        {
            if (getError(msg) != 0)
            {
                Log.e("errNo:" + errNo + ", errmsg:" + getErrStr(errNo, "")
                        + ", innerErrMsg:" + errMsgInner);

                if (errNo == 101 || errNo == 100)
                {
                    if (!context.getClass().getName()
                            .equals(LoginActivity.class.getName())
                            || !context.getClass().getName()
                                    .equals(DeviceManageActivity.class.getName()))
                    {
                        if (ConfigDevDialog != null && ConfigDevDialog.isShowing())
                        {
                            ConfigDevDialog.dismiss();
                        }
                        AlertToast.showAlert(context, getString(R.string.configure_failed));
                        ScanThread.clear();
                        ScanThread.stopThread();
                        // 连接回WIFI
                        wifi_configID = wifiConnect.addNetwork(wifiConnect.CreateWifiInfo(wifi_ssid, wifi_passwd, wifi_CipherType));
                    }
                }
            }
        }
    };
    
    /**
     * Receives the timeouts of the scan loop and every authentication retry loop.
     */
    private Handler AuthDeviceHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            if (destroyed) return;
            if (msg.what == WifiConnectTimeOut)
            {
                // 搜索或认证超时，提示退出连接
                setConfigProgress(100);
                if (ConfigDevDialog != null && ConfigDevDialog.isShowing())
                {
                    ConfigDevDialog.dismiss();
                }
                AlertToast.showAlert(ConfigDeviceByWifiActivity.this,
                        getString(R.string.config_attestation_timeout));
                // 连接回WIFI
                wifi_configID = wifiConnect.addNetwork(wifiConnect.CreateWifiInfo(wifi_ssid, wifi_passwd, wifi_CipherType));
            }
        }

    };

    /**
     * Prompts for the camera's password after the default one is rejected. OK resets the auth
     * flags and starts a retry loop that sends whatever is typed.
     */
    private void showChangeNicknameDialog(View v)
    {
        LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        final View layout = factory.inflate(R.layout.changenick, null);
        TextView text = (TextView) layout.findViewById(R.id.text_device_chgnick);
        final EditText edt_nickname = (EditText) layout.findViewById(R.id.edt_device_nickname);
        edt_nickname.addTextChangedListener(new SnTextWatcher());
        text.setText(getString(R.string.default_device_pwd_error));
        edt_nickname.setHint(getString(R.string.login_input_pwd));
        edt_nickname.setSingleLine();
        edt_nickname.setSelection(edt_nickname.getText().length());

        AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
        dbuilder.setView(layout);
        dbuilder.setCancelable(false);
        dbuilder.setPositiveButton(getString(R.string.ok), new OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Both flags are cleared so the new round's first reply is handled and the retry
                // loop does not exit at once.
                isRecvAuth = false;
                AuthStop = false;
                if (ConfigDevDialog != null && !ConfigDevDialog.isShowing())
                {
                    ConfigDevDialog.show();
                }
                new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            int cnt = 0;
                            while (!AuthStop)
                            {
                                if (cnt >= 10)
                                {
                                    AuthDeviceHandler.sendEmptyMessage(WifiConnectTimeOut);
                                    return;
                                }
                                // The text is read on each send, so edits made while the loop runs
                                // take effect in later packets.
                                DeviceAuth(edt_nickname.getText().toString());
                                DeviceAuth(edt_nickname.getText().toString());
                                DeviceAuth(edt_nickname.getText().toString());
                                cnt++;
                                sleep(1000);
                            }                          
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        }).setNegativeButton(getString(R.string.cancel), new OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        dbuilder.show();
    }

    /**
     * 显示输入连接WIFI密码对话框
     */
    private void ShowSetPwdDialog()
    {
        if (SetPwdDialog == null)
        {
            LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View layout = factory.inflate(R.layout.dialog_enter_wifi_pwd, null);
            final EditText edt_pwd = (EditText) layout.findViewById(R.id.EditText_enter_wifi_pwd_set_pwd);

            AlertDialog.Builder Builder1 = new AlertDialog.Builder(this);
            Builder1.setView(layout);
            Builder1.setCancelable(false);
            Builder1.setPositiveButton(getString(R.string.ok),
                    new OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            wifi_passwd = edt_pwd.getText().toString();

                            // 选择摄像机
                            wifiConnect.startScan();
                            mWifiList = wifiConnect.getIxnezoWifiList();

                            // Two or more cameras need a choice, exactly one is used directly, and
                            // an empty list only shows a message.
                            if (mWifiList.size() > 1)
                            {
                                ShowChoiceWifiDialog();
                            }
                            else if (mWifiList.size() == 1)
                            {
                                wifiResult = mWifiList.get(0);
                                ShowConfigDevDialog();
                            }
                            else
                            {
                                // 没有扫描到摄像机
                                AlertToast.showAlert(ConfigDeviceByWifiActivity.this,
                                        getString(R.string.no_scan_camera));
                            }

                            if (SetPwdDialog != null && SetPwdDialog.isShowing())
                            {
                                SetPwdDialog.dismiss();
                            }
                        }
                    }).setNegativeButton(getString(R.string.cancel),
                    new OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (SetPwdDialog != null && SetPwdDialog.isShowing())
                            {
                                SetPwdDialog.dismiss();
                            }
                        }
                    });
            SetPwdDialog = Builder1.create();
        }

        if (!SetPwdDialog.isShowing())
        {
            SetPwdDialog.show();
        }
    }

    /**
     * 显示配置摄像机对话框
     */
    private void ShowConfigDevDialog()
    {

        if (ConfigDevDialog == null)
        {
            // 连接摄像机
            LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View layout = factory.inflate(R.layout.dialog_config_device, null);

            Progress = (ProgressBar) layout.findViewById(R.id.ProgressBar_dialog_config_device);
            text_Progress_percentage = (TextView) layout
                    .findViewById(R.id.TextView_dialog_config_device_progress_percentage);
            text_Progress_fraction = (TextView) layout
                    .findViewById(R.id.TextView_dialog_config_device_progress_fraction);
            text_config = (TextView) layout.findViewById(R.id.TextView_title_dialog_config_device);

            AlertDialog.Builder Builder1 = new AlertDialog.Builder(this);
            Builder1.setTitle(getString(R.string.configuring));
            Builder1.setView(layout);
            Builder1.setCancelable(false);
            ConfigDevDialog = Builder1.create();
        }

        if (!ConfigDevDialog.isShowing())
        {
            // Progress is reset only when the dialog was hidden, so a dialog that is already
            // showing keeps its value.
            setConfigProgress(0);
            ConfigDevDialog.show();
        }

        wifi_configID = wifiConnect.addNetwork(wifiConnect.CreateWifiInfo(wifiResult.SSID,
                "", WifiConnect.WifiCipherType.WIFICIPHER_NOPASS));
        
        // Clears the previous camera's token and the find mode so the new attempt starts from
        // scanning.
        auth = null;
        isFindDev = false;
        text_config.setText(getString(R.string.connectting_camera));
        
       ScanThread.clear();
       //连接到摄像头
       WifiConnectThread WifiConnect= new WifiConnectThread();
       WifiConnect.setHandler(WifiConnectHandler);
       WifiConnect.start();
    }

    /**
     * Lists the scanned SSIDs in list order, so the tapped index selects the matching ScanResult.
     */
    private void ShowChoiceWifiDialog()
    {
        String[] items = new String[mWifiList.size()];
        for (int i = 0; i < items.length; i++)
        {
            items[i] = mWifiList.get(i).SSID;
        }

        AlertDialog.Builder Builder1 = new AlertDialog.Builder(this);
        Builder1.setTitle(getString(R.string.select_camera_to_config)).setCancelable(false)
                .setItems(items, new OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        wifiResult = mWifiList.get(which);
                        ShowConfigDevDialog();
                    }
                }).show();
    }

    /**
     * Each view may be null until ShowConfigDevDialog has created it, so early calls update
     * nothing. Example: 35 shows "35%" and "35/100".
     */
    private void setConfigProgress(int progess)
    {
        if (Progress != null)
        {
            Progress.setProgress(progess);
        }

        if (text_Progress_percentage != null)
        {
            text_Progress_percentage.setText(progess + "%");
        }

        if (text_Progress_fraction != null)
        {
            text_Progress_fraction.setText(progess + "/100");
        }
    }
}
