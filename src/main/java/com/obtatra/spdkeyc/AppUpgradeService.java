/*
 * Fetches a package file on a worker thread and then opens it with the system installer.
 * onStartCommand returns at once. The thread copies the URL's bytes to "update.apk" in 8 KB
 * chunks, wraps the file in a FileProvider content URI and starts an ACTION_VIEW activity. A
 * failure that the catch handles is only printed, and stopSelf still runs after it.
 */
package com.obtatra.spdkeyc;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads the new version from "downloadUrl" into the external cache, hands it to the
 * installer and stops.
 */
public class AppUpgradeService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// With a null intent, downloadUrl stays null. The URL constructor then throws inside the
		// thread, and that exception ends up in the catch.
		final String downloadUrl = intent == null ? null : intent.getStringExtra("downloadUrl");
		new Thread(new Runnable() {
			public void run() {
				try {
					// Each run writes over the same file name, so only the latest download is
					// kept.
					File apk = new File(getExternalCacheDir(), "update.apk");
					InputStream in = new URL(downloadUrl).openStream();
					OutputStream out = new FileOutputStream(apk);
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
					out.close();
					in.close();
					// The authority must match a FileProvider declared as the package name plus
					// ".fileprovider", and the file's folder must be one that provider exposes.
					Uri uri = FileProvider.getUriForFile(AppUpgradeService.this,
							getPackageName() + ".fileprovider", apk);
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(uri, "application/vnd.android.package-archive");
					// NEW_TASK is needed because a Service context starts this activity.
					// READ_URI_PERMISSION lets the installer read the content URI.
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(install);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// stopSelf(startId) stops the service only if no newer start request has come in
				// since this one.
				stopSelf(startId);
			}
		}).start();
		// NOT_STICKY: if the process is killed, the download is not restarted.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
