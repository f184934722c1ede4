/*
 * Stores the app's local records in one private SQLite file: master devices, notices, center
 * serial entries with expected ids, collected public devices, users, read-log id lists, vendor
 * details, scene and camera image file names, and a generated phone id. Callers use the shared
 * instance from getInstance and call create_main_db once so the tables exist before any other
 * method runs. Most methods open the database, run one query or write, close their cursor, then
 * close the database, so no connection stays open between calls. Rows are read back by column
 * position, so each reader depends on the column order fixed in create_main_db.
 */
package com.ixnezo.sqllite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocol.CenterSN;
import com.pridero.ehome.proto.DsProtocol.NotifyLog;
import com.pridero.ehome.proto.DsProtocol.PublicDevice;
import com.pridero.ehome.proto.DsProtocol.SubDevice;
import com.pridero.ehome.proto.DsProtocol.User;
import com.pridero.ehome.proto.DsProtocol.Vendor;
import com.pridero.ehome.proto.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SQLiteHelper
{
	/**
	 * File name of the main database, opened in app-private mode; every table below lives in it.
	 */
	private final String db_name_ihome = "ihome.db";
	/**
	 * Name of an optional second database; open_db opens cur_db and close_db closes it only when
	 * this is non-null.
	 */
	private String db_name_cur;
	
	/**
	 * Handle for the db_name_cur database while it is open, otherwise null.
	 */
	private SQLiteDatabase cur_db = null;
	/**
	 * Handle on the main database, set by open_db and reset to null by close_db, so it is only
	 * valid between those two calls inside one method.
	 */
	private SQLiteDatabase db_ihome = null;

	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static SQLiteHelper _instance = null; 
	
	/**
	 * User table; current, remembpwd and autologin are stored as 1 or 0 and read back as true for
	 * any nonzero value.
	 */
	private final String table_user = "user";
	private final String table_user_username = "username";
	private final String table_user_password = "password";
	private final String table_user_sn = "sn";
	private final String table_user_current = "current";
	private final String table_user_remembpwd = "remembpwd";
	private final String table_user_autologin = "autologin";
	
	private final String table_other = "other"; 
	
	private final String table_vendor = "vendor";
	
	/**
	 * One row per formatted serial, with the read ids kept as a single space-separated string, for
	 * example "5 12 7".
	 */
	private final String table_logs = "logs_read";
	private final String table_logs_sn = "sn";
	private final String table_logs_uuid = "uuid";

	private final String table_scence_img = "scence_img";
	
	private final String table_vendor_sn = "sn";
	private final String table_vendor_vendorid = "vendor_id";
	private final String table_vendor_cn_company = "cn_company";
	private final String table_vendor_en_company = "en_company";
	private final String table_vendor_company_logo = "company_logo";
	private final String table_vendor_logo_downloaded = "logo_downloaded";
	private final String table_vendor_company_domain = "company_domain";
	private final String table_vendor_custom_phone = "custom_phone";
	private final String table_vendor_cn_desc = "cn_desc";
	private final String table_vendor_en_desc = "en_desc";
	private final String table_vendor_update_time = "update_time";
	
	private final String table_scence_img_sn = "sn";
	private final String table_scence_img_filename = "filename";
	private final String table_scence_img_create_time = "create_time";
	
	
	private final String table_coll_dev = "coll_device";
	private final String table_master_sn = "master_sn";
	private final String table_master_pwd = "master_pwd";
	private final String table_pub_sn = "pub_sn";
	private final String table_type = "type";
	private final String table_share_count = "share_count";
	private final String table_pub_name = "pub_name";
	private final String table_desc = "desc";
	private final String table_category = "category";
	private final String table_province = "province";
	private final String table_town = "town";
	
	/**
	 * Table holding one expected id per pair of center serial (table_sn_mun column) and m_sn.
	 */
	private final String table_center_sn = "tab_center_sn";
	
	private final String table_sn_mun = "center_sn";
	private final String table_expect_id = "expect_id";
	private final String table_m_sn = "m_sn";
	
	/**
	 * Notice table; notice_time holds seconds, and notice_read is 0 for unread, which getUnread
	 * counts.
	 */
	private final String table_notice = "notice";
	private final String table_notice_type = "notice_type";
	private final String table_notice_read = "notice_read";
	private final String table_notice_title = "notice_title";
	private final String table_notice_time = "notice_time";
	private final String table_notice_id = "notice_id";
	private final String table_notice_m_sn = "notice_m_sn";
	private final String table_notice_html_count = "notice_html_count";
	
	/**
	 * Master device table; master_isnew007 stores the isNew007 flag as 1 or 0.
	 */
	private final String table_master_device = "tab_master_device";
	private final String master_device_sn = "master_device_sn";
	private final String master_device_name = "master_device_name";
	private final String master_isnew007 = "master_isnew007";
	
	private final String table_camera_img = "table_camera_img";
	private final String table_camera_master_sn = "master_sn";
	private final String table_camera_slave_sn = "slave_sn";
	private final String table_camera_createtime = "createtime";
	private final String table_camera_filename = "filename";
	
	/**
	 * Holds the generated phone id that get_uuid creates on first use and returns afterwards.
	 */
	private final String table_phone_uuid = "phone_uuid";
	private final String table_phone_uuid_str = "phone_uuid_str";
	
	public SQLiteHelper()
	{	
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static SQLiteHelper getInstance()
	{
		if(_instance == null)
		{
			_instance = new SQLiteHelper();
		}
		return _instance;
	}
	
	/**
	 * Opens, or creates if absent, the main database and, when a second name is set, the second
	 * one as well; every data method calls this first and close_db last.
	 */
	public void open_db(Context context)
	{
		db_ihome = context.openOrCreateDatabase(db_name_ihome, context.MODE_PRIVATE, null);
		if(db_name_cur != null)
		{
			cur_db = context.openOrCreateDatabase(db_name_cur, context.MODE_PRIVATE, null);
		}
	}
	
	/**
	 * Must run before the other methods, or their queries fail on missing tables. IF NOT EXISTS
	 * makes repeat calls harmless, but it also means a changed column list here never alters a
	 * table that already exists. Column order here sets the cursor indexes the readers use: id is
	 * always index 0, then the columns in the order written.
	 */
	public void create_main_db(Context conetext)
	{
		open_db(conetext);
		db_ihome.execSQL("CREATE TABLE IF NOT EXISTS "+table_phone_uuid
				+"(id integer primary key,"+table_phone_uuid_str+" varchar);");
		db_ihome.execSQL("CREATE TABLE IF NOT EXISTS "+table_master_device
				+"(id integer primary key,"+master_device_sn+" long,"+master_device_name+" char(16),"+master_isnew007+" char(1));");
		db_ihome.execSQL("CREATE TABLE IF NOT EXISTS "+table_notice
				+"(id integer primary key,"+table_notice_type+" integer,"+table_notice_time+" integer,"+table_notice_html_count+" varchar,"+table_notice_title+" char(16),"+table_notice_id+" long,"+table_notice_read+" integer,"+table_notice_m_sn+" long);");
		db_ihome.execSQL("CREATE TABLE IF NOT EXISTS "+table_center_sn
				+"(id integer primary key,"+table_sn_mun+" long,"+table_expect_id+" integer,"+table_m_sn+" long);");
		db_ihome.execSQL("CREATE TABLE IF NOT EXISTS "+table_coll_dev
				+"(id integer primary key,"+table_master_sn+" long,"+table_master_pwd+" char(128),"
				+table_pub_sn+" long,"+table_type+" integer,"+table_share_count+" integer,"+table_pub_name+" varchar(16),"
				+table_desc+" varchar,"
				+table_category+" char(16),"
				+table_province+" char(16),"
				+table_town+" char(16)"
				+");");
		db_ihome.execSQL("CREATE TABLE IF NOT EXISTS "+table_logs
				+"(id integer primary key,"+table_logs_sn+" char(12),"+table_logs_uuid+" varchar);"); 
		db_ihome.execSQL("CREATE TABLE IF NOT EXISTS "+table_user
				+"(id integer primary key,"+table_user_username+" varchar(16),"+table_user_password+" char(128),"+table_user_sn+" char(12),"+table_user_current+" char(1),"
				+table_user_remembpwd+" char(1),"+table_user_autologin+" char(1));"); 
		db_ihome.execSQL("CREATE TABLE IF NOT EXISTS "+table_vendor
				+"(id integer primary key,"+table_vendor_sn+" char(12),"+table_vendor_vendorid+" varchar,"+table_vendor_cn_company+" varchar,"
				+table_vendor_en_company+" varchar,"+table_vendor_company_logo+" varchar,"
				+table_vendor_logo_downloaded+" char(1),"+table_vendor_company_domain+" varchar,"
				+table_vendor_custom_phone+" varchar,"
				+table_vendor_cn_desc+" varchar,"
				+table_vendor_en_desc+" varchar,"
				+table_vendor_update_time+" varchar);"); 
		db_ihome.execSQL("CREATE TABLE IF NOT EXISTS "+table_scence_img
				+"(id integer primary key,"+table_scence_img_sn+" char(12),"+table_scence_img_create_time+" integer,"+table_scence_img_filename+" varchar);");
		db_ihome.execSQL("CREATE TABLE IF NOT EXISTS "+table_camera_img
				+"(id integer primary key,"+table_camera_master_sn+" char(12),"+table_camera_slave_sn+" char(12),"+table_camera_createtime+" integer,"+table_camera_filename+" varchar);");
		// Closes again so this method, like the others, leaves no handle open.
		close_db();
	}

	/**
	 * Closes whatever open_db opened and nulls both handles, so a stale handle cannot be used
	 * after the method that opened it returns.
	 */
	public void close_db()
	{
		if(db_ihome != null)
		{
			db_ihome.close();	
		}
		if(db_name_cur != null)
		{
			cur_db.close();
		}
		db_ihome = null;
		cur_db = null;
	}
	
	/**
	 * Looks up a master device by serial after formatting it with formatSn and returns null when
	 * no row matches. When several rows match, each one overwrites the result, so the last row
	 * read is returned.
	 */
	public SubDevice get_masterinfo(Context context,long sn)
	{
		open_db(context);
		SubDevice master_device = null;
		String str_sn = DsProtocol.getInstance().formatSn(sn);
		Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_master_device + " WHERE " +
				master_device_sn + " = '" + str_sn + "';",null);
		while(cursor.moveToNext())
		{
			master_device = DsProtocol.getInstance().newSubDevice();
			// Indexes follow create_main_db: 1 is the serial, 2 the name, 3 the isNew007 flag.
			master_device.sn = cursor.getLong(1);
			master_device.name = cursor.getString(2);
			if(cursor.getInt(3)==0)
			{
				master_device.isNew007 = false;
			}else
			{
				master_device.isNew007 = true;
			}
		}
		if(!cursor.isClosed())
		{
    		cursor.close();
    	}
		close_db();
		return master_device;
	}
	
	/**
	 * Inserts without checking for an existing row, so calling it twice with the same serial
	 * stores two rows and get_masterinfo then returns the later one read.
	 */
	public void insert_masterinfo(Context context,SubDevice master_device)
	{
		open_db(context);
		ContentValues cv = new ContentValues();
		
		cv.put(master_device_sn, master_device.sn);
		cv.put(master_device_name, master_device.name);
		if(master_device.isNew007)
			cv.put(master_isnew007, 1);
		else
			cv.put(master_isnew007, 0);
		
		db_ihome.insert(table_master_device, null, cv);
		
		close_db();
	}
	
	/**
	 * Returns the stored phone id. On the very first call the table is empty, so a random UUID is
	 * generated, saved and returned; every later call reads that saved value back.
	 */
	public String get_uuid(Context context)
	{
		open_db(context);
		ContentValues cv = new ContentValues();
		Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_phone_uuid + ";",null);
		String get_phone_uuid_str = "";
		// Any stored row means an id already exists; with several rows, the last one read wins.
		if(cursor.getCount() > 0)
		{
			while(cursor.moveToNext())
			{
				get_phone_uuid_str = cursor.getString(1);
			}
		}else
		{
			// Generated only on the empty branch, so the id stays stable across launches once
			// saved.
			get_phone_uuid_str = UUID.randomUUID().toString();
			cv.put(table_phone_uuid_str, get_phone_uuid_str);
			db_ihome.insert(table_phone_uuid, null, cv);
		}
		if(!cursor.isClosed())
		{
    		cursor.close();
    	}
		close_db();
		return get_phone_uuid_str;
	}
	
	/**
	 * Rewrites the name and flag of every row whose serial equals master_device.sn; if none
	 * matches, nothing is written and no row is added.
	 */
	public void update_masterinfo(Context context,SubDevice master_device)
	{
		open_db(context);
		ContentValues cv = new ContentValues();
		
		cv.put(master_device_sn, master_device.sn);
		cv.put(master_device_name, master_device.name);
		if(master_device.isNew007)
			cv.put(master_isnew007, 1);
		else
			cv.put(master_isnew007, 0);
		
		// The serial is compared as a bare number here, while get_masterinfo compares it with the
		// quoted formatSn output.
		db_ihome.update(table_master_device, cv, master_device_sn + " = " + master_device.sn, null);
		
		close_db();
	}
	
	/**
	 * Returns every stored master device in cursor order, or an empty list when the table has no
	 * rows.
	 */
	public ArrayList<SubDevice> get_all_masterinfo(Context context)
	{
		open_db(context);
		
		ArrayList<SubDevice> all_masterinfo = new ArrayList<SubDevice>();
		Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_master_device + ";",null);
		while(cursor.moveToNext())
		{
			SubDevice master_device = DsProtocol.getInstance().newSubDevice(); 
			master_device.sn = cursor.getLong(1);
			master_device.name = cursor.getString(2);
			if(cursor.getInt(3)==0)
			{
				master_device.isNew007 = false;
			}else
			{
				master_device.isNew007 = true;
			}
			
			all_masterinfo.add(master_device);
		}
		
		if(!cursor.isClosed())
		{
    		cursor.close();
    	}
		close_db();
		return all_masterinfo;
	}
	/**
	 * Builds one map per notice of device m_sn with the keys type, title, cont, id, time and m_sn;
	 * the UI side reads these key names, so renaming one breaks its reader.
	 */
	public List<Map<String, Object>> get_notice(Context context,long m_sn)
	{
		// Month, day and hour have no leading zero, and minutes always have two digits, so 9
		// o'clock and 7 minutes prints as 9:07.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d H:mm");  
		open_db(context);
		List<Map<String, Object>> mdata = new ArrayList<Map<String, Object>>();
		Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_notice + " WHERE " + table_notice_m_sn + " = '" + m_sn + "';",null);
		while(cursor.moveToNext())
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("type", cursor.getInt(1));
			map.put("title", cursor.getString(4));
			// cont comes from the notice_html_count column, index 3.
			map.put("cont", cursor.getString(3));
			map.put("id", cursor.getLong(5));
			
			// notice_time holds seconds; multiplying by 1000L does the math in long, because a
			// value such as 2,000,000,000 seconds times 1000 would overflow an int.
			String time = sdf.format(new Date(cursor.getInt(2) * 1000L));  
			map.put("time", time);
			map.put("m_sn", cursor.getLong(7));
			mdata.add(map);
		}
		if(!cursor.isClosed())
		{
    		cursor.close();
    	}
		close_db();
		return mdata;  
	}
	/**
	 * Counts unread notices for all devices together, not for a single m_sn.
	 */
	public int getUnread(Context context)
	{
		open_db(context);
		Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_notice + " WHERE " + table_notice_read + " = '" + 0 + "';",null);
		int unread = cursor.getCount();
		if(!cursor.isClosed())
		{
    		cursor.close();
    	}
		close_db();
		return unread;
	}
	/**
	 * Adds a notice unless one with the same notice id and m_sn is already stored; an existing
	 * match is left unchanged, not updated.
	 */
	public void update_notice(Context context,NotifyLog notice)
	{
		open_db(context);
		ContentValues cv = new ContentValues();
		System.out.println(notice.type + "," + notice.title);
		// type, time, id and read are cast to int before storing, so the stored values are their
		// int forms.
		cv.put(table_notice_type, (int)notice.type);
		cv.put(table_notice_time, (int)notice.time);
		cv.put(table_notice_html_count, notice.html_count);
		cv.put(table_notice_title, notice.title);
		cv.put(table_notice_id,(int)notice.id);
		cv.put(table_notice_read,(int)notice.read);
		cv.put(table_notice_m_sn,notice.m_sn);
		
		Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_notice + " WHERE " + table_notice_id + " = '"+ notice.id + "' and " + table_notice_m_sn + " = '"+ notice.m_sn + "';",null);

		// A count of zero means the notice is new.
		if(cursor.getCount() <= 0)
		{
			// Closed before opening cursor1, so only one cursor is open at a time on this handle.
			if(!cursor.isClosed())
			{
	    		cursor.close();
	    	}
			// The size limit is counted per device, not over the whole table.
			Cursor cursor1 = db_ihome.rawQuery("SELECT * FROM " + table_notice + " WHERE " + table_notice_m_sn + " = '"+ notice.m_sn + "';",null);
			// more than 100 notices for this device: drop the first stored one
			if(cursor1.getCount() > 100)
			{
				cursor1.moveToNext();
				// Because the check runs before the insert, a device holding 101 notices drops one
				// and then gains one, ending with 101 again.
				db_ihome.delete(table_notice, table_notice_id +" = ? and " +  table_notice_m_sn + " = ?", new String[]{cursor1.getLong(5)+"",cursor1.getLong(7)+""});
			}
			
			if(!cursor1.isClosed())
			{
	    		cursor1.close();
	    	}
			
			// Inserted after the possible delete, so the trim never removes the notice being
			// added.
			db_ihome.insert(table_notice, null, cv);
			
			close_db();
		}else
		{
			cursor.close();
			// Duplicate path: the cursor is closed and nothing is written.
			close_db();
		}
	}
	
	/**
	 * Deletes the notice matching both the id and the device serial; both are passed as bound
	 * selection arguments.
	 */
	public void delet_notice(Context context,String id,long sn)
	{
		open_db(context);
		db_ihome.delete(table_notice, table_notice_id +" = ? and " +  table_notice_m_sn + " = ?", new String[]{id+"",sn+""});
		close_db();
	}
	
	/**
	 * Removes every notice of one device; other devices' notices stay.
	 */
	public void delet_all_notice(Context context,long m_sn)
	{
		open_db(context);
		db_ihome.delete(table_notice, table_notice_m_sn + " = ?", new String[]{m_sn+""});
		close_db();
	}
	
	/**
	 * Returns the stored expect_id for this center serial and m_sn pair. It returns 1 when no row
	 * exists, and the last row read when several match.
	 */
	public int get_expect_id(Context context,long center_sn_mun,long m_sn)
	{
		open_db(context);
		int expect_id = 1;
		ArrayList<CenterSN> all_center_sn = new ArrayList<CenterSN>();
		Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_center_sn + " WHERE " + table_sn_mun + " = '" + center_sn_mun + "' and " + table_m_sn + " = '" + m_sn + "';",null);
		while(cursor.moveToNext())
		{	
			expect_id = cursor.getInt(2);
		}
		if(!cursor.isClosed())
		{
    		cursor.close();
    	}
		close_db();
		
		return expect_id;
	}
	
	/**
	 * Inserts only when no row has this center serial and m_sn, so calling it again with the same
	 * pair does not duplicate it; a message is printed either way.
	 */
	public void insert_center_sn(Context context,CenterSN center_sn)
	{
		open_db(context);
		
		ContentValues cv = new ContentValues();
		cv.put(table_sn_mun, center_sn.sn);
		cv.put(table_expect_id, center_sn.expect_id);
		cv.put(table_m_sn,center_sn.m_sn);
		
		Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_center_sn + " WHERE " + table_sn_mun + " = '" + center_sn.sn + "' and " + table_m_sn + " = '" + center_sn.m_sn + "';",null);
		if(cursor.getCount() <= 0)
		{
			System.out.println("插入："+center_sn.sn+","+center_sn.m_sn);
			db_ihome.insert(table_center_sn, null, cv);
		}else
		{
			System.out.println(center_sn.sn+"已存在不需要插入");
		}
		
		if(!cursor.isClosed())
		{
    		cursor.close();
    	}
		
		close_db();
	}
	
	/**
	 * Counterpart of insert_center_sn: it rewrites an existing pair's row and does nothing but
	 * print a message when the pair is missing, so insert_center_sn has to run first for a new
	 * pair.
	 */
	public void update_center_sn(Context context,CenterSN center_sn)
	{
		open_db(context);
		
		ContentValues cv = new ContentValues();
		cv.put(table_sn_mun, center_sn.sn);
		cv.put(table_expect_id, center_sn.expect_id);
		cv.put(table_m_sn,center_sn.m_sn);
		
		Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_center_sn + " WHERE " + table_sn_mun + " = '" + center_sn.sn + "' and " + table_m_sn + " = '" + center_sn.m_sn + "';",null);
		if(cursor.getCount() > 0)
		{
			db_ihome.update(table_center_sn, cv, table_sn_mun + " = '" + center_sn.sn + "' and " + table_m_sn + " = '" + center_sn.m_sn + "'", null);
		}else
		{
			System.out.println("未找到对应的小区序列号");
		}
		
		if(!cursor.isClosed())
		{
    		cursor.close();
    	}
		close_db();
	}
	
	/**
	 * Reads every collected public device. Indexes 1 to 10 follow the coll_device column order in
	 * create_main_db: master serial, master password, public serial, type, share count, name,
	 * desc, category, province, town.
	 */
	public ArrayList<PublicDevice> get_pub_dev(Context context)
	{
		open_db(context);
		ArrayList<PublicDevice> pub_devs = new ArrayList<PublicDevice>();;
		Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_coll_dev + ";",null);
		while(cursor.moveToNext())
		{
			PublicDevice pub_dev = null;
			pub_dev = DsProtocol.getInstance().newPublicDevice();
			pub_dev.master_sn = cursor.getLong(1);
			pub_dev.master_pwd = cursor.getString(2);
			pub_dev.sn = cursor.getLong(3);
			pub_dev.type = cursor.getInt(4);
			pub_dev.share_count = cursor.getInt(5);
			pub_dev.name = cursor.getString(6);
			pub_dev.desc = cursor.getString(7);
			pub_dev.category = cursor.getString(8);
			pub_dev.province = cursor.getString(9);
			pub_dev.town = cursor.getString(10);
			
			pub_devs.add(pub_dev);
		}
		
		if(!cursor.isClosed())
		{
    		cursor.close();
    	}
	
		close_db();
		return pub_devs;
	}
	
	/**
	 * Upsert keyed on the public serial: it updates all rows with that serial when any exist and
	 * inserts a new row otherwise.
	 */
	public void update_pub_dev(Context context,PublicDevice pub_device)
	{
		open_db(context);
		
		ContentValues cv = new ContentValues();
		cv.put(table_master_sn, pub_device.master_sn);
		cv.put(table_master_pwd, pub_device.master_pwd);
		cv.put(table_pub_sn,pub_device.sn);
		cv.put(table_type,pub_device.type);
		cv.put(table_pub_name,pub_device.name);
		cv.put(table_desc,pub_device.desc);
		cv.put(table_category,pub_device.category);
		cv.put(table_share_count,pub_device.share_count);
		cv.put(table_province,pub_device.province);
		cv.put(table_town,pub_device.town);
		
		Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_coll_dev + " WHERE " + table_pub_sn + " = '" + pub_device.sn + "';",null);
		if(cursor.getCount() > 0)
		{
			db_ihome.update(table_coll_dev, cv, table_pub_sn + " = '" + pub_device.sn + "'", null);
		}else
		{
			db_ihome.insert(table_coll_dev, null, cv);
		}
		
		if(!cursor.isClosed())
		{
    		cursor.close();
    	}
		
		close_db();
	}
	
	/**
	 * Deletes every collected device row with this public serial.
	 */
	public void remove_pub_dev(Context context,long pub_sn)
	{
		open_db(context);
		db_ihome.delete(table_coll_dev, table_pub_sn + " = ?", new String[]{pub_sn+""});
		close_db();	
	}
	
	/**
	 * Adds a user row with the three flags stored as 1 or 0. The row id comes from SQLite, and
	 * get_user, update_user and remove_user later key on that id.
	 */
	public void insert_user(Context context,User user)
	{
		open_db(context);
		
		ContentValues cv = new ContentValues();
		
		cv.put(table_user_username, user.username);
		cv.put(table_user_password, user.password);
		cv.put(table_user_sn, user.sn);
		if(user.current)
			cv.put(table_user_current, 1);
		else
			cv.put(table_user_current, 0);
		
		if(user.remembpwd)
			cv.put(table_user_remembpwd, 1);
		else
			cv.put(table_user_remembpwd, 0);
		
		if(user.autologin)
			cv.put(table_user_autologin, 1);
		else
			cv.put(table_user_autologin, 0);
		
		db_ihome.insert(table_user, null, cv);
		close_db();
	}
	
	/**
	 * Always inserts a new row; update_logs is the variant that replaces an existing row for the
	 * same serial.
	 */
	public void insert_logs(Context context,long sn,ArrayList<Integer> uuidlist)
	{
		open_db(context);
		
		String str_sn = DsProtocol.getInstance().formatSn(sn);
		ContentValues cv = new ContentValues();
		cv.put(table_logs_sn, str_sn);
		String uuids = "";
		// Each id is prefixed with a space and the result is trimmed, so [5, 12, 7] becomes "5 12
		// 7" and an empty list stores "".
		for(int i = 0; i < uuidlist.size(); i++)
		{
			uuids += (" " +  uuidlist.get(i));
		}
		cv.put(table_logs_uuid,uuids.trim());
		
		db_ihome.insert(table_logs, null, cv);
		close_db();
	}
	
	/**
	 * Adds a vendor row for the formatted serial; logo_downloaded always starts at 0 here, and
	 * only update_vendor can set it to 1.
	 */
	public void insert_vendor(Context context,long sn,Vendor vendor)
	{
		open_db(context);
		
		ContentValues cv = new ContentValues();
		
		String str_sn = DsProtocol.getInstance().formatSn(sn);
		cv.put(table_vendor_sn, str_sn);
		cv.put(table_vendor_vendorid, vendor.vendor_id);
		cv.put(table_vendor_cn_company, vendor.cn_company);
		cv.put(table_vendor_en_company, vendor.en_company);
		cv.put(table_vendor_company_logo, vendor.company_log);
		cv.put(table_vendor_logo_downloaded, 0);
		cv.put(table_vendor_company_domain, vendor.company_domain);
		cv.put(table_vendor_custom_phone, vendor.custom_phone);
		cv.put(table_vendor_cn_desc, vendor.cn_desc);
		cv.put(table_vendor_en_desc, vendor.en_desc);
		// update_time is current epoch milliseconds stored as text; get_vendor turns it back with
		// Long.parseLong.
		cv.put(table_vendor_update_time, System.currentTimeMillis()+"");
		
		db_ihome.insert(table_vendor, null, cv);
		
		Log.d("Insert a vendor.sn: " + str_sn + ", vendor id: " + vendor.vendor_id + ", company: " + vendor.cn_company);
		
		close_db();
	}
	
	/**
	 * Overwrites all columns of the row whose id equals user.id, so the User passed in should come
	 * from one of the readers that fill id.
	 */
	public void update_user(Context context,User user)
	{
		open_db(context);
		
		ContentValues cv = new ContentValues();
		cv.put(table_user_username, user.username);
		cv.put(table_user_password, user.password);
		cv.put(table_user_sn, user.sn);
		if(user.current)
			cv.put(table_user_current, 1);
		else
			cv.put(table_user_current, 0);
		
		if(user.remembpwd)
			cv.put(table_user_remembpwd, 1);
		else
			cv.put(table_user_remembpwd, 0);
		
		if(user.autologin)
			cv.put(table_user_autologin, 1);
		else
			cv.put(table_user_autologin, 0);
		// With no matching id, no row changes and nothing is inserted.
		db_ihome.update(table_user, cv, "id = " + user.id , null);
		close_db();
	}
	/**
	 * Same id-list encoding as insert_logs, but upserted by formatted serial: existing rows for
	 * the serial are replaced, otherwise one row is inserted.
	 */
	public void update_logs(Context context,long sn,ArrayList<Integer> uuidlist)
	{
		open_db(context);
		
		String str_sn = DsProtocol.getInstance().formatSn(sn);
		ContentValues cv = new ContentValues();
		cv.put(table_logs_sn,str_sn);
		String uuids = "";
		for(int i = 0; i < uuidlist.size(); i++)
		{
			uuids += (" " +  uuidlist.get(i));
		}
		cv.put(table_logs_uuid,uuids.trim());
		
		Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_logs + " WHERE " + table_logs_sn + " = '" + str_sn + "';",null);
		if(cursor.getCount() > 0)
		{
			db_ihome.update(table_logs, cv, table_logs_sn + " = '" + str_sn + "'" , null);
		}else
		{
			db_ihome.insert(table_logs, null, cv);
		}
		if(!cursor.isClosed())
		{
    		cursor.close();
    	}
		
		close_db();
	}
	
	/**
	 * Rewrites every vendor row with this formatted serial and refreshes update_time to now;
	 * nothing is inserted when no row matches, so insert_vendor has to create it first.
	 */
	public void update_vendor(Context context,long sn,Vendor vendor)
	{
		open_db(context);
		
		ContentValues cv = new ContentValues();
		
		String str_sn = DsProtocol.getInstance().formatSn(sn);
		cv.put(table_vendor_sn, str_sn);
		cv.put(table_vendor_vendorid, vendor.vendor_id);
		cv.put(table_vendor_cn_company, vendor.cn_company);
		cv.put(table_vendor_en_company, vendor.en_company);
		cv.put(table_vendor_company_logo, vendor.company_log);
		if(vendor.logo_downloaded)
			cv.put(table_vendor_logo_downloaded, 1);
		else
			cv.put(table_vendor_logo_downloaded, 0);
		
		cv.put(table_vendor_company_domain, vendor.company_domain);
		cv.put(table_vendor_custom_phone, vendor.custom_phone);
		cv.put(table_vendor_cn_desc, vendor.cn_desc);
		cv.put(table_vendor_en_desc, vendor.en_desc);
		cv.put(table_vendor_update_time, System.currentTimeMillis()+"");
		
		db_ihome.update(table_vendor, cv, table_vendor_sn + " = '" + str_sn + "'", null);
		
		Log.d("Update a vendor.sn: " + str_sn + ", vendor id: " + vendor.vendor_id + ", company: " + vendor.cn_company);
		
		close_db();
	}
	
	/**
	 * Keeps one image file name per master and slave serial pair: it updates the pair's row if
	 * present, otherwise inserts one.
	 */
	public void update_camera_img(Context context,long master_sn,long slave_sn,int createtime,String filename)
	{
		open_db(context);
		
		String str_master_sn = DsProtocol.getInstance().formatSn(master_sn);
		String str_slave_sn = DsProtocol.getInstance().formatSn(slave_sn);
		System.out.println("----------------------------create_time: " + createtime);
		Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_camera_img + " WHERE " + table_camera_master_sn + " = '" + str_master_sn + "'" + " and " + table_camera_slave_sn +" = '" + str_slave_sn + "';",null);
		ContentValues cv = new ContentValues();
		cv.put(table_camera_master_sn,str_master_sn);
		cv.put(table_camera_slave_sn, str_slave_sn);
		cv.put(table_camera_createtime, createtime);
		cv.put(table_camera_filename, filename);
		
		if(cursor.getCount() > 0)
		{
			db_ihome.update(table_camera_img, cv, table_camera_master_sn + " = '" + str_master_sn + "'" + " and " + table_camera_slave_sn +" = '" + 
		str_slave_sn + "'", null);
		}else
		{
			db_ihome.insert(table_camera_img, null, cv);
		}
		
		if(!cursor.isClosed())
		{
    		cursor.close();
    	}
		
		close_db();
	}
	
	/**
	 * Upsert keyed on the formatted serial plus create_time, so one serial can hold several scene
	 * images that differ by create_time.
	 */
	public void update_scence_img(Context context,long sn,int create_time,String filename)
	{
		open_db(context);
		String str_sn = DsProtocol.getInstance().formatSn(sn);
		Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_scence_img + " WHERE " + 
				table_scence_img_create_time + " = " + create_time + " and " + table_scence_img_sn + " = '" + str_sn + "';",null);
		
		ContentValues cv = new ContentValues();
		cv.put(table_scence_img_sn,str_sn);
		cv.put(table_scence_img_create_time, create_time);
		cv.put(table_scence_img_filename, filename);
		
		if(cursor.getCount() > 0)
		{
			db_ihome.update(table_scence_img, cv, table_scence_img_sn + " = '" + str_sn + "'" + " and " + table_scence_img_create_time +" = " + create_time, null);
			
			Log.d("Update a scence img: " + str_sn + ", create time: " + create_time + ", filename: " + filename);
		}else
		{
			db_ihome.insert(table_scence_img, null, cv);
			
			Log.d("Insert a scence img: " + str_sn + ", create time: " + create_time + ", filename: " + filename);
		}
		
		if(!cursor.isClosed())
		{
    		cursor.close();
    	}
		
		close_db();
	}
	
	/**
	 * Returns the user with this row id, or null when none matches; the three flags read as true
	 * for any nonzero value.
	 */
	public User get_user(Context context,int id)
	{
		open_db(context);
		User user = null;
		Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_user + " WHERE id = " + id + ";",null);
		while(cursor.moveToNext())
		{
			user = DsProtocol.getInstance().new_User();
			user.id = cursor.getInt(0);
			user.username = cursor.getString(1);
			user.password = cursor.getString(2);
			user.sn = cursor.getString(3);
			if(cursor.getInt(4) == 0)
			{
				user.current = false;
			}else
			{
				user.current = true;
			}
			if(cursor.getInt(5) == 0)
			{
				user.remembpwd = false;
			}else
			{
				user.remembpwd = true;
			}
			if(cursor.getInt(6) == 0)
			{
				user.autologin = false;
			}else
			{
				user.autologin = true;
			}
		}
		if(!cursor.isClosed())
		{
    		cursor.close();
    	}
		close_db();
		return user;
	}
	/**
	 * Merges the uuids of every row for this sn into one set, so duplicates across rows collapse.
	 * Empty tokens are skipped; every other space-separated token must parse as an int.
	 */
	public HashSet<Integer> get_uuids(Context context,long sn)
	{
		open_db(context);
		String str_sn = DsProtocol.getInstance().formatSn(sn);
		HashSet<Integer> logSet = new HashSet<Integer>();
		Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_logs + " WHERE " + table_logs_sn + " = '" + str_sn + "';",null);
		while(cursor.moveToNext())
		{
			String array_uuid[];
			// Index 2 is the uuid column; a stored "" splits into a single empty token, which adds
			// nothing to the set.
			array_uuid = cursor.getString(2).split(" ");
			for(int i = 0; i < array_uuid.length; i++)
			{
				if(array_uuid[i].trim().length() > 0)
					logSet.add(Integer.parseInt(array_uuid[i].trim()));
			}
		}
		if(!cursor.isClosed())
		{
    		cursor.close();
    	}
		close_db();
		return logSet;
	}
	/**
	 * Returns null when no vendor row has this serial. When the database fails to report itself
	 * open, the method also returns null, without closing.
	 */
	public Vendor get_vendor(Context context,long sn)
	{
		open_db(context);
		Vendor vendor = null;
		String str_sn = DsProtocol.getInstance().formatSn(sn);
		
		if(db_ihome.isOpen())
		{
			Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_vendor + " WHERE " + table_vendor_sn + " = '" + str_sn + "';", null);
			while(cursor.moveToNext())
			{
				// Index 1, the serial, is not copied into the result; 2 through 11 follow the
				// vendor column order.
				vendor = DsProtocol.getInstance().new_Vendro();
				vendor.vendor_id = cursor.getString(2);
				vendor.cn_company = cursor.getString(3);
				vendor.en_company = cursor.getString(4);
				vendor.company_log = cursor.getString(5);
				if(cursor.getInt(6) == 0)
				{
					vendor.logo_downloaded = false;
				}else
				{
					vendor.logo_downloaded = true;
				}
				vendor.company_domain = cursor.getString(7);
				vendor.custom_phone = cursor.getString(8);	
				vendor.cn_desc = cursor.getString(9);
				vendor.en_desc = cursor.getString(10);
				// Requires update_time to hold a numeric string, as insert_vendor and
				// update_vendor store it; other text throws NumberFormatException.
				vendor.update_time = Long.parseLong(cursor.getString(11));
			}
			if(!cursor.isClosed())
			{
	    		cursor.close();
	    	}
			close_db();
			return vendor;
		}else
		{
			return vendor;
		}
	}
	
	/**
	 * Returns the file name stored for this master and slave pair, or null when there is none;
	 * index 4 is the filename column.
	 */
	public String get_camera_img(Context context,long master_sn,long slave_sn)
	{
		open_db(context);
		
		String str_master_sn = DsProtocol.getInstance().formatSn(master_sn);
		String str_slave_sn = DsProtocol.getInstance().formatSn(slave_sn);
		String filename = null;
		Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_camera_img + " WHERE " 
				+ table_camera_master_sn + " = '" + str_master_sn  + "'" 
				+ " and " + table_camera_slave_sn + " = '" + str_slave_sn + "';", null);
		
		while(cursor.moveToNext())
		{
			filename = cursor.getString(4);
		}
		if(!cursor.isClosed())
		{
    		cursor.close();
    	}
		
		close_db();
		
		return filename;
	}
	
	/**
	 * Returns the file name for this serial and create_time, or null when no row matches; index 3
	 * is the filename column.
	 */
	public String get_scence_img(Context context,long sn,int create_time)
	{
		open_db(context);
		
		String str_sn = DsProtocol.getInstance().formatSn(sn);
		String filename = null;
		Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_scence_img + " WHERE " 
				+ table_scence_img_create_time + " = " + create_time 
				+ " and " + table_scence_img_sn + " = '" + str_sn + "';", null);
		
		while(cursor.moveToNext())
		{
			filename = cursor.getString(3);
		}
		if(!cursor.isClosed())
		{
    		cursor.close();
    	}
		
		close_db();
		
		return filename;
	}
	
	/**
	 * Returns the row id of the matching scene image, or -1 when none matches, which the id-based
	 * remove_scence_img ignores.
	 */
	public int get_scence_img_id(Context context,long sn,int create_time)
	{
		open_db(context);
		
		String str_sn = DsProtocol.getInstance().formatSn(sn);
		int id = -1;
		Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_scence_img + " WHERE " 
				+ table_scence_img_create_time + " = " + create_time 
				+ " and " + table_scence_img_sn + " = '" + str_sn + "';", null);
		
		while(cursor.moveToNext())
		{
			id = cursor.getInt(0);
		}
		if(!cursor.isClosed())
		{
    		cursor.close();
    	}	
		close_db();
		
		return id;
	}
	
	/**
	 * Deletes the user row with this id; a missing id deletes nothing.
	 */
	public void remove_user(Context context,int id)
	{
		open_db(context);
		db_ihome.delete(table_user, "id = ?", new String[]{id+""});
		close_db();
	}
	
	/**
	 * Deletes every vendor row for the formatted serial.
	 */
	public void remove_vendor(Context context,long sn)
	{
		open_db(context);
		String str_sn = DsProtocol.getInstance().formatSn(sn);
		db_ihome.delete(table_vendor, table_vendor_sn + " = ?", new String[]{str_sn});
		
		Log.d("Delete a vendor,sn = " + str_sn);
		
		close_db();
	}
	
	/**
	 * Only ids above 0 are deleted, so a -1 result from get_scence_img_id can be passed straight
	 * in and nothing happens.
	 */
	public void remove_scence_img(Context context,int id)
	{
		open_db(context);
		if(id > 0)
		{
			db_ihome.delete(table_scence_img, "id = ?", new String[]{id+""});
		}
		close_db();
	}
	
	/**
	 * Deletes the scene image row for this serial and create_time and returns its file name, or
	 * null when nothing matched, in which case no delete is run.
	 */
	public String remove_scence_img(Context context,int create_time,long sn)
	{	
		String str_sn = DsProtocol.getInstance().formatSn(sn);
		// get_scence_img opens and closes the database itself, so open_db has to be called again
		// after it and before the delete.
		String filename = get_scence_img(context, sn, create_time);
		if(filename != null)
		{
			open_db(context);
			db_ihome.delete(table_scence_img, table_scence_img_create_time + " = ? and " + table_scence_img_sn + " = ?", new String[]{create_time+"",str_sn});
			
			Log.d("Delete a scence, sn = " + str_sn + ", create time = " + create_time);
			
			close_db();
		}
		
		return filename;
	}
	
	/**
	 * Deletes the image row for this master and slave pair; a pair with no row is a no-op.
	 */
	public void remove_camera_img(Context context,long master_sn,long slave_sn)
	{
		String str_master_sn = DsProtocol.getInstance().formatSn(master_sn);
		String str_slave_sn = DsProtocol.getInstance().formatSn(slave_sn);
		
		open_db(context);
		db_ihome.delete(table_camera_img, table_camera_master_sn + " = ? and " + table_camera_slave_sn + " = ?", new String[]{str_master_sn,str_slave_sn});
		close_db();
	}
	
	/**
	 * Returns the user flagged current, or null when none is flagged; when several are flagged,
	 * the last row read wins.
	 */
	public User get_curuser(Context context)
	{
		open_db(context);
		User user = null;
		// The literal column name current here must match table_user_current.
		Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_user + " WHERE current = 1;",null);
		while(cursor.moveToNext())
		{
			user = DsProtocol.getInstance().new_User();
			user.id = cursor.getInt(0);
			user.username = cursor.getString(1);
			user.password = cursor.getString(2);
			user.sn = cursor.getString(3);
			if(cursor.getInt(4) == 0)
			{
				user.current = false;
			}else
			{
				user.current = true;
			}
			if(cursor.getInt(5) == 0)
			{
				user.remembpwd = false;
			}else
			{
				user.remembpwd = true;
			}
			if(cursor.getInt(6) == 0)
			{
				user.autologin = false;
			}else
			{
				user.autologin = true;
			}
		}
		if(!cursor.isClosed())
		{
    		cursor.close();
    	}
		close_db();
		return user;
	}
	
	/**
	 * Moves the current flag to the given user: it clears the flag on the previously current user,
	 * then sets it on the given one. Each step opens and closes the database through get_curuser
	 * and update_user.
	 */
	public void set_curuser(Context context,User user)
	{
		User cur_user = get_curuser(context);
		if(cur_user != null)
		{
			cur_user.current = false;
			update_user(context,cur_user);
		}
		
		// Runs after the clear, so when the given user was already current, the first update
		// writes 0 and this one writes 1 back.
		user.current = true;
		update_user(context,user);
	}
	
	/**
	 * Same as update_scence_img: it updates the row for this serial and create_time, or inserts it
	 * when absent.
	 */
	public void set_scence_img(Context context,long sn,int create_time,String filename)
	{
		update_scence_img(context, sn, create_time, filename);
	}
	
	/**
	 * Returns every stored user in cursor order, or an empty list when there are none, decoding
	 * the flags the same way get_user does.
	 */
	public ArrayList<User> get_alluser(Context context)
	{
		open_db(context);
		ArrayList<User> users = new ArrayList<User>();;
		Cursor cursor = db_ihome.rawQuery("SELECT * FROM " + table_user + ";",null);
		while(cursor.moveToNext())
		{
			User user = null;
			user = DsProtocol.getInstance().new_User();
			user.id = cursor.getInt(0);
			user.username = cursor.getString(1);
			user.password = cursor.getString(2);
			user.sn = cursor.getString(3);
			if(cursor.getInt(4) == 0)
			{
				user.current = false;
			}else
			{
				user.current = true;
			}
			if(cursor.getInt(5) == 0)
			{
				user.remembpwd = false;
			}else
			{
				user.remembpwd = true;
			}
			if(cursor.getInt(6) == 0)
			{
				user.autologin = false;
			}else
			{
				user.autologin = true;
			}
			users.add(user);
		}
		if(!cursor.isClosed())
		{
    		cursor.close();
    	}
		close_db();
		return users;
	}
}
