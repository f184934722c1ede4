/*
 * Shows the splash layout for three seconds, then opens either a guide screen or the login screen,
 * chosen from a stored version number, the build's own version and the heap limit. Before that
 * delayed step can run, onCreate records the active network's type name and loads the two infrared
 * catalog JSON strings from preferences into the shared protocol object, seeding and saving
 * built-in defaults on the first run. It then creates the main database, copies the bundled assets
 * into a private pic folder when that folder is absent, and moves accounts from an older LoginInfo
 * preferences file into the database. The preferences, protocol object, database helper and
 * localVersion it uses are inherited members. Back presses are ignored, so the splash cannot be
 * dismissed early.
 */
package com.pridero.ehome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;

import com.ixnezo.sqllite.SQLiteHelper;
import com.pridero.ehome.proto.DsProtocol;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 启动画面
 * 
 * @类名 SplashActivity
 * @项目名称	ehome
 */
public class SplashActivity extends MyActivity {

	/**
	 * Looked up in onCreate only to read the active network; neither this field nor info is used
	 * anywhere else in the class.
	 */
	private ConnectivityManager connectivityManager;
	private NetworkInfo info;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);


		// The Handler is created on the main thread, so this runnable cannot run until onCreate
		// returns. Every setup step below (preferences, database, asset copy, user migration)
		// therefore finishes before the next screen is started. The 3000 ms delay counts from when
		// the runnable is posted.
		new Handler().postDelayed(new Runnable() {

			public void run() {
				// With IS_APP_DESP false, the version comparison is skipped entirely and login
				// always follows.
				if (DsProtocol.IS_APP_DESP) {
					// The stored float defaults to 0 when absent, so a first run whose
					// localVersion prints as 1.2 compares 0 < 1.2 and takes this branch.
					// localVersion is turned into text and parsed, so any numeric type compares
					// the same way.
					if (ihomePref.getFloat("localVersion", 0) < Float
							.parseFloat(localVersion + "")) {
						// maxMemory is in bytes, so this compares the heap limit in KB. A 64 MB
						// limit gives 65536 > 32000 and opens the guide, and a 32 MB limit gives
						// 32768, which still does. A 24 MB limit gives 24576 and goes straight to
						// login.
						if((int) (Runtime.getRuntime().maxMemory()/1024) > 32000){
							Intent intent = new Intent(
									SplashActivity.this, GuideActivity.class);
							startActivity(intent);
						}else {
							Intent intent = new Intent(
									SplashActivity.this, LoginActivity.class);
							startActivity(intent);
						}
						// finish removes the splash, so pressing back on the next screen does not
						// return here.
						finish();
					} else if (ihomePref.getFloat("localVersion", 0) > Float
							.parseFloat(localVersion + "")) {
						// The stored version is higher than the running one, so it is overwritten
						// with the running value. Login follows.
						ihomePref.edit()
								.putFloat("localVersion", Float.parseFloat(localVersion+ ""))
								.commit();
						startActivity(new Intent(SplashActivity.this, LoginActivity.class));
						finish();
					} else {
						// Equal versions need no preference write, so only login is started.
						Intent intent = new Intent(SplashActivity.this,
								LoginActivity.class);
						startActivity(intent);
						finish();
					}
				} else {
					Intent intent = new Intent(SplashActivity.this,
							LoginActivity.class);
					startActivity(intent);
					finish();
				}
			}
		}, 3000);

		// getActiveNetworkInfo returns null when there is no connection. In that case, or when the
		// network is not available, a net_type written on an earlier launch is left unchanged.
		// getTypeName gives names such as "WIFI" or "MOBILE".
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		info = connectivityManager.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) {
			ihomePref.edit()
					.putString("net_type", info.getTypeName())
					.commit();
		}


		// Only the key's presence is tested, so a stored value always wins over the built-in
		// default, even when it is an empty string.
		if(ihomePref.contains("Ir_List")) {
			proto.ir_json = ihomePref.getString("Ir_List", "");
		}else {
				//use default json
				proto.ir_json = "[{\"class_id\":\"1\",\"cn\":\"电视\",\"en\":\"TV\",\"brand_list\":" +
						"[{\"id\":\"1\",\"cn\":\"长虹\",\"en\":\"ChangHong\",\"code\":[\"10000\",\"10008\",\"10009\",\"10091\",\"10092\",\"10093\",\"10010\",\"10011\",\"10014\",\"10026\",\"10033\",\"10051\",\"10052\",\"10057\",\"10058\",\"10067\",\"10071\",\"10086\",\"10087\",\"10088\",\"10100\",\"10159\",\"10162\",\"10182\",\"10183\",\"10226\",\"10288\",\"10289\",\"10290\",\"10291\",\"10297\",\"10300\",\"10336\",\"10337\",\"10338\",\"10372\",\"10413\",\"10414\"]}," +
						"{\"id\":\"2\",\"cn\":\"康佳\",\"en\":\"Konka\",\"code\":[\"10011\",\"10017\",\"10032\",\"10034\",\"10054\",\"10067\",\"10071\",\"10075\",\"10078\",\"10079\",\"10080\",\"10081\",\"10107\",\"10163\",\"10164\",\"10165\",\"10177\",\"10235\",\"10250\",\"10251\",\"10252\",\"10253\"]}," +
						"{\"id\":\"3\",\"cn\":\"创维\",\"en\":\"Skyworth\",\"code\":[\"10011\",\"10033\",\"10045\",\"10046\",\"10060\",\"10070\",\"10071\",\"10072\",\"10073\",\"10079\",\"10101\",\"10107\",\"10108\",\"10109\",\"10143\",\"10168\",\"10169\",\"10170\",\"10176\",\"10180\",\"10181\",\"10194\",\"10195\",\"10196\",\"10197\",\"10198\",\"10199\",\"10200\",\"10232\",\"10234\",\"10275\",\"10276\",\"10277\",\"10278\",\"10280\",\"10281\",\"10282\",\"10283\",\"10284\",\"10308\",\"10310\",\"10311\",\"10312\",\"10325\",\"10326\",\"10327\",\"10346\",\"10347\",\"10357\",\"10390\",\"10391\",\"10396\",\"10427\"]}," +
						"{\"id\":\"4\",\"cn\":\"TCL\",\"en\":\"TCL\",\"code\":[\"10051\",\"10053\",\"10071\",\"10073\",\"10084\",\"10085\",\"10110\",\"10111\",\"10144\",\"10199\",\"10209\",\"10216\",\"10243\",\"10244\",\"10245\",\"10246\",\"10247\",\"10248\",\"10249\",\"10313\",\"10314\",\"10315\",\"10317\",\"10320\",\"10343\",\"10344\",\"10382\",\"10383\",\"10429\"]}," +
						"{\"id\":\"5\",\"cn\":\"厦华\",\"en\":\"Xoceco\",\"code\":[\"10011\",\"10024\",\"10033\",\"10053\",\"10054\",\"10056\",\"10060\",\"10098\",\"10080\",\"10095\",\"10079\",\"10073\",\"10209\",\"10211\",\"10217\",\"10218\",\"10230\",\"10231\",\"10262\",\"10295\",\"10358\",\"10359\",\"10360\",\"10361\",\"10362\",\"10363\",\"10369\",\"10370\",\"10425\"]}," +
						"{\"id\":\"6\",\"cn\":\"海信\",\"en\":\"Hisense\",\"code\":[\"10000\",\"10006\",\"10007\",\"10008\",\"10010\",\"10014\",\"10015\",\"10045\",\"10046\",\"10057\",\"10103\",\"10105\",\"10107\",\"10115\",\"10116\",\"10128\",\"10129\",\"10130\",\"10131\",\"10138\",\"10139\",\"10171\",\"10172\",\"10173\",\"10174\",\"10185\",\"10186\",\"10187\",\"10189\",\"10190\",\"10191\",\"10224\",\"10225\",\"10233\",\"10265\",\"10266\",\"10270\",\"10271\",\"10274\",\"10299\",\"10304\",\"10305\",\"10306\",\"10307\",\"10309\",\"10318\",\"10319\",\"10339\",\"10340\",\"10341\",\"10342\",\"10348\",\"10417\",\"10418\"]}," +
						"{\"id\":\"7\",\"cn\":\"海尔\",\"en\":\"Haier\",\"code\":[\"10103\",\"10105\",\"10112\",\"10118\",\"10119\",\"10175\",\"10185\",\"10186\",\"10187\",\"10188\",\"10201\",\"10205\",\"10206\",\"10218\",\"10272\",\"10356\",\"10415\",\"10416\"]}," +
						"{\"id\":\"8\",\"cn\":\"金星\",\"en\":\"Venus\",\"code\":[\"10007\",\"10008\",\"10011\",\"10013\",\"10024\",\"10032\",\"10033\",\"10039\",\"10051\",\"10057\",\"10071\",\"10073\",\"10079\",\"10091\",\"10097\",\"10102\",\"10107\",\"10138\",\"10225\",\"10364\",\"10367\",\"10368\"]}," +
						"{\"id\":\"9\",\"cn\":\"熊猫\",\"en\":\"Panda\",\"code\":[\"10001\",\"10011\",\"10021\",\"10022\",\"10023\",\"10024\",\"10026\",\"10033\",\"10040\",\"10043\",\"10053\",\"10056\",\"10009\",\"10057\",\"10058\",\"10051\",\"10073\",\"10079\",\"10089\",\"10091\",\"10181\",\"10203\",\"10208\",\"10263\",\"10264\",\"10296\",\"10101\"]}," +
						"{\"id\":\"10\",\"cn\":\"索尼\",\"en\":\"Sony\",\"code\":[\"10049\",\"10005\",\"10094\",\"10106\",\"10148\",\"10237\",\"10238\",\"10239\",\"10240\",\"10406\",\"10407\"]}," +
						"{\"id\":\"11\",\"cn\":\"松下\",\"en\":\"Panasonic\",\"code\":[\"10020\",\"10001\",\"10002\",\"10014\",\"10015\",\"10021\",\"10022\",\"10059\",\"10066\",\"10423\"]}," +
						"{\"id\":\"12\",\"cn\":\"日立\",\"en\":\"Hitachi\",\"code\":[\"10007\",\"10015\",\"10014\",\"10000\",\"10006\",\"10008\",\"10010\",\"10179\",\"10228\",\"10373\",\"10426\"]}," +
						"{\"id\":\"13\",\"cn\":\"夏普\",\"en\":\"Sharp\",\"code\":[\"10003\",\"10018\",\"10135\",\"10137\",\"10371\",\"10425\"]}," +
						"{\"id\":\"14\",\"cn\":\"三菱\",\"en\":\"Mitsubishi\",\"code\":[\"10011\",\"10051\"]}," +
						"{\"id\":\"15\",\"cn\":\"东芝\",\"en\":\"Toshiba\",\"code\":[\"10000\",\"10014\",\"10033\",\"10053\",\"10056\",\"10007\",\"10008\",\"10015\",\"10089\",\"10091\",\"10079\",\"10159\"]}," +
						"{\"id\":\"16\",\"cn\":\"飞利浦\",\"en\":\"Philips\",\"code\":[\"10013\",\"10023\",\"10024\",\"10040\",\"10043\",\"10141\",\"10241\",\"10242\",\"10377\",\"10378\",\"10424\"]}," +
						"{\"id\":\"17\",\"cn\":\"三星\",\"en\":\"Samsung\",\"code\":[\"10008\",\"10011\",\"10021\",\"10024\",\"10033\",\"10037\",\"10039\",\"10040\",\"10043\",\"10050\",\"10051\",\"10091\",\"10375\",\"10376\"]}," +
						"{\"id\":\"18\",\"cn\":\"清华同方\",\"en\":\"Tsinghua-Tongfang\",\"code\":[\"10430\"]}," +
						"{\"id\":\"19\",\"cn\":\"LG\",\"en\":\"LG\",\"code\":[\"10024\",\"10040\",\"10098\",\"10043\",\"10140\",\"10259\",\"10260\",\"10261\",\"10422\"]}]}," +
						"{\"class_id\":\"2\",\"cn\":\"机顶盒\",\"en\":\"ITV\",\"brand_list\":" +
						"[{\"id\":\"20\",\"cn\":\"北京\",\"en\":\"beijing\",\"code\":[\"20000\",\"20008\",\"20077\"]}," +
						"{\"id\":\"21\",\"cn\":\"广东\",\"en\":\"guangdong\",\"code\":[\"20004\",\"20007\",\"20028\",\"20172\",\"20173\",\"20020\",\"20104\",\"20010\",\"20030\",\"20038\",\"20119\"]}," +
						"{\"id\":\"22\",\"cn\":\"天津\",\"en\":\"tianjin\",\"code\":[\"20051\",\"20077\",\"20079\",\"20080\"]}," +
						"{\"id\":\"23\",\"cn\":\"重庆\",\"en\":\"chongqing\",\"code\":[\"20040\",\"20044\",\"20048\",\"20059\",\"20101\"]}," +
						"{\"id\":\"24\",\"cn\":\"江苏\",\"en\":\"jiangsu\",\"code\":[\"20054\",\"20045\",\"20026\",\"20027\",\"20100\"]}," +
						"{\"id\":\"25\",\"cn\":\"湖北\",\"en\":\"hubei\",\"code\":[\"20013\",\"20083\",\"20139\",\"20041\",\"20168\"]}," +
						"{\"id\":\"26\",\"cn\":\"河北\",\"en\":\"hebei\",\"code\":[\"20090\",\"20161\",\"20025\",\"20094\",\"20130\",\"20122\",\"20129\",\"20052\"]}," +
						"{\"id\":\"27\",\"cn\":\"山西\",\"en\":\"shanxi\",\"code\":[\"20061\",\"20065\",\"20067\",\"20084\",\"20107\",\"20141\",\"20014\",\"20055\",\"20092\"]}," +
						"{\"id\":\"28\",\"cn\":\"河南\",\"en\":\"henan\",\"code\":[\"20039\",\"20069\",\"20096\",\"20103\",\"20136\",\"20057\",\"20073\",\"20037\",\"20056\",\"20063\",\"20064\",\"20076\",\"20081\",\"20033\",\"20071\",\"20097\",\"20083\",\"20145\",\"20118\",\"20065\"]}," +
						"{\"id\":\"29\",\"cn\":\"辽宁\",\"en\":\"liaoning\",\"code\":[\"20031\",\"20099\",\"20006\",\"20019\",\"20050\",\"20005\",\"20011\",\"20042\",\"20049\",\"20102\",\"20140\"]}," +
						"{\"id\":\"30\",\"cn\":\"吉林\",\"en\":\"jinlin\",\"code\":[\"20144\",\"20153\",\"20160\",\"20029\",\"20032\",\"20089\"]}," +
						"{\"id\":\"31\",\"cn\":\"黑龙江\",\"en\":\"heilongjiang\",\"code\":[\"20125\",\"20155\",\"20162\",\"20022\",\"20021\",\"20070\",\"20075\",\"20029\",\"20032\",\"20089\",\"20108\"]}," +
						"{\"id\":\"32\",\"cn\":\"山东\",\"en\":\"shandong\",\"code\":[\"20134\",\"20154\",\"20003\",\"20043\",\"20053\",\"20072\",\"20086\",\"20016\",\"20147\",\"20024\",\"20005\",\"20011\",\"20082\"]}," +
						"{\"id\":\"33\",\"cn\":\"安徽\",\"en\":\"anhei\",\"code\":[\"20017\",\"20152\",\"20156\"]}," +
						"{\"id\":\"34\",\"cn\":\"浙江\",\"en\":\"zhejiang\",\"code\":[\"20137\",\"20142\",\"20046\",\"20020\",\"20158\"]}," +
						"{\"id\":\"35\",\"cn\":\"福建\",\"en\":\"fujian\",\"code\":[\"20002\",\"20066\"]}," +
						"{\"id\":\"36\",\"cn\":\"湖南\",\"en\":\"hunan\",\"code\":[\"20091\",\"20083\",\"20035\",\"20105\"]}," +
						"{\"id\":\"37\",\"cn\":\"香港\",\"en\":\"hongkong\",\"code\":[\"20018\",\"20088\",\"20157\",\"20164\"]}," +
						"{\"id\":\"38\",\"cn\":\"云南\",\"en\":\"yunnan\",\"code\":[\"20012\",\"20023\",\"20034\",\"20036\",\"20047\",\"20060\",\"20062\",\"20074\",\"20001\",\"20009\",\"20026\"]}," +
						"{\"id\":\"39\",\"cn\":\"甘肃\",\"en\":\"gansu\",\"code\":[\"20068\",\"20083\",\"20133\",\"20067\",\"20084\",\"20107\",\"20081\"]}," +
						"{\"id\":\"40\",\"cn\":\"贵州\",\"en\":\"guizhou\",\"code\":[\"20088\",\"20018\",\"20164\",\"20157\"]}," +
						"{\"id\":\"41\",\"cn\":\"新疆\",\"en\":\"xinjiang\",\"code\":[\"20015\"]}," +
						"{\"id\":\"42\",\"cn\":\"青海\",\"en\":\"qinghai\",\"code\":[\"20083\"]}," +
						"{\"id\":\"43\",\"cn\":\"广西\",\"en\":\"guangxi\",\"code\":[\"20121\",\"20127\"]}," +
						"{\"id\":\"44\",\"cn\":\"内蒙古\",\"en\":\"tibet\",\"code\":[\"20129\",\"20108\",\"20110\"]}," +
						"{\"id\":\"45\",\"cn\":\"四川\",\"en\":\"sichuan\",\"code\":[\"20200\"]}," +
						"{\"id\":\"46\",\"cn\":\"其他\",\"en\":\"others\",\"code\":[\"20149\",\"20150\",\"20151\",\"20078\",\"20113\",\"20167\",\"20087\",\"20093\",\"20094\",\"20095\",\"20106\",\"20109\",\"20111\",\"20112\",\"20114\",\"20115\",\"20116\",\"20117\",\"20123\",\"20124\",\"20134\",\"20135\",\"20159\",\"20165\",\"20146\",\"20098\",\"20085\",\"20058\",\"20132\",\"20148\",\"20027\",\"20131\",\"20169\",\"20170\",\"20143\",\"20171\"]}]}," +
						"{\"class_id\":\"3\",\"cn\":\"空调\",\"en\":\"AIR-CONDITION\",\"brand_list\":" +
						"[{\"id\":\"1\",\"cn\":\"长虹\",\"en\":\"ChangHong\",\"code\":[\"30301\",\"30302\",\"30303\",\"30304\",\"30305\",\"30306\",\"30307\",\"30308\",\"31325\",\"32353\",\"33892\"]}," +
						"{\"id\":\"6\",\"cn\":\"海信\",\"en\":\"Hisense\",\"code\":[\"30333\",\"30334\",\"31869\",\"33917\"]}," +
						"{\"id\":\"7\",\"cn\":\"海尔\",\"en\":\"Haier\",\"code\":[\"30266\",\"30267\",\"30268\",\"30269\",\"30270\",\"30271\",\"30272\",\"30453\",\"30454\",\"30455\",\"33852\"]}," +
						"{\"id\":\"47\",\"cn\":\"格力\",\"en\":\"GREE\",\"code\":[\"30309\",\"30310\",\"30311\",\"30312\",\"30314\",\"30315\",\"30316\",\"30482\",\"30512\"]}," +
						"{\"id\":\"48\",\"cn\":\"澳柯玛\",\"en\":\"Aucma\",\"code\":[\"30288\"]}," +
						"{\"id\":\"49\",\"cn\":\"奥克斯\",\"en\":\"Orcs\",\"code\":[\"30299\",\"30300\"]}," +
						"{\"id\":\"50\",\"cn\":\"春兰\",\"en\":\"ChunLan\",\"code\":[\"30453\"]}]}]";
				// Saving the default means the next launch takes the contains branch above. The
				// list version is stored as 0 in the same commit.
				ihomePref.edit().putString("Ir_List", proto.ir_json).putInt("Ir_List_Version", 0).commit();
			}

		// Same pattern as Ir_List, under a separate key with its own version counter. The brand
		// ids in this catalog are numbered independently of those in Ir_List; for example, the
		// same brand has id 2 there and id 3 here.
		if(ihomePref.contains("Ir_Model_List")) {
			proto.ir_model_json = ihomePref.getString("Ir_Model_List", "");
		}else {
			//use default json
			proto.ir_model_json =  "[{\"class_id\":\"1\",\"cn\":\"电视\",\"en\":\"TV\",\"brand_list\":" +
					"[{\"id\":\"1\",\"cn\":\"长虹\",\"en\":\"ChangHong\"}," +
					"{\"id\":\"3\",\"cn\":\"康佳\",\"en\":\"Konka\"}," +
					"{\"id\":\"5\",\"cn\":\"创维\",\"en\":\"Skyworth\"}," +
					"{\"id\":\"7\",\"cn\":\"TCL\",\"en\":\"TCL\"}," +
					"{\"id\":\"9\",\"cn\":\"厦华\",\"en\":\"Xoceco\"}," +
					"{\"id\":\"11\",\"cn\":\"海信\",\"en\":\"Hisense\"}," +
					"{\"id\":\"13\",\"cn\":\"海尔\",\"en\":\"Haier\"}," +
					"{\"id\":\"15\",\"cn\":\"金星\",\"en\":\"Venus\"}," +
					"{\"id\":\"17\",\"cn\":\"熊猫\",\"en\":\"Panda\"}," +
					"{\"id\":\"19\",\"cn\":\"索尼\",\"en\":\"Sony\"}," +
					"{\"id\":\"21\",\"cn\":\"松下\",\"en\":\"Panasonic\"}," +
					"{\"id\":\"23\",\"cn\":\"日立\",\"en\":\"Hitachi\"}," +
					"{\"id\":\"25\",\"cn\":\"夏普\",\"en\":\"Sharp\"}," +
					"{\"id\":\"27\",\"cn\":\"三菱\",\"en\":\"Mitsubishi\"}," +
					"{\"id\":\"29\",\"cn\":\"东芝\",\"en\":\"Toshiba\"}," +
					"{\"id\":\"31\",\"cn\":\"飞利浦\",\"en\":\"Philips\"}," +
					"{\"id\":\"33\",\"cn\":\"三星\",\"en\":\"Samsung\"}," +
					"{\"id\":\"35\",\"cn\":\"清华同方\",\"en\":\"Tsinghua-Tongfang\"}," +
					"{\"id\":\"37\",\"cn\":\"LG\",\"en\":\"LG\"}]}," +
					"{\"class_id\":\"2\",\"cn\":\"机顶盒\",\"en\":\"ITV\",\"brand_list\":" +
					"[{\"id\":\"39\",\"cn\":\"华为\",\"en\":\"huawei\"}," +
					"{\"id\":\"41\",\"cn\":\"中兴\",\"en\":\"ZTE\"}," +
					"{\"id\":\"43\",\"cn\":\"乐视\",\"en\":\"letv\"}," +
					"{\"id\":\"45\",\"cn\":\"百视通\",\"en\":\"BesTV\"}]}," +
					"{\"class_id\":\"3\",\"cn\":\"空调\",\"en\":\"AIR-CONDITION\",\"brand_list\":" +
					"[{\"id\":\"1\",\"cn\":\"长虹\",\"en\":\"ChangHong\"}," +
					"{\"id\":\"11\",\"cn\":\"海信\",\"en\":\"Hisense\"}," +
					"{\"id\":\"13\",\"cn\":\"海尔\",\"en\":\"Haier\"}," +
					"{\"id\":\"25\",\"cn\":\"夏普\",\"en\":\"Sharp\"}," +
					"{\"id\":\"47\",\"cn\":\"格力\",\"en\":\"GREE\"}," +
					"{\"id\":\"49\",\"cn\":\"澳柯玛\",\"en\":\"Aucma\"}," +
					"{\"id\":\"51\",\"cn\":\"奥克斯\",\"en\":\"Orcs\"}," +
					"{\"id\":\"53\",\"cn\":\"春兰\",\"en\":\"ChunLan\"}," +
					"{\"id\":\"55\",\"cn\":\"美的\",\"en\":\"Midea\"}," +
					"{\"id\":\"57\",\"cn\":\"志高\",\"en\":\"Chigo\"}]" +
					"}]";
			ihomePref.edit().putString("Ir_Model_List", proto.ir_model_json).putInt("Ir_Model_List_Version", 0).commit();
		}
		//初始化数据库
		SQLiteHelper.getInstance().create_main_db(this);
		// The copy runs only when pic is missing. CopyAssets creates that folder before copying,
		// so after one attempt the copy is not repeated, even if some files failed.
		File picFile = new File(getFilesDir() + "/pic/");
		if (!picFile.exists()) {
			CopyAssets("", getFilesDir() + "/pic/");
		}
		// Runs last in onCreate, after create_main_db, so the database has been set up before any
		// migrated user is inserted.
		UpdateUserInfo();
	}

	/**
	 * The empty body swallows the back key, so the user cannot leave before the timer fires.
	 */
	@Override
	public void onBackPressed() {
	}
	/**
	 * Recursively mirrors the asset tree under assetDir into dir, with "" meaning the asset root.
	 * dir must end in a slash, because subfolder targets are built by appending the name. For
	 * example, an asset icons/a.png is listed at the root as "icons", which has no dot, so the
	 * method recurses with ("icons", dir + "icons/"). That call opens "icons/a.png" and writes dir
	 * + "icons/a.png".
	 */
	private void CopyAssets(String assetDir, String dir)
    {
        String[] files;
        try {
            // If the asset listing fails, nothing is created and the method returns without
            // reporting anything.
            files = this.getResources().getAssets().list(assetDir);
        } catch (IOException e1) {
            return;
        }
        File mWorkingPath = new File(dir);
        //if this directory does not exists, make one.
        if (!mWorkingPath.exists())
        {
            // mkdirs also creates missing parents. Its result is not checked, so a failure only
            // shows up later as a FileNotFoundException for each file, printed by the catch below.
            mWorkingPath.mkdirs();
        }

        for (int i = 0; i < files.length; i++)
        {
            // Each entry has its own try, so an I/O error on one file is printed and the loop
            // moves on to the next entry.
            try {
            	String fileName = files[i];
                //a name without '.' is treated as a folder.
                if (fileName.contains("."))
                {
                    File outFile = new File(mWorkingPath, fileName);                  
                    // Any earlier copy is removed first, so the new output file replaces it.
                    if (outFile.exists()) {
                    	outFile.delete();
                    }
                    InputStream in = null;
                    // Asset paths never start with a slash: at the root the bare name is opened,
                    // otherwise "assetDir/name".
                    if (assetDir.length() != 0)
                        in = getAssets().open(assetDir+"/"+fileName);
                    else
                        in = getAssets().open(fileName);
                    OutputStream out = new FileOutputStream(outFile);

                    //Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    try {
                        // read returns -1 at the end of the stream, which stops the loop. Each
                        // pass moves at most 1024 bytes.
                        while ((len = in.read(buf)) > 0)
                        {
                            out.write(buf, 0, len);
                        }
                    } finally {
                        // The finally closes both streams even when a read or write throws. That
                        // exception then reaches the IOException catch below, and the loop
                        // continues.
                        in.close();
                        out.close();
                    }
                }
                else
                {
                	// The nested source path follows the same root rule as the file branch. The
                	// target always appends the folder name and a slash, keeping the
                	// trailing-slash precondition for the next level.
                	if (assetDir.length() == 0)
                        CopyAssets(fileName, dir + fileName + "/");
                    else
                        CopyAssets(assetDir + "/" + fileName, dir + fileName + "/");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * 用户升级功能
	 */
	private void UpdateUserInfo() {
		// This is where Android keeps the preferences file named LoginInfo. Returning early when
		// it is missing avoids opening that store when there is nothing to migrate.
		File prefs_file = new File(getFilesDir().getParent() + "/shared_prefs/"
				+ "LoginInfo.xml");
		if (!prefs_file.exists()) {
			return;
		}
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences oldPref = getSharedPreferences("LoginInfo", 0);
		// A store without a "ver" key is treated as the oldest format. Its user, password and dns
		// entries are dropped rather than migrated; the username list below is still processed.
		if (!oldPref.contains("ver")) {
			if (oldPref.contains("user")) {
				oldPref.edit().remove("user").commit();
			}
			if (oldPref.contains("password")) {
				oldPref.edit().remove("password").commit();
			}
			if (oldPref.contains("dns")) {
				oldPref.edit().remove("dns").commit();
			}
		}
		if (oldPref.contains("username")) {
			// "username" holds the names separated by spaces. Doubled spaces yield empty pieces,
			// which the length test skips; for example, "u1  u2" splits into ["u1", "", "u2"] and
			// two users are migrated.
			String[] users = oldPref.getString("username", "").split(" ");
			String cur_user = oldPref.getString("cur_user", "");
			for (int i = 0; i < users.length; i++) {
				if (users[i].length() > 0) {
					String username = users[i].replaceAll(" ", "");
					// A name that also exists as its own key has saved credentials, stored as
					// "password%sn". For example, "pw%123" gives password "pw" and sn "123", and
					// remembpwd is set.
					if(oldPref.contains(username))
					{
						DsProtocol.User user = proto.new_User();
						user.username = username;
						user.password = oldPref.getString(username, "").split("%")[0];
						user.sn = oldPref.getString(username, "").split("%")[1];
						user.remembpwd = true;
						// Only the user matching cur_user becomes current and takes the global
						// autologin flag. Every other user gets current and autologin false.
						if (cur_user.equals(username)) {
							user.current = true;
							if (oldPref.getBoolean("autologin", false)) {
								user.autologin = true;
							} else {
								user.autologin = false;
							}
						} else {
							user.current = false;
							user.autologin = false;
						}
						// Each migrated user is written through the inherited sqlite helper, one
						// insert per name in the list.
						sqlite.insert_user(SplashActivity.this, user);
					}
					else
					{
						// Names without their own credential key are still migrated. They get an
						// empty password, the fixed sn shown and remembpwd false, and current and
						// autologin follow the same rule as above.
						DsProtocol.User user = proto.new_User();
						user.username = username;
						user.password = "";
						user.sn = "000000000000";
						user.remembpwd = false;
						if (cur_user.equals(username)) {
							user.current = true;
							if (oldPref.getBoolean("autologin", false)) {
								user.autologin = true;
							} else {
								user.autologin = false;
							}
						} else {
							user.current = false;
							user.autologin = false;
						}
						sqlite.insert_user(SplashActivity.this, user);						
					}
				}
			}
		}
		// Deleting the file makes the existence check at the top return early on later launches,
		// so the migration runs once. An exception thrown before this line leaves the file in
		// place, so the migration is attempted again on the next launch.
		prefs_file.delete();
	}
}
