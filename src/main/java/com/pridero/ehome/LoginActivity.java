/*
 * Runs the login screen. It fills the account fields from saved users, then logs in either by an
 * HTTP request for phone-number accounts or through the dispatch server and a two-step
 * UserAuth/UserAuthK exchange, and finally opens the main tab host. On WiFi it also broadcasts LAN
 * device scans. For a newly found unconfigured device it walks the user through authenticating
 * with the device and sending it a wireless config. Login state is shared through gcfg, the
 * rsThread send queue and the handler objects that packet replies call back, and LoginTask blocks
 * in the background until authKHandler stores "devtype" in gcfg.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pridero.ehome.net.http.HttpPacket;
import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.ActivityManagement;
import com.pridero.ehome.proto.ClientType;
import com.pridero.ehome.proto.DispatchServer;
import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.Log;
import com.pridero.ehome.utils.IpTools;
import com.pridero.ehome.utils.MyCrypt;
import com.pridero.ehome.utils.MyUtils;
import com.pridero.ehome.utils.WifiConnect;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class LoginActivity extends MyActivity {
  private View  view_login;
  private ImageView logo;
  private ImageButton imgbtn_dropDown;
  private EditText userEdit;
  private EditText passEdit;
  private Button btn_login;
  private Button btn_vipLogin;
  private TextView text_company;
  private TextView text_showpwd;
  private CheckBox rememberPwdBox;

  private ImageButton imageButton_help;

  private RadioButton radioButton_language_zh;
  private RadioButton radioButton_language_en;

  /**
   * Version strings keyed by small integers. authKHandler replaces this map with the one from the
   * server, reads key 3 as the latest version and keys 6 and 7 as update text, and writes it to
   * gcfg under "vervalues".
   */
  HashMap<Integer,String> verValues = new HashMap<Integer, String>();

  /**
   * Saved accounts from sqlite, reloaded at the end of getInfo and in putInfo. The drop-down
   * adapter shows and edits this same list, so row positions are indexes into it.
   */
  private List<DsProtocol.User> users = new ArrayList<DsProtocol.User>();

  private PopupWindow mPop;
  private ListView userList;
  private PopupAdapter userListAdapter;

  private String userText;
  private LoginTask loginTask;

  private ConnectivityManager cm ;
  private NetworkInfo net_info;
  private int ConnectivityType;
  private UpdateService.DownloadBinder binder;

  private ConnectService.ConnectBinder ConnectBinder;

  private ConfigTimer config_timer;

  /**
   * Set by onClickVipLogin and cleared by onClickLogin. authKHandler refuses an account whose
   * flags mark it non-VIP only while this is true.
   */
  private boolean loginvip = false;
  private Boolean isFirst = true;

  /**
   * Allows one unconfigured-device prompt per scan round. ScanDeviceHandler clears it when it
   * shows the prompt, getInfo clears it when a current user exists, and onStart sets it again only
   * while the user field is empty.
   */
  private boolean isFirstScan = true;

  /**
   * Set after a QR scan result so that onStart skips getInfo, which would otherwise overwrite the
   * scanned number with the stored user. Only onCreate and loginFristPage reset it.
   */
  private boolean isActivityResult;
  private int scrollPos;
  private int scrollTop;

  private static final int BIGGER = 1;
  private static final int SMALLER = 2;
  public static final int LOGIN_TIMEOUT = 0x0010;
  private InputHandler mHandler = new InputHandler();
  Intent intent;

  private AlertDialog ConfigDevDialog;

  private AlertDialog FindConfigDevDialog;
  private TextView text_config_device;
  private TextView text_Config_sn;

  private long skip_sn;
  /**
   * Serial numbers the user chose to be reminded about later, split from the "-"-joined
   * "skip_config" preference. ScanDeviceHandler ignores any device listed here.
   */
  private String[] skip_config_dev;

  private List<DsProtocol.LanDevInfo> LanDevs = new ArrayList<DsProtocol.LanDevInfo>();

  /**
   * Auth bytes, address and serial of the device picked by ScanDeviceHandler. DeviceAuth and
   * DeviceSetConfig send to dest_ip and name dest_sn.
   */
  private byte[] auth;
  /**
   * Set when the first reply to a round of three repeated auth or set-config packets arrives, so
   * duplicate replies are ignored. Each is cleared before a new round is sent.
   */
  private boolean isRecvAuth;
  private boolean isRecvConfigH;
  private String dest_ip;
  private long dest_sn;

  private boolean isShowFindConfig = false;

  /**
   * True when the current auth round uses a password typed by the user rather than the fixed one.
   * A failed reply then also shows the device password error toast.
   */
  private boolean isPasswdErr = false;

  /**
   * Latest version string from the server. authKHandler sets it before UpdateService is bound, and
   * conn hands it to the download binder.
   */
  private String newVer;

  /**
   * Shared error and push handler. Errors are logged and acted on only while gcfg has no true
   * value under "ERR_PASSWD_INVALID". Error 100 or 101 while the context is not this login screen
   * stops work, shows the log-in-again message and exits all activities.
   */
  protected MyHandler generalHandler = new MyHandler() {
    public void handleMessage(Message msg) {
      if (getError(msg) != 0) {
        if (gcfg.get("ERR_PASSWD_INVALID") == null || !(Boolean) gcfg.get("ERR_PASSWD_INVALID")) {
          Log.e("errNo:" + errNo + ", errmsg:" + getErrStr(errNo, "") + ", innerErrMsg:" + errMsgInner);
          // 连接断开且当前不在登录界面时，退出并要求重新登录
          if ((errNo == 101 || errNo == 100) &&
              !context.getClass().getName().equals(LoginActivity.class.getName())) {
            myStop = true;
            AlertToast.showAlert(context, getString(R.string.err_net_loginagain));
            ActivityManagement.getInstance().exit(true);
          }
        }
      }
      else if (msg.what == 146 && msg.arg1 == 0) {
        ArrayList<DsProtocol.AlarmLog> Logs = (ArrayList<DsProtocol.AlarmLog>) rData.getSerializable("Logs");
        if (Logs != null && Logs.size() > 0) {
          showPushDialog(Logs.get(0));
        }
      }
    }
  };

  /**
   * On message what 0x123456 it shows the logo when arg1 is 1 and hides it otherwise. In both
   * cases it first closes the account drop-down if that is open.
   */
  class InputHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 0x123456:
          if (msg.arg1 == 1) {
            logo.setVisibility(View.VISIBLE);
            if (mPop != null && mPop.isShowing()) mPop.dismiss();
          } else {
            logo.setVisibility(View.GONE);
            if (mPop != null && mPop.isShowing()) mPop.dismiss();
          }
          break;
      }
      super.handleMessage(msg);
    }
  }

  /**
   * Builds the views and resets the scan-result flag. It also keeps the connectivity manager and
   * the ConnectService intent that LoginTask uses to bind and stop the service.
   */
  @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login_soba);

    getViews();
    isActivityResult = false;
    cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    intent = new Intent(getApplicationContext(),ConnectService.class);

    LanDevs.clear();
  }

  /**
   * Refills the fields unless a scan result just arrived, then clears the send queue, stops logo
   * downloads and loads the current account's vendor data. On WiFi it starts LAN device scanning.
   */
  @Override
  protected void onStart() {
    super.onStart();

    if (userEdit.getText().toString().length() <= 0) {
      isFirstScan = true;
    }

    if (!isActivityResult) {
      getInfo();
    }
    // 切换账号后，仍对其新认证未回来，进行处理
    rsThread.clear();
    LogoDownload.setStop(true);
    myStop = false;
    // Long.parseLong throws if the stored sn is not numeric.
    DsProtocol.User user = sqlite.get_curuser(this);
    if (user != null) {
      sqlite.get_vendor(this, Long.parseLong(user.sn));
    }
    // A stored value "A-B" yields ["A","B"]. With no stored value the array becomes empty, so the
    // later loops and contains checks never see null.
    String skip_config = ihomePref.getString("skip_config", null);
    if(skip_config != null){
      skip_config_dev = skip_config.split("-");
    }
    if(skip_config_dev == null){
      skip_config_dev = new String[0];
    }
      // Type 0 is used when there is no active network, so the WiFi-only scan below is skipped.
      net_info = cm.getActiveNetworkInfo();
      if(net_info == null){
        ConnectivityType = 0;
      }else{
        ConnectivityType = net_info.getType();
      }
    // 仅在 WiFi 下扫描局域网设备
    if (ConnectivityType == 1) {
      ScanThread.startThread();
      // Sends three broadcast scans 100 ms apart from a worker thread after the scan thread has
      // started. Replies arrive through ScanDeviceHandler.
      new Thread() {
        public void run() {
          int i;
          for (i = 0;i < 3;i++) {
            try {
              ScanDevice();
              sleep(100);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
        }
      }.start();
    }
  }

  /**
   * Records the current default locale language before the base class resumes.
   */
  @Override
  protected void onResume() {
    language = Locale.getDefault().getLanguage();
    super.onResume();
  }

  @Override
  public void onStop() {
    if (myExit) Log.v("Exited!");
    super.onStop();
  }

  /**
   * Stops the LAN scan thread started in onStart.
   */
  @Override
  public void onDestroy() {
    ScanThread.stopThread();
    super.onDestroy();
  }

  /**
   * Handles only request code 0, the QR scan started by onClickZXing. Setting isActivityResult
   * keeps the next onStart from overwriting the user field with stored data.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // 扫描二维码的返回处理
    if (requestCode == 0) {
      if (resultCode == RESULT_OK) {
        String num = intent.getStringExtra("RESULT");
        String new_num = "";
        // Only digit characters are kept. A result "SN 1234-5678-9012" becomes "123456789012",
        // which has 12 digits, so it goes into the user field and the password is cleared. Any
        // other digit count shows the bar-code hint instead.
        Pattern pattern = Pattern.compile("[0-9]*");
        for (int i=0;i<num.length();i++) {
          if (pattern.matcher(num.charAt(i) + "").matches()) {
            new_num += num.charAt(i);
          }
        }
        if (new_num.length() == 12) {
          userEdit.setText(new_num);
          userEdit.setSelection(userEdit.getText().toString().length());
          passEdit.setText("");
        }
        else {
          AlertToast.showAlert(context, getString(R.string.scan_our_bar_code));
        }
      }
      isActivityResult = true;
      return;
    }
  }
  /**
   * The first Back press closes the account drop-down if it is open and always shows the exit
   * confirmation. It returns true so the press is consumed; repeated presses and other keys go to
   * the base class.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // 返回键，弹出退出确认
    if (keyCode == KeyEvent.KEYCODE_BACK
      && event.getRepeatCount() == 0) {
      if (mPop != null) {
        if (mPop.isShowing()) {
          mPop.dismiss();
          showExitConfirm(null);
        }
        else {
          showExitConfirm(null);
        }
      }
      else {
        showExitConfirm(null);
      }
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  private void getViews() {
    // 两指下滑手势只有调试模式打开时，才能打开日志对话框
    view_login = (View) findViewById(R.id.RelativeLayout_login);
    view_login.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        myStop = false;
        // The touch listener follows a two-finger gesture by raw action codes. The first code
        // stores pointer 0's start, the second stores pointer 1's start, and the third reads both
        // end points. When debug mode is on and both pointers moved down at least 200 dp,
        // converted to pixels by dip2px, the log dialog opens. Returning false lets the click
        // listener below still run.
        if (event.getAction() == 5) {
          x1_down = event.getX(0);
          y1_down = event.getY(0);
        } else if (event.getAction() == 0x0105) {
          x2_down = event.getX(1);
          y2_down = event.getY(1);
        } else if (event.getAction() == 6) {
          x1_up = event.getX(0);
          y1_up = event.getY(0);
          x2_up = event.getX(1);
          y2_up = event.getY(1);

          int min_px = MyUtils.dip2px(context, 200.0F);
          if (DsProtocol.DEBUG &&
                         y1_up - y1_down >= min_px &&
                         y2_up - y2_down >= min_px) {
            showLogCatDialog();
          }
        }
        return false;
      }
    });
    // Tapping the background closes the account drop-down.
    view_login.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        myStop = false;
        if (mPop != null && mPop.isShowing()) {
          mPop.dismiss();
        }
      }
    });
    logo = (ImageView) findViewById(R.id.imageView_login_logo);// 登录界面中的logo
    imgbtn_dropDown = (ImageButton) findViewById(R.id.imageButton_login_dropDown);
    userEdit = (EditText) findViewById(R.id.editText_login_nameEdit);// 用户名的输入框
    // The watcher is given clearPasswdEdtHandler, which empties the password field when signalled.
    userEdit.addTextChangedListener(new SnTextWatcher(clearPasswdEdtHandler));

    // 过滤输入框中输入的数据
    userEdit.setFilters(new InputFilter[]{new EditTextEnterFilter(getBaseContext(), userEdit.getText().toString())});
    passEdit = (EditText) findViewById(R.id.editText_login_pwdEdit);
    rememberPwdBox = (CheckBox) findViewById(R.id.checkBox_login_rememberPwd);
    btn_login = (Button) findViewById(R.id.button_login_login);

    // The account list and its adapter are created once here and reused by the popup that
    // initPopwindow builds.
    userList = new ListView(this);
    userListAdapter = new PopupAdapter(this);
    userList.setAdapter(userListAdapter);

    imgbtn_dropDown.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        myStop = false;
        // The popup is built on the first tap rather than in onCreate because its width comes from
        // userEdit, whose getWidth is still 0 before layout.
        if (mPop == null) {
          initPopwindow();
        }

        if (mPop.isShowing()) {
          mPop.dismiss();
        }
        else {
          userListAdapter.notifyDataSetChanged();
          userList.setSelectionFromTop(scrollPos, scrollTop);
          // Rows are refreshed first so that deletions and reordering show up. The list then opens
          // below the user field, shifted up 3 px.
          mPop.showAsDropDown(userEdit, 0, -3);
        }
      }
    });
  }

  /**
   * The popup width matches the user field. Outside touches are allowed so that a tap elsewhere
   * can dismiss it.
   */
  private void initPopwindow() {
    mPop = new PopupWindow(userList, userEdit.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    mPop.setOutsideTouchable(true); 
  }

  // 帮助
  public void onClickHelp(View v) {
    myStop = false;
    Intent intent = new Intent();
    intent.setClass(this, LoginHelpActivity.class);
    startActivity(intent);
  }

  public void onClickName(View v) {
    if (mPop != null && mPop.isShowing()) {
      mPop.dismiss();
    }
  }

  public void onChangeRememberPwdBox(View v) {
    rememberPwdBox.isChecked();
  }

  public void onChangeAutoLoginBox(View v) {
  }

  //切换到中文界面
  public void onClickZh(View v) {
    // Stores "zh", makes it the default locale and pushes it into the resources. It then restarts
    // through BridgeActivity with class "LoginActivity" and finishes this instance, so the layout
    // is inflated again with the new strings.
    language = Locale.getDefault().getLanguage();
    ihomePref.edit().putString("language", "zh").commit();
    Locale locale = new Locale("zh");
    Locale.setDefault(locale);
    Configuration config = new Configuration();
    config.locale = locale;
    getBaseContext().getResources().updateConfiguration(config, null);
    Intent intent = new Intent();
    intent.putExtra("class","LoginActivity");
    intent.setClass(this, BridgeActivity.class);
    startActivity(intent);
    finish();
  }

  //切换到英文界面
  public void onClickEn(View v) {
    // Same steps as onClickZh, using "en".
    language = Locale.getDefault().getLanguage();
    ihomePref.edit().putString("language", "en").commit();
    Locale locale = new Locale("en");
    Locale.setDefault(locale);
    Configuration config = new Configuration();
    config.locale = locale;
    getBaseContext().getResources().updateConfiguration(config, null);
    Intent intent = new Intent();
    intent.putExtra("class","LoginActivity");
    intent.setClass(this, BridgeActivity.class);
    startActivity(intent);
    finish();
  }

  //在登录界面，切换语言
  public void onClickChangeLanguage(View v) {
    // The stored language defaults to "zh", so the first tap switches to English. A stored value
    // ending in neither code leaves the locale unchanged.
    String cur_language = ihomePref.getString("language", "zh");
    language = Locale.getDefault().getLanguage();

    if (cur_language.endsWith("zh")) {
      ihomePref.edit().putString("language", "en").commit();
      Locale locale = new Locale("en");
      Locale.setDefault(locale);
      Configuration config = new Configuration();
      config.locale = locale;
      getBaseContext().getResources().updateConfiguration(config, null);
    } else if (cur_language.endsWith("en")) {
      ihomePref.edit().putString("language", "zh").commit();
      Locale locale = new Locale("zh");
      Locale.setDefault(locale);
      Configuration config = new Configuration();
      config.locale = locale;
      getBaseContext().getResources().updateConfiguration(config, null);
    }

    // Instead of recreating the activity, onCreate and onStart are called directly. This inflates
    // the layout again with the new resources and refills the fields.
    onCreate(null);
    onStart();
  }

  public void onClickLogin(View v) {
    myStop = false;
    // Clears the invalid-password flag before a new attempt.
    ObjectMap.getInstance().put("ERR_PASSWD_INVALID", false);

    // 隐藏指令：打开调试模式
    if (userEdit.getText().toString().equals("*#564228#*") &&
      passEdit.getText().toString().length() == 0) {
      // Both hidden codes act only when the password field is empty. This one turns debug mode on
      // for the whole process, which enables the log dialog gesture.
      DsProtocol.DEBUG = true;
    }
    else if (userEdit.getText().toString().equals("*#244367#*") &&
      passEdit.getText().toString().length() == 0) {
      // 弹出对话框，手动修改dns
      showChangeNicknameDialog();
    }
    else if (passEdit.getText().toString().length() == 0) {
      AlertToast.showAlert(this, getString(R.string.login_input_pwd));
    }
    else {
      loginvip = false;
      //判断输入的内容是否为电话号码
      if (MyUtils.isPhoneNumber(userEdit.getText().toString().replaceAll(" ", ""))) {
        // Spaces are stripped before the phone-number check, so a number typed with spaces still
        // takes the phone path. Every other input goes through the dispatch-server login.
        doLoginPhone();
      }
      else {
        doLogin();
      }
    }
  }

  /**
   * Same hidden codes and empty-password check as onClickLogin. It sets loginvip and always uses
   * doLogin, never the phone path.
   */
  public void onClickVipLogin(View v) {
    myStop = false;
    if (userEdit.getText().toString().equals("*#564228#*") &&
      passEdit.getText().toString().length() == 0) {
      DsProtocol.DEBUG = true;
    }
    else if (userEdit.getText().toString().equals("*#244367#*") &&
      passEdit.getText().toString().length() == 0) {
      // 弹出对话框，手动修改dns
      showChangeNicknameDialog();
    }
    else if (passEdit.getText().toString().length() == 0) {
      AlertToast.showAlert(this, getString(R.string.login_input_pwd));
    }
    else {
      loginvip = true;
      doLogin();
    }
  }

  /**
   * Clears all shared login state and resets both auth handlers, then opens SmartEyesTabHost
   * without any account.
   */
  public void onClickPublicLogin(View v) {
    myStop = false;
    gcfg.clear();
    authHandler.restruct();
    authKHandler.restruct();
    Intent intent = new Intent();
    intent.setClass(this, SmartEyesTabHost.class);
    startActivity(intent);
  }

  public void onClickConfigDevice(View v) {
    myStop = false;
    startActivity(new Intent(this, ConfigDeviceActivity.class));
  }

  public void onClickConfigCamera(View v) {
    myStop = false;
    startActivity(new Intent(this, ConfigDeviceByWifiActivity.class));
  }

  public void onClickRegister(View v) {
    myStop = false;
    Intent intent = new Intent();
    intent.setClass(this, UserRegisterPhoneActivity.class);
    startActivity(intent);
  }

  public void onClickForgetPwd(View v) {

    myStop = false;
    Intent intent = new Intent();
    Bundle bundle = new Bundle();
    bundle.putBoolean("forgetpwd", true);
    intent.setClass(this, UserRegisterPhoneActivity.class);
    intent.putExtras(bundle);
    startActivity(intent);
  }

  /**
   * Request code 0 is the one onActivityResult handles.
   */
  public void onClickZXing(View v){
    myStop = false;
    Intent intent = new Intent();
    intent.setClass(this, CaptureActivity.class);
    startActivityForResult(intent, 0);
  }

  /**
   * Shows a dialog pre-filled with the current dispatch server address. Only a value that
   * IpTools.isIp accepts is stored into dispatchServerDns and the "dns" preference; anything else
   * is dropped without a message when the dialog closes.
   */
  private void showChangeNicknameDialog() {
    LayoutInflater diaInflater = (LayoutInflater) getSystemService("layout_inflater");
    View layout = diaInflater.inflate(R.layout.chgdns, null);
    TextView text = (TextView) layout.findViewById(R.id.text_chgdns);
    final EditText edt_dns = (EditText) layout.findViewById(R.id.edt_chgdns);
    edt_dns.addTextChangedListener(new SnTextWatcher());
    text.setText(getString(R.string.info_change_dns));
    edt_dns.setText(dispatchServerDns);
    edt_dns.setSingleLine();
    edt_dns.setSelection(edt_dns.getText().length());
    edt_dns.setFilters(new InputFilter[]{new EditTextEnterFilter(getBaseContext(), edt_dns.getText().toString())});

    AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
    dbuilder.setView(layout);
    dbuilder.setCancelable(false);
    dbuilder.setPositiveButton(getString(R.string.modify), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // 只接受合法的IP地址
        if (IpTools.getInstance().isIp(edt_dns.getText().toString().trim())) {
          dispatchServerDns = edt_dns.getText().toString().trim();
          ihomePref.edit().putString("dns", edt_dns.getText().toString().trim()).commit();
          AlertToast.showAlert(context, getString(R.string.info_chgdns_sucess) + edt_dns.getText().toString().trim());
        }
      }
    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    dbuilder.show();
  }

  /**
   * Hashes the password with MD5 over its UTF-8 bytes and sends it with the phone number as an
   * HTTP GET "UserLogin" request, answered by LoginPhoneHandler. If the packet cannot be created
   * nothing is sent, but the phone number and the plain password are still written into gcfg.
   */
  private void LoginPhone(String phone, String password) {
    HttpPacket pkt = HttpPacket.clone(this, "UserLogin", LoginPhoneHandler);
    gcfg.put("phone_number", phone);
    if (pkt != null) {
      try {
        byte[] pwd = MyCrypt.encodeByMd5(password.getBytes("UTF-8"), password.getBytes("UTF-8").length);
        sData = new Bundle();
        sData.putString("phone", phone);
        sData.putByteArray("password", pwd);
        pkt.makeSendBuffer(sData);
        pkt.SendRequest("GET");
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    gcfg.put("phone_user_pwd", password);
  }

  /**
   * Errors 2 and 3 show the nickname and password messages; other errors show nothing. On success
   * a non-empty "key" saves the account as a phone user and opens DeviceManageActivity with the
   * phone number. An empty key is reported as a wrong name or password. In every case the progress
   * task is cancelled.
   */
  private Handler LoginPhoneHandler = new MyHandler() {
    public void handleMessage(Message msg) {
      if (getError(msg) != 0) {
        switch (getError(msg)) {
        case 2:
          AlertToast.showAlert(context, getString(R.string.err_nickname_invalid));
          break;
        case 3:
          AlertToast.showAlert(context, getString(R.string.err_password_invalid));
          break;
        default:
          break;
        }
        if (myTask != null) {
          myTask.setCancel(true);
        }
      }
      else {
        String key = rData.getString("key");
        if (key != null && key.length() > 0) {
          putInfo(true);
          Intent intent = new Intent();
          Bundle bundle = new Bundle();
          bundle.putString("phone", userEdit.getText().toString().replaceAll(" ", ""));
          intent.putExtras(bundle);
          intent.setClass(context, DeviceManageActivity.class);
          startActivity(intent);
        }
        else {
          AlertToast.showAlert(context, getString(R.string.username_or_passwd_error));
        }
        if (myTask != null) {
          myTask.setCancel(true);
        }
      }
    }
  };

  /**
   * Shows the same fixed login-timeout toast whatever the error number is.
   */
  @Override
  protected void doTaskError(int ErrNo) {
    AlertToast.showAlert(getBaseContext(), "登录超时");
  }

  /**
   * Task hook of the base activity. It sends the phone login using the user field with spaces
   * removed.
   */
  @Override
  protected void getData() {
    String phone = userEdit.getText().toString().replaceAll(" ", "");
    LoginPhone(phone, passEdit.getText().toString());
  }

  /**
   * Runs the phone login in a MyTask with a logging-in message, passing the stripped phone number
   * as its only argument.
   */
  private void doLoginPhone() {
    myTask = new MyTask(this, getString(R.string.info_logining));
    myTask.execute(new String[]{userEdit.getText().toString().replaceAll(" ", "")});
  }

  private void doLogin() {
    // 用户名为空而密码不为空时，清除手动设置的dns
    if (userEdit.getText().toString().equals("") && !passEdit.getText().toString().equals("")) {
      // This branch starts no login. It only resets the stored address and prints a notice.
      ihomePref.edit().putString("dns", "").commit();
      System.out.println(getString(R.string.login_dnsclean));
    }
    else {
      userText = userEdit.getText().toString().replaceAll(" ", "");
      try {
        // The limit counts UTF-8 bytes, not characters. Six Chinese characters take 18 bytes and
        // are refused, while 16 ASCII characters pass.
        if (userText.getBytes("UTF-8").length > 16) {
          AlertToast.showAlert(this, getString(R.string.name_too_long));
          return;
        }
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      // A new LoginTask is created for each attempt because an AsyncTask instance can be executed
      // only once.
      loginTask = new LoginTask();
      loginTask.execute(new String[]{userText});
    }
  }

  /**
   * Adapter for the account drop-down over the outer users list. Each row shows the username, or
   * the serial number when the username is empty, next to a delete icon.
   */
  class PopupAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private Context context;

    public PopupAdapter() {
    }
    
    public PopupAdapter(Context context) {
      this.context = context;
    }
    
    @Override
    public int getCount() {
      return users.size();
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * Inflates a row once and caches its views in a Holder tag. convertView and both child views
     * take the row position as their id, and the position is what the listeners below use to index
     * users.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      Holder holder;
      if (convertView == null) {
        layoutInflater = LayoutInflater.from(context);
        convertView = layoutInflater.inflate(R.layout.spinnerpopup,null);
        holder = new Holder();
        holder.textView_item = (TextView) convertView.findViewById(R.id.textView_item);
        holder.imageView_delete = (ImageView) convertView.findViewById(R.id.imageView_delete);
        convertView.setTag(holder);
      }
      else {
        holder = (Holder) convertView.getTag();
      }
      if (holder != null) {
        convertView.setId(position);
        holder.setId(position);
        // 当前用户移到列表最前面
        if (users.get(position).current) {
          DsProtocol.User cur_user = proto.new_User();
          cur_user = users.get(position);
          users.remove(position);
          users.add(0, cur_user);
        }
        if (users.get(position).username.length() > 0)
          holder.textView_item.setText(users.get(position).username);
        else
          holder.textView_item.setText(users.get(position).sn);

        // A release counts as a tap only when the finger ends within 10 px vertically of where it
        // went down, so scrolling the list does not pick an account. Returning true consumes every
        // event.
        holder.textView_item.setOnTouchListener(new View.OnTouchListener() {
          
          int y0;
          int startY = 0;
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            int y = (int) event.getY();
            switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
              y0 = y;
              startY = y;
              break;
            case MotionEvent.ACTION_MOVE:
              y0 = y;
              break;
            case MotionEvent.ACTION_UP:
              // 移动距离很小时视为点击
              if (y0 - startY >= -10 && y0 - startY <= 10) {
                mPop.dismiss();
                if (users.get(position).username.length() > 0)
                  userEdit.setText(users.get(position).username);
                else
                  userEdit.setText(users.get(position).sn);

                userEdit.setSelection(userEdit.getText().length());
                // An sn of 0 marks a phone account, whose password key is the username with "0"
                // appended; username 12345 gives key 123450. Other accounts use the serial itself
                // as the key.
                if(Long.parseLong(users.get(position).sn) == 0){
                  passEdit.setText(MyCrypt.decrypt_passwd(Long.parseLong(users.get(position).username + "0"), users.get(position).password));
                }
                else{
                  passEdit.setText(MyCrypt.decrypt_passwd(Long.parseLong(users.get(position).sn), users.get(position).password));
                }
                passEdit.setSelection(passEdit.getText().length());
                rememberPwdBox.setChecked(users.get(position).remembpwd);
              }
              break;
            }
            return true;
          }
        });
        // Deleting removes the user and vendor rows from sqlite and the vendor logo file. If the
        // deleted account was in the user field, both fields are cleared and refilled from the new
        // first entry, with its password only when one is saved.
        holder.imageView_delete.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View v) {
            sqlite.remove_user(context, users.get(position).id);
            sqlite.remove_vendor(context, Long.parseLong(users.get(position).sn));
            deleteFile(Long.parseLong(users.get(position).sn));
            // 清空账号和密码的输入框
            if (users.get(position).username.equals(userEdit.getText().toString().replace(" ", ""))) {
              userEdit.setText("");
              passEdit.setText("");
            }
            // 只删除数据，不删除ui
            users.remove(position);
            if (userEdit.getText().toString().length() <= 0 && users.size() > 0) {
              if (users.get(0).username.length() > 0)
                userEdit.setText(users.get(0).username);
              else
                userEdit.setText(users.get(0).sn);
              passEdit.setSelection(passEdit.getText().length());
              if (users.get(0).password.length() > 0) {
                passEdit.setText(MyCrypt.decrypt_passwd(Long.parseLong(users.get(0).sn), users.get(0).password));
              }
              rememberPwdBox.setChecked(users.get(0).remembpwd);
            }

            userList.setSelectionFromTop(scrollPos, scrollTop);
          }
        });
      }
      return convertView;
    }
    
    class Holder {
      TextView textView_item;
      ImageView imageView_delete;
      
      void setId(int position) {
        textView_item.setId(position);
        imageView_delete.setId(position);
      }
    }
  }

  /**
   * Background login through the dispatch server. err carries the error number for doError; 0
   * means none was recorded.
   */
  class LoginTask extends MyAsyncTask {
    private int err = 0;

    public LoginTask() {
      super(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.info_logining));
    }

    /**
     * Runs the whole dispatch login and then waits until authKHandler stores devtype. Before the
     * wait it returns false on cancellation, a wrong argument count, a failed connect or a failed
     * packet build.
     */
    @Override
    protected Boolean doInBackground(String... strs) {
      synchronized (this) {
        // A ConnectService still bound from an earlier login is unbound and stopped first, so the
        // new bind below delivers the new dispatch server and password through ConnectConn.
        if (ConnectBinder != null) {
          unbindService(ConnectConn);
          stopService(intent);
          ConnectBinder = null;
        }

        // 强制登录时，将上次的认证信息清空
        myStop = false;
        gcfg.clear();
        authHandler.restruct();
        authKHandler.restruct();
        if (isCancelled()) {
          return false;
        }

        // Exactly one argument, the stripped user text, is expected.
        if (strs.length != 1) return false;

        String user = strs[0];
        if (isCancelled()) {
          return false;
        }

        //设置连接调度服务器的地址
        dispatchServer = DispatchServer.getInstance();
        dispatchServer.setServerName(dispatchServerDns);
        dispatchServer.setPref(ihomePref);

        String peer_ip = "";
        if (isCancelled()) {
          return false;
        }

        // 局域网扫描到过该设备时，直接连接设备
        int i = 0;
        // The saved account whose sn equals the typed text supplies its last LAN address. The loop
        // index is used afterwards only when that address is non-empty, so it then points at the
        // matching entry.
        for (i=0;i<users.size();i++) {
          if (user.equals(users.get(i).sn)) {
            peer_ip = users.get(i).peer_ip;
            break;
          }
        }
        if (peer_ip.length() > 0 && !peer_ip.equals("0.0.0.0") && !peer_ip.equals("255.255.255.255")) {
          dispatchServer.serialNumber = Long.parseLong(user);
          dispatchServer.devServerId = 0;
          dispatchServer.devServerIpStr = users.get(i).peer_ip;
          dispatchServer.devServerIp = IpTools.getInstance().ipToInt(dispatchServer.devServerIpStr);
          dispatchServer.devServerPort = 1181;
          dispatchServer.localIp = ScanThread.getLocalAddr();
          Log.w("Login by LAN scanning, peer_ip = " + dispatchServer.devServerIpStr);
        }
        else if (!dispatchServer.connect(user, majorVer, minorVer)) {
          err = dispatchServer.errNo;
          return false;
        }
        if (isCancelled()) {
          return false;
        }

        // The bind runs ConnectConn, which passes the version, the dispatch server and the hashed
        // password to the service.
        bindService(intent, ConnectConn, Context.BIND_AUTO_CREATE);
        startService(intent);
        // UserAuth is queued on rsThread with the local address. Its reply goes to authHandler,
        // which then sends UserAuthK.
        Packet pkt = Packet.clone("UserAuth", getHandle(), authHandler);
        if (pkt == null) {
          return false;
        }

        sData = new Bundle();
        sData.putString("localip", dispatchServer.localIp);
        err = pkt.makeSendBuffer(sData);
        if (err != 0) return false;

        rsThread.add(pkt); 
        // Stored so that later steps and screens can reach the connected dispatch server through
        // gcfg.
        gcfg.put("dispatchServer", dispatchServer);

        // The loop polls once a second until authKHandler puts "devtype" into gcfg. After more
        // than 16000 ms the attempt fails with err 24; because the check runs before each sleep,
        // about 17 polls happen. A cancelled task leaves the loop with break.
        long startTime = System.currentTimeMillis();
        long nowTime = System.currentTimeMillis();

        // 等待认证结果
        while (gcfg.get("devtype") == null) {
          if (isCancelled()) break;

          if (nowTime - startTime > 16000L) {
            err = 24;
            cancelProgress();
            return false;
          }
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {
          }
          nowTime = System.currentTimeMillis();
          Log.d("LoginTimeoutCheck ....................................");
        }
      }
      return true;
    }

    /**
     * Stops the send thread and shows the text for err, with the generic failure text as fallback.
     * Error 12 shows nothing.
     */
    @Override
    protected void doError() {
      rsThread.stopThread();
      if (err != 12) {
        showLoginError(getErrStr(err, getString(R.string.loginfail)));
      }
    }
  }

  /**
   * Cancels the login task and stops the send queue, then shows a one-button dialog titled with
   * the error. The wait loop in LoginTask ends at its next isCancelled check.
   */
  private void showLoginError(String errStr) {
    if (loginTask != null)
      loginTask.cancel(true);
    rsThread.stopThread();
    new AlertDialog.Builder(this)
        .setIcon(
            getResources().getDrawable(android.R.drawable.ic_dialog_alert)
        ).setTitle(errStr)
         .setCancelable(false)
         .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
           }
         }
         )
         .show();
  }
  
  /**
   * Used for auth error 76. Apply stores version key 8 as "3" in verValues and gcfg, then opens
   * ApplyBindPhoneActivity with the typed user and isLogin false.
   */
  private void showUnbind(String errStr) {
    if (loginTask != null)
      loginTask.cancel(true);
    rsThread.stopThread();
    new AlertDialog.Builder(this)
    .setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
    .setTitle(R.string.unbind_phone)
    .setMessage(R.string.bind_tip)
    .setCancelable(false)
    .setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
     
      @Override
      public void onClick(DialogInterface dialog, int which) {
        myStop = false;
        verValues.put(8, "3");
        gcfg.put("vervalues", verValues);
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this, ApplyBindPhoneActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("userText", userText);
        bundle.putBoolean("isLogin", false);
        intent.putExtras(bundle);
        startActivity(intent);
      }
    })
    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
      @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      }
    )
    .show();
  }

  /**
   * Used for auth error 77. It stops the login like showLoginError and offers only Cancel.
   */
  private void showBindFull(String errStr) {
    if (loginTask != null)
      loginTask.cancel(true);
    rsThread.stopThread();
    new AlertDialog.Builder(this)
    .setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
    .setTitle(R.string.unbind_phone)
    .setMessage(R.string.bind_tip)
    .setCancelable(false)
    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    }
    )
    .show();
  }

  /**
   * Used for auth error 83. The dialog is titled with the error text and shows the login-forbidden
   * message.
   */
  private void showOfflineLogin(String errStr) {
    if (loginTask != null)
      loginTask.cancel(true);
    rsThread.stopThread();
    new AlertDialog.Builder(this)
    .setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
    .setTitle(errStr)
    .setMessage(R.string.fobiden_login)
    .setCancelable(false)
    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    }
    )
    .show();
  }

  /**
   * Refills the user and password fields and then reloads the saved accounts.
   */
  private void getInfo() {

    //将当前设备的局域网内配置信息的存储的列表清空
    LanDevs.clear();

    DsProtocol.User user = sqlite.get_curuser(this);
    // With no current user both fields are cleared and then refilled from the first saved account.
    // users is reloaded only at the end of this method, so this fallback uses the list from the
    // previous load and finds nothing while that list is still empty.
    if (user == null) {
      userEdit.setText("");
      passEdit.setText("");
      if (userEdit.getText().toString().length() <= 0 && users.size() > 0) {// 获取最近登录的用户名和密码
        if (users.get(0).username.length() > 0)
          userEdit.setText(users.get(0).username);
        else
          userEdit.setText(users.get(0).sn);
        passEdit.setSelection(passEdit.getText().length());
        if (users.get(0).password.length() > 0) {
          passEdit.setText(MyCrypt.decrypt_passwd(Long.parseLong(users.get(0).sn), users.get(0).password));
        }
        rememberPwdBox.setChecked(users.get(0).remembpwd);
      }
    }
    else {
      // A current user fills in the name and the decrypted saved password, and the first-scan
      // prompt is turned off.
      userEdit.setText(user.username);
      userEdit.setSelection(userEdit.getText().length());
      isFirstScan = false;
      // 手机号账号的密码以"用户名0"为密钥
      if(user.sn.equals(proto.formatSn(0L))){
        passEdit.setText(MyCrypt.decrypt_passwd(Long.parseLong(user.username + "0"), user.password));
      }
      else{
        passEdit.setText(MyCrypt.decrypt_passwd(Long.parseLong(user.sn), user.password));
      }
      passEdit.setSelection(passEdit.getText().length());
      rememberPwdBox.setChecked(user.remembpwd);
    }
    users = sqlite.get_alluser(this);// 获取所有的用户信息

    String s = (String) gcfg.get("deactivate");
  }
  
  /**
   * Saves the typed account as the only current user. For phone logins the sn is the formatted 0
   * and entries match by username; otherwise the sn comes from dispatchServer.serialNumber and
   * entries match by sn. Every other saved user is written back with current false, a match reuses
   * its id, a new account is inserted, and the last update writes the current flag and password.
   */
  private void putInfo(boolean isPhoneLogin) {
      // 存储用户数据
      DsProtocol.User user = proto.new_User();
      boolean isfound = false;
      user.username = userEdit.getText().toString().replace(" ", "");
      user.current = true;
      user.remembpwd = rememberPwdBox.isChecked();
      users = sqlite.get_alluser(this);
      if (isPhoneLogin) {
        user.sn = proto.formatSn(0L);
        // The password is stored encrypted only when remember is checked. Otherwise the new User
        // keeps whatever value new_User gave it.
        if (rememberPwdBox.isChecked()) {
          user.password = MyCrypt.encrypt_passwd(Long.parseLong(user.username + "0"), passEdit.getText().toString());
        }
        for (int i = 0; i < users.size(); i++) {
          users.get(i).current = false;
          if (users.get(i).username.equals(user.username)) {
            user.id = users.get(i).id;
            isfound = true;
          }
          sqlite.update_user(this, users.get(i));
        }
        if (!isfound) {
          sqlite.insert_user(this, user);
        }
        sqlite.update_user(this, user);
        return;
      }
      // For device logins the serial is the encryption key, matching how getInfo and the adapter
      // decrypt.
      if (rememberPwdBox.isChecked()) {
        user.password = MyCrypt.encrypt_passwd(dispatchServer.serialNumber, passEdit.getText().toString());
      } 
        user.sn = proto.formatSn(dispatchServer.serialNumber);
      for (int i = 0; i < users.size(); i++) {
        users.get(i).current = false;
        if (users.get(i).sn.equals(user.sn)) {
          user.id = users.get(i).id;
          isfound = true;
        }
        sqlite.update_user(this, users.get(i));
      }
      if (!isfound) {
        sqlite.insert_user(this, user);
      }
      sqlite.update_user(this, user);
    }

  /**
   * Deletes the vendor logo stored as Vendor/<formatted sn>.png under the app's files directory,
   * if the file exists.
   */
  private void deleteFile(long serialNumber) {
    // 删除文件
    String sn = DsProtocol.getInstance().formatSn(serialNumber);

    File file = new File(getFilesDir() + "/Vendor/" + sn + ".png");
    if (file.exists()) {
      file.delete();
    }
  }

  // 用户名输入变化时清空密码框
  private Handler clearPasswdEdtHandler = new Handler() {
    public void handleMessage(Message msg) {
      // Only message 0x1234 clears the field; other codes are ignored.
      switch (msg.what) {
      case 0x1234: {
        passEdit.setText("");
        break;
      }
      }
    }
  };
  
  /**
   * Queues CmdNotifyHello, answered by getHelloHandler. The center serial and the expected id that
   * sqlite holds for it and the logged-in serial are added only when the center sn is non-zero. A
   * build error is shown as a toast and nothing is sent.
   */
  public  void sendHello(DsProtocol.CenterSN center_sn) {
    Packet pkt = Packet.clone("CmdNotifyHello", getHandle(), getHelloHandler);
    
    if (pkt != null) {
      sData = new Bundle();
      if (center_sn.sn != 0) {
        int expect_id = sqlite.get_expect_id(context, center_sn.sn, dispatchServer.serialNumber);
        sData.putLong("center_sn", center_sn.sn);
        sData.putInt("expect_id", expect_id);
      }
      
      if (pkt.makeSendBuffer(sData) != 0) {
        AlertToast.showAlert(context, getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
      }
      else {
        rsThread.add(pkt);
      }
    }
  }
  
  private Handler getHelloHandler = new MyHandler() {
    public void handleMessage(Message msg) {
      if (getError(msg) != 0) {
      }
    }
  };

  /**
   * Bound by authKHandler when an update is needed. It hands newVer to UpdateService's binder and
   * starts the download.
   */
  private ServiceConnection conn = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      binder = (UpdateService.DownloadBinder) service;
      binder.setVersion(newVer);
      binder.start();
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
  };

  /**
   * Runs when LoginTask's bind connects. The password is MD5-hashed over its UTF-8 bytes and
   * hex-encoded before setUser. A digest or encoding exception means start is never called.
   */
  private ServiceConnection ConnectConn = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      try {
        ConnectBinder = (ConnectService.ConnectBinder) service;
        ConnectBinder.setVersion(majorVer, minorVer);
        ConnectBinder.setDispatchServer(dispatchServer);
        String pwd = MyCrypt.byte2hex(MyCrypt.encodeByMd5(passEdit.getText().toString().getBytes("UTF-8"),passEdit.getText().toString().getBytes("UTF-8").length));
        ConnectBinder.setUser(dispatchServer.serialNumber, pwd);
        ConnectBinder.start();
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {

    }
  };

  /**
   * Second auth step after the UserAuth reply. It builds UserAuthK from a copy of the reply plus
   * the bind uuid, the typed password, the serial and isMd5 true, and queues it for authKHandler.
   * global_ip from the reply is kept in gcfg. Any failure shows the login error, which also
   * cancels LoginTask.
   */
  private MyHandler authHandler = new MyHandler() {
    public void handleMessage(Message msg) {
      if (getError(msg) != 0) {
        showLoginError(getErrStr(errNo, getString(R.string.loginfail)));
      }
      else {
        Packet pkt = Packet.clone("UserAuthK", getHandle(), authKHandler);
        if (pkt == null) {
          showLoginError(getString(R.string.loginfail));
        }
        else {
          gcfg.put("global_ip", rData.getInt("global_ip"));
          String bind_uuid = sqlite.get_uuid(context);
          sData = new Bundle(rData);
          sData.putString("bind_uuid", bind_uuid);
          sData.putString("pwd", passEdit.getText().toString());
          sData.putLong("devicesn", dispatchServer.serialNumber);
          sData.putBoolean("isMd5",true);

          if (pkt.makeSendBuffer(sData) != 0) {
            showLoginError(getErrStr(pkt.getErrNo(),getString(R.string.loginfail)));
          }
          else {
            rsThread.add(pkt);
          }
        }
      }
    }
  };
  
  /**
   * Final auth step. Error codes 76, 77 and 83 get their own dialogs and every other error gets
   * the generic one. On success it stores the device type, flags and server version data in gcfg;
   * storing devtype is what ends LoginTask's wait.
   */
  private MyHandler authKHandler = new MyHandler() {
    public void handleMessage(Message msg) {
      if (getError(msg) != 0) {
        if (errNo == 76) {
          showUnbind(getErrStr(errNo, getString(R.string.loginfail)));
        }
        else if (errNo == 77) {
          showBindFull(getErrStr(errNo, getString(R.string.loginfail)));
        }
        else if (errNo == 83) {
          showOfflineLogin(getErrStr(errNo, getString(R.string.loginfail)));
        }
        else {
          showLoginError(getErrStr(errNo, getString(R.string.loginfail)));
        }
      }
      else {
        int devtype = rData.getInt("devtype");
        int devsubtype = rData.getInt("devsubtype");
        int dfflags = rData.getInt("dfflags");
        // VIP status comes from dfflags. With bit 0x04 set the account is VIP; without it, bit
        // 0x02 marks a non-VIP account, which is refused when logging in through the VIP button.
        // For example, dfflags 0x02 gives vip false, while 0x06 and 0x00 both give true.
        if ((dfflags & 0x04) == 0) {
          if ((dfflags & 0x02) != 0) {
            if (loginvip) {
              showLoginError(getString(R.string.err_not_vip));
              return;
            }
            gcfg.put("vip", false);
          }
          else {
            gcfg.put("vip", true);
          }
        }
        else {
          gcfg.put("vip", true);
        }
        // Bit 0x08 sets the "belter" flag. For example, dfflags 0x0A gives vip false and belter
        // true.
        if ((dfflags & 0x08) != 0) {
           gcfg.put("belter", true);
        }
        else {
           gcfg.put("belter", false);
        }
        
        verValues = (HashMap<Integer,String>)rData.getSerializable("vervalues");// 存储服务器返回的版本信息
        gcfg.put("devtype", devtype);
        gcfg.put("devsubtype", devsubtype);
        gcfg.put("vervalues", verValues);
        gcfg.put("cfgurl", "http://" + getString(R.string.server_dns));
        gcfg.put("phone_apply_tip", true);
        String maxVer = verValues.get(3);// 获取当前设备最新的版本信息
        String updateTips;
        if (ihomePref.getString("language", "zh").equals("en")) {
          updateTips = verValues.get(6);// 获取当前设备的最新版本更新的描述信息
        }
        else {
          updateTips = verValues.get(7);
        }
        // maxver stays -1 only on the path where the server sent no latest version.
        double maxver = -1;
        
        // A missing latest version fails the login. Otherwise the login goes on only for device
        // type 5 with a subtype that ClientType supports; any other device shows the newversion
        // message with %s replaced by the server version.
        if (maxVer == null) {
          showLoginError(getString(R.string.loginfail));
        }
        else {
          newVer = maxVer;
          maxver = Double.parseDouble(maxVer);
          if (devtype == 5 && ClientType.getInstance().isSupport(devsubtype)) { 
            if(DsProtocol.IS_UPDATE) {
              // With updates enabled and localVersion below the server version, for example 1.2
              // against "1.3", UpdateService is bound and the login does not continue here. Two
              // cases log in directly instead: the user chose not to be reminded of exactly this
              // version, or a download binder already exists and is not cancelled.
              if (localVersion < maxver) {
                if (ihomePref.getString("no_remind", "").length() != 0 && ihomePref.getString("no_remind", "").equals(newVer)) {
            	  loginFristPage();
                } else if (binder != null && (binder == null || !binder.isCancelled())) {
            	  loginFristPage();
                } else {
                  final Intent intent = new Intent(LoginActivity.this, UpdateService.class);
                  LoginActivity.this.bindService(intent, conn, BIND_AUTO_CREATE);
                  LoginActivity.this.startService(intent);
                }
              } else {
                loginFristPage();
              }
            } else {
              loginFristPage();
            }
          }
          else {
            showLoginError(getString(R.string.newversion).replace("%s",verValues.get(3)));
          }
        }
      }
    }
  };

  /**
   * Saves the account as a device login and resets the scan-result flag. It fills gcfg with the
   * user, the password, empty remote, key, camera and notice collections, and the read log ids
   * from sqlite. It then points rsThread at the serial, queues a time sync and opens MyTabHost,
   * relying on dispatchServer from the completed login.
   */
  public void loginFristPage() {
    putInfo(false); 
    isActivityResult = false;

    gcfg.put("user", userEdit.getText().toString().replaceAll(" ", ""));
    gcfg.put("pwd", passEdit.getText().toString());
    gcfg.put("RemoteList", new ArrayList<>());
    gcfg.put("KeyList", new HashMap<>());// 快捷键
    gcfg.put("CameraIpList", new ArrayList<>());// 摄像机列表
    gcfg.put("NoticeList", new ArrayList<>());// 通知
    new HashSet<Integer>();
    HashSet<Integer> readLogsSet = sqlite.get_uuids(context, dispatchServer.serialNumber); 
    gcfg.put("read_logs_set", readLogsSet);
    
    gcfg.put("public", false);
    rsThread.setSn(dispatchServer.serialNumber);

    SendCurrentUtcTime();

    Intent intent = new Intent();
    intent.setClass(this, MyTabHost.class);
    startActivity(intent);
  }
 
  /**
   * Seconds since the epoch, truncated to int.
   */
  public static int getCurrentUtcTime() {
    Date date = new Date();
    return (int) (date.getTime() / 1000);
  }

  /**
   * Registers the current handle under "timeHandler" only once. It then queues CmdTimeSync with
   * the serial, the current seconds and err 0; replies go to timeHandler, which does nothing with
   * them.
   */
  private void SendCurrentUtcTime() {

    if (getHandle("timeHandler") == null) {
      pushHandle("timeHandler", getHandle());
    }
    Packet pkt = Packet.clone("CmdTimeSync", 0, timeHandler);
    if (pkt != null) {
      sData = new Bundle();
      sData.putLong("devicesn", dispatchServer.serialNumber);
      sData.putInt("utc", getCurrentUtcTime());
      sData.putInt("err", 0);
      if (pkt.makeSendBuffer(sData) != 0) {
        AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),getString(R.string.info_getdataerr)));
      }
      else {
        rsThread.add(pkt);
      }
    }
  }
  
  MyHandler timeHandler = new MyHandler() {
  };
  
  /**
   * Handles replies to CmdCfgptAuth. DeviceAuth sends three copies, so only the first reply is
   * acted on. A non-zero result stops the ConfigTimer, rescans, closes the progress dialog and
   * asks for the device password, adding an error toast when the failed round used a typed
   * password. A zero result waits 1 s on a worker thread and then sends the set-config three
   * times, 100 ms apart.
   */
  private MyHandler DeviceAuthHandler = new MyHandler() {
    public void handleMessage(Message msg) {
      if (getError(msg) != 0) {
        AlertToast.showAlert(LoginActivity.this, getErrStr(errNo, getString(R.string.loginfail)));
      } else {
        int result = rData.getInt("result", 0);
        Log.e("DeviceAuth result = " + result);
        if (result != 0) {
          if (!isRecvAuth) {
            Log.e("认证失败");
            ScanThread.clear();
            isRecvAuth = true;
            // join returns once the timer thread has seen TimeOutStop and ended, which takes at
            // most one 200 ms sleep.
            TimeOutStop = true;
            try {
              config_timer.join();
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
            ScanDevice();
            if (ConfigDevDialog != null) {
              if (ConfigDevDialog.isShowing()) {
                ConfigDevDialog.dismiss();
              }
            }
            if (isPasswdErr) {
              AlertToast.showAlert(LoginActivity.this, getString(R.string.device_pwd_err));
            }
            showInputPwdDialog(null);
          }
        } else {
          if (!isRecvAuth) {
            Log.e("认证成功");
            isRecvAuth = true;
            isPasswdErr = false;
            ScanThread.clear();
            ScanDevice();
            new Thread() {
              public void run() {
                isRecvConfigH = false;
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

  private MyHandler ScanDeviceHandler = new MyHandler() {
    public void handleMessage(Message msg) {
      // 首次扫描到未配置的设备（flag 0x20）且未选择稍后提醒时，提示立即配置
      if (getError(msg) == 0 && isFirstScan && (rData.getInt("flag", 0) & 0x20) != 0
          && !java.util.Arrays.asList(skip_config_dev).contains(proto.formatSn(rData.getLong("sn")))) {
        // The device's serial, address and auth bytes are kept for DeviceAuth and DeviceSetConfig.
        // Clearing isFirstScan stops later replies from prompting again.
        isFirstScan = false;
        dest_sn = rData.getLong("sn");
        dest_ip = rData.getString("ip");
        auth = rData.getByteArray("auth");
        ShowConfigDevDialog(dest_sn);
      }
    }
  };

  /**
   * Builds CmdDeviceScan with id src_sn + 2 cast to int, ScanDeviceHandler as receiver and the
   * extra arguments true and 3. It hands the packet to ScanThread addressed to the broadcast
   * address; a build error shows a toast.
   */
  private void ScanDevice() {
    Packet pkt = Packet.clone("CmdDeviceScan", (int) (src_sn + 2L), ScanDeviceHandler, true, 3);
    if (pkt != null) {
      Bundle sData = new Bundle();
      sData.putLong("src_sn", src_sn);
      if (pkt.makeSendBuffer(sData) != 0) {
        AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), ""));
      } else {
        // 局域网广播扫描
        pkt.setPeerip("255.255.255.255");
        ScanThread.add(pkt);
      }
    }
  }

  /**
   * Like DeviceAuthHandler, only the first reply to the three set-config copies counts. Success
   * and failure both stop the timer, close the progress dialog, clear isShowFindConfig, show
   * completed or failed, and scan again.
   */
  private MyHandler DeviceSetConfigHandler = new MyHandler() {
    public void handleMessage(Message msg) {
      if (getError(msg) != 0) {
        AlertToast.showAlert(LoginActivity.this, getErrStr(errNo, getString(R.string.loginfail)));
      } else {
        int result = rData.getInt("result", 0);
        Log.e("SetConfig result = " + result);
        if (result != 0) {
          if (!isRecvConfigH) {
            isRecvConfigH = true;
            ScanThread.clear();
            TimeOutStop = true;
            try {
              config_timer.join();
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
            if (ConfigDevDialog != null) {
              if (ConfigDevDialog.isShowing()) {
                ConfigDevDialog.dismiss();
              }
            }
            isShowFindConfig = false;

            AlertToast.showAlert(LoginActivity.this, getString(R.string.configure_faild));

            ScanDevice();
          }
        } else {
          if (!isRecvConfigH) {
            Log.e("配置成功");
            isRecvConfigH = true;
            ScanThread.clear();
            TimeOutStop = true;
            try {
              config_timer.join();
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
            if (ConfigDevDialog != null) {
              if (ConfigDevDialog.isShowing()) {
                ConfigDevDialog.dismiss();
              }
            }
            isShowFindConfig = false;

            AlertToast.showAlert(LoginActivity.this,getString(R.string.configure_completed));

            ScanDevice();
          }
        }
      }
    }
  };

  /**
   * Message codes for TimeOutHandler; ConfigTimer posts ConfigTimeOut.
   */
  private static final int ResendAuth = 0x0111;
  private static final int ConfigTimeOut = 0x0222;
  /**
   * Volatile because the ConfigTimer thread reads it while other threads set it.
   */
  private volatile boolean TimeOutStop;

  /**
   * ResendAuth sends the fixed-password auth three times from a worker thread. ConfigTimeOut
   * closes the progress dialog; it reports completion when an auth reply has arrived, and
   * otherwise reports a timeout and shows the configure prompt for dest_sn again.
   */
  private Handler TimeOutHandler = new Handler() {
    public void handleMessage(Message msg) {
      if (msg.what == ResendAuth) {
        new Thread() {
          public void run() {
            try {
              isRecvAuth = false;
              for (int i = 0; i < 3; i++) {
                DeviceAuth("123456");
                sleep(100);
              }
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
        }.start();
      }else if (msg.what == ConfigTimeOut) {
        if (ConfigDevDialog != null) {
          if (ConfigDevDialog.isShowing()) {
            ConfigDevDialog.dismiss();
          }
        }
        isShowFindConfig = false;
        if (isRecvAuth) {
          AlertToast.showAlert(LoginActivity.this,getString(R.string.configure_completed));
        } else {
          AlertToast.showAlert(LoginActivity.this,getString(R.string.configure_timeout));
          ShowConfigDevDialog(dest_sn);
        }
      }
    }
  };

  /**
   * Polls every 200 ms until TimeOutStop is set. It posts ConfigTimeOut 5 s after start once an
   * auth reply has been received, or after 10 s in any case. A round that gets its auth reply at 2
   * s therefore times out at about 5 s, and one with no reply at about 10 s.
   */
  class ConfigTimer extends Thread {
    public void run() {
      try {
        long start = System.currentTimeMillis();
        long end = System.currentTimeMillis();
        TimeOutStop = false;
        while (!TimeOutStop) {
          end = System.currentTimeMillis();
          if (isRecvAuth && end - start > 5000) {
            TimeOutHandler.sendEmptyMessage(ConfigTimeOut);
            return;
          }
          if (end - start > 10000) {
            Log.i("ConfigTimeOut");
            TimeOutHandler.sendEmptyMessage(ConfigTimeOut);
            return;
          }
          sleep(200);
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Queues CmdCfgptAuth for dest_sn with the given password, addressed to dest_ip through
   * ScanThread. While LanDevs is empty, the auth bytes captured by ScanDeviceHandler are sent.
   */
  private void DeviceAuth(String pwd) {
    Packet pkt = Packet.clone("CmdCfgptAuth", (int) src_sn, DeviceAuthHandler);
    if (pkt != null) {
      DsProtocol.LanDevInfo LanDev = null;
      for (int i = 0; i < LanDevs.size(); i++) {
        LanDev = LanDevs.get(i);
        if (LanDev.dev_sn == dest_sn) {
          break;
        }
      }
      Bundle sData = new Bundle();
      sData.putLong("src_sn", src_sn);
      sData.putString("pwd", pwd);
      if (LanDev != null) {
        sData.putByteArray("auth", LanDev.auth);
      } else {
        sData.putByteArray("auth", auth);
      }
      sData.putLong("dest_sn", dest_sn);
      if (pkt.makeSendBuffer(sData) != 0) {
        AlertToast.showAlert(LoginActivity.this, getErrStr(pkt.getErrNo(), ""));
      } else {
        pkt.setPeerip(dest_ip);
        ScanThread.add(pkt);
      }
    }
  }

  private String wifi_ssid;
  private String wifi_passwd;

  // 生成下发给设备的无线中继配置
  private String getConfigFile(String ssid, String pwd) {
    // Builds a text config with misc, wan, wifi and ap_client sections separated by "!" lines and
    // ending in "end". With ssid "Home" and an empty password, the ap_client section reads "ssid1
    // Home", "no password" and "no password1". With pwd "abc" the last line is "password1 abc".
    String s;
    if (pwd.length() > 0) {
      s = "password1 " + pwd;
    } else {
      s = "no password1";
    }
    StringBuffer sb = new StringBuffer();
    sb.append("!\n");
    sb.append("misc\n");
    sb.append(" mode independence\n");
    sb.append("!\n");
    sb.append("wan\n");
    sb.append(" router_mode\n");
    sb.append(" type_line 2\n");
    sb.append(" type dhcp\n");
    sb.append("!\n");
    sb.append("wifi\n");
    sb.append(" enable\n");
    sb.append(" wifi mode 1\n");
    sb.append("!\n");
    sb.append("ap_client\n");
    sb.append(" ssid1 " + ssid + "\n");
    sb.append(" no password\n");
    sb.append(" " + s + "\n");
    sb.append("!\n");
    sb.append("end");
    return sb.toString();
  }

  /**
   * Sends the config text built from the stored SSID and typed WiFi password, request id 0 and the
   * fixed device password to dest_sn at dest_ip. The reply goes to DeviceSetConfigHandler.
   */
  private void DeviceSetConfig() {
    Packet pkt = Packet.clone("CmdCfgptSetConfig", (int) src_sn, DeviceSetConfigHandler);
    if (pkt != null) {
      Bundle sData = new Bundle();
      sData.putLong("src_sn", src_sn);
      sData.putInt("req_id", 0);
      sData.putString("data", getConfigFile(wifi_ssid, wifi_passwd));
      sData.putString("pwd", "123456");
      sData.putLong("dest_sn", dest_sn);
      if (pkt.makeSendBuffer(sData) != 0) {
        AlertToast.showAlert(LoginActivity.this, getErrStr(pkt.getErrNo(), ""));
      } else {
        pkt.setPeerip(dest_ip);
        ScanThread.add(pkt);
      }
    }
  }

  /**
   * Asks for the device password after a failed auth. An empty entry shows a hint and reopens the
   * dialog. Otherwise it marks the round as using a typed password, shows the progress dialog,
   * starts a new ConfigTimer and sends three auth packets 100 ms apart.
   */
  private void showInputPwdDialog(View v) {
    isShowFindConfig = true;
    LayoutInflater diaInflater = (LayoutInflater) getSystemService("layout_inflater");
    View layout = diaInflater.inflate(R.layout.changenick, null);
    TextView text = (TextView) layout.findViewById(R.id.text_device_chgnick);
    final EditText edt_nickname = (EditText) layout.findViewById(R.id.edt_device_nickname);
    text.setText(getString(R.string.default_device_pwd_error));
    edt_nickname.setHint(getString(R.string.login_input_pwd));
    edt_nickname.setSingleLine();
    edt_nickname.setSelection(edt_nickname.getText().length());

    AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
    dbuilder.setView(layout);
    dbuilder.setCancelable(false);
    dbuilder.setPositiveButton(getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog,int which) {
        isShowFindConfig = false;
        if (edt_nickname.getText().toString().length() <= 0) {
          AlertToast.showAlert(LoginActivity.this, getString(R.string.login_input_pwd));
          showInputPwdDialog(null);
        } else {
          isRecvAuth = false;
          isPasswdErr = true;
          ShowConfigDevDialog();
          new Thread() {
            public void run() {
              try {
                config_timer = new ConfigTimer();
                config_timer.start();
                for (int i = 0; i < 3; i++) {
                  DeviceAuth(edt_nickname.getText().toString());
                  sleep(100);
                }
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          }.start();
        }
      }
    }).setNegativeButton(getString(R.string.cancel),new android.content.DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        isShowFindConfig = false;
      }
    });
    dbuilder.show();
  }

  /**
   * Shows the non-cancelable progress dialog, building it once and reusing it afterwards.
   */
  private void ShowConfigDevDialog() {
    isShowFindConfig = true;
    if (ConfigDevDialog == null) {
      AlertDialog.Builder Builder1 = new AlertDialog.Builder(this);
      Builder1.setTitle(getString(R.string.configuring));
      Builder1.setMessage(getString(R.string.info_configuring));
      Builder1.setCancelable(false);
      ConfigDevDialog = Builder1.create();
    }
    if (!ConfigDevDialog.isShowing()) {
      ConfigDevDialog.show();
    }
  }

  /**
   * Shows the prompt for a found unconfigured device. The dialog is built on first use and reused,
   * so its buttons always read skip_sn, which each call updates along with the serial text.
   */
  private void ShowConfigDevDialog(long sn) {
    skip_sn = sn;
    isShowFindConfig = true;
    if (FindConfigDevDialog == null) {
      LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
      View layout = inflater.inflate(R.layout.dialog_find_unconfig_dev, null);
      text_Config_sn = (TextView) layout.findViewById(R.id.TextView_dialog_find_unconfig_dev_sn);
      final EditText edt_pwd = (EditText) layout.findViewById(R.id.EditText_dialog_find_unconfig_dev_config_set_pwd);

      AlertDialog.Builder Builder1 = new AlertDialog.Builder(this);
      Builder1.setTitle(R.string.wireless_configuration);
      Builder1.setView(layout);
      Builder1.setCancelable(false);
      Builder1.setPositiveButton(getString(R.string.configure_now),new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // Configure now turns WiFi on and takes the current SSID and the typed WiFi password. It
          // then shows progress, starts the timer and sends three auth packets with the fixed
          // password.
          WifiConnect wifiConnect = new WifiConnect(context);
          wifiConnect.openWifi();
          wifi_ssid = wifiConnect.getSSID();
          wifi_passwd = edt_pwd.getText().toString();
          ShowConfigDevDialog();
          isRecvAuth = false;
          isPasswdErr = false;

          isShowFindConfig = false;

          new Thread() {
            public void run() {
              try {
                config_timer = new ConfigTimer();
                config_timer.start();
                for (int i = 0; i < 3; i++) {
                  DeviceAuth("123456");
                  sleep(100);
                }
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          }.start();
        }
      }).setNegativeButton(getString(R.string.remind_later),new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // 记录稍后提醒的设备，以"-"分隔
          String str = ihomePref.getString("skip_config", "");
          boolean is_found = false;

          isShowFindConfig = false;

          // A serial already in the list is not appended again. Otherwise a stored "A" plus serial
          // B gives "A-B", and an empty list gives just "B". The array is split again so later
          // scans skip this device at once.
          for (int i = 0; i < skip_config_dev.length; i++) {
            if (skip_config_dev[i].equals(proto.formatSn(skip_sn))) {
              is_found = true;
              break;
            }
          }
          if (!is_found) {
            if (skip_config_dev.length > 0) {
              str += "-" + proto.formatSn(Long.valueOf(skip_sn));
            } else {
              str += proto.formatSn(Long.valueOf(skip_sn));
            }
          }
          skip_config_dev = str.split("-");
          ihomePref.edit().putString("skip_config", str).commit();
          if (FindConfigDevDialog != null) {
            if (FindConfigDevDialog.isShowing()) {
              FindConfigDevDialog.dismiss();
            }
          }
        }
      });

      FindConfigDevDialog = Builder1.create();
    }

    text_Config_sn.setText(proto.formatSn(Long.valueOf(skip_sn)));

    if (!FindConfigDevDialog.isShowing()) {
      FindConfigDevDialog.show();
    }
  }
}
