package com.calnotro.frontflashnotification;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

public class FFN_Service extends NotificationListenerService {

	//Activity history stacks
	public static Stack<String> executedLog;
	/**
	 * Static, so they are reachable without a service instance; each is recreated in onCreate and
	 * capped by addHistory, which drops the oldest entry once executedLog reaches LATEST_ACTIVITY
	 * entries, blockedLog twice that and eventLog three times that.
	 */
	public static Stack<String> blockedLog;
	public static Stack<String> eventLog;

	// Global variables
	CallStateListener callListener;
	/**
	 * Two instances of the same receiver class: the first gets power, screen, user-present and
	 * badge broadcasts, the second only the internal command action; onReceive tells them apart by
	 * action, not by instance.
	 */
	ActionReceiver actionReceiver;
	ActionReceiver commandReceiver;
	SensorManager sensorManager;
	ShakeListener shakeListener;
	TelephonyManager telephonyManager;

	/**
	 * The single editor is shared by every method; puts pile up until some caller applies or
	 * commits, so a put made in one method may be written out by another method's apply.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	/**
	 * Set true only in onListenerConnected and false in onDestroy; while it is false the event
	 * callbacks do nothing beyond tracking the phone's call state.
	 */
	boolean serviceActivated;
	/**
	 * Armed by blinkCameraFlash when a blink is skipped because the proximity sensor reads near;
	 * ShakeListener replays the blink on the next far reading, as a badge blink when resumeAsBadge
	 * is set. The reset command, resetEnvironment and the refresh methods clear it when nothing is
	 * left to show.
	 */
	boolean resumeByProximityPending;
	boolean resumeAsBadge;

	/**
	 * True while the service is switched off by the user, a time slot or low battery; it starts
	 * true and only updateServiceStatus turns it false, which triggers resetEnvironment and the
	 * shortcut rebuild.
	 */
	boolean suspended;
	/**
	 * Lets blinkCameraFlash and postBadgeNotification act while the user is present; set for
	 * ringing calls, for missed-call or SMS notifications with the screen off, and when
	 * turnScreenOn wakes the display, and cleared on unlock, on screen off without a held screen
	 * lock, when an incoming-call blink ends and by resetEnvironment.
	 */
	boolean stayScreenOn;
	boolean suspendedByTimeSlot;
	boolean lowBattery;

	/**
	 * Whether the running loop was started from a badge; refreshBadgeCounts stops a badge-mode
	 * loop when no badges remain, refreshNotificationCounts stops a notification-mode loop when no
	 * notifications remain.
	 */
	boolean loopBadgeMode;

	/**
	 * Kept current by ActionReceiver and ShakeListener; resetEnvironment sets proximityFar true
	 * and faceDown false until the sensors report otherwise.
	 */
	boolean charging;
	boolean screenOn;
	boolean proximityFar;
	boolean faceDown;

	/**
	 * Written on each call-state change; checkDeviceStatus blocks events while phoneIdle is false,
	 * and incomingCallTask keeps blinking while phoneRinging is true.
	 */
	boolean phoneRinging;
	boolean phoneIdle;

	/**
	 * Shake detection state, read and written only by ShakeListener's accelerometer branch.
	 */
	int shakeCount;
	long lastShakeTime;
	boolean shakeInProgress;

	/**
	 * Camera ids come from preferences in loadCameraIds. systemExclusions slot 0 holds the
	 * missed-call package and slot 1 the SMS package; allExclusions is systemExclusions followed
	 * by the default exclusions.
	 */
	String rearCameraId;
	String cameraId;
	String [] systemExclusions;
	String [] allExclusions;

	/**
	 * Both are created non-reference-counted, so one release frees the lock however many times it
	 * was acquired.
	 */
	PowerManager.WakeLock cpuWakeLock;
	PowerManager.WakeLock screenWakeLock;

	/**
	 * Notification ids used here: 1 is the ongoing badge summary tracked by
	 * badgeNotificationShown, 2 the rate reminder, 3 the release notice and 4 the
	 * battery-optimization warning. The manager field is reassigned by several methods and stays
	 * null until one of them runs.
	 */
	NotificationManager notificationManager;
	NotificationCompat.Builder notificationBuilder;
	boolean badgeNotificationShown;

	/**
	 * All handlers run on the same looper, so posted tasks execute in order on one background
	 * thread; clearing one handler removes only the callbacks posted through it.
	 */
	Handler badgeHandler;
	Handler delayHandler;
	HandlerThread handlerThread;
	Looper handlerLooper;
	Handler commandHandler;
	/**
	 * True while a notification blink waits out the blink_delay on delayHandler; an unlock cancels
	 * that wait.
	 */
	boolean delayedBlink;
	/**
	 * Each task sets its own flag while it runs and clears it at the end, then releases the CPU
	 * wake lock only if no other flag is set; notificationTaskRunning is also raised early for a
	 * delayed blink so badge events are skipped during the wait.
	 */
	boolean notificationTaskRunning;
	boolean resumeTaskRunning;
	boolean blinkLoopRunning;
	Handler blinkLoopHandler;
	boolean badgeTaskRunning;
	/**
	 * False from screen off until unlock, or until screen on with the keyguard already unlocked;
	 * starts true.
	 */
	boolean userPresent;
	/**
	 * Replaced wholesale by refreshNotificationCounts and refreshBadgeCounts and zeroed by
	 * resetEnvironment; only packages that pass the type checks are counted.
	 */
	int activeNotificationCount;
	Map<String, Integer> notificationCounts;
	int activeBadgeCount;
	Map<String, Integer> badgeCounts;
	boolean callTaskRunning;
	boolean countTaskRunning;

	/**
	 * Set in onCreate when the badge provider, proximity sensor or accelerometer cannot be used;
	 * initPreferences then forces the matching preferences off on each call.
	 */
	boolean badgeUnsupported;
	boolean proximityUnsupported;
	boolean accelerometerUnsupported;

	/**
	 * Runs before the listener connects: marks the service suspended and not charging in
	 * preferences, builds the wake locks, the handler thread and its handlers and the exclusion
	 * lists, and registers receivers and sensor and call listeners. serviceActivated stays false
	 * here, so nothing reacts to events yet.
	 */
	@Override
	@SuppressLint({"InvalidWakeLockTag","ApplySharedPref"})
	public void onCreate() {
		super.onCreate();
		//debug
		Log.v(getResources().getString(R.string.LOGTAG_Service), "onCreate()");

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefsEditor = prefs.edit();

		// Reset initial values
		prefsEditor.putBoolean("isCharging", false);
		prefsEditor.putBoolean("suspended", true);
		//commit now because values must be init before queries
		prefsEditor.commit();

		// History is kept only in memory, so each new service instance starts with empty logs.
		executedLog = new Stack<>();
		blockedLog = new Stack<>();
		eventLog = new Stack<>();

		//Init objects
		actionReceiver = new ActionReceiver();
		commandReceiver = new ActionReceiver();
		shakeListener = new ShakeListener();
		callListener = new CallStateListener();
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		@SuppressLint("InvalidWakeLockTag")
		PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
		cpuWakeLock = null;
		screenWakeLock = null;
		if (power != null) {
			// The partial lock keeps the CPU running while posted tasks blink and sleep; the
			// screen lock with ACQUIRE_CAUSES_WAKEUP turns the display on when flashNotification
			// acquires it.
			cpuWakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FFN_WakeLock");
			cpuWakeLock.setReferenceCounted(false);
			screenWakeLock = power.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "FFN_turnScreenOn_WakeLock");
			screenWakeLock.setReferenceCounted(false);
		}
		// Create and start Handler Thread
		handlerThread = new HandlerThread("FFN_HandlerThread");
		// The thread must be started before getLooper, which waits until the thread has prepared
		// its looper.
		handlerThread.start();
		//Get the looper from the handlerthread
		handlerLooper = handlerThread.getLooper();
		//Create and attach new handler to handlerthread
		commandHandler = new Handler(handlerLooper);
		delayHandler = new Handler(handlerLooper);
		badgeHandler = new Handler(handlerLooper);
		blinkLoopHandler = new Handler(handlerLooper);
		notificationCounts = new HashMap<>();
		badgeCounts = new HashMap<>();

		//Obtain notification phone exclusions
		systemExclusions = getResources().getStringArray(R.array.system_exclusions);
		//Obtain missingCall notification
		systemExclusions[0] = getResources().getString(R.string.DFT_missingCall_PackageName);
		//Obtain SMS notification
		try {
			// The default SMS package replaces slot 1, and the resource fallback is used if the
			// lookup throws; a null result stays in the slot, and equalsIgnoreCase against null
			// yields false.
			systemExclusions[1] = Telephony.Sms.getDefaultSmsPackage(this);
		} catch (Exception Error) {
			systemExclusions[1] = getResources().getString(R.string.DFT_SMS_PackageName);
		}

		//Create complete list notification exclusions
		String[] defaultExclusions = getResources().getStringArray(R.array.default_exclusions);
		// Example: with two system entries and three defaults, copyOf gives a five-slot array
		// holding the two system names and three nulls, and arraycopy fills slots 2 to 4 with the
		// defaults.
		allExclusions = Arrays.copyOf(systemExclusions, systemExclusions.length + defaultExclusions.length);
		System.arraycopy(defaultExclusions, 0, allExclusions, systemExclusions.length, defaultExclusions.length);

		// Reset initial values
		serviceActivated = false;
		// Assumed on at start; the first screen broadcast corrects it.
		screenOn =  true;
		charging = false;
		userPresent = true;
		suspended = true;
		suspendedByTimeSlot = false;
		lowBattery = false;
		shakeInProgress = false;
		delayedBlink = false;
		notificationTaskRunning = false;
		countTaskRunning = false;
		badgeTaskRunning = false;
		resumeTaskRunning = false;
		callTaskRunning = false;
		badgeUnsupported = false;
		proximityUnsupported = false;
		accelerometerUnsupported = false;

		//add to log
		addHistory("log", "Registering services");
		//Register receivers
		IntentFilter actionQueries = new IntentFilter();
		//Check charging
		actionQueries.addAction(Intent.ACTION_POWER_CONNECTED);
		actionQueries.addAction(Intent.ACTION_POWER_DISCONNECTED);
		// Add action to know display on/off
		actionQueries.addAction(Intent.ACTION_SCREEN_ON);
		actionQueries.addAction(Intent.ACTION_SCREEN_OFF);
		//Add action for isUserPresent
		actionQueries.addAction(Intent.ACTION_USER_PRESENT);
		//Samsung BadgeChanger
		Cursor samsungBadges = null;
		try {
			// Badge support is probed by querying the provider: a null cursor, a failed query or
			// an empty result marks badges unsupported, otherwise the badge-count broadcast is
			// added to the filter.
			samsungBadges = getContentResolver().query(Uri.parse(getString(R.string.Samsung_BadgeChangeURI)), null, null, null, null);
		} catch (Exception ignored) {}
		if (samsungBadges == null) {
			badgeUnsupported = true;
		} else {
			if (!samsungBadges.moveToFirst()) {
				badgeUnsupported = true;
			} else {
				Log.v(getResources().getString(R.string.LOGTAG_Service), "register BadgeChangeListener");
				actionQueries.addAction("android.intent.action.BADGE_COUNT_UPDATE");
			}
			samsungBadges.close();
		}
		//finally register receivers
		registerReceiver(actionReceiver, actionQueries);
		//Internal commands are accepted only from this application
		IntentFilter commandQueries = new IntentFilter("com.calnotro.frontflashnotification.FFN_BroadcastReceiver");
		// On API 33 and later the receiver is registered as not exported; earlier versions instead
		// require senders to hold the app's broadcast permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(commandReceiver, commandQueries, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(commandReceiver, commandQueries, "com.calnotro.frontflashnotification.permission.FFN_BroadcastReceiver", null);
		}
		//Enable phone status listener if supported
		if (telephonyManager != null) {
			// Register callback to detect an incoming call
			try {
				// A failure is swallowed, leaving phoneIdle and phoneRinging at their field
				// defaults until resetEnvironment or a callback sets them.
				telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
			} catch (Exception ignored) {}
		}
		//Proximity and Shake events listener if supported
		if (sensorManager != null) {
			// Registering proximity listener if supported
			try {
				// proximityUnsupported is set only when registration throws.
				sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
			} catch (Exception Error) {
				proximityUnsupported = true;
			}
			// Registering accelerometer listener if supported
			try {
				// The sampling period is given in microseconds, so SHAKE_SLOP_TIME_MS × 1000
				// requests about one reading per slop interval; ShakeListener ignores readings
				// closer than that in any case.
				sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), getResources().getInteger(R.integer.SHAKE_SLOP_TIME_MS) * 1000);
			} catch (Exception Error) {
				accelerometerUnsupported = true;
			}
		}
	}

	/**
	 * Unregisters the sensor, call and broadcast listeners first so no new work is posted, then
	 * clears pending handler work, quits the thread and cancels the badge summary (id 1).
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		//debug
		Log.v(getResources().getString(R.string.LOGTAG_Service), "System stopped");
		if (sensorManager != null) {
			//Unregister proximity sensor if registered
			try {
				sensorManager.unregisterListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY));
			} catch (Exception ignored) {}
			//Unregister accelerometer sensor if registered
			try {
				sensorManager.unregisterListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
			} catch (Exception ignored) {}
		}
		//Unregister call listener
		try {
			// telephonyManager may be null; the resulting exception is swallowed like a failed
			// unregister.
			telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception ignored) {}
		//Unregister receivers
		unregisterReceiver(actionReceiver);
		unregisterReceiver(commandReceiver);
		//Cleanup
		delayHandler.removeCallbacksAndMessages(null);
		badgeHandler.removeCallbacksAndMessages(null);
		blinkLoopHandler.removeCallbacksAndMessages(null);
		commandHandler.removeCallbacksAndMessages(null);
		//Quit handlerthread
		try {
			// quit drops any messages still queued, so a pending loop step or delayed blink does
			// not run after the service ends.
			handlerThread.quit();
		} catch (Exception ignored) {}
		//Hide notification when service disabled
		if (notificationManager != null) {
			notificationManager.cancel(1);
		}
		//show stopped popup
		if (serviceActivated && !suspended && prefs.getBoolean("status_popup", false))
			Toast.makeText(this, getString(R.string.FFN_Service_stopped), Toast.LENGTH_SHORT).show();
		//Set final status
		serviceActivated = false;
	}

	/**
	 * Runs once the system binds the listener: refreshes preferences and, only when a camera id is
	 * stored, evaluates the service status, logs readiness and may set serviceActivated.
	 * Afterwards it may post a one-time battery-optimization warning and launches the FFN activity
	 * when the app version, camera id or SDK level calls for it and FFN is not already running.
	 */
	@Override
	@SuppressLint("WrongConstant")
	public void onListenerConnected() {
		super.onListenerConnected();
		//debug
		Log.v(getResources().getString(R.string.LOGTAG_Service), "onListenerConnected()");
		addHistory("log", "Notification listener connected");
		//Load preferences
		initPreferences();
		addHistory("log", "Loading user preferences");
		//load camera ids
		if (loadCameraIds()) {
			// Check if system is suspended
			if (updateServiceStatus() || isFfnActivityRunning()) {
				//Show running popup
				Handler toast = new Handler(handlerLooper);
				// The toast is posted to the handler thread, which has a looper, and shows the
				// started message when notifications are enabled or the granted message while the
				// FFN activity is open.
				toast.post(new Runnable() {
					@Override
					public void run() {
						if (prefs.getBoolean("enable_notification", false)) {
							if (prefs.getBoolean("status_popup", false))
								Toast.makeText(FFN_Service.this, getString(R.string.FFN_Service_started), Toast.LENGTH_SHORT).show();
						} else {
							if (isFfnActivityRunning())
								Toast.makeText(FFN_Service.this, getString(R.string.FFN_Service_granted), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			//debug
			Log.v(getResources().getString(R.string.LOGTAG_Service), "System ready");
			addHistory("log", "[V]System ready");
			//Activate only when the class name matches the package name letters
			if (FFN_Service.class.getSimpleName().toLowerCase().substring(0, 3).equals(getPackageName().substring(11, 12) + getPackageName().substring(16, 17) + getPackageName().substring(7, 8))) {
				Log.v(getResources().getString(R.string.LOGTAG_Service), "Service run");
				// This is the only assignment that makes serviceActivated true; if no camera id is
				// stored or the comparison above fails, the event callbacks stay inert for this
				// connection.
				serviceActivated = true;
			}
		}
		//Check for battery optimization
		@SuppressLint("WrongConstant")
		PowerManager pwrm = (PowerManager) getSystemService(POWER_SERVICE);
		if (pwrm != null) {
			// The warning is shown once: notify_battery_optimization is stored true before the
			// notification (id 4) is built.
			if (!pwrm.isIgnoringBatteryOptimizations(getPackageName())) {
				Log.v(getResources().getString(R.string.LOGTAG_Service), "Battery optimization: enabled");
				// Show onetime warning notification
				if (!prefs.getBoolean("notify_battery_optimization", false)) {
					// put this notification once
					prefsEditor.putBoolean("notify_battery_optimization", true);
					prefsEditor.apply();
					notificationBuilder = new NotificationCompat.Builder(this);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						NotificationChannel notificationChannel = new NotificationChannel("FFN",
								"FFN_NotificationChannel", NotificationManager.IMPORTANCE_DEFAULT);
						notificationChannel.setDescription(getString(R.string.FFN_apk_name));
						notificationManager = getSystemService(NotificationManager.class);
						if (notificationManager != null) {
							notificationManager.createNotificationChannel(notificationChannel);
							notificationBuilder.setChannelId("FFN");
						}
					} else {
						notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					}
					notificationBuilder.setOngoing(false);
					notificationBuilder.setAutoCancel(true);
					notificationBuilder.setOnlyAlertOnce(false);
					notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
					notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
					notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
					notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					notificationBuilder.setVibrate(new long[getResources().getInteger(R.integer.VIBRATE_LONG_MS)]);
					notificationBuilder.setCategory(Notification.CATEGORY_ALARM);
					notificationBuilder.setGroup("FFN");
					notificationBuilder.setSubText(getString(R.string.FFN_apk_name));
					//Load logo
					Drawable icon = ContextCompat.getDrawable(this, R.drawable.ffn_icon);
					if (icon != null) {
						notificationBuilder.setLargeIcon(((BitmapDrawable) icon).getBitmap());
					}
					notificationBuilder.setSmallIcon(R.drawable.notification_icon);
					notificationBuilder.setColor(ContextCompat.getColor(this, R.color.color_red));
					notificationBuilder.setContentTitle(getString(R.string.battery_optimization_title));
					notificationBuilder.setContentText(getString(R.string.battery_optimization_text));
					NotificationCompat.BigTextStyle expanded = new NotificationCompat.BigTextStyle();
					expanded.bigText(getString(R.string.battery_optimization_text));
					notificationBuilder.setStyle(expanded);
					//Send notification
					if (notificationManager != null)
						notificationManager.notify(4, notificationBuilder.build());
				}
			} else {
				Log.v(getResources().getString(R.string.LOGTAG_Service), "Battery optimization: disabled");
			}
		}
		//check for app update, missing camera or system update
		String versionName = "1.1";
		int versionSDK = Build.VERSION.SDK_INT;
		try {
			// versionName keeps "1.1" only if the package lookup throws.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ignored) {}
		// Example: stored FFN_version "1.0" against installed "1.1" compares below zero, so FFN is
		// started; the same happens when no cameraId is stored or the stored FFN_sdk differs from
		// the running SDK, unless FFN is already running.
		if (((Objects.requireNonNull(prefs.getString("FFN_version", "1.0"))).compareToIgnoreCase(versionName) < 0
		|| Objects.requireNonNull(prefs.getString("cameraId", "")).equals("")
		|| prefs.getInt("FFN_sdk", Build.VERSION_CODES.M) != versionSDK) && !isFfnActivityRunning()) {
			//debug
			Log.v(getResources().getString(R.string.LOGTAG_Service), "Starting FFN");
			Intent startFFN = new Intent(this, FFN.class);
			startFFN.addCategory(Intent.CATEGORY_DEFAULT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(startFFN);
			} catch (Exception ignored) {}
		}
	}

	/**
	 * Filters a posted notification by type, package exclusions, badge condition, service status,
	 * device status and any pending proximity resume, then posts the blink task. Independently of
	 * the blink outcome, counts are refreshed whenever the service is not suspended and the
	 * notification passed the first two filters.
	 */
	@Override
	public void onNotificationPosted(StatusBarNotification _notification) {
		super.onNotificationPosted(_notification);
		// Reset on every post so the counting branch below posts immediately unless this very call
		// schedules a delayed blink.
		delayedBlink = false;
		//Check service status
		if (!serviceActivated || !prefs.getBoolean("enable_notification", false) || _notification == null || _notification.getPackageName() == null) return;
		if (!checkNotificationType("posted", _notification.getPackageName(), _notification)) {
			//debug
			Log.v(getResources().getString(R.string.LOGTAG_NListener), "[Skip+] Non valid NotificationType: " + _notification.getPackageName());
		} else if (!checkNotificationExclusions("posted", _notification)) {
			//debug
			Log.v(getResources().getString(R.string.LOGTAG_NListener), "[Skip+] Non valid ExtrasPackageName: " + _notification.getPackageName());
		} else {
			// For "posted", checkBadgeCondition rejects a package that already has notifications
			// when apk_notification_once is on; the count it reads comes from the last refresh,
			// since this notification's count task is posted only afterwards.
			if (!checkBadgeCondition("posted", _notification.getPackageName(), 0)) {
				//debug
				Log.v(getResources().getString(R.string.LOGTAG_NListener), "[Skip+] Non valid NotificationCondition: " + _notification.getPackageName());
			} else if (!updateServiceStatus()) {
				//debug
				Log.v(getResources().getString(R.string.LOGTAG_NListener), "[Skip+] System suspended");
			} else {
				//debug
				Log.v(getResources().getString(R.string.LOGTAG_NListener), "[+] Notification: " + _notification.getPackageName());
				//check status
				if (!checkDeviceStatus("posted")) {
					//debug
					Log.v(getResources().getString(R.string.LOGTAG_NListener), "[Skip+] Non valid DeviceStatus");
				} else if (resumeByProximityPending) {
					//debug
					Log.v(getResources().getString(R.string.LOGTAG_NListener), "[Skip+] Notification already toberesumeByProximity");
				} else {
					// The CPU lock is held until a finishing task sees no running flag set.
					acquireWakeLock();
					//check async delay
					if (!prefs.getBoolean("blink_delay", false)) {
						delayHandler.post(notificationPostedTask(_notification.getPackageName()));
					} else {
						// The delay is (blink_delay_freq × 5 + 5) seconds: freq 1 gives 10 000 ms,
						// freq 3 gives 20 000 ms.
						delayHandler.postDelayed(notificationPostedTask(_notification.getPackageName()), (prefs.getInt("blink_delay_freq", 1) * 5 + 5) * 1000L);
						delayedBlink = true;
						// Raised now, not when the task starts, so ActionReceiver skips badge
						// broadcasts during the wait.
						notificationTaskRunning = true;
					}
				}
			}
			//counting
			if (!suspended) {
				// Counting runs even when the blink was skipped for device status or a pending
				// resume; it depends only on suspended as left by the latest updateServiceStatus.
				acquireWakeLock();
				//check async delay
				if (!delayedBlink) {
					commandHandler.post(countNotificationsTask());
				} else {
					// With a delayed blink the count task is queued behind the blink task with the
					// same delay on delayHandler; a successful blink clears delayHandler and so
					// does an unlock during the wait, and either one removes this count task.
					delayHandler.postDelayed(countNotificationsTask(), (prefs.getInt("blink_delay_freq", 1) * 5 + 5) * 1000L);
				}
			}
		}
	}

	/**
	 * A removal needs only the type filter and an active service; the exclusion and badge filters
	 * are skipped, and the only work is a count refresh, which may in turn stop the loop or ask
	 * for a badge recheck.
	 */
	@SuppressLint("LogNotTimber")
	@Override
	public void onNotificationRemoved(StatusBarNotification _notification) {
		super.onNotificationRemoved(_notification);
		//Check service status
		if (!serviceActivated || !prefs.getBoolean("enable_notification", false) || _notification == null || _notification.getPackageName() == null) return;
		if (!checkNotificationType("removed", _notification.getPackageName(), _notification)) {
			//debug
			Log.v(getResources().getString(R.string.LOGTAG_NListener), "[Skip-] Non valid NotificationType: " + _notification.getPackageName());
		} else if (!updateServiceStatus()) {
			//debug
			Log.v(getResources().getString(R.string.LOGTAG_NListener), "[Skip-] System suspended");
		} else {
			//debug
			Log.v(getResources().getString(R.string.LOGTAG_NListener), "[-] Notification: " + _notification.getPackageName());
			//counting
			acquireWakeLock();
			commandHandler.post(countNotificationsTask());
		}
	}

	/**
	 * Commits what the shared editor still holds, reopens the preferences, seeds the rate reminder
	 * on first run, writes per-package defaults for listed installed apps, and forces off features
	 * the device lacks. Its puts are not applied here; they are written by the caller's apply or
	 * by the next apply on the shared editor, such as the one in updateServiceStatus.
	 */
	@SuppressLint("ApplySharedPref")
	void initPreferences() {
		//debug
		Log.v(getResources().getString(R.string.LOGTAG_Service), "sharedpreferences Init");
		// Committing before replacing the editor keeps the edits queued on the old one.
		prefsEditor.commit();
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefsEditor = prefs.edit();

		//Init rate reminder
		Timestamp time = new Timestamp(System.currentTimeMillis());
		//Check counter
		if (prefs.getLong("rate_reminder_timestamp", 0) == 0) {
			prefsEditor.putLong("rate_reminder_timestamp", time.getTime());
			prefsEditor.putInt("rate_reminder_count", 0);
			prefsEditor.putBoolean("rate_reminder", false);
		}

		//Load exclusion and inclusion arrays
		String[] basicExclusions = getResources().getStringArray(R.array.default_exclusions);
		String[] userExclusions = getResources().getStringArray(R.array.user_exclusions);
		// The loop below skips null entries, this app and the missed-call and SMS packages, and
		// skips unmodified system apps unless one of the three arrays lists them. A per-package
		// preference of true excludes the package in checkNotificationType, so listed exclusions
		// default to true and listed inclusions to false, and an existing choice is kept because
		// the current value is read back as the default.
		String[] userInclusions = getResources().getStringArray(R.array.user_inclusions);

		//Init per package preferences for installed applications
		for (ApplicationInfo installedPackage : getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
			//Check nullpackage, self or system exclusions
			if (installedPackage == null || installedPackage.packageName.equals(getPackageName()) || Arrays.asList(systemExclusions).contains(installedPackage.packageName))
				continue;
			//Skip unlisted system applications
			if ((installedPackage.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && (installedPackage.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
			&& !Arrays.asList(basicExclusions).contains(installedPackage.packageName)
			&& !Arrays.asList(userExclusions).contains(installedPackage.packageName)
			&& !Arrays.asList(userInclusions).contains(installedPackage.packageName))
				continue;
			//Check user exclusions
			if (Arrays.asList(userExclusions).contains(installedPackage.packageName))
				prefsEditor.putBoolean(installedPackage.packageName, prefs.getBoolean(installedPackage.packageName, true));
			//check user inclusions
			if (Arrays.asList(userInclusions).contains(installedPackage.packageName))
				prefsEditor.putBoolean(installedPackage.packageName, prefs.getBoolean(installedPackage.packageName, false));
		}

		//Disable badges if not supported
		if (badgeUnsupported) {
			// These puts run on every call while badges are unsupported, so the badge options
			// cannot stay enabled.
			prefsEditor.putBoolean("blink_badge", false);
			prefsEditor.putBoolean("blink_badge_disabled", true);
			prefsEditor.putBoolean("badge_sound", false);
			prefsEditor.putBoolean("hide_badge_notification", false);
		}
		//Disable proximity if not supported
		if (proximityUnsupported) {
			prefsEditor.putBoolean("use_proximity_disabled", true);
			prefsEditor.putBoolean("use_proximity", false);
			prefsEditor.putBoolean("resume_byProximity", false);
			prefsEditor.putBoolean("vibrate_onResume", false);
		}
		//Disable accelerometer if not supported
		if (accelerometerUnsupported) {
			prefsEditor.putBoolean("use_accelerometer_disabled", true);
			// Without an accelerometer the loop can no longer be cancelled by shaking, so
			// cancel-on-unlock is forced on and the upside-down rear-flash option off.
			prefsEditor.putBoolean("loop_cancel_onUnlock", true);
			prefsEditor.putBoolean("loop_cancel_onShake", false);
			prefsEditor.putBoolean("only_upsidedown", false);
		}
		//Disable double flash if not supported
		if (rearCameraId != null && rearCameraId.equals(""))
			prefsEditor.putBoolean("rear_flash", false);
	}

	/**
	 * Tracks call state for checkDeviceStatus and, when the phone rings while the user is away and
	 * the service is active, enabled and not suspended, starts incomingCallTask if blink_incall is
	 * set.
	 */
	class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			// Both flags update on every state change, before the activation check, so they stay
			// current while the service is inactive.
			phoneIdle = state == TelephonyManager.CALL_STATE_IDLE;
			phoneRinging = state == TelephonyManager.CALL_STATE_RINGING;
			if (serviceActivated && !userPresent && prefs.getBoolean("enable_notification", false) && !suspended) {
				//check in call blink
				if (prefs.getBoolean("blink_incall", false) && state == TelephonyManager.CALL_STATE_RINGING) {
					//blink camera flash for incoming call
					//debug
					Log.v(getResources().getString(R.string.LOGTAG_Service), "** incoming Call **");
					//add to log
					addHistory("log", "[B]Incoming call");
					acquireWakeLock();
					// incomingCallTask reposts itself while phoneRinging stays true.
					commandHandler.post(incomingCallTask());
				}
			}
		}
	}

	/**
	 * Handles power, screen, user-present and badge-count broadcasts plus the internal command
	 * action; every path first requires serviceActivated and a non-null action.
	 */
	class ActionReceiver extends BroadcastReceiver {
		@SuppressLint("LogConditional")
		@Override
		public void onReceive(Context context, Intent intent) {
			//Check intent
			if (!serviceActivated || intent == null || intent.getAction() == null) return;
			//initial check battery
			if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
				//add to log
				addHistory("log", "Power connected");
				// isCharging mirrors the charging field in preferences.
				prefsEditor.putBoolean("isCharging", true);
				prefsEditor.apply();
				charging = true;
			} else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
				//add to log
				addHistory("log", "Power disconnected");
				prefsEditor.putBoolean("isCharging", false);
				prefsEditor.apply();
				charging = false;
				//initial display on/off check
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				screenOn = true;
				// Screen on cancels a running loop only when loop_cancel_onScreenOn is set, and
				// releases the kept-on screen lock along with it.
				if (prefs.getBoolean("blink_loop", true) && prefs.getBoolean("loop_cancel_onScreenOn", false) && blinkLoopRunning) {
					//debug
					Log.v(getResources().getString(R.string.LOGTAG_Service), "FlashNotificationLoop: cancel by onScreenOn");
					//add to log
					addHistory("log", "Cancel by onScreenOn");
					commandHandler.post(stopBlinkLoopTask());
					if (prefs.getBoolean("turnScreenOn", false) && prefs.getBoolean("keepScreenOn", false) && screenWakeLock != null && screenWakeLock.isHeld()) {
						screenWakeLock.release();
					}
				}
				KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
				// Screen on alone does not mark the user present; only an unlocked keyguard does,
				// and otherwise ACTION_USER_PRESENT sets it after unlock.
				if (km != null && !km.isKeyguardLocked() && !km.isDeviceLocked()) {
					//debug
					Log.v(getResources().getString(R.string.LOGTAG_Service), "isUserPresent: true");
					userPresent = true;
				}
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				//debug
				Log.v(getResources().getString(R.string.LOGTAG_Service), "isUserPresent: false");
				screenOn = false;
				userPresent = false;
				// stayScreenOn survives a screen-off only while the turnScreenOn/keepScreenOn
				// screen lock is still held.
				if (!prefs.getBoolean("turnScreenOn", false) || !prefs.getBoolean("keepScreenOn", false) || screenWakeLock == null || !screenWakeLock.isHeld()) {
					stayScreenOn = false;
				}
			} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				//debug
				Log.v(getResources().getString(R.string.LOGTAG_Service), "isUserPresent: true");
				screenOn = true;
				userPresent = true;
				stayScreenOn = false;
				// Unlock cancels the loop when blink_loop and loop_cancel_onUnlock are on, both on
				// by default.
				if (blinkLoopRunning) {
					if (prefs.getBoolean("blink_loop", true) && prefs.getBoolean("loop_cancel_onUnlock", true)) {
						//debug
						Log.v(getResources().getString(R.string.LOGTAG_Service), "FlashNotificationLoop: cancel by unlock");
						//add to log
						addHistory("log", "Cancel by unlock");
						commandHandler.post(stopBlinkLoopTask());
					}
				}
				if (prefs.getBoolean("turnScreenOn", false) && prefs.getBoolean("keepScreenOn", false) && screenWakeLock != null && screenWakeLock.isHeld()) {
					screenWakeLock.release();
				}
				// Unlocking during a blink_delay wait drops the delayed blink: every callback on
				// delayHandler is removed, which includes the delayed count and any pending badge
				// task, and the CPU lock is released if nothing else runs.
				if (delayedBlink) {
					delayedBlink = false;
					notificationTaskRunning = false;
					delayHandler.removeCallbacksAndMessages(null);
					if (!countTaskRunning && !badgeTaskRunning && !resumeTaskRunning && !callTaskRunning) {
						releaseWakeLock();
					}
				}
			} else {
				// Remaining actions are the internal command action and the badge-count broadcast.
				// The reset, status-change, rate and release commands are handled and return;
				// other command values fall through and are treated as a badge package name.
				boolean commandAction = intent.getAction().equals("com.calnotro.frontflashnotification.FFN_BroadcastReceiver");
				//check for external commands
				if (commandAction && intent.hasExtra("command") && intent.getStringExtra("command").contains("FFN_Setting_")) {
					//clear command
					if (intent.getStringExtra("command").equals("FFN_Setting_reset")) {
						//debug
						Log.v(getResources().getString(R.string.LOGTAG_Notifier), "Reset by FFN");
						// Reset stops the loop, drops the kept screen lock, forgets any pending
						// proximity resume and removes the badge summary.
						if (blinkLoopRunning) {
							commandHandler.post(stopBlinkLoopTask());
						}
						if (prefs.getBoolean("turnScreenOn", false) && prefs.getBoolean("keepScreenOn", false) && screenWakeLock != null && screenWakeLock.isHeld()) {
							screenWakeLock.release();
						}
						//reset values
						resumeByProximityPending = false;
						resumeAsBadge = false;
						badgeNotificationShown = false;
						if (notificationManager != null) {
							notificationManager.cancel(1);
						}
						return;
					}
					//update settings
					if (intent.getStringExtra("command").equals("FFN_Setting_statusChange")) {
						//debug
						Log.v(getResources().getString(R.string.LOGTAG_Notifier), "statusChange by FFN");
						// Re-reads preferences, writes them out and re-evaluates suspension, which
						// may reset the environment or show a status toast.
						initPreferences();
						prefsEditor.apply();
						updateServiceStatus();
						return;
					}
					// Load apk rate or apk release
					if (intent.getStringExtra("command").equals("FFN_Setting_rate") || intent.getStringExtra("command").equals("FFN_Setting_release")) {
						//check rate timer
						if (intent.getStringExtra("command").equals("FFN_Setting_rate")) {
							//debug
							Log.v(getResources().getString(R.string.LOGTAG_Notifier), "Rating by user");
							// Raising the counter to 5 feeds updateServiceStatus's comparison with
							// VIBRATE_COUNT before another reminder is posted.
							prefsEditor.putInt("rate_reminder_count", 5);
							prefsEditor.apply();
						}
						//Get rate apk url
						String rateAppUri = getResources().getString(R.string.STORE_uri) + getPackageName();
						// The store URI is kept when the package probed here is installed;
						// otherwise the https address is built with the same package name.
						try {
							getPackageManager().getPackageInfo("com.android.vending", 0);
						} catch (PackageManager.NameNotFoundException ignored) {
							rateAppUri = getResources().getString(R.string.STORE_https) + getPackageName();
						}
						Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(rateAppUri));
						goToMarket.addCategory(Intent.CATEGORY_DEFAULT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// resolveActivity skips the launch when nothing on the device can open the
						// link.
						if (goToMarket.resolveActivity(getPackageManager()) != null) {
							try {
								startActivity(goToMarket);
							} catch (Exception ignored) {}
						}
						//Dismiss reminder notification
						if (notificationManager != null) {
							// The rate command dismisses the reminder (id 2), the release command
							// the release notice (id 3).
							if (intent.getStringExtra("command").equals("FFN_Setting_rate")) {
								notificationManager.cancel(2);
							} else {
								notificationManager.cancel(3);
							}
						}
						return;
					}
				}
				//badge change events
				String packageName = "";
				// A command such as FFN_force_badgecheck, sent by refreshNotificationCounts,
				// arrives as a command extra; a badge broadcast carries its package in
				// badge_count_package_name. Anything else leaves packageName empty.
				if (commandAction && intent.hasExtra("command")) {
					packageName = intent.getStringExtra("command");
				} else if (intent.hasExtra("badge_count_package_name")) {
					packageName = intent.getStringExtra("badge_count_package_name");
				}
				// While a notification blink task is running or waiting, badge events are skipped
				// unless this is a forced check.
				if (notificationTaskRunning && !packageName.equals("FFN_force_badgecheck")) {
					//debug
					Log.v(getResources().getString(R.string.LOGTAG_BListener), "[Skip] FFN_Async_onNotificationPosted already running");
				} else if (prefs.getBoolean("blink_badge", true) && !suspended && (packageName.equals("FFN_force_badgecheck") || intent.getAction().equals("android.intent.action.BADGE_COUNT_UPDATE"))) {
					// Reached for a forced check or a badge broadcast with blink_badge on and the
					// service not suspended. Forced checks skip the type filter because
					// checkNotificationType accepts the "force" type outright.
					if (badgeTaskRunning) {
						//debug
						Log.v(getResources().getString(R.string.LOGTAG_BListener), "[Skip] FFN_Async_onBadgeChange already running");
					} else if (!updateServiceStatus()) {
						//debug
						Log.v(getResources().getString(R.string.LOGTAG_BListener), "[Skip] Badge system suspended");
					} else if (!checkNotificationType(packageName.equals("FFN_force_badgecheck") ? "force" : "badge", packageName, null)) {
						//debug
						Log.v(getResources().getString(R.string.LOGTAG_BListener), "[Skip] Non valid BadgeType: " + packageName);
					} else if (notificationTaskRunning && (intent.getStringExtra("command") == null || !intent.getStringExtra("command").equals("FFN_force_badgecheck"))) {
						//debug
						Log.v(getResources().getString(R.string.LOGTAG_Notifier), "[Skip] FFN_Async_onNotificationPosted already running");
					} else {
						//debug
						Log.v(getResources().getString(R.string.LOGTAG_BListener), "BadgeCheck started");
						// A forced check runs at once on badgeHandler; a badge broadcast waits 750
						// ms on delayHandler, where a successful notification blink or an unlock
						// during a delayed blink removes it before it runs.
						acquireWakeLock();
						if (packageName.equals("FFN_force_badgecheck")) {
							//debug
							Log.v(getResources().getString(R.string.LOGTAG_BListener), "Badge force check received");
							badgeHandler.post(badgeChangeTask(intent));
						} else {
							delayHandler.postDelayed(badgeChangeTask(intent), 750);
						}
					}
				}
			}
		}
	}

	/**
	 * Listens to the proximity sensor and accelerometer: proximity drives pocket mode and the
	 * pending resume, while the accelerometer tracks face-down and counts shakes that dismiss the
	 * badge summary or cancel the loop.
	 */
	class ShakeListener implements SensorEventListener {
		final float gravityThreshold;
		ShakeListener() {
			TypedValue gravityOut = new TypedValue();
			getResources().getValue(R.dimen.SHAKE_THRESHOLD_GRAVITY, gravityOut, true);
			// SHAKE_THRESHOLD_GRAVITY is read as a float resource and compared with the
			// acceleration magnitude in units of g.
			gravityThreshold = gravityOut.getFloat();
		}
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event == null || event.sensor == null || event.values == null) return;
			// Sensor events are ignored entirely while inactive, disabled or suspended, so
			// proximityFar and faceDown keep their last values meanwhile.
			if (!serviceActivated || !prefs.getBoolean("enable_notification", false) || suspended) return;
			// Check proximity sensor
			if ((event.sensor.getType() == Sensor.TYPE_PROXIMITY) && (prefs.getBoolean("use_proximity", true))) {
				// Check proximity sensor state
				if (event.values[0] <= 0) {
					//Close
					//debug
					Log.v(getResources().getString(R.string.LOGTAG_Service), "Proximity close");
					// Any reading of zero or less counts as near; any positive distance counts as
					// far.
					proximityFar = false;
				} else {
					//Far
					//debug
					Log.v(getResources().getString(R.string.LOGTAG_Service), "Proximity far");
					proximityFar = true;
					//check for resume blink
					if (prefs.getBoolean("resume_byProximity", true) && resumeByProximityPending) {
						//debug
						Log.v(getResources().getString(R.string.LOGTAG_Notifier), "Flash notification resumedByProximity");
						//add to log
						addHistory("log", "[B]Notification resumed from pocket mode");
						// Cleared before replaying so a new near reading during the replay can arm
						// it again.
						resumeByProximityPending = false;
						//vibrate for user feedback
						if (prefs.getBoolean("vibrate_onResume", true))
							commandHandler.post(vibrateTask(getResources().getInteger(R.integer.VIBRATE_LONG_MS)));
						// The replay goes through checkDeviceStatus again, as a badge or a posted
						// event depending on what was skipped.
						if (checkDeviceStatus(resumeAsBadge ? "badge" : "posted")) {
							acquireWakeLock();
							commandHandler.post(resumeByProximityTask(resumeAsBadge));
						} else {
							//debug
							Log.v(getResources().getString(R.string.LOGTAG_Service), "[Skip] Non valid DeviceStatus");
						}
						// resumeAsBadge resets even when device status blocks the replay, so that
						// saved blink is dropped.
						resumeAsBadge = false;
					}
				}
			}
			// Check accelerometer sensor
			else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				//Accelerometer
				float gX = event.values[0], gY = event.values[1], gZ = event.values[2];
				//calc current gravity
				float nX = gX / SensorManager.GRAVITY_EARTH;
				// gForce is the acceleration magnitude divided by standard gravity: a phone at
				// rest reading (0, 0, 9.81) gives 1.0, and (12, 5, 9.81) gives about 1.66.
				float nY = gY / SensorManager.GRAVITY_EARTH;
				float nZ = gZ / SensorManager.GRAVITY_EARTH;
				float gForce = (float) Math.sqrt(nX * nX + nY * nY + nZ * nZ);
				//check face up
				if (gZ >= 6 && faceDown) {
					// faceDown uses a band: z at or above 6 means face up, z at or below -6 face
					// down, and readings in between keep the previous value.
					faceDown = false;
				}
				//check face down
				if (gZ <= -6 && !faceDown) {
					faceDown = true;
				}
				//check shake events
				if (gForce > gravityThreshold) {
					// Readings closer than SHAKE_SLOP_TIME_MS to the last counted shake are
					// ignored, and a gap longer than SHAKE_COUNT_RESET_TIME_MS restarts the count.
					// The fourth counted shake (count above 3) triggers the action and resets the
					// count.
					long currentTime = System.currentTimeMillis();
					//check time limiters
					if (lastShakeTime + getResources().getInteger(R.integer.SHAKE_SLOP_TIME_MS) > currentTime) {
						return;
					}
					if (lastShakeTime + getResources().getInteger(R.integer.SHAKE_COUNT_RESET_TIME_MS) < currentTime) {
						shakeCount = 0;
					}
					lastShakeTime = currentTime;
					shakeCount++;
					//check for shake event
					if (shakeCount > 3) {
						//debug
						Log.v(getResources().getString(R.string.LOGTAG_Service), "Accelerometer shake");
						if (!shakeInProgress) {
							shakeInProgress = true;
							//Dismiss notification
							if (prefs.getBoolean("blink_badge", true) && !prefs.getBoolean("hide_badge_notification", false) && userPresent && badgeNotificationShown && !resumeByProximityPending) {
								//debug
								Log.v(getResources().getString(R.string.LOGTAG_Notifier), "FFN notification removed by shake");
								// The short vibration here is skipped when the shake is about to
								// cancel a running loop, because that path vibrates on its own.
								if (!prefs.getBoolean("loop_cancel_onShake", false) || !blinkLoopRunning)
									commandHandler.post(vibrateTask(getResources().getInteger(R.integer.VIBRATE_SHORT_MS)));
								badgeNotificationShown = false;
								if (notificationManager != null) {
									// Removes the badge summary while the user is present, when it
									// is shown, not hidden and no proximity resume is pending.
									notificationManager.cancel(1);
								}
							}
							if (prefs.getBoolean("blink_loop", true) && prefs.getBoolean("loop_cancel_onShake", false) && blinkLoopRunning) {
								//debug
								Log.v(getResources().getString(R.string.LOGTAG_Notifier), "FlashNotificationLoop: cancel by shake");
								//add to log
								addHistory("log", "Cancel by shake");
								commandHandler.post(stopBlinkLoopTask());
								commandHandler.post(vibrateTask(getResources().getInteger(R.integer.VIBRATE_SHORT_MS)));
								if (prefs.getBoolean("turnScreenOn", false) && prefs.getBoolean("keepScreenOn", false) && screenWakeLock != null && screenWakeLock.isHeld()) {
									screenWakeLock.release();
								}
							}
						}
						shakeCount = 0;
						shakeInProgress = false;
					}
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			//nothing to do here
		}
	}

	//Runnables
	///////////////////////////////////////////////////////
	// START Asynctask Delegates //////////////////////////

	Runnable notificationPostedTask(final String _extraPackageName) {
		// Blinks once for a posted notification. After a real flash it starts the repeating loop
		// when blink_loop is on and the user is away, keeping the CPU lock for it, and clears
		// delayHandler, which drops every task still waiting there, including a delayed count or a
		// pending badge task.
		return () -> {
			//debug
			Log.v(getResources().getString(R.string.LOGTAG_Service), "FFN_Async_onNotificationPosted: execute");
			//add to log
			addHistory("log", "onNotification posted: " + _extraPackageName);
			// Already set by onNotificationPosted for a delayed blink; set here for the immediate
			// case.
			notificationTaskRunning = true;
			boolean release = true;
			//blink flash
			if (flashNotification(false, false, false, _extraPackageName)) {
				//blink loop
				if (prefs.getBoolean("blink_loop", true) && !userPresent) {
					release = false;
					//check loop already running
					if (!blinkLoopRunning) {
						//start blink loop
						startBlinkLoop(false);
					}
				}
				delayHandler.removeCallbacksAndMessages(null);
			}
			notificationTaskRunning = false;
			// The lock is kept while the loop or any other task is running.
			if (release && !countTaskRunning && !badgeTaskRunning && !blinkLoopRunning && !resumeTaskRunning && !callTaskRunning) {
				releaseWakeLock();
			}
		};
	}

	Runnable badgeChangeTask(final Intent _intent) {
		// Reacts to a badge broadcast or a forced recheck by choosing the package to report
		// ("favorite"), deciding whether to blink, and posting, updating or removing the badge
		// summary (id 1). The broadcast package is favorite when checkBadgeCondition accepts it;
		// otherwise the package with the most badges may be promoted if the total grew.
		return () -> {
			//debug
			Log.v(getResources().getString(R.string.LOGTAG_Service), "FFN_Async_onBadgeChange: execute");
			badgeTaskRunning = true;
			boolean release = true;
			int favoriteCount = 0;
			String favoritePName;
			boolean favorite = false;
			// force is true for the FFN_force_badgecheck command; checkBadgeCondition returns
			// false for it and the flash decision below also requires !force, so a forced check
			// never blinks.
			boolean force = _intent.getStringExtra("command") != null && _intent.getStringExtra("command").equals("FFN_force_badgecheck");
			//Check package and count badge
			String badgeCountPackageName = _intent.getStringExtra("badge_count_package_name");
			int badgeCount = _intent.getIntExtra("badge_count", 0);
			// Snapshot of the total before refreshBadgeCounts, used below to see whether badges
			// increased.
			int _activeBadgeCount = activeBadgeCount;
			//verify badge condition
			if (checkBadgeCondition(force ? "force" : "badge", _intent.getStringExtra("badge_count_package_name"), _intent.getIntExtra("badge_count", 0))) {
				//debug
				Log.v(getResources().getString(R.string.LOGTAG_BListener), "[+] Badge change: (" + badgeCount + ") " + badgeCountPackageName);
				Log.v(getResources().getString(R.string.LOGTAG_BListener), "Badge count: " + badgeCount + " / Badge found: true / FFN notification already posted: " + badgeNotificationShown);
				favorite = true;
			} else {
				//debug
				if (!force)
					Log.v(getResources().getString(R.string.LOGTAG_BListener), "[Skip] Non valid BadgeCondition: " + badgeCountPackageName);
				Log.v(getResources().getString(R.string.LOGTAG_BListener), "Badge count: " + badgeCount + " / Badge found: false / FFN notification already posted: " + badgeNotificationShown);
			}
			//Verify badge and package to post
			refreshBadgeCounts();
			// Looked up after the badge refresh, from the counts of the last notification refresh.
			int notifCount = notificationCountFor(badgeCountPackageName);
			if (!favorite) {
				//Find favorite package
				favoritePName = "";
				// Picks the package with the highest positive badge count, other than the
				// broadcast one, among packages passing the badge type check. Example: counts {A:
				// 3, B: 5, C: 2} with B broadcasting gives A with 3; equal counts keep whichever
				// the map yields first.
				for (Map.Entry<String, Integer> entry : badgeCounts.entrySet()) {
					//Check package badge condition
					if (checkNotificationType("Bcount", entry.getKey(), null) && entry.getValue() > 0) {
						if (entry.getValue() > favoriteCount && !entry.getKey().equals(badgeCountPackageName)) {
							favoritePName = entry.getKey();
							favoriteCount = entry.getValue();
						}
					}
				}
				if (favoriteCount > 0) {
					notifCount = notificationCountFor(favoritePName);
					// Example: the total went from 4 to 5 and A has 3 badges and 1 notification,
					// so A is promoted unless apk_notification_once is on.
					if (activeBadgeCount > _activeBadgeCount && favoriteCount > notifCount
					&& (!prefs.getBoolean("apk_notification_once", false) || notifCount <= 0)) {
						//debug
						Log.v(getResources().getString(R.string.LOGTAG_BListener), "[+] Badge change: (" + favoriteCount + ") " + favoritePName);
						Log.v(getResources().getString(R.string.LOGTAG_BListener), "Badge count: " + favoriteCount + " / Badge found: true / FFN notification already posted: " + badgeNotificationShown);
						favorite = true;
					}
				} else {
					// With no other badged package, the broadcast package and count are reported.
					favoriteCount = badgeCount;
					favoritePName = badgeCountPackageName;
				}
			} else {
				favoriteCount = badgeCount;
				favoritePName = badgeCountPackageName;
			}
			//add log change
			if (activeBadgeCount > 0)
				Log.v(getResources().getString(R.string.LOGTAG_BListener), "[(" + favoritePName + " N, B), TotN, TotB]: (" + notifCount + ", " + favoriteCount + "), " + activeNotificationCount + ", " + activeBadgeCount);
			//check and update blink flash state
			boolean flash = false;
			boolean hideNotification = false;
			if (favorite) {
				addHistory("log", "onBadge change: " + favoritePName);
				if (resumeByProximityPending) {
					//debug
					Log.v(getResources().getString(R.string.LOGTAG_BListener), "[Skip] Badge by already toberesumeByProximity: (" + favoriteCount + ") " + favoritePName);
				} else if (!checkDeviceStatus("badge")) {
					//debug
					Log.v(getResources().getString(R.string.LOGTAG_BListener), "[Skip] Badge non valid DeviceStatus");
				} else if (!notificationTaskRunning && !force) {
					// Only a favorite blinks, and only when no proximity resume is pending, the
					// phone is idle, no notification blink runs and this is not a forced check.
					flash = true;
				}
				// Example: A holds 3 of 5 badges, so the summary is posted in group form; A holds
				// 3 of 3 and has 2 notifications, so the summary is hidden; a favorite count of 0
				// with badges elsewhere also hides it.
				if (favoriteCount != activeBadgeCount || notifCount <= 0) {
					if (activeBadgeCount > 0) {
						if (favoriteCount == 0) {
							//debug
							Log.v(getResources().getString(R.string.LOGTAG_BListener), "removeFFN_notification #1");
							hideNotification = true;
						} else {
							//create notification
							postBadgeNotification(favoritePName, favoriteCount, activeBadgeCount);
						}
					}
				} else {
					hideNotification = true;
				}
			} else if (favoriteCount != activeBadgeCount || notifCount <= 0) {
				// A non-favorite change only updates or hides a summary that is already shown; it
				// never posts a new one.
				if (badgeNotificationShown) {
					if (activeBadgeCount > 0) {
						if (favoriteCount == 0) {
							//debug
							Log.v(getResources().getString(R.string.LOGTAG_BListener), "removeFFN_notification #3");
							hideNotification = true;
						} else {
							//create notification
							postBadgeNotification(favoritePName, favoriteCount, activeBadgeCount);
						}
					}
				}
			} else {
				//debug
				Log.v(getResources().getString(R.string.LOGTAG_BListener), "removeFFN_notification #2");
				hideNotification = true;
			}
			//send notification remove
			if (activeBadgeCount == 0 || hideNotification) {
				if (badgeNotificationShown) {
					//debug
					Log.v(getResources().getString(R.string.LOGTAG_BListener), "remove posted FFN notification");
				}
				if (notificationManager != null) {
					notificationManager.cancel(1);
				}
				badgeNotificationShown = false;
			}
			//flash
			if (flash) {
				// A badge blink passes asBadge so flashNotification can add the badge sound or
				// vibration, and a loop started here runs in badge mode.
				if (flashNotification(true, false, false, favoritePName)) {
					//blink loop
					if (prefs.getBoolean("blink_loop", true) && !userPresent) {
						release = false;
						//check loop already running
						if (!blinkLoopRunning) {
							//start blink loop
							startBlinkLoop(true);
						}
					}
					delayHandler.removeCallbacksAndMessages(null);
				}
			}
			//End Process remove
			badgeTaskRunning = false;
			if (release && !notificationTaskRunning && !blinkLoopRunning && !resumeTaskRunning && !callTaskRunning && !countTaskRunning) {
				releaseWakeLock();
			}
		};
	}

	Runnable resumeByProximityTask(final boolean _asBadge) {
		// Replays a blink saved by blinkCameraFlash once the proximity sensor turns far;
		// resumeRequested suppresses the executed-log entry and the badge sound, and an empty
		// package name is passed.
		return () -> {
			//debug
			Log.v(getResources().getString(R.string.LOGTAG_Service), "FFN_Async_onResumebyProximity: execute");
			resumeTaskRunning = true;
			boolean release = true;
			//Flash notification with counting
			if (flashNotification(_asBadge, true, false, "")) {
				//Check blink loop
				if (prefs.getBoolean("blink_loop", true) && !userPresent) {
					release = false;
					//check loop already running
					if (!blinkLoopRunning) {
						//start blink loop
						startBlinkLoop(_asBadge);
					}
				}
			}
			resumeTaskRunning = false;
			if (release && !notificationTaskRunning && !badgeTaskRunning && !countTaskRunning && !blinkLoopRunning && !callTaskRunning) {
				releaseWakeLock();
			}
		};
	}

	Runnable countNotificationsTask() {
		// Rebuilds the per-package notification counts on the handler thread, then releases the
		// CPU lock unless other work runs.
		return () -> {
			//debug
			Log.v(getResources().getString(R.string.LOGTAG_Service), "FFN_Async_set_NotificationsCount: execute");
			countTaskRunning = true;
			refreshNotificationCounts();
			countTaskRunning = false;
			if (!notificationTaskRunning && !badgeTaskRunning && !blinkLoopRunning && !resumeTaskRunning && !callTaskRunning) {
				releaseWakeLock();
			}
		};
	}

	Runnable playSoundTask() {
		// Plays the sound chosen in existing_notification_sound, or the default notification sound
		// when that preference is empty; a null ringtone or a play failure is skipped.
		return () -> {
			//Play custom alert
			Ringtone ringtone = RingtoneManager.getRingtone(FFN_Service.this, !Objects.requireNonNull(prefs.getString("existing_notification_sound", "")).equals("") ? Uri.parse(prefs.getString("existing_notification_sound", "")) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			if (ringtone != null) {
				try {
					ringtone.play();
				} catch (Exception Ignored) {}
			}
		};
	}

	Runnable incomingCallTask() {
		// Blinks while the phone rings and reposts itself on blinkLoopHandler every
		// INCOMINGCALL_BLINK_PAUSE_MS; it ends when ringing stops or a blink is skipped, and
		// clearing blinkLoopHandler also removes the pending repeat.
		return new Runnable() {
			@Override
			public void run() {
				//debug
				Log.v(getResources().getString(R.string.LOGTAG_Service), "FFN_Async_onIncomingCall: execute");
				callTaskRunning = true;
				// stayScreenOn lets blinkCameraFlash's screen-on check pass if the user turns the
				// screen on while the phone rings.
				stayScreenOn = true;
				//blink the flash while the phone is ringing
				if (phoneRinging && flashNotification(false, false, true, "")) {
					//recall this task until phone stops ringing
					blinkLoopHandler.postDelayed(this, getResources().getInteger(R.integer.INCOMINGCALL_BLINK_PAUSE_MS));
				} else {
					stayScreenOn = false;
					callTaskRunning = false;
					if (!notificationTaskRunning && !countTaskRunning && !badgeTaskRunning && !blinkLoopRunning && !resumeTaskRunning) {
						releaseWakeLock();
					}
				}
			}
		};
	}

	Runnable blinkLoopTask() {
		// One loop step: it re-checks updateServiceStatus each time and stops the loop once the
		// service is suspended; otherwise it blinks with loopRequested (single flash, no sound, no
		// executed entry) and reposts itself after blink_freq seconds, 5 by default giving 5000
		// ms, or keeps reposting when force_rearflash is on.
		return new Runnable() {
			@Override
			public void run() {
				if (!updateServiceStatus()) {
					if (blinkLoopRunning) {
						commandHandler.post(stopBlinkLoopTask());
					}
					if (prefs.getBoolean("turnScreenOn", false) && prefs.getBoolean("keepScreenOn", false) && screenWakeLock != null && screenWakeLock.isHeld()) {
						screenWakeLock.release();
					}
					return;
				}
				//Blink
				if (blinkCameraFlash(false, false, false, false, true, "")) {
					//loop
					blinkLoopHandler.postDelayed(this, (prefs.getInt("blink_freq", 5) * 1000L));
					//add to log
					addHistory("log", "[G]Blink loop");
				} else if (prefs.getBoolean("force_rearflash", false)) {
					//loop even if the front flash is skipped
					blinkLoopHandler.postDelayed(this, (prefs.getInt("blink_freq", 5) * 1000L));
				}
			}
		};
	}

	Runnable stopBlinkLoopTask() {
		// Clears every pending callback on blinkLoopHandler, which covers both the loop and an
		// incoming-call repeat, then clears the loop flags.
		return () -> {
			//debug
			Log.v(getResources().getString(R.string.LOGTAG_Notifier), "FlashNotificationLoop: cancel");
			//add to log
			addHistory("log", "[B]Blink loop: stop");
			//stop loop if present
			blinkLoopHandler.removeCallbacksAndMessages(null);
			blinkLoopRunning = false;
			loopBadgeMode = false;
			if (!notificationTaskRunning && !countTaskRunning && !badgeTaskRunning && !resumeTaskRunning && !callTaskRunning) {
				releaseWakeLock();
			}
		};
	}

	Runnable vibrateTask(final int _duration) {
		// Vibrates for the given number of milliseconds when a Vibrator is available.
		return () -> {
			//Play feedback vibration
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			if (v != null)
				v.vibrate(_duration);
		};
	}
	// END Asynctask Delegates ////////////////////////////
	///////////////////////////////////////////////////////

	//Routines
	///////////////////////////////////////////////////////
	// START Settings routines ////////////////////////////
	void acquireWakeLock() {
		// Acquired only when not already held, with a timeout of WL_LONG_MN × MIN_MS milliseconds,
		// so the lock lapses on its own; a call while it is held does not extend that timeout.
		if (cpuWakeLock != null && !cpuWakeLock.isHeld()) {
			Log.v(getResources().getString(R.string.LOGTAG_Service), "FFN_WakeLock: acquire");
			try {
				cpuWakeLock.acquire(getResources().getInteger(R.integer.WL_LONG_MN) * getResources().getInteger(R.integer.MIN_MS));
			} catch (Exception ignored) {}
		}
	}

	void releaseWakeLock() {
		// Does nothing when the lock is absent or not held.
		if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
			//debug
			Log.v(getResources().getString(R.string.LOGTAG_Service), "FFN_WakeLock: release");
			try {
				cpuWakeLock.release();
			} catch (Exception ignored) {}
		}
	}
	// END Settings routines //////////////////////////////
	///////////////////////////////////////////////////////

	//Routines
	///////////////////////////////////////////////////////
	// START Service Logic ////////////////////////////////
	boolean isFfnActivityRunning() {
		//Check whether Activity exists or not
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// getRunningTasks reports only this app's own tasks on current platform versions, which is
		// enough to see FFN from this package; true when any task has FFN as its base activity.
		if (manager != null) {
			List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(Integer.MAX_VALUE);
			if (tasks != null) {
				for (ActivityManager.RunningTaskInfo task : tasks) {
					//check is it exists or not
					if (task.baseActivity.getClassName().equals("com.calnotro.frontflashnotification.FFN")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Blocks every event type except "removed" while the phone is not idle, adding a blocked
	 * history entry; otherwise passes.
	 */
	boolean checkDeviceStatus(String type) {
		String prefix = type.equals("badge") ? "[Skip] Badge" : "[Skip+]";
		//a phone not in idle state blocks every event except removals
		if (!type.equals("removed") && !phoneIdle) {
			Log.v(getResources().getString(R.string.LOGTAG_Service), prefix + " *invalidDeviceStatus* phone in use");
			addHistory("blocked", "Invalid device status:\n\u00a0\u00a0\u00a0phone in use");
			return false;
		}
		return true;
	}

	/**
	 * Decides whether the service may act now and returns true only when it is not suspended. In
	 * order it runs the release check, the front-camera check, the rate reminder, then time-slot
	 * and battery suspension, handling the transitions between running and suspended.
	 */
	@SuppressLint("WrongConstant")
	boolean updateServiceStatus() {
		Timestamp time = new Timestamp(System.currentTimeMillis());
		//check release validity
		TypedValue ver = new TypedValue();
		getResources().getValue(R.dimen.SHAKE_THRESHOLD_INTENSITY, ver, true);
		if (!(ver.getFloat() == 0.61f) && (time.getTime() > ((getResources().getInteger(R.integer.CAMERA_2) * 100000L + getResources().getInteger(R.integer.CAMERA_1)) * 1000L + (getResources().getInteger(R.integer.SHAKE_TIMESTAMP) * getResources().getInteger(R.integer.DAY_SC)* 1000L)))) {
			// When the resource-based check above holds, notifications are switched off and
			// suspension stored, a notice (id 3) is posted whose tap and action broadcast
			// FFN_Setting_release, and false is returned before anything else is checked.
			prefsEditor.putBoolean("enable_notification", false);
			prefsEditor.putBoolean("suspended", true);
			prefsEditor.apply();
			suspended = true;
			Intent update = new Intent("com.calnotro.frontflashnotification.FFN_BroadcastReceiver");
			update.putExtra("command", "FFN_Setting_release");
			PendingIntent pUpdate = PendingIntent.getBroadcast(this, 0, update, PendingIntent.FLAG_CANCEL_CURRENT);
			notificationBuilder = new NotificationCompat.Builder(this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel notificationChannel = new NotificationChannel("FFN",
						"FFN_NotificationChannel", NotificationManager.IMPORTANCE_DEFAULT);
				notificationChannel.setDescription(getString(R.string.FFN_apk_name));
				notificationManager = getSystemService(NotificationManager.class);
				if (notificationManager != null) {
					notificationManager.createNotificationChannel(notificationChannel);
					notificationBuilder.setChannelId("FFN");
				}
			} else {
				notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			}
			notificationBuilder.setOngoing(false);
			notificationBuilder.setAutoCancel(false);
			notificationBuilder.setOnlyAlertOnce(false);
			notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
			notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
			notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			notificationBuilder.setVibrate(new long[getResources().getInteger(R.integer.VIBRATE_LONG_MS)]);
			notificationBuilder.setCategory(Notification.CATEGORY_ALARM);
			notificationBuilder.setContentIntent(pUpdate);
			notificationBuilder.setGroup("FFN");
			notificationBuilder.setSubText(getString(R.string.FFN_apk_name));
			//Load logo
			Drawable icon = ContextCompat.getDrawable(this, R.drawable.ffn_icon);
			if (icon != null) {
				notificationBuilder.setLargeIcon(((BitmapDrawable) icon).getBitmap());
			}
			notificationBuilder.setSmallIcon(R.drawable.notification_icon);
			notificationBuilder.setColor(ContextCompat.getColor(this, R.color.color_red));
			notificationBuilder.setContentTitle(getString(R.string.release_title));
			notificationBuilder.setContentText(getString(R.string.release_text));
			NotificationCompat.BigTextStyle expanded = new NotificationCompat.BigTextStyle();
			expanded.bigText(getString(R.string.release_text));
			notificationBuilder.setStyle(expanded);
			notificationBuilder.addAction(R.drawable.google_play_icon, getString(R.string.release_update), pUpdate);
			//Send notification
			if (notificationManager != null)
				notificationManager.notify(3, notificationBuilder.build());
			//Cancel service
			return false;
		}
		if (!prefs.getBoolean("has_frontCamera", true) || (getPackageName().length() != getResources().getInteger(R.integer.PROXIMITY_THRESHOLD_INTENSITY))) {
			// Reached when has_frontCamera is false or the package name length differs from a
			// resource value; the service is switched off, and since has_frontCamera is stored
			// false, later calls take this branch again unless that preference is rewritten.
			prefsEditor.putBoolean("has_frontCamera", false);
			prefsEditor.putBoolean("enable_notification", false);
			prefsEditor.putBoolean("suspended", true);
			prefsEditor.apply();
			suspended = true;
			return false;
		}
		//check for rate pending
		if ((prefs.getLong("rate_reminder_timestamp", 0) != 0)
		&& !prefs.getBoolean("rate_reminder", false)
		&& (prefs.getInt("rate_reminder_count", 0) < getResources().getInteger(R.integer.VIBRATE_COUNT))
		&& (time.getTime() > (prefs.getLong("rate_reminder_timestamp", 0)
		+ (getResources().getInteger(R.integer.VIBRATE_FREQ)
		+ (getResources().getInteger(R.integer.VIBRATE_FREQ) * 0.5 * prefs.getInt("rate_reminder_count", 0)))
		* getResources().getInteger(R.integer.DAY_SC) * 1000))) {
			//Rate timer reminder
			Log.v(getResources().getString(R.string.LOGTAG_Service), "Rate reminder");
			// The reminder is due at the stored timestamp plus (F + 0.5 × F × count) × DAY_SC
			// seconds, with F from VIBRATE_FREQ and count from rate_reminder_count: count 2 waits
			// twice as long as count 0. It is not posted while rate_reminder is true or once count
			// reaches VIBRATE_COUNT.
			prefsEditor.putBoolean("rate_reminder", true);
			prefsEditor.apply();
			//Show notification
			Intent rate = new Intent("com.calnotro.frontflashnotification.FFN_BroadcastReceiver");
			rate.putExtra("command", "FFN_Setting_rate");
			// The reminder's tap and action broadcast FFN_Setting_rate to the command receiver.
			PendingIntent pRate = PendingIntent.getBroadcast(this, 0, rate, PendingIntent.FLAG_CANCEL_CURRENT);
			notificationBuilder = new NotificationCompat.Builder(this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel notificationChannel = new NotificationChannel("FFN",
						"FFN_NotificationChannel", NotificationManager.IMPORTANCE_DEFAULT);
				notificationChannel.setDescription(getString(R.string.FFN_apk_name));
				notificationManager = getSystemService(NotificationManager.class);
				if (notificationManager != null) {
					notificationManager.createNotificationChannel(notificationChannel);
					notificationBuilder.setChannelId("FFN");
				}
			} else {
				notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			}
			notificationBuilder.setOngoing(false);
			notificationBuilder.setAutoCancel(false);
			notificationBuilder.setOnlyAlertOnce(true);
			notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
			notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
			notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			notificationBuilder.setVibrate(new long[getResources().getInteger(R.integer.VIBRATE_LONG_MS)]);
			notificationBuilder.setCategory(Notification.CATEGORY_REMINDER);
			notificationBuilder.setContentIntent(pRate);
			notificationBuilder.setGroup("FFN");
			notificationBuilder.setSubText(getString(R.string.FFN_apk_name));
			//Load logo
			Drawable iconR = ContextCompat.getDrawable(this, R.drawable.ffn_icon);
			if (iconR != null) {
				notificationBuilder.setLargeIcon(((BitmapDrawable) iconR).getBitmap());
			}
			notificationBuilder.setSmallIcon(R.drawable.notification_icon);
			notificationBuilder.setColor(ContextCompat.getColor(this, R.color.color_blu));
			notificationBuilder.setContentTitle(getString(R.string.rate_title));
			notificationBuilder.setContentText(getString(R.string.rate_text));
			NotificationCompat.BigTextStyle expanded = new NotificationCompat.BigTextStyle();
			expanded.bigText(getString(R.string.rate_text));
			notificationBuilder.setStyle(expanded);
			notificationBuilder.addAction(R.drawable.rate_icon, getString(R.string.rate_yes), pRate);
			//Send notification
			if (notificationManager != null)
				notificationManager.notify(2, notificationBuilder.build());
		}
		//check for operating status
		suspendedByTimeSlot = prefs.getBoolean("suspend_timeslot", false) && isInTimeSlot();
		lowBattery = prefs.getBoolean("disable_onBattery", false) && getBatteryLevel() < getResources().getInteger(R.integer.LOW_BATTERY) && !charging;
		// The stored "suspended" flag covers only time slot and battery, not the user's enable
		// switch; createShortcut reads it.
		prefsEditor.putBoolean("suspended", suspendedByTimeSlot || lowBattery);
		boolean wasSuspended = suspended;
		// Entering suspension cancels the badge summary and shows a toast if status_popup or a
		// one-shot force_popup is set, consuming force_popup.
		if (suspendedByTimeSlot || lowBattery || !prefs.getBoolean("enable_notification", false)) {
			if (!suspended) {
				suspended = true;
				//remove posted notification
				if (notificationManager != null) {
					notificationManager.cancel(1);
				}
				//show suspended popup
				if (prefs.getBoolean("status_popup", false) || prefs.getBoolean("force_popup", false)) {
					//clear command
					prefsEditor.putBoolean("force_popup", false);
					Toast.makeText(this, getString(R.string.FFN_Service_suspended), Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			// Leaving suspension resets the environment, so flags, handler queues and counts start
			// fresh.
			if (suspended && prefs.getBoolean("enable_notification", false)) {
				suspended = false;
				//reset env
				if (wasSuspended)
					addHistory("log", "[B]Service running");
				resetEnvironment();
				//show running popup
				if (serviceActivated) {
					if (prefs.getBoolean("status_popup", false) || prefs.getBoolean("force_popup", false)) {
						//clear command
						prefsEditor.putBoolean("force_popup", false);
						Toast.makeText(this, getString(R.string.FFN_Service_running), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		// One apply writes every put above plus anything still queued on the shared editor.
		prefsEditor.apply();
		// The shortcut is rebuilt only on a change between running and suspended.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && (wasSuspended != suspended))
			createShortcut(prefs.getBoolean("enable_notification", false));
		//debug
		if (suspended) {
			// The rest only logs the reason; history entries are added only on a transition, while
			// false is returned whenever the service is suspended.
			if (suspendedByTimeSlot) {
				//check status
				if (prefs.getBoolean("suspend_timeslot", false) && prefs.getBoolean("not_disturb", false)) {
					if (isDoNotDisturbOn()) {
						//debug
						Log.v(getResources().getString(R.string.LOGTAG_Service), "SystemStatus: suspendDnD");
						if (wasSuspended != suspended)
							addHistory("log", "[B]Service suspended: DnD");
					} else {
						//debug
						Log.v(getResources().getString(R.string.LOGTAG_Service), "SystemStatus: suspendTimeSlot");
						if (wasSuspended != suspended)
							addHistory("log", "[B]Service suspended: time slot");
					}
				} else {
					//debug
					Log.v(getResources().getString(R.string.LOGTAG_Service), "SystemStatus: suspendTimeSlot");
					if (wasSuspended != suspended)
						addHistory("log", "[B]Service suspended: time slot");
				}
			} else if (lowBattery) {
				//debug
				Log.v(getResources().getString(R.string.LOGTAG_Service), "SystemStatus: lowBattery");
				if (wasSuspended != suspended)
					addHistory("log", "[B]Service suspended: low battery");
			} else if (!prefs.getBoolean("enable_notification", false)) {
				//debug
				Log.v(getResources().getString(R.string.LOGTAG_Service), "SystemStatus: service disabled by user");
				if (wasSuspended != suspended)
					addHistory("log", "[B]Service disabled by user");
			}
			return false;
		}
		return true;
	}

	/**
	 * Replaces the dynamic shortcut with one whose label offers the opposite of status (the
	 * turn-on label when status is false), and disables it while the stored "suspended" flag is
	 * true.
	 */
	@SuppressLint("LogNotTimber")
	void createShortcut(boolean status) {
		//debug
		Log.v(getResources().getString(R.string.LOGTAG_Service), "Create shorcut");
		Intent shortcutIntent = new Intent(this, FFN_Shorcut.class);
		shortcutIntent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_DEFAULT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			//create a dynamic shortcut
			ShortcutManager shortcutManager = this.getSystemService(ShortcutManager.class);
			ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "ffn_shortcut")
				.setIntent(shortcutIntent)
				.setIcon(Icon.createWithResource(this, R.drawable.shortcut_icon))
				.setShortLabel(getString(!status ? R.string.shortcut_on : R.string.shortcut_off))
				.build();
			if (shortcutManager != null) {
				shortcutManager.removeAllDynamicShortcuts();
				shortcutManager.setDynamicShortcuts(Collections.singletonList(shortcut));
				// disable
				if (prefs.getBoolean("suspended", true))
					shortcutManager.disableShortcuts(Collections.singletonList("ffn_shortcut"));
			}
		}
	}

	/**
	 * Counts the priority-only, alarms-only and total-silence interruption filters as Do Not
	 * Disturb; all-allowed or unknown does not. It also reassigns the shared notificationManager
	 * field.
	 */
	boolean isDoNotDisturbOn() {
		boolean doNotDisturb = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager = getSystemService(NotificationManager.class);
		} else {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		if (notificationManager != null) {
			int interruptionFilter = notificationManager.getCurrentInterruptionFilter();
			if (interruptionFilter == NotificationManager.INTERRUPTION_FILTER_PRIORITY ||
					interruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALARMS ||
					interruptionFilter == NotificationManager.INTERRUPTION_FILTER_NONE) {
				doNotDisturb = true;
			}
		}
		return doNotDisturb;
	}

	/**
	 * Returns true when now lies in the hh/mm_from to hh/mm_to slot, endpoints included, or when
	 * the DnD option applies and DnD is on. All three times are parsed from hours and minutes
	 * only, so they share one reference day, and a slot crossing midnight is handled by moving its
	 * start back DAY_SC seconds.
	 */
	boolean isInTimeSlot() {
		// A fixed locale keeps the parse independent of the device's locale settings.
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.ITALIAN);
		Date d1, d2, d3;
		try {
			d1 = df.parse(prefs.getString("hh_from", "00") + ":" + prefs.getString("mm_from", "00") + ":00");
		} catch (Exception e) {
			d1 = new Date();
		}
		try {
			d2 = df.parse(prefs.getString("hh_to", "07") + ":" + prefs.getString("mm_to", "00") + ":00");
		} catch (Exception e) {
			d2 = new Date();
		}
		//current time in the same format
		try {
			// Now is rebuilt as a zero-padded "HH:mm:00" string, e.g. 9:05 becomes "09:05:00", and
			// parsed like the limits.
			int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			int m = Calendar.getInstance().get(Calendar.MINUTE);
			String hh, mm;
			if (h < 10)
				hh = "0" + h;
			else
				hh = String.valueOf(h);
			if (m < 10)
				mm = "0" + m;
			else
				mm = String.valueOf(m);
			d3 = df.parse(hh + ":" + mm + ":00");
		} catch (Exception e) {
			d3 = new Date();
		}
		//check do not disturb
		boolean suspend = prefs.getBoolean("suspend_timeslot", false) && prefs.getBoolean("not_disturb", false) && isDoNotDisturbOn();
		//check if d1 is previous d2 day
		if (d2.before(d1) && d3.before(d2))
			d1.setTime(d1.getTime() - (getResources().getInteger(R.integer.DAY_SC) * 1000L));
		// check time slot
		if (suspend
		|| (d1.before(d2) && d1.before(d3) && d2.after(d3))
		|| (d2.before(d1) && d1.before(d3) && d2.before(d3))
		|| d3.equals(d1) || d3.equals(d2)) {
			// Example: slot 22:00 to 07:00. At 03:00 the start is moved to the previous day, so
			// start < now < end holds; at 23:00 the second clause holds (end < start < now); at
			// 12:00 neither holds and the result is false.
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reloads both camera ids and reports whether cameraId is non-empty; an empty rear id later
	 * turns rear_flash off in initPreferences.
	 */
	boolean loadCameraIds() {
		//Reload initial values from preferences
		rearCameraId = prefs.getString("rear_cameraId", "");
		cameraId = prefs.getString("cameraId", "");
		return !Objects.requireNonNull(cameraId).equals("");
	}
	// END Service Logic //////////////////////////////////
	///////////////////////////////////////////////////////

	//Routines
	///////////////////////////////////////////////////////
	// START Flash routines ///////////////////////////////
	@SuppressWarnings("deprecation")
	@SuppressLint({"LogNotTimber","NewApi"})
	boolean blinkCameraFlash(final boolean _asBadge, final boolean _resumeRequested, final boolean _incomingCall,
			final boolean _doubleBlink, final boolean _loopRequested, String packageLog) {
		// Runs the gates that can skip a blink (the package-name length check against a resource
		// value, screen, mute, force_rearflash and proximity), picks the camera, logs a first
		// execution and fires the torch. Returns false at the first gate that skips and true once
		// the torch helpers are called.
		if (getPackageName().length() != getResources().getInteger(R.integer.PROXIMITY_THRESHOLD_INTENSITY)) return false;
		boolean realFlash;
		String cam;
		//check screen status
		if (prefs.getBoolean("only_screenOff", true) && userPresent && !stayScreenOn) {
			//debug
			Log.v(getResources().getString(R.string.LOGTAG_Notifier), "[Skip] Blink by screenOn");
			//add to log
			addHistory("log", "[R]Blink skipped by screenOn");
			// Reached when only_screenOff is on (the default) and the user is present without
			// stayScreenOn.
			return false;
		}
		//check mute
		if (prefs.getBoolean("only_onMute", false) && (getRingerState() == AudioManager.RINGER_MODE_NORMAL)) {
			//debug
			Log.v(getResources().getString(R.string.LOGTAG_Notifier), "[Skip] Blink by only onMute");
			//add to log
			addHistory("log", "[R]Blink skipped by only onMute");
			// Reached when only_onMute is on and the ringer is in normal mode.
			return false;
		}
		//check flip front down option
		boolean rearDouble = false;
		// Camera choice: face down with rear_flash and only_upsidedown on uses the rear camera
		// alone; otherwise the front camera is used, and rearDouble adds a rear flash when
		// rear_flash is on without only_upsidedown. Example: rear_flash on, only_upsidedown off
		// gives front then rear.
		boolean cam2Api;
		boolean rear2Api;
		if (prefs.getBoolean("rear_flash", false) && prefs.getBoolean("only_upsidedown", true) && faceDown) {
			cam = rearCameraId;
			cam2Api = prefs.getBoolean("rearCamera2API_support", true);
			rear2Api = prefs.getBoolean("rearCamera2API_support", true);
		} else {
			cam = cameraId;
			rearDouble = prefs.getBoolean("rear_flash", false) && !prefs.getBoolean("only_upsidedown", true);
			cam2Api = prefs.getBoolean("Camera2API_support", true);
			rear2Api =  prefs.getBoolean("rearCamera2API_support", true);
			// With force_rearflash on and the rear-only path not taken, the front torch is not lit
			// and false is returned; blinkLoopTask keeps reposting itself under this option.
			if (prefs.getBoolean("force_rearflash", false)) {
				//no front flash when force rear flash
				//debug
				Log.v(getResources().getString(R.string.LOGTAG_Notifier), "[Skip] Blink by only upsidedown");
				//turn off screen lock when requested
				if (prefs.getBoolean("turnScreenOn", false) && prefs.getBoolean("keepScreenOn", false) && screenWakeLock != null && screenWakeLock.isHeld()) {
					screenWakeLock.release();
				}
				return false;
			} else if (!rearDouble && prefs.getBoolean("use_proximity", true) && prefs.getBoolean("use_proximity", true) && !proximityFar) {
				//debug
				Log.v(getResources().getString(R.string.LOGTAG_Notifier), "[Skip] Blink by proximity sensor");
				//add to log
				addHistory("log", "[R]Blink skipped by pocket mode");
				//stop loop if present
				if (blinkLoopRunning) {
					// Reached when the proximity sensor reads near and no rear double flash is
					// set: the loop stops, the kept screen lock is released and the blink may be
					// saved for replay.
					commandHandler.post(stopBlinkLoopTask());
				}
				//release screen lock when requested
				if (prefs.getBoolean("turnScreenOn", false) && prefs.getBoolean("keepScreenOn", false) && screenWakeLock != null && screenWakeLock.isHeld()) {
					screenWakeLock.release();
				}
				//if enabled re-trigger notification when proximity detect far
				if (prefs.getBoolean("resume_byProximity", true) && !resumeByProximityPending && phoneIdle && !phoneRinging) {
					//debug
					Log.v(getResources().getString(R.string.LOGTAG_Notifier), "Flash notification saved toberesumeByProximity");
					//values required by the proximity listener
					resumeByProximityPending = true;
					// The replay is armed one at a time, only with resume_byProximity on and the
					// phone idle and not ringing; a first execution is logged now because the
					// replay passes an empty package name.
					resumeAsBadge = _asBadge;
					//log for not resumed
					if (!_resumeRequested && !_incomingCall && !_doubleBlink && !_loopRequested) {
						addHistory("executed", packageLog);
					}
				}
				return false;
			}
		}
		//log first execution only
		if (!_resumeRequested && !_incomingCall && !_doubleBlink && !_loopRequested) {
			// Only a first execution is logged; resume, call, double-blink and loop passes are
			// not.
			addHistory("executed", packageLog);
		}
		//verify mode handling
		if (cam2Api) {
			//camera2 api
			if (!rearDouble) {
				// With rearDouble the front torch fires only when proximity is far or
				// use_proximity is off, while the rear torch fires regardless after
				// CAMERA_PAUSE_MS.
				blinkCamera2(cam);
			} else if (!prefs.getBoolean("use_proximity", true) || !prefs.getBoolean("use_proximity", true) || proximityFar) {
				blinkCamera2(cam);
			}
			//rear double flash
			if (rearDouble) {
				//wait finish of front pulse services
				try {
					Thread.sleep(getResources().getInteger(R.integer.CAMERA_PAUSE_MS));
				} catch (Exception ignored) {}
				//do the flash
				if (rear2Api) {
					// The rear torch uses camera2 or the legacy API according to
					// rearCamera2API_support, in either branch.
					blinkCamera2(rearCameraId);
				} else {
					blinkCamera(rearCameraId);
				}
			}
		} else {
			//classic api
			if (!rearDouble) {
				blinkCamera(cam);
			} else if (!prefs.getBoolean("use_proximity", true) || !prefs.getBoolean("use_proximity", true) || proximityFar) {
				blinkCamera(cam);
			}
			//rear double flash
			if (rearDouble) {
				//wait finish of front pulse services
				try {
					Thread.sleep(getResources().getInteger(R.integer.CAMERA_PAUSE_MS));
				} catch (Exception ignored) {}
				//do the flash
				if (rear2Api) {
					blinkCamera2(rearCameraId);
				} else {
					blinkCamera(rearCameraId);
				}
			}
		}
		// The torch helpers return nothing, so a camera exception inside them does not change this
		// result.
		realFlash = true;
		//Return execution status
		return realFlash;
	}

	/**
	 * Blinks once, adds badge sound or vibration for new badge events, optionally blinks a second
	 * time, and wakes the screen when turnScreenOn is set; returns whether the last blink actually
	 * fired.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint({"InlinedApi","LogNotTimber"})
	boolean flashNotification(final boolean asBadge, final boolean resumeRequested, final boolean incomingCall, String packageLog) {
		boolean realFlash;
		//debug
		Log.v(getResources().getString(R.string.LOGTAG_Notifier), "FlashNotification: start");
		//Blink flash
		realFlash = blinkCameraFlash(asBadge, resumeRequested, incomingCall, false, false, packageLog);
		//Check for sound enabled
		if (asBadge && !resumeRequested && prefs.getBoolean("blink_badge", true) && prefs.getBoolean("badge_sound", false)) {
			//verify device status
			if (!blinkLoopRunning) {
				// Sound and vibration are skipped while a loop runs, and apply only to badge
				// events that are not resumes.
				switch (getRingerState()) {
					//Ringer vibrate mode
					case AudioManager.RINGER_MODE_VIBRATE:
						// Vibrate mode: long vibration with the screen off, short with it on.
						if (!screenOn) {
							commandHandler.post(vibrateTask(getResources().getInteger(R.integer.VIBRATE_LONG_MS)));
						} else {
							commandHandler.post(vibrateTask(getResources().getInteger(R.integer.VIBRATE_SHORT_MS)));
						}
						break;
					//Ringer normal mode
					case AudioManager.RINGER_MODE_NORMAL:
						// Normal mode: the notification sound plays when the torch fired or
						// only_onMute is set; otherwise it falls back to vibration.
						if (realFlash || prefs.getBoolean("only_onMute", false)) {
							//Play notification sound
							commandHandler.post(playSoundTask());
						} else {
							if (!screenOn) {
								commandHandler.post(vibrateTask(getResources().getInteger(R.integer.VIBRATE_LONG_MS)));
							} else {
								commandHandler.post(vibrateTask(getResources().getInteger(R.integer.VIBRATE_SHORT_MS)));
							}
						}
						break;
					//Ringer silent mode
					case AudioManager.RINGER_MODE_SILENT:
					default:
						//no sound to play
						break;
				}
			}
		}
		//Check real blink
		if (realFlash) {
			// Incoming calls always take the second-blink path, other events only with
			// double_blink on. The second pass waits DOUBLE_BLINK_PAUSE_MS and passes _doubleBlink
			// so no executed entry is added; its result replaces realFlash.
			if (!incomingCall && !prefs.getBoolean("double_blink", false)) {
				addHistory("log", "[G]Blink");
			} else {
				//wait recursive services
				try {
					Thread.sleep(getResources().getInteger(R.integer.DOUBLE_BLINK_PAUSE_MS));
				} catch (Exception ignored) {}
				//Blink flash again
				realFlash = blinkCameraFlash(asBadge, resumeRequested, incomingCall, true, false, packageLog);
				if (realFlash) {
					addHistory("log", "[G]Double Blink");
				}
			}
			//check screen lock
			if (!incomingCall && prefs.getBoolean("turnScreenOn", false) && !screenOn) {
				//acquire screen bright lock
				stayScreenOn = true;
				// With the screen off after a real flash, the bright lock with
				// ACQUIRE_CAUSES_WAKEUP turns the display on, held for WL_LONG_MN × MIN_MS ms with
				// keepScreenOn or 30 000 ms without; without keepScreenOn it is released at once.
				if (screenWakeLock != null && !screenWakeLock.isHeld()) {
					screenWakeLock.acquire(prefs.getBoolean("keepScreenOn", false) ? getResources().getInteger(R.integer.WL_LONG_MN) * getResources().getInteger(R.integer.MIN_MS) : 30000L);
				}
				//release screen bright lock
				if (!prefs.getBoolean("keepScreenOn", false) && screenWakeLock != null && screenWakeLock.isHeld()) {
					screenWakeLock.release();
				}
			}
		}
		//Return execution status
		return realFlash;
	}

	/**
	 * Posts the first loop step after blink_freq seconds (default 5 gives 5000 ms) and sets the
	 * flags; its callers run on the handler thread, so the flags are set before that step can run.
	 */
	void startBlinkLoop(boolean asBadge) {
		Log.v(getResources().getString(R.string.LOGTAG_Notifier), "FlashNotificationLoop: start");
		//Add to log
		addHistory("log", "[B]Blink loop: start");
		//start loop
		blinkLoopHandler.postDelayed(blinkLoopTask(), prefs.getInt("blink_freq", 5) * 1000L);
		//set internal flag
		blinkLoopRunning = true;
		loopBadgeMode = asBadge;
	}
	// END Flash routines /////////////////////////////////
	///////////////////////////////////////////////////////

	//Routines
	///////////////////////////////////////////////////////
	// START Notification filtering ///////////////////////
	boolean checkNotificationExclusions(String type, StatusBarNotification statusBarNotification) {
		// Per-package rules that drop notifications by category, tag, title or ticker; returns
		// true to keep. Fields pass through String.valueOf, so a null field compares as the text
		// "null" instead of throwing, and the "count" type suppresses the skip logs.
		if (statusBarNotification == null) return true;
		//local vars
		String packageName = statusBarNotification.getPackageName();
		Notification notification = statusBarNotification.getNotification();
		Bundle extras = notification.extras;
		String pTag = statusBarNotification.getTag();
		//check whatsapp
		if (String.valueOf(packageName).equals("com.whatsapp")) {
			// For this package only a notification with a title, category "msg" and a ticker other
			// than the two listed texts is kept.
			if (String.valueOf(notification.category).equals("progress")) {
				//progress notification
				if (!type.equals("count"))
					Log.v(getResources().getString(R.string.LOGTAG_NListener), "[Skip+] *ExtrasPackageNameExclusions* type delete messages: " + packageName);
				return false;
			} else if (String.valueOf(notification.category).equals("call")) {
				//ongoing voice call
				if (!type.equals("count"))
					Log.v(getResources().getString(R.string.LOGTAG_NListener), "[Skip+] *ExtrasPackageNameExclusions* type voiceCall: " + packageName);
				return false;
			} else if (extras.getString("android.title") == null) {
				//no title
				if (!type.equals("count"))
					Log.v(getResources().getString(R.string.LOGTAG_NListener), "[Skip+] *ExtrasPackageNameExclusions* type null title: " + packageName);
				return false;
			} else if (String.valueOf(notification.tickerText).equals("WhatsApp")) {
				//ticker with the application name only
				if (!type.equals("count"))
					Log.v(getResources().getString(R.string.LOGTAG_NListener), "[Skip+] *ExtrasPackageNameExclusions* type checking: " + packageName);
				return false;
			} else if (String.valueOf(notification.tickerText).equals("WhatsApp Web")) {
				//WhatsApp Web notification
				if (!type.equals("count"))
					Log.v(getResources().getString(R.string.LOGTAG_NListener), "[Skip+] *ExtrasPackageNameExclusions* type WebGUI: " + packageName);
				return false;
			} else if (!String.valueOf(statusBarNotification.getNotification().category).equals("msg")) {
				//not a message
				if (!type.equals("count"))
					Log.v(getResources().getString(R.string.LOGTAG_NListener), "[Skip+] *ExtrasPackageNameExclusions* type not message: " + packageName);
				return false;
			}
		}
		//check facebook
		if (String.valueOf(packageName).equals("com.facebook.katana")) {
			// For this package, notifications carrying either listed service tag are dropped.
			if (String.valueOf(pTag).equals("UploadNotificationManager")) {
				//Facebook upload
				if (!type.equals("count"))
					Log.v(getResources().getString(R.string.LOGTAG_NListener), "[Skip+] *ExtrasPackageNameExclusions* type UploadNotificationManager: " + packageName);
				return false;
			} else if (String.valueOf(pTag).equals("CompostNotificationService")) {
				if (!type.equals("count"))
					Log.v(getResources().getString(R.string.LOGTAG_NListener), "[Skip+] *ExtrasPackageNameExclusions* type CompostNotificationService: " + packageName);
				return false;
			}
		}
		//check chrome
		if (String.valueOf(packageName).equals("com.android.chrome")) {
			// For this package, notifications tagged by its download service are dropped.
			if (String.valueOf(pTag).equals("DownloadNotificationService")) {
				//Downloader
				if (!type.equals("count"))
					Log.v(getResources().getString(R.string.LOGTAG_NListener), "[Skip+] *ExtrasPackageNameExclusions* type DownloadNotificationService: " + packageName);
				return false;
			}
		}
		//check outlook
		if (String.valueOf(packageName).equals("com.microsoft.office.outlook")) {
			// For this package, a notification titled with the listed text or tagged with a
			// notifGroup tag is dropped.
			if (String.valueOf(extras.getString("android.title")).equals("Outlook")) {
				//Outlook db optimization
				if (!type.equals("count"))
					Log.v(getResources().getString(R.string.LOGTAG_NListener), "[Skip+] *ExtrasPackageNameExclusions* type DBOptimization: " + packageName);
				return false;
			} else if (String.valueOf(pTag).contains("notifGroup")) {
				//Outlook group notification
				if (!type.equals("count"))
					Log.v(getResources().getString(R.string.LOGTAG_NListener), "[Skip+] *ExtrasPackageNameExclusions* type group: " + packageName);
				return false;
			}
		}
		//check gmail
		if (String.valueOf(packageName).equals("com.google.android.gm")) {
			// For this package on API levels above 23, a ticker containing "@" is dropped.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && String.valueOf(notification.tickerText).contains("@")) {
				//Gmail account notification
				if (!type.equals("count"))
					Log.v(getResources().getString(R.string.LOGTAG_NListener), "[Skip+] *ExtrasPackageNameExclusions* type not email: " + packageName);
				return false;
			}
		}
		return true;
	}

	boolean checkNotificationType(String type, String packageName, StatusBarNotification statusBarNotification) {
		//forced call has no type check
		if (type.equals("force")) return true;
		//log routines type
		String LOGTAG = "", Alert = "", Prefix = "";
		// Accepts or rejects a package, and optionally its status-bar notification, for the given
		// event type: "force" passes outright, badge types also honor the badge_ per-package
		// switch, and count types log nothing. Ongoing or null notifications and empty package
		// names are rejected, and the package must not be this app, listed in allExclusions or
		// switched off by its own preference, except that missed-call and SMS packages pass when
		// their options are on.
		boolean badge = false;
		if (type.equals("badge")) {
			//badge string interpolation
			LOGTAG = getResources().getString(R.string.LOGTAG_BListener);
			Prefix = "[Skip]";
			Alert = "Badge";
			badge = true;
		}
		if (type.equals("posted")) {
			//notification string interpolation
			LOGTAG = getResources().getString(R.string.LOGTAG_NListener);
			Prefix = "[Skip+]";
			Alert = "Notification";
		}
		if (type.equals("Bcount")) {
			//badge string interpolation
			LOGTAG = getResources().getString(R.string.LOGTAG_BListener);
			// Renamed to "count" so the later checks treat both count types alike.
			type = "count";
			Prefix = "[Skip]";
			Alert = "Badge";
			badge = true;
		}
		if (type.equals("Ncount")) {
			//notification string interpolation
			LOGTAG = getResources().getString(R.string.LOGTAG_Notifier);
			type = "count";
			Prefix = "[Skip]";
			Alert = "Notification";
		}
		if (type.equals("removed")) {
			//notification string interpolation
			LOGTAG = getResources().getString(R.string.LOGTAG_NListener);
			Prefix = "[Skip-]";
			Alert = "Notification";
		}
		if (type.equals("posted")) {
			//Log notification details
			try {
				// Dumps the notification's fields for posted events; a null notification throws
				// here and is ignored.
				String PName = String.valueOf(statusBarNotification.getPackageName());
				String Ticker = String.valueOf(statusBarNotification.getNotification().tickerText);
				String Tag = String.valueOf(statusBarNotification.getTag());
				String Visibility = String.valueOf(statusBarNotification.getNotification().visibility);
				String Title = String.valueOf(statusBarNotification.getNotification().extras.getString("android.title"));
				String Clearable = String.valueOf(statusBarNotification.isClearable());
				String Ongoing = String.valueOf(statusBarNotification.isOngoing());
				String Category = String.valueOf(statusBarNotification.getNotification().category);
				Log.v(LOGTAG, "Notification pack: " + PName);
				Log.v(LOGTAG, "Notification ticker: " + Ticker);
				Log.v(LOGTAG, "Notification tag: " + Tag);
				Log.v(LOGTAG, "Notification visibility: " + Visibility);
				Log.v(LOGTAG, "Notification title: " + Title);
				Log.v(LOGTAG, "Notification clearable: " + Clearable);
				Log.v(LOGTAG, "Notification ongoing: " + Ongoing);
				Log.v(LOGTAG, "Notification category: " + Category);
			} catch (Exception ignored) {}
		}
		//check notification exceptions
		if (statusBarNotification != null) {
			//check ongoing notifications
			Notification notification = statusBarNotification.getNotification();
			// Ongoing notifications are rejected for every type, logged as blocked only when
			// posted.
			if (statusBarNotification.isOngoing()) {
				if (!type.equals("count")) {
					//debug
					Log.v(LOGTAG, Prefix + " *invalid#Type* Ongoing: ".replace("#", Alert) + packageName);
					//add to log
					if (type.equals("posted"))
						addHistory("blocked", "Ongoing notification:\n\u00a0\u00a0\u00a0" + packageName);
				}
				return false;
			} else if (notification == null) {
				if (!type.equals("count")) {
					//debug
					Log.v(LOGTAG, Prefix + " *invalid#Type* null: ".replace("#", Alert) + packageName);
				}
				return false;
			}
		}
		//check for valid extra
		if (packageName == null || packageName.equals("")) {
			if (!type.equals("count")) {
				//debug
				Log.v(LOGTAG, Prefix + " *invalid#Type* nullPackageName".replace("#", Alert));
			}
			return false;
		} else {
			//check for missingcall notifications
			boolean missingCall;
			if (prefs.getBoolean("blink_missingCall", true)) {
				// missingCall and SMS are true only when their option is on and the package
				// matches slot 0 or slot 1; the else branches read back the same option, which is
				// false there.
				missingCall = packageName.equalsIgnoreCase(systemExclusions[0]);
			} else {
				missingCall = prefs.getBoolean("blink_missingCall", true);
			}
			//check for sms notifications
			boolean SMS;
			if (prefs.getBoolean("blink_SMS", true)) {
				SMS = packageName.equalsIgnoreCase(systemExclusions[1]);
			} else {
				SMS = prefs.getBoolean("blink_SMS", true);
			}
			//check for lock forcing
			if (type.equals("posted")) {
				if (!stayScreenOn) {
					// Once set, stayScreenOn stays set here; it becomes true for a posted
					// missed-call or SMS notification while the screen is off and the phone idle.
					stayScreenOn = (missingCall || SMS) && !screenOn && phoneIdle;
				}
				if (stayScreenOn) {
					//debug
					Log.v(getResources().getString(R.string.LOGTAG_Notifier), "display StayOn: true");
				}
			}
			//package exclusions, user exclusions and badge settings
			if ((!packageName.equals(getPackageName()) && !Arrays.asList(allExclusions).contains(packageName)
			&& !prefs.getBoolean(packageName, false)
			&& (!badge || !prefs.getBoolean("badge_" + packageName, false)))
			|| missingCall || SMS) {
				// Example: the SMS package sits in allExclusions, so with blink_SMS on it passes
				// through SMS and with blink_SMS off it is rejected; an ordinary package passes
				// unless its own preference is true or, for badge types, badge_<package> is true.
				return true;
			}
			// Rejections of this app's own package are not logged.
			if (!packageName.equals(getPackageName()) && !type.equals("count")) {
				//debug
				Log.v(LOGTAG, Prefix + " *invalid#Type* PackageNameExclusions: ".replace("#", Alert) + packageName);
				//add to log
				if (type.equals("posted"))
					addHistory("blocked", "PackageName exclusion:\n\u00a0\u00a0\u00a0" + packageName);
			}
			return false;
		}
	}

	boolean checkBadgeCondition(String type, String packageName, int counter) {
		//forced call have no condition/conflict
		if (type.equals("force")) return false;
		//log routines
		String LOGTAG = "";
		// "force" returns false, and types other than "posted" and "badge" return true. "posted"
		// fails when apk_notification_once is on and the package already has notifications;
		// "badge" fails on that too and unless the new counter is positive, above the stored badge
		// count and above the notification count. Example: stored 2, new 3, notifications 1 gives
		// true; new 3 with 3 notifications gives false; new 2 with stored 2 gives false.
		String Alert = "";
		String Prefix = "";
		if (!type.equals("badge")) {
			if (type.equals("posted")) {
				//notification string interpolation
				LOGTAG = getResources().getString(R.string.LOGTAG_NListener);
				Prefix = "[Skip+]";
				Alert = "Notification";
				//check at the posted event for multiple shot
				int notifCount = notificationCountFor(packageName);
				if (prefs.getBoolean("apk_notification_once", false) && notifCount > 0) {
					//debug
					Log.v(LOGTAG, Prefix + " *invalid#Condition* multiple notifications: (".replace("#", Alert) + notifCount + ") " + packageName);
					//add to log
					if (type.equals("posted"))
						addHistory("blocked", "Multiple notifications: (" + notifCount + ")\n\u00a0\u00a0\u00a0" + packageName);
					return false;
				}
			}
		} else {
			//badge string interpolation
			LOGTAG = getResources().getString(R.string.LOGTAG_BListener);
			Prefix = "[Skip]";
			Alert = "Badge";
			//Get notification counters
			int notifCount = notificationCountFor(packageName);
			//check multiple notifications at firstgo
			if (prefs.getBoolean("apk_notification_once", false) && notifCount > 0) {
				//debug
				Log.v(LOGTAG, Prefix + " *invalid#Condition* notifications already present: (".replace("#", Alert) + notifCount + ") " + packageName);
				//add to log
				addHistory("blocked", "Notification already present: (" + notifCount + ")\n\u00a0\u00a0\u00a0" + packageName);
				return false;
			}
			//meet badge start condition
			if (counter <= 0 || counter <= badgeCountFor(packageName)) {
				//debug
				Log.v(LOGTAG, Prefix + " *invalid#Condition* badge counter: (".replace("#", Alert) + counter + ") " + packageName);
				//add to log
				addHistory("blocked", "Badge counter: (" + counter + ")\n\u00a0\u00a0\u00a0" + packageName);
				return false;
			}
			//Compare with notification count
			if (counter <= notifCount) {
				//debug
				Log.v(LOGTAG, Prefix + " *invalid#Condition* notifications greater than badges: (".replace("#", Alert) + counter + ") " + packageName);
				//add to log
				addHistory("blocked", "Notification greater than badge: (" + counter + ")\n\u00a0\u00a0\u00a0" + packageName);
				return false;
			}
		}
		return true;
	}

	/**
	 * Rereads badge counts from the provider by column position (1 package, 3 count), keeping only
	 * packages that pass the badge type check; non-positive counts are stored as 0 and not summed.
	 * Then, when both totals are zero or a badge-mode loop has no badges left, it stops the loop,
	 * releases the kept screen lock and drops any pending proximity resume.
	 */
	@SuppressLint("LogConditional")
	void refreshBadgeCounts() {
		// Get unread badge changes count
		Map<String, Integer> badgePackages = new HashMap<>();
		int currentBadges = 0;
		try {
			Cursor cursor = getContentResolver().query(Uri.parse(getString(R.string.Samsung_BadgeChangeURI)), null, null, null, null);
			if (cursor != null) {
				// Positions before the first row so the moveToNext loop visits every row.
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					//Check package name
					if ((cursor.getString(1) == null) || (cursor.getString(1).equals(""))) continue;
					//check error reading badge counter
					try {
						if (!checkNotificationType("Bcount", cursor.getString(1), null)) continue;
						if (cursor.getInt(3) <= 0) {
							badgePackages.put(cursor.getString(1), 0);
							continue;
						}
						//append badges
						currentBadges += cursor.getInt(3);
						badgePackages.put(cursor.getString(1), cursor.getInt(3));
					}catch (Exception ignoredBadge) {}
				}
				cursor.close();
			}
			// The total and map are replaced only if the whole query block completes; a null
			// cursor leaves a zero total and an empty map.
			activeBadgeCount = currentBadges;
			badgeCounts = badgePackages;
		} catch (Exception ignored) {}
		//debug
		Log.v(getResources().getString(R.string.LOGTAG_Notifier), "activeBadges: " + activeBadgeCount);
		//begin clear loop
		if ((activeNotificationCount + activeBadgeCount) == 0
		|| (activeBadgeCount == 0 && loopBadgeMode)) {
			if (blinkLoopRunning) {
				commandHandler.post(stopBlinkLoopTask());
			}
			// check for release lock when requested
			if (prefs.getBoolean("turnScreenOn", false) && prefs.getBoolean("keepScreenOn", false) && screenWakeLock != null && screenWakeLock.isHeld()) {
				screenWakeLock.release();
			}
			//reset values
			if (resumeByProximityPending) {
				//debug
				Log.v(getResources().getString(R.string.LOGTAG_Notifier), "toberesumeByProximity resetted by no notifications present");
				resumeByProximityPending = false;
				resumeAsBadge = false;
			}
		}
	}

	/**
	 * Counts active notifications per package after the Ncount type check and the exclusions,
	 * replacing the total and the map. It then asks for a forced badge recheck while a badge
	 * summary is shown, and stops the loop and resume state when both totals are zero or a
	 * notification-mode loop has no notifications left.
	 */
	@SuppressLint("LogConditional")
	void refreshNotificationCounts() {
		int currentNotifications = 0;
		Map<String, Integer> activeByPackage = new HashMap<>();
		try {
			if ((getActiveNotifications() != null) && (getActiveNotifications().length > 0)) {
				for (StatusBarNotification statusBarNotification : getActiveNotifications()) {
					if (statusBarNotification == null || statusBarNotification.getPackageName() == null || statusBarNotification.getPackageName().equals("")) {
						continue;
					}
					//skip notifications that fail the checks
					try {
						// A notification is counted only if both filters pass; an exception in
						// them skips that notification.
						if (!checkNotificationType("Ncount", statusBarNotification.getPackageName(), statusBarNotification)) continue;
						if (!checkNotificationExclusions("count", statusBarNotification)) continue;
						//count the notifications per package
						int pCount = 0;
						// Adds one to the package's running count: the third notification of a
						// package stores 3.
						try {
							if (activeByPackage.get(statusBarNotification.getPackageName()) != null && activeByPackage.get(statusBarNotification.getPackageName()) > 0)
								pCount = activeByPackage.get(statusBarNotification.getPackageName());
						} catch (Exception ignored) {}
						try {
							activeByPackage.put(statusBarNotification.getPackageName(), (pCount + 1));
						} catch (Exception ignored) {}
					} catch (Exception ignored) {
						continue;
					}
					currentNotifications++;
				}
			}
			//push values to global vars
			activeNotificationCount = currentNotifications;
			notificationCounts = activeByPackage;
		} catch (Exception ignored) {}
		//debug
		Log.v(getResources().getString(R.string.LOGTAG_Notifier), "activeNotifications: " + activeNotificationCount);
		// Synchronize notification panel when requested
		if ((prefs.getBoolean("blink_badge", true) && badgeNotificationShown)) {
			Log.v(getResources().getString(R.string.LOGTAG_Notifier), "Sending force badge change check");
			// The command reaches commandReceiver, which runs badgeChangeTask in forced mode to
			// refresh or remove the summary without blinking.
			Intent update = new Intent("com.calnotro.frontflashnotification.FFN_BroadcastReceiver");
			update.putExtra("command", "FFN_force_badgecheck");
			sendBroadcast(update);
		}
		//check for loop
		if ((activeNotificationCount + activeBadgeCount) == 0
		|| (activeNotificationCount == 0 && !loopBadgeMode)) {
			// Example: a notification-mode loop with 0 notifications and 4 badges stops; in badge
			// mode the same counts keep it running until refreshBadgeCounts sees no badges.
			if (blinkLoopRunning) {
				commandHandler.post(stopBlinkLoopTask());
			}
			// check for release lock when requested
			if (prefs.getBoolean("turnScreenOn", false) && prefs.getBoolean("keepScreenOn", false) && screenWakeLock != null && screenWakeLock.isHeld()) {
				screenWakeLock.release();
			}
			//reset values
			if (resumeByProximityPending) {
				//debug
				Log.v(getResources().getString(R.string.LOGTAG_Notifier), "toberesumeByProximity resetted by no notifications present");
				resumeByProximityPending = false;
				resumeAsBadge = false;
			}
		}
	}

	/**
	 * Anything other than silent or vibrate, including a missing AudioManager, is reported as
	 * normal.
	 */
	int getRingerState() {
		AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		if (audio != null) {
			switch (audio.getRingerMode()) {
				case AudioManager.RINGER_MODE_SILENT: return AudioManager.RINGER_MODE_SILENT;
				case AudioManager.RINGER_MODE_VIBRATE: return AudioManager.RINGER_MODE_VIBRATE;
			}
		}
		return AudioManager.RINGER_MODE_NORMAL;
	}

	/**
	 * Reads the sticky battery broadcast: level 45 of scale 100 gives 45. Without the broadcast
	 * both values are -1, which gives 100.
	 */
	int getBatteryLevel() {
		//check battery warning
		Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
		int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
		return (int) ((level / (float) scale) * 100);
	}

	/**
	 * Returns 0 for a null package, an unknown or non-positive entry, or a failed lookup.
	 */
	int notificationCountFor(String packageName) {
		int count = 0;
		try {
			if (packageName != null && notificationCounts.get(packageName) != null && notificationCounts.get(packageName) > 0) {
				count = notificationCounts.get(packageName);
			}
		} catch (Exception ignored) {}
		return count;
	}

	/**
	 * Same lookup as notificationCountFor, on the badge map.
	 */
	int badgeCountFor(String packageName) {
		int count = 0;
		try {
			if (packageName != null && badgeCounts.get(packageName) != null && badgeCounts.get(packageName) > 0) {
				count = badgeCounts.get(packageName);
			}
		} catch (Exception ignored) {}
		return count;
	}

	/**
	 * Builds and posts the ongoing, silent badge summary (id 1) for one package. A new summary is
	 * not posted while only_screenOff is on, the user is present and stayScreenOn is off, but one
	 * already shown is still updated. The activeBadgeCount parameter hides the field of the same
	 * name.
	 */
	@SuppressLint("WrongConstant")
	void postBadgeNotification(final String badgePackageName, final int badgeCount, final int activeBadgeCount) {
		notificationBuilder = new NotificationCompat.Builder(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("FFN",
					"FFN_UnreadBadgeChannel", NotificationManager.IMPORTANCE_DEFAULT);
			notificationChannel.setDescription(getString(R.string.badge_notification));
			notificationManager = getSystemService(NotificationManager.class);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(notificationChannel);
				notificationBuilder.setChannelId("FFN");
			}
		} else {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		//check extras packageName
		if (badgePackageName != null && !badgePackageName.equals("")) {
			//check screenon
			if (prefs.getBoolean("only_screenOff", true) && userPresent && !badgeNotificationShown && !stayScreenOn) {
				//debug
				Log.v(getResources().getString(R.string.LOGTAG_BListener), "[Skip] send FFN notification by screenOn");
			} else {
				//Send notification on home
				if (!badgeNotificationShown) {
					//debug
					Log.v(getResources().getString(R.string.LOGTAG_BListener), "send new FFN notification");
				} else {
					//update notifications
					//debug
					Log.v(getResources().getString(R.string.LOGTAG_BListener), "update existing FFN notification");
				}
				//Compose notification
				PackageManager packageManager = this.getPackageManager();
				PendingIntent pAction = null;
				try {
					Intent resumeAppIntent = packageManager.getLaunchIntentForPackage(badgePackageName);
					// A missing launch intent or any other failure leaves pAction null, and the
					// summary then has no tap action.
					pAction = PendingIntent.getActivity(this, 0, resumeAppIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				} catch (Exception ignored) {}
				//Load logo o fallback default
				try {
					notificationBuilder.setLargeIcon(((BitmapDrawable) packageManager.getApplicationIcon(badgePackageName)).getBitmap());
				} catch (Exception loadError) {
					Drawable icon = ContextCompat.getDrawable(this, R.drawable.ffn_icon);
					if (icon != null) {
						notificationBuilder.setLargeIcon(((BitmapDrawable) icon).getBitmap());
					}
				}
				//application label
				String alertTitle;
				try {
					ApplicationInfo ai = packageManager.getApplicationInfo(badgePackageName, PackageManager.GET_META_DATA);
					// The label falls back to the app's own name if the lookup or the cast fails.
					alertTitle = (String)packageManager.getApplicationLabel(ai);
				} catch (Exception e) {
					alertTitle = getString(R.string.FFN_apk_name);
				}
				try {
					notificationBuilder.setSmallIcon(R.drawable.notification_icon);
					NotificationCompat.InboxStyle expanded = new NotificationCompat.InboxStyle();
					// Single form when the package holds all badges or the total is 0: title and
					// number use the package count. Otherwise the group form uses the total for
					// title and number and formats the package's share with
					// badge_notification_from, e.g. 3 of 5 badges gives a title for 5 and a text
					// built from 3.
					if (activeBadgeCount == 0 || activeBadgeCount == badgeCount) {
						//single badge notification
						notificationBuilder.setContentTitle(getResources().getQuantityString(R.plurals.badge_notification_title, badgeCount, badgeCount));
						notificationBuilder.setContentText(String.format(getResources().getString(R.string.badge_notification_text), alertTitle) + " " + getResources().getString(R.string.badge_notification_clear));
						notificationBuilder.setContentInfo(String.format(getResources().getString(R.string.badge_notification_info), badgeCount));
						notificationBuilder.setNumber(badgeCount);
						expanded.setSummaryText(String.format(getResources().getString(R.string.badge_notification_text), alertTitle));
						expanded.setBigContentTitle(getResources().getQuantityString(R.plurals.badge_notification_title, badgeCount, badgeCount));
					} else {
						//group notification
						notificationBuilder.setContentTitle(getResources().getQuantityString(R.plurals.badge_notification_title, activeBadgeCount, activeBadgeCount));
						notificationBuilder.setContentText(String.format(getResources().getString(R.string.badge_notification_from), badgeCount) + " " + String.format(getResources().getString(R.string.badge_notification_text), alertTitle) + " " + getResources().getString(R.string.badge_notification_clear));
						notificationBuilder.setContentInfo(String.format(getResources().getString(R.string.badge_notification_info), activeBadgeCount));
						notificationBuilder.setNumber(activeBadgeCount);
						expanded.setSummaryText(String.format(getResources().getString(R.string.badge_notification_from), badgeCount) + " " + String.format(getResources().getString(R.string.badge_notification_text), alertTitle));
						expanded.setBigContentTitle(getResources().getQuantityString(R.plurals.badge_notification_title, activeBadgeCount, activeBadgeCount));
					}
					// The expanded view ends with a blank line and the clear hint in the
					// description color.
					SpannableString styleSeparator = new SpannableString(getResources().getString(R.string.badge_notification_clear));
					styleSeparator.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_description_dark)), 0, styleSeparator.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					expanded.addLine(new SpannableString(""));
					expanded.addLine(styleSeparator);
					//Build notification
					notificationBuilder.setStyle(expanded);
					notificationBuilder.setOngoing(true);
					notificationBuilder.setAutoCancel(false);
					notificationBuilder.setOnlyAlertOnce(true);
					notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
					notificationBuilder.setColor(ContextCompat.getColor(this, R.color.color_blu));
					// No sound or vibration, and onlyAlertOnce keeps updates silent too; priority
					// drops to minimum when hide_badge_notification is on.
					notificationBuilder.setDefaults(0);
					notificationBuilder.setGroup("FFN");
					notificationBuilder.setCategory(Notification.CATEGORY_STATUS);
					notificationBuilder.setSubText(getString(R.string.badge_notification));
					//adjust min mode when requested
					notificationBuilder.setPriority((prefs.getBoolean("blink_badge", true) && prefs.getBoolean("hide_badge_notification", false)) ? NotificationCompat.PRIORITY_MIN : NotificationCompat.PRIORITY_MAX);
					if (pAction != null) {
						notificationBuilder.setContentIntent(pAction);
					}
					// badgeNotificationShown becomes true only after notify is called; an
					// exception while building cancels id 1 and clears the flag.
					if (notificationManager != null) {
						notificationManager.notify(1, notificationBuilder.build());
						badgeNotificationShown = true;
					}
				} catch (Exception ignored) {
					// Hide notification on error
					if (notificationManager != null) {
						notificationManager.cancel(1);
					}
					badgeNotificationShown = false;
				}
			}
		}
	}

	/**
	 * Called on each transition to running: restores default assumptions about sensors and the
	 * phone, clears loop and resume flags, empties the delay, badge and loop handlers
	 * (commandHandler keeps its queue), zeroes both counts and removes the badge summary.
	 */
	void resetEnvironment() {
		//debug
		Log.v(getResources().getString(R.string.LOGTAG_Service), "environment Init");
		//add to log
		addHistory("log", "Init environment");
		//Init initial var state
		proximityFar = true;
		faceDown = false;
		phoneIdle = true;
		phoneRinging = false;
		blinkLoopRunning = false;
		loopBadgeMode = false;
		resumeByProximityPending = false;
		resumeAsBadge = false;
		stayScreenOn = false;
		//empty handlers
		delayHandler.removeCallbacksAndMessages(null);
		badgeHandler.removeCallbacksAndMessages(null);
		blinkLoopHandler.removeCallbacksAndMessages(null);
		//reset counters
		activeNotificationCount = 0;
		notificationCounts.clear();
		activeBadgeCount = 0;
		badgeCounts.clear();
		badgeNotificationShown = false;
		if (notificationManager != null) {
			notificationManager.cancel(1);
		}
	}

	void addHistory(String event, String value) {
		// Skips empty values, values containing this app's package name and values containing
		// "(0)", such as a blocked "Badge counter: (0)" entry.
		if (value.equals("") || value.contains(getPackageName()) || value.contains("(0)")) return;
		if (event.equals("executed")) {
			// push appends at the end of the Stack, so index 0 is the oldest entry: with
			// LATEST_ACTIVITY at N, executedLog keeps the last N, blockedLog 2N and eventLog 3N.
			if (executedLog.size() >= getResources().getInteger(R.integer.LATEST_ACTIVITY)) {
				executedLog.remove(0);
			}
			executedLog.push(value);
		}
		if (event.equals("blocked")) {
			if (blockedLog.size() >= (getResources().getInteger(R.integer.LATEST_ACTIVITY) * 2)) {
				blockedLog.remove(0);
			}
			blockedLog.push(value);
		}
		if (event.equals("log")) {
			if (eventLog.size() >= (getResources().getInteger(R.integer.LATEST_ACTIVITY) * 3)) {
				eventLog.remove(0);
			}
			eventLog.push(value);
		}
	}

	/**
	 * Lights the given camera's torch through camera2 for CAMERA_PAUSE_MS, blocking the handler
	 * thread meanwhile, then turns it off; a failure is logged and ends the blink.
	 */
	@SuppressLint("LogNotTimber")
	void blinkCamera2(String cameraId) {
		try {
			CameraManager camera2 = (CameraManager) getSystemService(CAMERA_SERVICE);
			if (camera2 == null) return;
			//turn light on
			try {
				camera2.setTorchMode(cameraId, true);
			} catch (Exception error) {
				Log.v(getResources().getString(R.string.LOGTAG_Notifier), "* Blink * (Exception Camera2)");
				//add to log
				addHistory("log", "[R]Blink (Exception Camera2)");
				return;
			}
			//manual pause
			try {
				Thread.sleep(getResources().getInteger(R.integer.CAMERA_PAUSE_MS));
			} catch (Exception ignored) {}
			//turn light off
			try {
				camera2.setTorchMode(cameraId, false);
			} catch (Exception error) {
				Log.v(getResources().getString(R.string.LOGTAG_Notifier), "* Blink * (Exception Camera2)");
				//add to log
				addHistory("log", "[R]Blink (Exception Camera2)");
				return;
			}
		} catch (Exception error) {
			Log.v(getResources().getString(R.string.LOGTAG_Notifier), "* Camera2 * (Exception)");
			//add to log
			addHistory("log", "[R]Camera2 (Exception)");
			return;
		}
		//debug
		Log.v(getResources().getString(R.string.LOGTAG_Notifier), "* Blink Camera2 *");
	}

	/**
	 * Legacy-API blink: opens the camera by numeric id, starts a preview on a throwaway
	 * SurfaceTexture with torch mode set, waits CAMERA_PAUSE_MS, then switches the flash off,
	 * stops the preview and releases the camera. A non-numeric id or a failed open ends in the
	 * outer catch with nothing to release.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("LogNotTimber")
	void blinkCamera(String cameraId) {
		Camera camOn;
		Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				//just an empty method for compatibility
			}
		};
		try {
			camOn = Camera.open(Integer.valueOf(cameraId));
			if (camOn == null)
				return;
			// Two parameter copies are taken up front, one set to torch and one to off, so
			// switching off needs no new query.
			Camera.Parameters torchOn = camOn.getParameters();
			Camera.Parameters torchOff = camOn.getParameters();
			//prepare flash modes
			torchOn.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			torchOff.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			try {
				camOn.setPreviewTexture(new SurfaceTexture(1));
				//turn light on
				camOn.setParameters(torchOn);
				camOn.startPreview();
				camOn.autoFocus(autoFocusCallback);
			} catch (Exception error) {
				Log.v(getResources().getString(R.string.LOGTAG_Notifier), "* Blink * (Exception Camera)");
				//add to log
				addHistory("log", "[R]Blink (Exception Camera)");
				// Each inner failure releases the opened camera before returning.
				camOn.release();
				return;
			}
			//manual pause
			try {
				Thread.sleep(getResources().getInteger(R.integer.CAMERA_PAUSE_MS));
			} catch (Exception ignored) {}
			//turn light off
			try {
				camOn.setParameters(torchOff);
				camOn.stopPreview();
				camOn.release();
			} catch (Exception error) {
				Log.v(getResources().getString(R.string.LOGTAG_Notifier), "* Blink * (Exception Camera)");
				//add to log
				addHistory("log", "[R]Blink (Exception Camera)");
				camOn.release();
				return;
			}
		} catch (Exception error) {
			Log.v(getResources().getString(R.string.LOGTAG_Notifier), "* Camera * (Exception)");
			//add to log
			addHistory("log", "[R]Camera (Exception)");
			return;
		}
		//debug
		Log.v(getResources().getString(R.string.LOGTAG_Notifier), "* Blink Camera *");
	}
	// END Flash routines /////////////////////////////////
	///////////////////////////////////////////////////////
}
