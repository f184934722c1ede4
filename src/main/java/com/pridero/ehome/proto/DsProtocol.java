/*
 * Singleton that holds the protocol constants, writes the two header forms that packets put before
 * their bodies, and keeps the cloud login key and the error texts. It also defines the
 * Serializable holders that packets store in result bundles. Packets get it through getInstance(),
 * write a header with setHeader or setHeader2 and then their body, and a reader picks the header
 * size from getVersion. UserLogin stores the login key with set_login_key, and the other cloud
 * requests read it back with get_login_key.
 */
package com.pridero.ehome.proto;

import android.content.Context;

import com.pridero.ehome.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Protocol constants, the packet header writers and the data holders shared by packets and
 * screens.
 */
public class DsProtocol {
	/**
	 * These switches are static and not final, so a change affects every user of the class at
	 * once.
	 */
	public static boolean DEBUG = false;
	public static boolean IS_APP_DESP = true;
	public static boolean IS_UPDATE = true;
	public static boolean IS_PHONE_BIND = true;

	/** Replies to GetCamera (62): SYN_A is matched by handle, HELLO_REQ by command. */
	public static final short CMD_VIDEO_SYN_A = 63;
	public static final short CMD_VIDEO_HELLO_REQ = 64;

	/** First header byte of a plain (12-byte) and an extended (24-byte) header. */
	private static final byte VERSION_1 = 1;
	private static final byte VERSION_2 = 2;
	/** Role byte the client writes into its headers. */
	private static final byte ROLE_CLIENT = 3;

	/** GetMisc (73/74) item types. */
	public final int MT_AD = 1;
	/**
	 * The item types are instance fields rather than static ones, so code reaches them through
	 * getInstance().
	 */
	public final int MT_DEV_ONLINE = 2;
	public final int MT_CHILD_ONLINE = 3;
	public final int MT_CUR_STAT = 4;
	public final int MT_DEV_FILTER = 5;
	public final int MT_HIS_STAT = 6;
	public final int MT_REMAIN_APP = 7;
	public final int MT_REMAIN_TIME = 8;
	public final int MT_TOTAL_FILTER = 9;
	public final int MT_DEV_URL = 10;
	public final int MT_PLUG_AC = 11;
	public final int MT_PLUG_V = 12;
	public final int MT_PLUG_T = 13;
	public final int MT_PLUG_ON = 14;
	public final int MT_PLUG_SET_ON = 15;
	public final int MT_PLUG_SET_OFF = 16;
	public final int MT_SLAVE_LIST = 17;
	public final int MT_DEV_CPU = 18;
	public final int MT_DEV_MEM = 19;
	public final int MT_DEV_CLIENT = 20;
	public final int MT_DEV_NI = 21;
	public final int MT_DEV_SSIDPW = 22;
	public final int MT_ENABLE_ITV = 23;
	public final int MT_DISABLE_ITV = 24;
	public final int MT_VENDOR_ID = 25;
	public final int MT_VENDOR_URL = 26;
	public final int MT_DEV_VERSION = 27;
	public final int MT_DEV_RUN_TIME = 28;
	public final int MT_DEV_ONLINE_TIME = 29;
	public final int MT_DEV_CONNECT_INTERNET_TIME = 30;
	/**
	 * Item 31 lists the camera addresses that CameraDetection probes, one address per request.
	 */
	public final int MT_VIDEO_IP_LIST = 31;

	/**
	 * Empty until initLoginErrMap runs; a lookup for a number with no entry returns null.
	 */
	public HashMap<Integer, String> errMap = new HashMap<Integer, String>();
	public String ir_json;
	public String ir_model_json;
	/**
	 * Starts empty and is replaced on each successful UserLogin.
	 */
	private String login_key = "";

	private static DsProtocol _instance = null;

	/**
	 * Synchronized, so concurrent first calls, for example from HttpPacket worker threads, still
	 * create a single instance; the fields it holds have no locking of their own.
	 */
	public static synchronized DsProtocol getInstance() {
		if (_instance == null) {
			_instance = new DsProtocol();
		}
		return _instance;
	}

	/**
	 * Private, so getInstance() is the only way to obtain the object.
	 */
	private DsProtocol() {
	}

	/**
	 * Texts for the error numbers handlers receive; numbers without an entry show the caller's
	 * default text.
	 */
	public void initLoginErrMap(Context ctx) {
		// Each call puts the texts again in the given context's language, replacing earlier ones.
		// Key 3 matches the errno HttpPacket sets for a wrong password, while its generic 100 has
		// no entry and so shows the caller's default text.
		errMap.put(3, ctx.getString(R.string.err_password_invalid));
		errMap.put(12, ctx.getString(R.string.err_client_version_low));
		errMap.put(13, ctx.getString(R.string.info_is_geting_code_from_cloud));
		errMap.put(76, ctx.getString(R.string.unbind_login));
		errMap.put(77, ctx.getString(R.string.bin_apply_full));
		errMap.put(83, ctx.getString(R.string.login_erro));
		errMap.put(101, ctx.getString(R.string.err_net_connect_fail));
	}

	/**
	 * Plain header, 12 bytes: version, role, cmd, paramlen (body only), handle.
	 */
	public void setHeader(DataOutputStream out, short cmd, int paramlen, int handle) throws IOException {
		// Bytes: version 1, role 1, cmd 2, paramlen 4, handle 4, for 12 in all. paramlen excludes
		// these, so ChangeNickName's 16-byte body is sent with paramlen 16.
		out.writeByte(VERSION_1);
		out.writeByte(ROLE_CLIENT);
		out.writeShort(cmd);
		out.writeInt(paramlen);
		out.writeInt(handle);
	}

	/**
	 * Extended header, 24 bytes: the plain fields, then flag and the target device serial.
	 */
	public void setHeader2(DataOutputStream out, short cmd, int paramlen, int handle, int flag, long sn) throws IOException {
		// The same 12 bytes, then flag 4 and serial 8, for 24 in all; ChangePassword writes
		// paramlen 24 here for a body of exactly 24 bytes after this header.
		out.writeByte(VERSION_2);
		out.writeByte(ROLE_CLIENT);
		out.writeShort(cmd);
		out.writeInt(paramlen);
		out.writeInt(handle);
		out.writeInt(flag);
		out.writeLong(sn);
	}

	/**
	 * Header version (1 or 2) for the first header byte, 0 when it is neither.
	 */
	public int getVersion(byte first) {
		// Lets a reader tell a 12-byte header from a 24-byte one by the first byte; 0 marks an
		// unknown first byte.
		if (first == VERSION_1)
			return 1;
		if (first == VERSION_2)
			return 2;
		return 0;
	}

	/** Serial number as 12 zero-padded digits. */
	public String formatSn(long sn) {
		// Pads with leading zeros, so 12345 becomes "000000012345"; a number with more than 12
		// digits prints in full.
		return String.format(Locale.US, "%012d", sn);
	}

	public String get_login_key() {
		// Cloud requests send this as "key"; before any login it is still the initial empty value.
		return login_key;
	}

	/** Stored by the cloud login, sent as "key" by later cloud requests. */
	public void set_login_key(String key) {
		// Plain assignment with no check, so the last call wins.
		login_key = key;
	}

	/**
	 * History stats: len bytes of records u16 type, u16 value. Null when len is negative.
	 */
	public HisStat[] parseHisStat(int len, DataInputStream in) throws IOException {
		if (len < 0)
			return null;
		// Only whole records are read: len 10 gives two records, and the last 2 bytes are skipped
		// so the stream is left past all len bytes.
		HisStat[] stats = new HisStat[len / 4];
		for (int i = 0; i < stats.length; i++) {
			stats[i] = new HisStat();
			stats[i].type = in.readUnsignedShort();
			stats[i].value = in.readUnsignedShort();
		}
		in.skipBytes(len % 4);
		return stats;
	}

	/**
	 * Current stats: len bytes of records u16 type, u16 value. Null when len is negative.
	 */
	public CurStat[] parseCurStat(DataInputStream in, int len) throws IOException {
		if (len < 0)
			return null;
		// Same layout and rounding as parseHisStat, but the stream comes first in the arguments.
		CurStat[] stats = new CurStat[len / 4];
		for (int i = 0; i < stats.length; i++) {
			stats[i] = new CurStat();
			stats[i].type = in.readUnsignedShort();
			stats[i].value = in.readUnsignedShort();
		}
		in.skipBytes(len % 4);
		return stats;
	}

	/**
	 * Each factory returns a new holder with default field values for the caller to fill in.
	 */
	public User new_User() { return new User(); }
	public Vendor new_Vendro() { return new Vendor(); }
	public LanDevInfo new_LanDevInfo() { return new LanDevInfo(); }
	public SceneLink new_SceneLink() { return new SceneLink(); }
	public CameraIpList new_CameraIpList() { return new CameraIpList(); }
	public slaveDev new_slaveDev() { return new slaveDev(); }
	/**
	 * CmdAlarmLog creates its records through this factory.
	 */
	public AlarmLog newAlarmLog() { return new AlarmLog(); }
	public AreaEvent newAreaEvent() { return new AreaEvent(); }
	public Areas newAreas() { return new Areas(); }
	public BelterFamilyMember newBelterFamilyMember() { return new BelterFamilyMember(); }
	public BelterMeasureData newBelterMeasureData() { return new BelterMeasureData(); }
	public BelterMeasureParameter newBelterMeasureParameter() { return new BelterMeasureParameter(); }
	public BindPhoneInfor newBindPhoneInfor() { return new BindPhoneInfor(); }
	public CenterSN newCenterSN() { return new CenterSN(); }
	public ClientInfo newClientInfo() { return new ClientInfo(); }
	public NetworkInterface newNetworkInterface() { return new NetworkInterface(); }
	public NotifyLog newNotifyLog() { return new NotifyLog(); }
	public PlugTimer newPlugTimer() { return new PlugTimer(); }
	public PowerInformatin newPowerInformatin() { return new PowerInformatin(); }
	public PublicDevice newPublicDevice() { return new PublicDevice(); }
	public RecTimer newRecTimer() { return new RecTimer(); }
	public RemoteAttri newRemoteAttri() { return new RemoteAttri(); }
	public Scence newScence() { return new Scence(); }
	public ScenceCodeDevice newScenceCodeDevice() { return new ScenceCodeDevice(); }
	public ScenceEvent newScenceEvent() { return new ScenceEvent(); }
	public ScenceSwitchDevice newScenceSwitchDevice() { return new ScenceSwitchDevice(); }
	public SubDevice newSubDevice() { return new SubDevice(); }
	public WirelessInfo newWirelessInfo() { return new WirelessInfo(); }

	/**
	 * rate starts at 0; CameraDetection raises it for each reply from this address, so a rate
	 * above 0 marks the address reachable.
	 */
	public CameraIp new_CameraIp(String ip, int port, int type, int priority) {
		CameraIp c = new CameraIp();
		c.ip = ip;
		c.port = port;
		c.type = type;
		c.priority = priority;
		return c;
	}

	public Host newHost(int type, String mac_addr, boolean limite, String hostname) {
		Host h = new Host();
		h.type = type;
		h.mac_addr = mac_addr;
		h.limite = limite;
		h.hostname = hostname;
		return h;
	}

	public Module newModule(int id, int flag, String name) {
		Module m = new Module();
		m.id = id;
		m.flag = flag;
		m.name = name;
		return m;
	}

	public RemoteKeyAttri newRemoteKeyAttri(int key_id, int local_id, boolean valid, String name) {
		RemoteKeyAttri k = new RemoteKeyAttri();
		k.key_id = key_id;
		k.local_id = local_id;
		k.valid = valid;
		k.name = name;
		return k;
	}

	public RemoteState newRemoteState(int state_id, int state_value) {
		RemoteState s = new RemoteState();
		s.state_id = state_id;
		s.state_value = state_value;
		return s;
	}

	/**
	 * Serializable, like every holder here, so lists of them can go into a Bundle with
	 * putSerializable, as CmdAlarmLog and PostDeviceInfo do. parseCurStat fills it.
	 */
	public static class CurStat implements Serializable {
		public int type;
		public int value;
	}

	/**
	 * Filled by parseHisStat; both fields hold unsigned 16-bit values from 0 to 65535.
	 */
	public static class HisStat implements Serializable {
		public int type;
		public int value;
	}

	public static class TvKeyInfo implements Serializable {
	}

	public static class User implements Serializable {
		public int id;
		public String username;
		public String password;
		public String sn;
		/**
		 * Starts as an empty string, while the other strings start null.
		 */
		public String peer_ip = "";
		public boolean current;
		public boolean remembpwd;
		public boolean autologin;
	}

	public static class Vendor implements Serializable {
		public String vendor_id;
		public String cn_company;
		public String en_company;
		public String company_log;
		public String company_domain;
		public String custom_phone;
		public String cn_desc;
		public String en_desc;
		public boolean logo_downloaded;
		public long update_time;
	}

	public static class LanDevInfo implements Serializable {
		public long dev_sn;
		public int dev_type;
		public int dev_run_mode;
		public String ip;
		public boolean is_config;
		public byte[] auth;
		public long last_alive_time;
	}

	public static class SceneLink implements Serializable {
		public int scene_id;
		public int type;
		public int len;
		public short alarm_id;
	}

	public static class CameraIp implements Serializable {
		public String ip;
		public int port;
		public int type;
		public int priority;
		/**
		 * Counts the replies CameraDetection has received from this ip and port.
		 */
		public int rate;
	}

	public static class CameraIpList implements Serializable {
		/**
		 * CameraDetection only touches lists whose devSn equals the probed device serial.
		 */
		public long devSn;
		/**
		 * Created empty, so an entry with no addresses can be walked without a null check.
		 */
		public ArrayList<CameraIp> IpList = new ArrayList<CameraIp>();
	}

	public static class slaveDev implements Serializable {
		public long sn;
		public String ip;
		public int serials_type;
		public int dev_type;
		public int bind_errno;
		public int status;
		public long other_master_sn;
	}

	/**
	 * Filled by CmdAlarmLog: the three time and uuid ints come from signed reads, the u16 fields
	 * range from 0 to 65535, and has_video ranges from 0 to 255.
	 */
	public static class AlarmLog implements Serializable {
		public int uuid;
		public int alarm_create_time;
		public int log_time;
		public int log_last_time;
		public int alarm_type;
		public int alarm_factoryid;
		public int local_id;
		public int has_video;
		/**
		 * Both strings are decoded as UTF-8 and cut at the first 0 byte.
		 */
		public String alarm_name;
		public String alarm_msg;
	}

	public static class AreaEvent implements Serializable {
		public int obj_type;
		public short obj_data_size;
		public long sn;
		public int local_id;
	}

	public static class Areas implements Serializable {
		public byte area_id;
		public byte image_id;
		public byte flag;
		public int create_time;
		public String name;
		/**
		 * Created empty, like the other holder lists, so a new area starts with no events.
		 */
		public ArrayList<AreaEvent> AreaEvents = new ArrayList<AreaEvent>();
	}

	public static class BelterFamilyMember implements Serializable {
		public int id;
		public String name;
		public int bd_year;
		public int bd_month;
		public int weight;
		public int height;
		public int sex;
		public int career;
		public int step;
		public int action;
		public boolean is_current;
	}

	public static class BelterMeasureData implements Serializable {
		public int time;
		public int fm_id;
		public int md_id;
		public int parameter_count;
		/**
		 * parameter_count is a separate field and is not kept in step with this list here.
		 */
		public ArrayList<BelterMeasureParameter> parameter = new ArrayList<BelterMeasureParameter>();
	}

	public static class BelterMeasureParameter implements Serializable {
		public int MeasureData;
		public int type;
		public float data;
		public String unit;
	}

	public static class BindPhoneInfor implements Serializable {
		public String phone_number;
		public String modle;
		public String name;
		public String uuid;
		public String mesg;
		public String time;
	}

	public static class CenterSN implements Serializable {
		public long sn;
		public int ip;
		public int port;
		public long m_sn;
		public int expect_id;
	}

	public static class ClientInfo implements Serializable {
		public int index;
		public String ip_addr;
		public String mac_addr;
		public boolean wireless;
		public String name;
	}

	public static class Host implements Serializable {
		public int type;
		public String mac_addr;
		public boolean limite;
		public String hostname;
	}

	public static class Module implements Serializable {
		public int id;
		public int flag;
		public String name;
	}

	public static class NetworkInterface implements Serializable {
		public int index;
		public String name;
		public boolean connection;
		public boolean wan;
		public boolean ip_effective;
		public int mtu;
		public String ip_addr;
		public long RX_bytes;
		public long TX_bytes;
	}

	public static class NotifyLog implements Serializable {
		public int id;
		public int type;
		public int time;
		public String title;
		public String content;
		public String html_count;
		public long m_sn;
		public int read;
	}

	public static class PlugTimer implements Serializable {
		public int id;
		public int hours;
		public int minute;
		public int week;
		public boolean enable;
		public int last;
		public int errorcode;
		public String name;
	}

	public static class PowerInformatin implements Serializable {
		public int total_pw;
		public int period_pw;
		public int period_time;
	}

	public static class PublicDevice implements Serializable {
		public long sn;
		public long master_sn;
		public String master_pwd;
		public int type;
		public int share_count;
		public String name;
		public String desc;
		public String category;
		public String province;
		public String town;
		public int province_id;
		public int town_id;
		public int category_id;
		public boolean collected;
		public String flag;
		public String moduleid;
	}

	public static class RecTimer implements Serializable {
		public int id;
		public int wday;
		public int hours;
		public int minute;
		public int stat;
		public int item_type;
		public int duration;
		public int location_time;
		public String name;
	}

	public static class RemoteAttri implements Serializable {
		public int local_id;
		public int dev_type;
		public int area_id;
		public int ability;
		public int ir_id;
		public int factory_id;
		public int time_stamp_id;
		public String name;
		public int ir_addr;
		public int alarm_flag;
		public long bind_sn;
		public String module_name;
		/**
		 * Starts empty; its entries are RemoteState objects, such as newRemoteState builds.
		 */
		public ArrayList<RemoteState> States = new ArrayList<RemoteState>();
	}

	public static class RemoteKeyAttri implements Serializable {
		public int key_id;
		public int local_id;
		public boolean valid;
		public String name;
	}

	public static class RemoteState implements Serializable {
		public int state_id;
		public int state_value;
	}

	public static class Scence implements Serializable {
		public byte scene_id;
		public byte image_id;
		public byte flag;
		public int create_time;
		public String name;
		public ArrayList<ScenceEvent> ScenceEvents = new ArrayList<ScenceEvent>();
	}

	public static class ScenceCodeDevice implements Serializable {
		public int local_id;
		public int key_num;
		public int[] array_key_id;
		/**
		 * Both arrays start null, and nothing here ties their lengths to key_num.
		 */
		public String[] array_key_name;
	}

	/** A new event has obj_type 100: the "no event yet" placeholder row of the scene editor. */
	public static class ScenceEvent implements Serializable {
		public int event_id;
		public String name = "";
		public int obj_type = 100;
		public short obj_data_size;
		/**
		 * Both device parts are created up front, so an event's switch and code details start
		 * non-null whatever obj_type it later gets.
		 */
		public ScenceSwitchDevice scenceSwitchDevice = new ScenceSwitchDevice();
		public ScenceCodeDevice scenceCodeDevice = new ScenceCodeDevice();
	}

	public static class ScenceSwitchDevice implements Serializable {
		public long device_sn;
		public int mode_id;
		public int flag;
		public boolean action;
		public String key_name;
	}

	public static class SubDevice implements Serializable {
		public long sn;
		public int type;
		public int sub_type;
		public int status;
		public int module_count;
		public int Exflag;
		public String name;
		/**
		 * module_count is separate and is not kept in step with modules.size() here.
		 */
		public ArrayList<Module> modules = new ArrayList<Module>();
		public int module_id;
		public int flag;
		public int area_id;
		public boolean isNew007;
		public boolean supportArea;
		public boolean supportE;
		public boolean supportIR;
		public boolean supportReboot;
		public boolean supportV1;
		public boolean supportWiFi;
		public boolean virtualdevice;
	}

	public static class UserDevice implements Serializable {
		/**
		 * All fields are strings because PostDeviceInfo reads each with getString, whatever its
		 * JSON type.
		 */
		public String deviceInfo_sn;
		public String deviceInfo_master_name;
		public String deviceInfo_moduleid;
		public String deviceInfo_flag;
		public String deviceInfo_vendorid;
	}

	public static class WirelessInfo implements Serializable {
		public String ssid;
		public String passwd;
	}
}
