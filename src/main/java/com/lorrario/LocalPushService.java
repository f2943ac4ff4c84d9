/*
 * Runs a background service that schedules, saves and shows local notifications when intents ask
 * for them. Callers start it with an action, and processIntent routes each action to editing the
 * text cache, scheduling, cancelling or saving. Scheduled tasks live in PushTaskHolder and are
 * written to a private file so they survive restarts, while message texts exist only in memory. A
 * single AlarmManager alarm, aimed at the earliest task time kept in _nearestFireTime, restarts
 * the service with ALARM_ACTION; that action fires due tasks, queues the next runs of periodic
 * ones and sets the alarm again. On the tv platform family every action is ignored.
 */
package com.lorrario;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.beldetix.hero.BuildConfig;
import com.beldetix.hero.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class LocalPushService extends Service {

    private static final String TAG = LocalPushService.class.getName();
    private static final int DEFAULT_TYPE = -1;
    private static final int ALARM_ID = 1111;
    private static final String DEFAULT_TEXT = "Hi!";
    private static final int NOTIFICATIONS_ID = 1;
    /**
     * Types at or above this value keep only their most recently added text, because addText
     * replaces their list instead of appending to it.
     */
    public static final int UNIQUE_MESSAGE_BASE = 1000;

    // The intent actions that can be used
    public  static final String CANCEL_ALL_ACTION = "com.beldetix.hero.CANCEL_ALL_ACTION";
    public  static final String CLEAR_TEXT_CACHE_ACTION = "com.beldetix.hero.CLEAR_TEXT_CACHE_ACTION";
    public  static final String PUSH_ACTION = "com.beldetix.hero.PUSH_ACTION";
    public  static final String ADD_TEXT_ACTION = "com.beldetix.hero.ADD_TEXT_ACTION";
    public  static final String SAVE_ACTION = "com.beldetix.hero.SAVE_ACTION";
    public  static final String RESTORE_ACTION = "com.beldetix.hero.RESTORE_ACTION";
    public  static final String ALARM_ACTION = "com.beldetix.hero.ALARM_ACTION";

    // Push action extras keys-values
    public static final String PUSH_ACTION_date = "date";
    public static final String ADD_TEXT_ACTION_text = "text";
    public static final String PUSH_ACTION_type = "type";
    public static final String PUSH_ACTION_period = "period";

    /**
     * Passing this as the period makes pushIntent create a one-shot task, whose getContinuation
     * returns null.
     */
    public static final int PERIOD_ONCE = -1;

    /**
     * Shared by all instances and seeded once from the clock; it is used only to pick a random
     * text for a type.
     */
    private static final Random rand = new Random(System.currentTimeMillis());

    private final PushTaskHolder _taskHolder = new PushTaskHolder();
    private NotificationManagerCompat _notificationManager = null;
    /**
     * Candidate texts for each message type, filled by ADD_TEXT_ACTION. saveState never writes
     * them, so the map is empty after the service is recreated until texts are added again.
     */
    private final Map<Integer, List<String>> _texts = new TreeMap<Integer, List<String>>();
    /**
     * Reused to set and to cancel the alarm; AlarmManager matches PendingIntents built from this
     * same intent, so cancelAll finds the alarm that setAlarm set.
     */
    private Intent alarmIntent;
    /**
     * Set once and never reset, so loadState reads the file at most once for each service
     * instance.
     */
    private boolean _isLoaded = false;
    /**
     * Earliest time in milliseconds of any scheduled task, or Long.MAX_VALUE when there is none.
     */
    private long _nearestFireTime = Long.MAX_VALUE;
    private static final String INSTANCE_FILE = "localPushService.data";

    public void onCreate()
    {
        super.onCreate();

        // Local push is disabled for the Android TV flavor
        if (BuildConfig.PLATFORM_FAMILY.equals("tv")) return;

        // Stays null on tv, where no action reaches code that uses it.
        _notificationManager = NotificationManagerCompat.from(this);

        alarmIntent = new Intent(this, LocalPushService.class);
        alarmIntent.setAction(ALARM_ACTION);

        // Restores tasks saved by an earlier instance; scheduleTask sets the alarm for the
        // earliest of them.
        loadState();

    }

    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void onDestroy()
    {
        // Saves pending tasks so the next instance can reload them in onCreate.
        saveState();
        super.onDestroy();
    }

    private synchronized void saveState()
    {
        Log.d(TAG, "Saving local push service state...");
        DataOutputStream stream = null;
        try {
            // FileOutputStream truncates the file, so it holds exactly the current task list,
            // written record after record with no count in front.
            stream = new DataOutputStream(new FileOutputStream(unsyncGetDataFile()));
            _taskHolder.save(stream);
            Log.d(TAG, "...completed");
        }
        catch (IOException e) {
            Log.e(TAG, "Error saving service state", e);
        }
        finally {
            try {
                if (stream != null)
                    stream.close();
            }
            catch (IOException e) {
                Log.e(TAG, "Error saving service state", e);
            }
        }
    }

    private synchronized void loadState() {
        if (_isLoaded) return;
        // The flag is set before reading, so a missing file or a failed read is not tried again.
        _isLoaded = true;

        File file = unsyncGetDataFile();

        if (!file.exists()) {
            Log.i(TAG, "File " + INSTANCE_FILE + " doesn't exist.");
            return;
        }

        Log.d(TAG, "Loading local push service state...");
        DataInputStream stream = null;
        int n = 0;
        try {
            stream = new DataInputStream(new FileInputStream(file));
            // Tasks are read until the end of the file is reached
            while (true) {
                // A file that ends partway through a record also raises EOFException, so a partial
                // last record is dropped and n counts only whole tasks.
                LocalPushTask task = taskFromStream(stream);
                scheduleTask(task);
                ++n;
            }
        }
        catch (EOFException e) {
            Log.d(TAG, "...completed. " + Integer.toString(n) + " task(s) loaded");
        }
        catch (IOException e) {
            Log.e(TAG, "Error loading service state", e);
        }
        finally {
            try {
                if (stream != null)
                    stream.close();
            }
            catch (IOException e) {
                Log.e(TAG, "Error loading service state", e);
            }
        }
    }

    /**
     * Reads the fields in the same order that LocalPushTask.save writes them; changing either
     * order breaks loading of existing files.
     */
    private LocalPushTask taskFromStream(final DataInputStream stream) throws IOException {
        int icon = stream.readInt();
        String text = stream.readUTF();
        String title = stream.readUTF();
        boolean once = stream.readBoolean();
        int type = stream.readInt();
        long period = stream.readLong();
        long when = stream.readLong();
        return new LocalPushTask(icon, title, text, type, once, when, period);
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // If the service was killed along with the process where that Service is running (after onStartCommand()
        // returns), we re-create the service but do not re-try the Intent that was last delivered.
        final int startMode = START_STICKY;
        try {
            Log.d(TAG, "Starting");
            // A sticky restart can deliver a null intent, and then only the reload done in
            // onCreate runs.
            if (intent != null)
                processIntent(intent);
        }
        catch (Throwable e) {
            Log.e(TAG, "Exception on service start", e);
        }
        return startMode;
    }

    private void processIntent(Intent intent) {
        String action = intent.getAction();
        // We want to hide local push for Android TV platform
        if (BuildConfig.PLATFORM_FAMILY.equals("tv")) Log.d(TAG, "do nothings for android tv gs game box");
        else {
            Log.i(TAG,"process intent "+ action);
            if (action.equals(PUSH_ACTION)) {
                pushIntent(intent);
            } else if (action.equals(CANCEL_ALL_ACTION)) {
                cancelAll();
                // Deleting the file after cancelling keeps the cancelled tasks from coming back on
                // the next load.
                clearStoredState();
            } else if (action.equals(CLEAR_TEXT_CACHE_ACTION)) {
                clearTexts();
            } else if (action.equals(ADD_TEXT_ACTION)) {
                addTextIntent(intent);
            } else if (action.equals(SAVE_ACTION)) {
                saveState();
            } else if (action.equals(RESTORE_ACTION)) {
                // Skipped when onCreate has already loaded, so tasks held in memory are not
                // replaced or duplicated.
                if (!_isLoaded) {
                    cancelAll();
                    loadState();
                }
            } else if (action.equals(ALARM_ACTION)) {
                // Fires every due task and collects the earliest remaining time. If none remain,
                // no alarm is set and _nearestFireTime stays at Long.MAX_VALUE, so the next
                // scheduleTask sets one.
                _nearestFireTime = _taskHolder.updateAll();
                if (_nearestFireTime != Long.MAX_VALUE)
                    setAlarm();
            }
        }
    }

    private void addTextIntent(Intent intent) {
        Log.d(TAG, "Add");
        int type = intent.getIntExtra(PUSH_ACTION_type, DEFAULT_TYPE);

        // A text with no type extra is dropped.
        if (type == DEFAULT_TYPE)
            return;

        String text = intent.getStringExtra(ADD_TEXT_ACTION_text);
        if (text != null) {
            addText(type, text);
        }
    }

    private void pushIntent(Intent intent) {
        // A missing date extra means fire now, and a missing period means PERIOD_ONCE; a missing
        // type stops the method before anything is scheduled.
        long when = intent.getLongExtra(PUSH_ACTION_date, System.currentTimeMillis());
        Log.d(TAG, "Push " + when);

        long period = intent.getLongExtra(PUSH_ACTION_period, LocalPushService.PERIOD_ONCE);

        int type = intent.getIntExtra(PUSH_ACTION_type, DEFAULT_TYPE);
        if (type == DEFAULT_TYPE) return;
        String title = getTitleByType(type);

        // The text is picked here and stored in the task, so later changes to the text cache do
        // not alter notifications already scheduled.
        String text = getTextByType(type);

        int icon = getIconByType(type);

        LocalPushTask task = new LocalPushTask(icon, title, text, type, period == LocalPushService.PERIOD_ONCE, when, period);
        scheduleTask(task);
        // Saved at once, so the task survives if the process is killed before onDestroy runs.
        saveState();
    }

    /**
     * The title is the app name for every type, or empty if the resource is missing.
     */
    private String getTitleByType(int type) {
        String title = "";
        try {
            title = getResources().getString(R.string.app_name);
        }
        catch (Resources.NotFoundException e) {
        }
        return title;
    }

    private String getTextByType(int type) {
        String text;

        List<String> texts = _texts.get(type);

        if (texts == null) {
            text = DEFAULT_TEXT;
        }
        else {
            // nextFloat lies in [0,1), so with 3 texts a draw of 0.7 gives 2.1, which truncates to
            // index 2; the clamp guards the upper end. An empty list gives index 0, which is
            // clamped to -1 and falls back to DEFAULT_TEXT.
            int index = (int)(rand.nextFloat() * texts.size());
            if (index >= texts.size()) index = texts.size() - 1;
            if (index < 0) {
                text = DEFAULT_TEXT;
            }
            else {
                if (texts.get(index) != null) {
                    text = texts.get(index);
                }
                else {
                    text = DEFAULT_TEXT;
                }
            }
        }
        return text;
    }

    private int getIconByType(int type) {
        return R.drawable.notification_image;
    }

    private void cancelAll() {
        Log.d(TAG, "Cancel");
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // Built with the same request code and intent as in setAlarm, so the cancel matches that
        // alarm.
        PendingIntent pending = PendingIntent.getService(this, ALARM_ID, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pending);

        _taskHolder.clear();
        _nearestFireTime = Long.MAX_VALUE;
        // Also removes any notification that is showing now.
        _notificationManager.cancelAll();
    }

    private synchronized void clearStoredState() {
        File file = unsyncGetDataFile();
        file.delete();
    }

    private void scheduleTask(LocalPushTask task) {
        _taskHolder.addTask(task);
        // A task at the same or a later time needs no new alarm, because the current alarm fires
        // first and updateAll then finds this task.
        if (task.getTime() < _nearestFireTime) {
            _nearestFireTime = task.getTime();
            setAlarm();
        }
    }

    private void setAlarm() {
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // The fixed request code means there is only one alarm, and setting it again replaces the
        // previous time. RTC does not wake a sleeping device, so the alarm can be delivered late.
        PendingIntent pending = PendingIntent.getService(this, ALARM_ID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC, _nearestFireTime, pending);
    }

    private void clearTexts() {
        Log.d(TAG, "Clear text");
        _texts.clear();
    }

    private void addText(int type, String text) {

        List<String> texts;

        // Unique message types always get a fresh list
        if (type >= UNIQUE_MESSAGE_BASE) {
            texts = null;
        }
        else {
            texts = _texts.get(type);
        }

        // For type 1005, adding "a" and then "b" leaves only ["b"]; for type 5, both texts are
        // kept.
        if (texts == null) {
            texts = new ArrayList<String>();
            _texts.put(type, texts);
        }

        texts.add(text);
    }

    private File unsyncGetDataFile() {
        // Resolves to a file in the app's private files directory; every caller is a synchronized
        // method of the service.
        return getFileStreamPath(INSTANCE_FILE);
    }

    /**
     * Owns the task list; its methods lock the holder, which is a separate lock from the service's
     * own lock used by saveState and loadState.
     */
    private class PushTaskHolder {
        private ArrayList<LocalPushTask> _tasks = new ArrayList<LocalPushTask>();

        public PushTaskHolder() {

        }

        public synchronized void addTask(LocalPushTask task) {
            _tasks.add(task);
        }

        public synchronized void clear() {
            _tasks.clear();
        }

        public synchronized void save(DataOutputStream stream) throws IOException {
            for (LocalPushTask task : _tasks)
                task.save(stream);
        }

        public synchronized long updateAll() {
            long nearestFireTime = Long.MAX_VALUE;
            ArrayList<LocalPushTask> oldTasks = _tasks;
            // Swaps in a new list, so tasks not yet due and continuations can be appended while
            // the loop walks the old one.
            _tasks = new ArrayList<LocalPushTask>();
            boolean updatedAny = false;
            for (LocalPushTask task : oldTasks) {
                // Read once per task, so a slow notification can make a later task in the same
                // pass due.
                long now = System.currentTimeMillis();
                // A task is due only when now is strictly past its time; a one-shot task is
                // dropped after it runs, because its continuation is null.
                if (now > task.getTime()) {
                    Log.d(TAG, "Task when: " + task.getTime() + ", now: " + now);
                    try {
                        task.run();
                        updatedAny = true;
                        // Periods missed while the alarm could not fire are skipped. With when
                        // 1000, period 500 and now 2200, the next time is 2500.
                        LocalPushTask nextTask = task.getContinuation();
                        while (nextTask != null && nextTask._period > 0 && now > nextTask.getTime())
                            nextTask = nextTask.getContinuation();
                        if (nextTask != null) {
                            _tasks.add(nextTask);
                            if (nextTask.getTime() < nearestFireTime)
                                nearestFireTime = nextTask.getTime();
                        }
                    }
                    catch (Throwable e) {
                        // When anything here throws, the task is neither kept nor continued.
                        Log.e(TAG, "Exception on task update", e);
                    }
                }
                else {
                    _tasks.add(task);
                    if (task.getTime() < nearestFireTime)
                        nearestFireTime = task.getTime();
                }
            }

            // Saves only when something fired; the saved file then lacks one-shot tasks that ran
            // and holds the advanced times of periodic ones.
            if (updatedAny)
                saveState();

            return nearestFireTime;
        }

    }

    /**
     * One scheduled notification; _toRemove marks a one-shot task, while a periodic task produces
     * copies shifted by _period.
     */
    private class LocalPushTask {
        private final int _icon;
        private final String _title;
        private final String _text;
        private final boolean _toRemove;
        private final int _type;
        private final long _when;
        private final long _period;

        public LocalPushTask(int icon, String title, String text, int type, boolean toRemove, long when, long period) {
            _icon = icon;
            _title = title;
            _text = text;
            _toRemove = toRemove;
            _type = type;
            _when = when;
            _period = period;
        }

        public long getTime() {
            return _when;
        }

        public LocalPushTask getContinuation() {
            // With when 1000 and period 500, the continuation fires at 1500 with the same content.
            return _toRemove ? null : new LocalPushTask(_icon, _title, _text, _type, _toRemove, _when + _period, _period);
        }

        public void run() {
            try {
                Log.d(TAG, "Running notification task...");
                showPushNotification();
                Log.d(TAG, "...done");
            }
            catch (Throwable e) {
                Log.e(TAG, "Exception on running notification task", e);
            }
        }

        private void showPushNotification() {
            Log.i(TAG,"show push notification " + _text);
            Context context = getApplicationContext();
            String pkg = context.getPackageName();
            // Tapping the notification opens the app's launch activity.
            Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(pkg);

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

            Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(_icon)
                    .setContentTitle(_title)
                    .setContentText(_text)
                    .setWhen(_when)
                    .setCategory(Notification.CATEGORY_REMINDER)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(contentIntent);

            Notification notification = builder.build();

            // A fixed id means each new notification replaces the one currently shown.
            _notificationManager.notify(NOTIFICATIONS_ID, notification);
        }

        /**
         * The field order must match taskFromStream: each record is an int, two UTF strings, a
         * boolean, an int and two longs.
         */
        public void save(DataOutputStream stream) throws IOException {
            stream.writeInt(_icon);
            stream.writeUTF(_text);
            stream.writeUTF(_title);
            stream.writeBoolean(_toRemove);
            stream.writeInt(_type);
            stream.writeLong(_period);
            stream.writeLong(_when);
        }
    }
}
