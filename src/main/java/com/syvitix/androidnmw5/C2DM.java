/*
 * Registers the device for GCM push and reports the registration ID to the server, or withdraws
 * it. start works on a new thread and reuses the ID cached in the "gcm" preferences, asking GCM
 * for one only when none is stored. stop runs on the caller's thread and ignores every failure.
 */
package com.syvitix.androidnmw5;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.syvitix.androidnmw5.api.C2DMRegisterDevice;
import com.syvitix.androidnmw5.api.C2DMUnregisterDevice;

public class C2DM {

    public static void start() {
		new Thread(new Runnable() {
			public void run() {
				try {
					String reg = VKApplication.context.getSharedPreferences("gcm", 0).getString("reg", null);
					if (reg == null) {
						GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(VKApplication.context);
						// register blocks on the network, which is why start runs it off the
						// calling thread.
						reg = gcm.register("YOUR_GCM_SENDER_ID");
						VKApplication.context.getSharedPreferences("gcm", 0).edit().putString("reg", reg).commit();
					}
					Log.d("vk", "GCM register ok");
					new C2DMRegisterDevice(reg).exec();
				} catch (Exception x) {
					C2DMReceiver.log("Registration error "+x);
					Log.w("vk", "Error registering GCM", x);
				}
			}
		}).start();
	}

	public static void stop() {
		try {
			String reg = VKApplication.context.getSharedPreferences("gcm", 0).getString("reg", null);
			if (reg != null)
	 			new C2DMUnregisterDevice(reg).exec();
		} catch (Exception x) {
		}
	}
}
