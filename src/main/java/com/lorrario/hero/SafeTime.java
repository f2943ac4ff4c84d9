/*
 * Keeps a cutoff point: a wall-clock Date paired with the SystemClock.elapsedRealtime() reading
 * taken at the same moment. From that pair it derives a current time that advances with the boot
 * clock instead of the system clock. In auto-update mode the constructor loads the pair from
 * SharedPreferences and refreshes it when isCutoffPointValid fails. It then schedules the object
 * as its own TimerTask, which reloads the pair every 60 s. updateCutoffPoint prefers a
 * server-supplied Unix time fetched on a worker thread, falls back to the local clock, and
 * persists the result. getSafeTimeMillis needs cutoffDate to be set first by loading or updating,
 * or it throws NullPointerException.
 */
package com.lorrario.hero;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class SafeTime extends TimerTask	{

    /**
     * Name of the preference file and its two keys: the cutoff Date stored as epoch milliseconds,
     * and the elapsedRealtime value captured with it.
     */
    public static final String CUTOFF_SAVE="hero_cutoff";
    public static final String CUTOFF_SAVE_PARAM="cutoff";
    public static final String CUTOFF_BOOT_MILLIS="cutoff_millis";	
    /**
     * Used both as the first delay and as the period of the reload timer, in milliseconds.
     */
    public static final int SAVE_CHECK_INTERVAL = 60000;

    private static final String TIMESYNC_TAG="TIMESYNC";
    private static final String TIME_SERVER_URL = "https://timeserver.example/time";
    private static final int CONNECTION_TIMEOUT = 10000; // 10 secs

    private Date cutoffDate = null;
    /**
     * Zero until it is loaded or updated; getSafeTimeMillis subtracts it from the current
     * elapsedRealtime.
     */
    private long cutoffMillisecondsSinceBoot = 0;

    /**
     * With false, nothing is loaded and no timer starts, so getCutoffDate stays null until
     * updateCutoffPoint is called.
     */
    public SafeTime(boolean autoUpdateMode)
    {
        Log.v(TIMESYNC_TAG, "Constructr called "+Boolean.toString(autoUpdateMode));

        if (autoUpdateMode == true) {

            loadCutoff();

            if (isCutoffPointValid() == false) {
                Log.v(TIMESYNC_TAG, "Cutoff point is invalid. Updating...");
                updateCutoffPoint();
            }

            startUpdateTimer();
        }
    }

    private void startUpdateTimer() {
        Log.v(TIMESYNC_TAG, "Start update timer");
        // The Timer runs on its own thread, so run() and the reload it performs happen off the
        // constructing thread.
        Timer timer = new Timer();
        timer.schedule(this, SAVE_CHECK_INTERVAL, SAVE_CHECK_INTERVAL);
    }

    public void updateCutoffPoint() {
        Log.v(TIMESYNC_TAG, "Start updating cutoff point");
        // Blocks this thread until the request finishes or fails, which can take up to the 10 s
        // connect limit plus the 10 s read limit.
        Date serverTime = getServerDate();
        Log.v(TIMESYNC_TAG, "Server date: "+serverTime);
        Date localTime = getLocalDate();
        Log.v(TIMESYNC_TAG, "Local date: "+localTime);
        // Captured after the network wait returns, so the pairing with serverTime is off only by
        // the time spent after the response arrived.
        cutoffMillisecondsSinceBoot = SystemClock.elapsedRealtime();
        if(serverTime != null)
        {
            saveCutoff(serverTime, cutoffMillisecondsSinceBoot);
            cutoffDate = serverTime;
        }
        else
        {
            saveCutoff(localTime, cutoffMillisecondsSinceBoot);
            cutoffDate = localTime;
        }
        Log.v(TIMESYNC_TAG, "Update complete");
    }

    private Date getServerDate()
    {
        // The network call runs on its own thread, and get() below waits for it; the connect step
        // and each read are limited to 10 s.
        FutureTask<Date> timeRequest = new FutureTask<Date>(new Callable<Date>() {
            @Override
            public Date call() throws Exception {
                try {
                    URL timeURL = new URL(System.getProperty("timeserver.url", TIME_SERVER_URL));
                    URLConnection connection = timeURL.openConnection();
                    connection.setConnectTimeout(CONNECTION_TIMEOUT);
                    connection.setReadTimeout(CONNECTION_TIMEOUT);
                    connection.connect();
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(
                                    connection.getInputStream()));

                    String timestamp;
                    try {
                        timestamp = in.readLine();
                    } finally {
                        in.close();
                    }
                    Date result = null;
                    if (timestamp != null) {
                        // The first line is read as whole seconds since the epoch, for example
                        // "1700000000" becomes 1700000000000 ms. Non-numeric text throws
                        // NumberFormatException, which escapes call(), reaches get() as an
                        // ExecutionException, and ends as null.
                        long timestampLong = Long.parseLong(timestamp) * 1000;
                        result = new Date(timestampLong);
                    }

                	return result;
                	
                } catch (MalformedURLException e) {
                    Log.v(TIMESYNC_TAG, "Malformed url"+e.getMessage());
                } catch (IOException e) {
                    Log.v(TIMESYNC_TAG, "IOException" + e.getMessage());
                }
                return null;
            }
        });
        Thread timeRequestThread = new Thread(timeRequest);
        timeRequestThread.start();
        Date result = null;
		try {
		    // get() has no timeout of its own. An interrupt is logged and null is returned, which
		    // sends the caller to the local-time fallback.
		    result = timeRequest.get();
		} catch (InterruptedException e) {
			Log.v(TIMESYNC_TAG, e.getMessage());
		} catch (ExecutionException e) {
			Log.v(TIMESYNC_TAG, e.getMessage());
		}
		
		return result;
    }

    private Date getLocalDate() {
    	return new Date();
    }

    private void saveCutoff(Date date, long milliseconds) {
        SharedPreferences settings = MainApplication.getContext().getSharedPreferences(CUTOFF_SAVE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(CUTOFF_SAVE_PARAM, date.getTime());
        editor.putLong(CUTOFF_BOOT_MILLIS, milliseconds);
        editor.commit();
    }

    private void loadCutoff() {

        SharedPreferences settings = MainApplication.getContext().getSharedPreferences(CUTOFF_SAVE, Context.MODE_PRIVATE);
        // Missing keys leave the fields unchanged, so a first run keeps null and 0.
        if (settings.contains(CUTOFF_SAVE_PARAM)) {
            long datemillis = settings.getLong(CUTOFF_SAVE_PARAM, 0);
            cutoffDate = new Date(datemillis);
        }
        if (settings.contains(CUTOFF_BOOT_MILLIS)) {
            cutoffMillisecondsSinceBoot = settings.getLong(CUTOFF_BOOT_MILLIS, 0);
        }
    }

    public Date getCutoffDate() {
        return cutoffDate;
    }

    public long getCutoffMillisecondsSinceBoot() {
        return cutoffMillisecondsSinceBoot;
    }

    public boolean isCutoffPointValid() {

        boolean result = false;

        if (cutoffDate != null) {
            long cutoffMilliseconds = cutoffDate.getTime();
            long currentTimeMilliseconds = getLocalDate().getTime();

            // The check needs local time ≥ cutoff and local time ≤ cutoff + elapsedRealtime().
            // With cutoff 1000000 and elapsed 50000, a local time of 1030000 passes and 1060000
            // fails. After a reboot, elapsedRealtime restarts near zero, so an older cutoff fails
            // and gets refreshed.
            if (cutoffMilliseconds + SystemClock.elapsedRealtime() >= currentTimeMilliseconds
            	&& currentTimeMilliseconds >= cutoffMilliseconds) {
                result = true;
            }
        }
        return result;
    }

    public long getSafeTimeMillis() {

        // The result is the cutoff plus the boot-clock time elapsed since it was captured. For
        // example, cutoff 1000000 taken at elapsed 20000, read at elapsed 50000, gives 1030000.
        long cutoffMillis = cutoffDate.getTime();
        long bootSafeMillis = SystemClock.elapsedRealtime() - cutoffMillisecondsSinceBoot;

        return cutoffMillis + bootSafeMillis;
    }

    /**
     * Only the stored keys are removed; the in-memory cutoffDate and boot millis keep their
     * values.
     */
    public void deleteSavedCutoffPoint() {
        SharedPreferences settings = MainApplication.getContext().getSharedPreferences(CUTOFF_SAVE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(CUTOFF_SAVE_PARAM);
        editor.remove(CUTOFF_BOOT_MILLIS);
        editor.commit();
    }

    @Override
    public void run() {
        // Each period, the fields are replaced with whatever was last committed to the preference
        // file.
        loadCutoff();
    }
}
