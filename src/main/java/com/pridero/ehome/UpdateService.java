/*
 * A bound client calls setVersion and then start, which builds the URL and runs download on a new
 * thread. download writes the package to app storage, updating a notification whenever the whole
 * percentage changes, then shows the result and calls install. Below Android 7 the system
 * installer is opened on the file. From Android 7 on, the file is copied into a PackageInstaller
 * session, and the session's status comes back to this service through onStartCommand. On failure
 * the partial file is deleted and cancelled is set again, so start can run once more.
 */
package com.pridero.ehome;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.pridero.ehome.proto.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new app version from the service host (gcfg "cfgurl") with a progress
 * notification, then hands the file to the package installer.
 */
public class UpdateService extends Service {
	/** Path of the package on the service host; %s is the version from setVersion. */
	private static final String APK_PATH = "/download/ehome_%s.apk";
	/**
	 * Progress and result use the same id, so the result replaces the progress notification.
	 */
	private static final int NOTIFY_ID = 200;
	private static final String CHANNEL = "update";

	private final DownloadBinder binder = new DownloadBinder();
	/**
	 * Starts true so the first start passes. It is volatile because the download thread writes it
	 * and binder calls read it.
	 */
	private volatile boolean cancelled = true;
	private String version;
	private NotificationManager manager;
	private Notification.Builder builder;

	public class DownloadBinder extends Binder {
		/** Hands the service the newest version string. */
		public void setVersion(String ver) {
			version = ver;
		}

		public void start() {
			// Returns at once while a download runs or after one has finished; only a new service
			// or a failed download allows another start.
			if (!cancelled)
				return;
			cancelled = false;
			String host = ObjectMap.getInstance().getString("cfgurl");
			if (host == null)
				host = "http://" + getString(R.string.server_dns);
			// For example, version "2.1" gives host + "/download/ehome_2.1.apk". If setVersion was
			// never called, the path contains "null".
			final String url = host + String.format(APK_PATH, version);
			new Thread() {
				public void run() {
					download(url);
				}
			}.start();
		}

		/** True until a download is started, and again once one has failed; a finished download stays not cancelled. */
		public boolean isCancelled() {
			return cancelled;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The installer reports back here; it may need the user to confirm.
		if (intent != null && intent.hasExtra(PackageInstaller.EXTRA_STATUS)) {
			Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			// Only a pending-user-action status opens the confirmation screen; success and failure
			// statuses just reach the stop check below.
			if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null)
				startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			// cancelled is true here only after a failed download; after a successful one this
			// call does not stop the service.
			if (cancelled)
				stopSelf(startId);
		}
		// The system does not restart the service if it is killed.
		return START_NOT_STICKY;
	}

	private void download(String url) {
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// From API 26 a notification needs a channel. Creating the same channel on every download
		// is allowed.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL,
					getString(R.string.update), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.downloading_update)).setOngoing(true);
		// getExternalFilesDir can return null, for example when shared storage is unavailable; the
		// internal files directory is used then.
		File dir = getExternalFilesDir(null) != null ? getExternalFilesDir(null) : getFilesDir();
		File apk = new File(dir, "ehome_" + version + ".apk");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// This is -1 when the server sends no length, which leads to an indeterminate bar
			// below.
			int total = conn.getContentLength();
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
				byte[] buf = new byte[8192];
				long done = 0;
				int n, last = -1;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					done += n;
					// done is a long so done * 100 cannot overflow. Example: 500,000 of 2,000,000
					// bytes gives 25.
					int percent = total > 0 ? (int) (done * 100 / total) : 0;
					// Notifies only when the percentage changes, about 101 times at most, not once
					// per 8 KB buffer.
					if (percent != last) {
						last = percent;
						builder.setProgress(100, percent, total <= 0);
						manager.notify(NOTIFY_ID, builder.build());
					}
				}
			} finally {
				conn.disconnect();
			}
			// If install throws, the catch below deletes the file, replaces this notice with the
			// failure text and sets cancelled.
			showDone(R.string.sa_update_done);
			install(apk);
		} catch (IOException e) {
			Log.e("Update download failed: " + e);
			apk.delete();
			showDone(R.string.sa_update_failed);
			cancelled = true;
		}
		// Runs after both success and failure. The installer's status intent can start the service
		// again.
		stopSelf();
	}

	private void showDone(int text) {
		builder.setProgress(0, 0, false).setOngoing(false).setAutoCancel(true)
				.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentText(getString(text));
		manager.notify(NOTIFY_ID, builder.build());
	}

	private void install(File apk) throws IOException {
		if (Build.VERSION.SDK_INT < 24) {
			startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(apk),
					"application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return;
		}
		// File URIs cannot leave the app from Android 7 on, so the package goes through a session.
		PackageInstaller installer = getPackageManager().getPackageInstaller();
		// A full-install session replaces the whole package.
		int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
		try (PackageInstaller.Session session = installer.openSession(id)) {
			// The declared length tells the installer how many bytes to expect.
			try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("update", 0, apk.length())) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				// Makes sure the written bytes are on disk before the session is committed.
				session.fsync(out);
			}
			Intent status = new Intent(this, UpdateService.class);
			// The session id serves as the request code, so each session gets its own
			// PendingIntent. It is mutable so the installer can add the status extras read in
			// onStartCommand.
			session.commit(PendingIntent.getService(this, id, status,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
		}
	}
}
