/*
 * Schedules local notifications requested through intents and shows each one when it falls due.
 * onStartCommand routes every intent by action: a push request builds a task, adds it to the task
 * holder and saves the task list; a text request fills an in-memory pool per type that supplies
 * the notification body; a null intent from a sticky restart reloads the saved tasks. A Timer
 * started on the first scheduled task calls updateAll every minute under the service lock.
 * updateAll shows each overdue task, replaces a repeating task with its next future occurrence and
 * rewrites the file whenever anything ran. Tasks are stored as fixed-order binary records that are
 * read back until the end of the file.
 */
package com.beldetix.hero;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.RemoteViews;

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
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class LocalPushService extends android.app.Service
{
	/**
	 * One scheduled notification whose fields are all final; a repeat produces a new instance
	 * rather than changing this one.
	 */
	private class LocalPushTask
	{
		public LocalPushTask(int icon, String title, String text, int type, boolean toRemove, long when, long period)
		{
			this._icon = icon;
			this._title = title;
			this._text = text;
			this._toRemove = toRemove;
			this._type = type;
			this._when = when;
			this._period = period;
		}

		/**
		 * Epoch milliseconds at which the task is due; updateAll compares it against
		 * System.currentTimeMillis().
		 */
		public long getTime()
		{
			return this._when;
		}

		/**
		 * One-shot tasks return null. Repeats are shifted from the last scheduled time, not from
		 * now: when=1000, period=60000 gives 61000. updateAll skips the periods that are already
		 * past.
		 */
		public LocalPushTask getContinuation()
		{
			LocalPushTask task = null;

			if (!this._toRemove)
			{
				task = new LocalPushTask(this._icon, this._title, this._text, this._type, this._toRemove, this._when + this._period, this._period);
			}

			return task;
		}

		/**
		 * Catches every Throwable, so updateAll still counts the task as run and still schedules
		 * its continuation even when showing it fails.
		 */
		public void run()
		{
			try
			{
				Log.d(LocalPushService.TAG, "Running notification task...");
				this.showPushNotification();
				Log.d(LocalPushService.TAG, "...done");
			}
			catch (Throwable e)
			{
				Log.e(LocalPushService.TAG, "Exception on running notification task", e);
			}
		}

		/**
		 * Finds the layout and view ids by resource name at run time and tapping opens the
		 * package's launch activity.
		 */
		private void showPushNotification()
		{
			Context context = getApplicationContext();
			String packageName = context.getPackageName();
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			PendingIntent pending = PendingIntent.getActivity(context, 0, intent, 0);

			int layoutId = 0;

			// Devices on API 21 and above get the notification_layout_lollipop layout, and older
			// ones get notification_layout.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			{
				layoutId = LocalPushService.this.getResources().getIdentifier("notification_layout_lollipop", "layout", LocalPushService.this.getPackageName());
			}
			else
			{
				layoutId = LocalPushService.this.getResources().getIdentifier("notification_layout", "layout", LocalPushService.this.getPackageName());
			}

			int titleId = LocalPushService.this.getResources().getIdentifier("notification_title", "id", LocalPushService.this.getPackageName());
			int textId = LocalPushService.this.getResources().getIdentifier("notification_text", "id", LocalPushService.this.getPackageName());
			int imageId = LocalPushService.this.getResources().getIdentifier("notification_image", "id", LocalPushService.this.getPackageName());

			// getIdentifier returns 0 for a missing resource; in that case nothing is shown, but
			// run still returns normally and the task counts as done.
			if (layoutId == 0 || titleId == 0 || textId == 0 || imageId == 0)
			{
				Log.e(LocalPushService.TAG, "Cannot get notification layout");
			}
			else
			{
				RemoteViews views = new RemoteViews(LocalPushService.this.getPackageName(), layoutId);

				views.setTextViewText(titleId, this._title);
				views.setTextViewText(textId, this._text);
				views.setImageViewResource(imageId, this._icon);

				// setWhen shows the scheduled time rather than the moment the timer tick ran.
				Notification notification = new NotificationCompat.Builder(context)
					.setSmallIcon(LocalPushService.this.getNotificationIcon())
					.setContentTitle(this._title)
					.setContentText(this._text)
					.setWhen(this._when)
					.setContent(views)
					.setContentIntent(pending)
					.build();

				// Every task posts under the same id, so a new notification replaces the one
				// already shown instead of stacking.
				LocalPushService.this._notificationManager.notify(NOTIFICATIONS_ID, notification);
			}
		}

		/**
		 * Field order must match taskFromStream exactly: text is written before title and period
		 * before when, which is not the constructor's order.
		 */
		public void save(DataOutputStream stream) throws IOException
		{
			stream.writeInt(this._icon);
			stream.writeUTF(this._text);
			stream.writeUTF(this._title);
			stream.writeBoolean(this._toRemove);
			stream.writeInt(this._type);
			stream.writeLong(this._period);
			stream.writeLong(this._when);
		}

		private final int _icon;
		private final String _title;
		private final String _text;
		private final boolean _toRemove;
		private final int _type;
		private final long _when;
		private final long _period;
	}

	/**
	 * Pending tasks guarded by this holder's own monitor, because every method is synchronized.
	 */
	private class PushTaskHolder
	{
		public PushTaskHolder()
		{
			this._tasks = new ArrayList<LocalPushTask>();
		}

		public synchronized void addTask(LocalPushTask task)
		{
			this._tasks.add(task);
		}

		public synchronized void clear()
		{
			this._tasks.clear();
		}

		public synchronized void save(DataOutputStream stream) throws IOException
		{
			for (LocalPushTask task : this._tasks)
			{
				task.save(stream);
			}
		}

		/**
		 * Swaps in an empty list, then puts back only the tasks that are not yet due and the
		 * continuations of tasks that just ran, so a one-shot task drops out once it has run.
		 */
		public synchronized void updateAll()
		{
			ArrayList<LocalPushTask> tasks = this._tasks;
			boolean needSave = false;

			this._tasks = new ArrayList<LocalPushTask>();

			for (LocalPushTask task : tasks)
			{
				long now = System.currentTimeMillis();

				if (now > task.getTime())
				{
					Log.d(TAG, "Task when: " + task.getTime() + ", now: " + now);

					try
					{
						task.run();
						needSave = true;

						LocalPushTask newTask = task.getContinuation();

						// Skips periods that are already past: when=1000, period=60000, now=200000
						// steps through 61000, 121000 and 181000, and keeps 241000. The period > 0
						// guard stops the loop for a zero or negative period, so that continuation
						// stays overdue.
						while (newTask != null && newTask._period > 0 && now > newTask.getTime())
						{
							newTask = newTask.getContinuation();
						}

						if (newTask != null)
						{
							this._tasks.add(newTask);
						}
					}
					catch (Throwable e)
					{
						Log.e(LocalPushService.TAG, "Exception on task update", e);
					}
				}
				else
				{
					this._tasks.add(task);
				}
			}

			if (needSave)
			{
				// On the timer path the service lock is already held, so this reentrant
				// synchronized call does not block.
				LocalPushService.this.saveState();
			}
		}

		private ArrayList<LocalPushTask> _tasks;
	}

	/**
	 * These action strings and extra keys are the requests that processIntent, pushIntent and
	 * addTextIntent read.
	 */
	public static final String PUSH_ACTION = "com.beldetix.hero.PUSH_ACTION";
	public static final String PUSH_ACTION_date = "date";
	public static final String PUSH_ACTION_period = "period";
	public static final String PUSH_ACTION_type = "type";
	public static final String CANCEL_ALL_ACTION = "com.beldetix.hero.CANCEL_ALL_ACTION";
	public static final String CLEAR_TEXT_CACHE_ACTION = "com.beldetix.hero.CLEAR_TEXT_CACHE_ACTION";
	public static final String ADD_TEXT_ACTION = "com.beldetix.hero.ADD_TEXT_ACTION";
	public static final String ADD_TEXT_ACTION_text = "text";
	public static final String SAVE_ACTION = "com.beldetix.hero.SAVE_ACTION";
	public static final String RESTORE_ACTION = "com.beldetix.hero.RESTORE_ACTION";
	/**
	 * Default period when the extra is missing; pushIntent marks a task as one-shot only for
	 * exactly this value.
	 */
	public static final int PERIOD_ONCE = -1;
	/**
	 * addText gives types at or above this value a new list on each call, so only the most recent
	 * text is kept for them.
	 */
	public static final int UNIQUE_MESSAGE_BASE = 1000;
	private static final String TAG = LocalPushService.class.getName();
	private static final String INSTANCE_FILE = "localPushService.data";
	private static final String DEFAULT_TEXT = "Hi!";
	/**
	 * Timer tick length, so a task is shown up to about a minute after it falls due.
	 */
	private static final long UPDATE_PERIOD = 60 * 1000;
	/**
	 * Returned when the type extra is absent; push and text requests that carry it are ignored.
	 */
	private static final int DEFAULT_TYPE = -1;
	private static final int NOTIFICATIONS_ID = 1;
	private static final Random rand = new Random(System.currentTimeMillis());
	private final PushTaskHolder _taskHolder = new PushTaskHolder();
	private Timer _timer = null;
	private NotificationManagerCompat _notificationManager = null;
	/**
	 * Never written to the file, so after a restart getTextByType falls back to DEFAULT_TEXT until
	 * texts are added again. A task's text is fixed when the task is created.
	 */
	private final Map<Integer, List<String>> _texts = new TreeMap<Integer, List<String>>();
	/**
	 * Ensures loadState reads the file at most once per service instance, and makes RESTORE_ACTION
	 * a no-op once loading has happened.
	 */
	private boolean _isLoaded = false;

	@Override
	public void onCreate()
	{
		super.onCreate();

		this._notificationManager = NotificationManagerCompat.from(this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Stops the periodic checks, then writes the pending tasks so they survive the service being
	 * destroyed.
	 */
	@Override
	public void onDestroy()
	{
		if (this._timer != null)
		{
			this._timer.cancel();
		}

		saveState();

		super.onDestroy();
	}

	private synchronized void loadState()
	{
		if (!this._isLoaded)
		{
			// Set before reading, so a failed or partial load is not retried in this instance.
			this._isLoaded = true;

			try
			{
				File dataFile = unsyncGetDataFile();

				if (dataFile.exists())
				{
					Log.d(TAG, "Loading local push service state...");

					DataInputStream stream = null;
					int count = 0;

					try
					{
						stream = new DataInputStream(new FileInputStream(dataFile));

						// Read tasks until the end of the file is reached
						while (true)
						{
							LocalPushTask task = taskFromStream(stream);

							// Goes through scheduleTask so the timer is started for the loaded
							// tasks.
							scheduleTask(task);

							count++;
						}
					}
					catch (EOFException e)
					{
						Log.d(TAG, "...completed. " + Integer.toString(count) + " task(s) loaded");
					}
					catch (IOException e)
					{
						// Any other read error stops loading; tasks already added stay scheduled.
						Log.e(TAG, "Error loading service state", e);
					}
					finally
					{
						if (stream != null)
						{
							// A failure in close is caught by the outer catch below.
							stream.close();
						}
					}
				}
				else
				{
					Log.i(TAG, "File " + INSTANCE_FILE + " doesn't exist.");
				}
			}
			catch (IOException e)
			{
				Log.e(TAG, "Error loading service state", e);
			}
		}
	}

	/**
	 * Reads the fields in the same order that LocalPushTask.save writes them.
	 */
	private LocalPushTask taskFromStream(DataInputStream stream) throws IOException
	{
		int icon = stream.readInt();
		String text = stream.readUTF();
		String title = stream.readUTF();
		boolean toRemove = stream.readBoolean();
		int type = stream.readInt();
		long period = stream.readLong();
		long when = stream.readLong();

		return new LocalPushTask(icon, title, text, type, toRemove, when, period);
	}

	@Override
	public int onStartCommand(Intent intent, int startFlags, int startId)
	{
		try
		{
			Log.d(TAG, "Starting");

			// A sticky restart delivers a null intent, and the only step needed then is reloading
			// the saved tasks.
			if (intent == null)
			{
				loadState();
			}
			else
			{
				processIntent(intent);
			}
		}
		catch (Throwable e)
		{
			Log.e(TAG, "Exception on service start", e);
		}

		// START_STICKY asks the system to restart the service after its process is killed, and
		// that restart arrives as the null-intent case above.
		return START_STICKY;
	}

	private void processIntent(Intent intent)
	{
		// An intent with no action makes equals throw here, and onStartCommand's catch logs it; an
		// unknown action does nothing.
		String action = intent.getAction();

		if (action.equals(PUSH_ACTION))
		{
			pushIntent(intent);
		}
		else if (action.equals(CANCEL_ALL_ACTION))
		{
			cancelAll();
			// Clears memory first, then deletes the file; the next saveState creates it again.
			clearStoredState();
		}
		else if (action.equals(CLEAR_TEXT_CACHE_ACTION))
		{
			clearTexts();
		}
		else if (action.equals(ADD_TEXT_ACTION))
		{
			addTextIntent(intent);
		}
		else if (action.equals(SAVE_ACTION))
		{
			saveState();
		}
		else if (action.equals(RESTORE_ACTION))
		{
			if (!this._isLoaded)
			{
				// cancelAll resets the timer and the list before loading, so any tasks scheduled
				// earlier in this instance are dropped.
				cancelAll();
				loadState();
			}
		}
	}

	private void addTextIntent(Intent intent)
	{
		Log.d(TAG, "Add");

		int type = intent.getIntExtra(PUSH_ACTION_type, DEFAULT_TYPE);

		if (type != DEFAULT_TYPE)
		{
			String text = intent.getStringExtra(ADD_TEXT_ACTION_text);

			if (text != null)
			{
				addText(type, text);
			}
		}
	}

	private void pushIntent(Intent intent)
	{
		// With no date extra the task is due now, so the next timer tick shows it.
		long when = intent.getLongExtra(PUSH_ACTION_date, System.currentTimeMillis());

		Log.d(TAG, "Push " + when);

		long period = intent.getLongExtra(PUSH_ACTION_period, PERIOD_ONCE);
		int type = intent.getIntExtra(PUSH_ACTION_type, DEFAULT_TYPE);

		if (type != DEFAULT_TYPE)
		{
			// Title, text and icon are chosen now and fixed in the task, so later text changes do
			// not affect it.
			String title = getTitleByType(type);
			String text = getTextByType(type);
			int icon = getIconByType(type);

			scheduleTask(new LocalPushTask(icon, title, text, type, period == PERIOD_ONCE, when, period));

			// Saves right away so the new task survives if the process is killed before the next
			// tick.
			saveState();
		}
	}

	/**
	 * Ignores type and returns the app_name string, or an empty string when that resource is
	 * missing.
	 */
	private String getTitleByType(int type)
	{
		int resourceId = getResources().getIdentifier("app_name", "string", getPackageName());
		String title = "";

		try
		{
			title = getResources().getString(resourceId);
		}
		catch (Resources.NotFoundException e)
		{
		}

		return title;
	}

	private String getTextByType(int type)
	{
		List<String> textList = this._texts.get(type);
		String text = DEFAULT_TEXT;

		if (textList != null)
		{
			// nextFloat lies in [0,1); with 3 texts the index is 0, 1 or 2. The clamp guards the
			// top edge, and an empty list gives -1, which falls through to DEFAULT_TEXT.
			int index = (int)(rand.nextFloat() * textList.size());

			if (index >= textList.size())
			{
				index = textList.size() - 1;
			}

			if (index >= 0 && textList.get(index) != null)
			{
				text = textList.get(index);
			}
		}

		return text;
	}

	/**
	 * Ignores type; every task uses the drawable named icon.
	 */
	private int getIconByType(int type)
	{
		return getResources().getIdentifier("icon", "drawable", getPackageName());
	}

	private int getNotificationIcon()
	{
		return getResources().getIdentifier("notification_icon", "drawable", getPackageName());
	}

	private void cancelAll()
	{
		Log.d(TAG, "Cancel");

		if (this._timer != null)
		{
			this._timer.cancel();
			// A cancelled Timer cannot take new tasks, so clearing the field lets createTimer
			// build a fresh one.
			this._timer = null;
		}

		this._taskHolder.clear();
		// Also removes any notification that is already shown.
		this._notificationManager.cancelAll();
	}

	private synchronized void clearStoredState()
	{
		unsyncGetDataFile().delete();
	}

	private void createTimer()
	{
		if (this._timer == null)
		{
			this._timer = new Timer();
			// The first check runs one UPDATE_PERIOD after creation and then every UPDATE_PERIOD,
			// on the Timer's own thread.
			this._timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					// Service lock first, then the holder's, in the order saveState takes them.
					synchronized (LocalPushService.this)
					{
						LocalPushService.this._taskHolder.updateAll();
					}
				}
			}, UPDATE_PERIOD, UPDATE_PERIOD);
		}
	}

	private void scheduleTask(LocalPushTask task)
	{
		// The timer is started before the task is added, so a newly added task is always covered
		// by the periodic checks.
		createTimer();
		this._taskHolder.addTask(task);
	}

	private void clearTexts()
	{
		Log.d(TAG, "Clear text");

		this._texts.clear();
	}

	private void addText(int type, String text)
	{
		// Types at or above UNIQUE_MESSAGE_BASE always get a fresh list
		List<String> textList = type >= UNIQUE_MESSAGE_BASE ? null : this._texts.get(type);

		if (textList == null)
		{
			textList = new ArrayList<String>();
			this._texts.put(type, textList);
		}

		textList.add(text);
	}

	/**
	 * Rewrites the whole file from the holder's current tasks. The service lock is taken first and
	 * the holder lock inside task saving. A failure partway through leaves a partial file, which
	 * loadState reads up to the break.
	 */
	private synchronized void saveState()
	{
		Log.d(TAG, "Saving local push service state...");

		DataOutputStream stream = null;

		try
		{
			stream = new DataOutputStream(new FileOutputStream(unsyncGetDataFile()));

			this._taskHolder.save(stream);

			Log.d(TAG, "...completed");
		}
		catch (IOException e)
		{
			Log.e(TAG, "Error saving service state", e);
		}
		finally
		{
			try
			{
				if (stream != null)
				{
					stream.close();
				}
			}
			catch (IOException e)
			{
				Log.e(TAG, "Error saving service state", e);
			}
		}
	}

	/**
	 * Resolves the file in the app's private files directory; its callers here are the
	 * synchronized loadState, saveState and clearStoredState.
	 */
	private File unsyncGetDataFile()
	{
		return this.getFileStreamPath(INSTANCE_FILE);
	}
}
