/*
 * Handles the Play Store install referrer broadcast. It URL-decodes the "referrer" extra, splits
 * it into key=value pairs and saves the raw string plus the utm_source, utm_medium and
 * utm_campaign values to a private preferences file, where retrieveReferralParams reads them
 * later. After that, the same intent is passed on to other receivers named in this receiver's
 * manifest meta-data under keys starting with "fwd.". Failures are logged, and whatever was
 * already extracted is still stored.
 */
package com.lorrario.hero;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class InstallationReceiver extends BroadcastReceiver {
	private static final String TAG = InstallationReceiver.class.getName();
	
	private final static String RAW_REFERRER = "raw_referrer";
	private static final String PREFS_FILE_NAME = "ReferralParamsFile";
	
	//add other expected parameters here
	private final static String[] EXPECTED_PARAMETERS = {
		"utm_source",
		"utm_medium",
		"utm_campaign",
		RAW_REFERRER,		
	}; 
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, TAG);
		
		Map<String, String> extractedParameters = null;
		
		try {
			String action = intent.getAction();
			// A null action throws here; the Throwable handler below catches it, and control then
			// reaches the forwarding call at the end. Any other action returns without forwarding.
			if (!action.equals("com.android.vending.INSTALL_REFERRER")) {
				//some other installation receiver
				return;
			}
			
			try {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					//forces the extras to be unparcelled, so malformed bundles fail here
					extras.containsKey(null);
				}
			}
			catch (Exception e) {
				Log.e(TAG, "Exception on getting intenet", e);
				// Forwarding still happens when the extras cannot be read; the return skips the
				// forwarding call at the end, so the other receivers run once.
				launchOtherReceivers(context, intent);
				return;
			}
			
			String referrer = intent.getStringExtra("referrer");
			// An absent or empty referrer stores nothing, so values saved by an earlier broadcast
			// stay as they are.
			if (referrer == null || referrer.length() == 0) {
				launchOtherReceivers(context, intent);
				return;
			}
			
			extractedParameters = new HashMap<String, String>();
			Log.v(TAG, "encoded referrer: " + referrer);
			
			//also store raw referrer
			extractedParameters.put(RAW_REFERRER, referrer);
			try {
				// Example: the extra "utm_source%3Dgoogle%26utm_medium%3Dcpc" decodes to
				// "utm_source=google&utm_medium=cpc", which gives utm_source=google and
				// utm_medium=cpc next to the still-encoded raw value.
				referrer = URLDecoder.decode(referrer, "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				// Only the raw referrer is in the map at this point, so that is all that gets
				// saved.
				storeReferralParams(context, extractedParameters);
				launchOtherReceivers(context, intent);
				Log.e(TAG, "Exception on decoding url", e);
				return;
			}
			Log.v(TAG, "referrer: " + referrer);
			
			String[] splittedParams = referrer.split("&");
			for(String param:splittedParams) {
				// split drops trailing empty strings, so "utm_source=" gives one element and
				// "a=b=c" gives three; both fail the length check and are skipped. A later
				// duplicate key overwrites an earlier one.
				String[] paramPair = param.split("=");
				if (paramPair[0].equals(RAW_REFERRER)) {
					//do not overwrite the raw referrer
					continue;
				}
				
				if (paramPair.length == 2) {
					Log.v(TAG, paramPair[0] + "=" + paramPair[1]);
					extractedParameters.put(paramPair[0], paramPair[1]);
				}
			}
			//save extracted parameters
			storeReferralParams(context, extractedParameters);

		} 
		catch (Throwable e) {
			//in case onReceive fails, store at least what was extracted
			if (extractedParameters != null) {
				storeReferralParams(context, extractedParameters);
			}
			Log.e(TAG, "Excption on receiving instalation", e);
		}

        // Reached after a successful parse and after any caught Throwable.
        launchOtherReceivers(context, intent);
		
	}

    /**
     * Looks up this receiver's own manifest entry with its meta-data. A receiver without meta-data
     * has a null metaData, and the resulting exception is caught and logged, so nothing is
     * forwarded.
     */
    private void launchOtherReceivers(Context context, Intent intent) {
        Log.v(TAG, "Launching other receivers");
        try {
            //name of current class
            String className = this.getClass().getName();
            //get receiver's info
            ComponentName receiver = new ComponentName(context, className);
            PackageManager pm = context.getPackageManager();
            ActivityInfo info = pm.getReceiverInfo(receiver, PackageManager.GET_META_DATA);
            //get meta-data
            Bundle bundle = info.metaData;
            //forwarding for every parameter thet starts from fwd.
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                // A meta-data entry such as fwd.other whose value is a receiver class name causes
                // that class to be loaded and called; an entry with a non-string value gives null
                // from getString and is skipped.
                if (key.startsWith("fwd.")) {
                    String forwardedReceiver = bundle.getString(key);
                    if (forwardedReceiver != null){
                        launchReceiver(forwardedReceiver, context, intent);
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "Exception on launching other receivers", e);
        }
    }

    /**
     * Loads the named class by reflection, creates it with its no-argument constructor and calls
     * onReceive with this broadcast's context and intent. run() is called rather than start(), so
     * each receiver runs on the calling thread and finishes before the next one. A failure in one
     * receiver is logged and does not stop the others.
     */
    private void launchReceiver(final String name, final Context context, final Intent intent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching receiver " + name + "...");
                try {
                    Class<?> receiverClass = Class.forName(name);
                    BroadcastReceiver receiver = (BroadcastReceiver) receiverClass.newInstance();
                    receiver.onReceive(context, intent);
                    Log.d(TAG, name + " launched successfully");
                } catch (Throwable e) {
                    Log.e(TAG, name + " launched with exception!", e);
                }
            }
        }).run();
    }
	
	/**
	 * Copies only keys from EXPECTED_PARAMETERS. Null or empty values are skipped, so they never
	 * erase a value saved earlier. apply() writes to disk in the background.
	 */
	public static void storeReferralParams(Context context, Map<String, String> params) {
		SharedPreferences storage = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = storage.edit();

		for (String key : EXPECTED_PARAMETERS) {
			String value = params.get(key);
			if (value != null && !value.equals("")) {
				editor.putString(key, value);
			}
		}
		editor.apply();
	}
	
	/**
	 * Returns null when the key was never stored or the preferences cannot be read.
	 */
	public static String retrieveReferralParams(Context context, String key) {
		String res = null;
		try {
			SharedPreferences storage = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
			res = storage.getString(key, null);
			
			Log.v(TAG, "Getting " + key + ": " + (res == null ? "null" : res));
		}
		catch (Throwable e) {
			Log.e(TAG, "Exception on fetching referral parameter", e);
		}
		
		return res;
	}

}
