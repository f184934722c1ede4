package com.pridero.ehome.net.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixnezo.sqllite.SQLiteHelper;
import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads a vendor logo to files/Vendor/<sn>.png on a background thread and then marks the
 * vendor's logo as downloaded. setStop(true) aborts a running download; getStop() is true
 * whenever no download is running.
 */
public class DownloadFile {
	private static DownloadFile instance;
	private Context context;
	private volatile boolean stop = true;
	private final AtomicInteger pending = new AtomicInteger();

	private DownloadFile(Context context) {
		this.context = context;
	}

	public static synchronized DownloadFile getInstance(Context context) {
		if (instance == null)
			instance = new DownloadFile(context.getApplicationContext());
		return instance;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public boolean getStop() {
		return stop;
	}

	/**
	 * Only the no-alert type (2) is used by callers, so no type shows a message.
	 */
	public void StartDownloadFile(final String url, final long sn, int type) {
		pending.incrementAndGet();
		stop = false;
		new Thread() {
			public void run() {
				download(url, sn);
			}
		}.start();
	}

	private synchronized void download(String url, final long sn) {
		File dir = new File(context.getFilesDir(), "Vendor");
		String name = DsProtocol.getInstance().formatSn(sn);
		File tmp = new File(dir, name + ".tmp");
		try {
			dir.mkdirs();
			URLConnection conn = new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
				byte[] buf = new byte[4096];
				int n;
				while (!stop && (n = in.read(buf)) > 0)
					out.write(buf, 0, n);
			}
			if (!stop && tmp.renameTo(new File(dir, name + ".png"))) {
				Log.d("Logo downloaded: " + name);
				// The database is shared with the screens, so the flag is written on the main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						SQLiteHelper sqlite = SQLiteHelper.getInstance();
						DsProtocol.Vendor vendor = sqlite.get_vendor(context, sn);
						if (vendor != null) {
							vendor.logo_downloaded = true;
							sqlite.update_vendor(context, sn, vendor);
						}
					}
				});
			}
		} catch (IOException e) {
			Log.e("Logo download failed: " + e);
		}
		tmp.delete();
		if (pending.decrementAndGet() == 0)
			stop = true;
	}
}
