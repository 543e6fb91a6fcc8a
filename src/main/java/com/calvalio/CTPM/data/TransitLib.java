/*
 * Connects the Android app to a native transit engine that is loaded as a shared library. A lazily
 * created singleton collects device, locale, display and configuration details and passes them to
 * the engine at launch. It then exposes the engine's queries and commands as native methods. The
 * engine reports back through static methods, which post to a main-looper Handler keyed by message
 * id, post events on the default EventBus, or build system notifications. Screens register one
 * Handler.Callback per message id, and handleMessage finds it under a shared lock. The
 * Handler-based static callbacks do nothing until getInstance has created the singleton.
 */
package com.calvalio.CTPM.data;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.event.BannerEvents.BannerDismissed;
import com.calvalio.CTPM.event.BannerEvents.BannerList;
import com.calvalio.CTPM.event.BundleEvents.BundleWithCode;
import com.calvalio.CTPM.event.CameraEvents.CameraIdle;
import com.calvalio.CTPM.event.CameraEvents.MapLayersChanged;
import com.calvalio.CTPM.event.TextEvents.TextEvent;
import com.calvalio.CTPM.layer.MapLayerRenderer;
import com.calvalio.CTPM.model.RoutePlacemark;
import com.calvalio.CTPM.model.RoutingItinerary;
import com.calvalio.CTPM.model.RoutingLeg;
import com.calvalio.CTPM.model.RoutingRequest;
import com.calvalio.CTPM.model.cpp.Banner;
import com.calvalio.CTPM.model.cpp.Joke;
import com.calvalio.CTPM.model.cpp.LegalItem;
import com.calvalio.CTPM.model.cpp.LocalNotification;
import com.calvalio.CTPM.model.cpp.MapItinerary;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerAction;
import com.calvalio.CTPM.model.cpp.MapLayerCellItem;
import com.calvalio.CTPM.model.cpp.MapLayerCondition;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.model.cpp.NearbyUber;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.RouteSchedule;
import com.calvalio.CTPM.model.cpp.ScheduleItem;
import com.calvalio.CTPM.model.cpp.SearchResults;
import com.calvalio.CTPM.model.cpp.ServiceAlert;
import com.calvalio.CTPM.model.cpp.SharingSystem;
import com.calvalio.CTPM.model.cpp.Stop;
import com.calvalio.CTPM.model.cpp.TransitGroup;
import com.calvalio.CTPM.model.cpp.TransitMode;
import com.calvalio.CTPM.model.cpp.VehicleLocation;
import com.calvalio.CTPM.screen.AboutScreen;
import com.calvalio.CTPM.util.AssetUtils;
import com.calvalio.CTPM.util.FinalizeDispatcher;
import com.calvalio.CTPM.util.MotionDetection;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.RichTextUtils;
import com.calvalio.CTPM.util.TextToSpeechManager;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so that the main-looper handler routes every message here for
 * dispatch by id, and FinalizeDispatcher's listener so that finalize requests reach the native
 * onFinalize.
 */
public class TransitLib implements Handler.Callback, FinalizeDispatcher.OnFinalizeListener {
	static {
		
		// Each line only takes a class literal, which makes that model class load along with
		// TransitLib; the returned names are discarded.
		MapItinerary.class.getSimpleName();
		NearbyRoute.class.getSimpleName();
		NearbyUber.class.getSimpleName();
		RouteSchedule.class.getSimpleName();
		ScheduleItem.class.getSimpleName();
		Stop.class.getSimpleName();
		VehicleLocation.class.getSimpleName();
		MapLayerRenderer.class.getSimpleName();
		RoutingRequest.class.getSimpleName();
		RoutingItinerary.class.getSimpleName();
		RoutingLeg.class.getSimpleName();
		SearchResults.class.getSimpleName();
		Placemark.class.getSimpleName();
		RoutePlacemark.class.getSimpleName();
		MapLayerPlacemark.class.getSimpleName();
		MapLayerAction.class.getSimpleName();
		MapLayerCondition.class.getSimpleName();
		MapLayerCellItem.class.getSimpleName();
		LocalNotification.class.getSimpleName();
		// Default scale until launchEngine reads the screen density; a density below 1.0 leaves it
		// at 2.0.
		imageScale = 2.0f;
	}

	/**
	 * Passed to the native getImage, which reports the path of the downloaded image through it.
	 */
	public interface ImageListener {
		void imageDownloaded(String path);
	}

	public interface SubscriptionListener {
		void onSubscriptionChanged(int subscriptionType, boolean success);
	}

	/**
	 * Passed to voteForUnsupportedRegion, which reports whether the vote was saved.
	 */
	public interface VoteListener {
		void onVoteSaved(boolean success);
	}

	/**
	 * The single engine bridge, created only by getInstance; static callbacks treat null as "not
	 * launched" and drop their results.
	 */
	private static TransitLib instance;
	/**
	 * Guards callbacks, so registerCallback on any thread cannot race with dispatch in
	 * handleMessage.
	 */
	private final Object lock = new Object();
	/**
	 * Maps Message.what to the one callback for that id; registering the same id again replaces
	 * the earlier callback.
	 */
	private SparseArray<Handler.Callback> callbacks = new SparseArray<>();
	private ConnectivityManager connectivityManager;
	/**
	 * Bound to the main looper, so every message is handled on the UI thread, whatever thread sent
	 * it.
	 */
	private Handler handler;
	private static float imageScale;
	/**
	 * Holds the application context weakly; every use checks for null before building
	 * notifications or banners.
	 */
	private WeakReference<Context> contextRef;
	/**
	 * Raw configuration text read during launchEngine; getConfig parses it into config on first
	 * use.
	 */
	private String configJson;
	private JSONObject config;
	private MotionDetection motionDetection;

	private boolean inForeground;
	private boolean mapVisible;
	private boolean active;
	/**
	 * Read by sendNotification: when true, local notifications are not posted, but speech still
	 * plays.
	 */
	private boolean notificationsSuppressed;
	/**
	 * The location last given to reportUserLocation, used to skip reporting an equal one again.
	 */
	private Location lastLocation;

	/**
	 * Loads the native library before setupCertificate, which may call the native
	 * updateCertificatePath right away; getInstance calls launchEngine only after this constructor
	 * returns.
	 */
	private TransitLib(Context context) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		handler = new Handler(Looper.getMainLooper(), this);
		contextRef = new WeakReference<>(context.getApplicationContext());
		System.loadLibrary("transitBgtfs");
		motionDetection = new MotionDetection(context);
		setupCertificate(context);
	}

	public WeakReference<Context> getContext() {
		return contextRef;
	}

	public void setInForeground(boolean inForeground) {
		this.inForeground = inForeground;
	}

	public boolean isInForeground() {
		return inForeground;
	}

	public void setMapVisible(boolean mapVisible) {
		this.mapVisible = mapVisible;
	}

	public boolean isMapVisible() {
		return mapVisible;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	public void setNotificationsSuppressed(boolean notificationsSuppressed) {
		this.notificationsSuppressed = notificationsSuppressed;
	}

	public boolean isNotificationsSuppressed() {
		return notificationsSuppressed;
	}

	public static float getImageScale() {
		return imageScale;
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance; the engine launch and
	 * the finalize listener happen only on that first call, and later calls ignore the context
	 * passed in.
	 */
	public static synchronized TransitLib getInstance(Context context) {
		if (instance == null) {
			instance = new TransitLib(context);
			instance.launchEngine(context);
			FinalizeDispatcher.setOnFinalizeListener(instance);
		}
		return instance;
	}

	/**
	 * Message id 1 carries either one NearbyService or an array, so the callback registered for id
	 * 1 must check the type of obj.
	 */
	public static void sendMessage(NearbyService nearbyService) {
		if (instance != null) {
			Message msg = instance.handler.obtainMessage(1);
			msg.obj = nearbyService;
			instance.handler.sendMessage(msg);
		}
	}

	public static void sendMessage(NearbyService[] services) {
		if (instance != null) {
			Message msg = instance.handler.obtainMessage(1);
			msg.obj = services;
			instance.handler.sendMessage(msg);
		}
	}

	/**
	 * Id 3 carries vehicle locations; with no callback registered for 3, handleMessage drops the
	 * message.
	 */
	public static void sendMessage(VehicleLocation[] vehicleLocations) {
		if (instance != null) {
			Message msg = instance.handler.obtainMessage(3);
			msg.obj = vehicleLocations;
			instance.handler.sendMessage(msg);
		}
	}

	/**
	 * Id 5 carries schedules with no extra arguments.
	 */
	public static void sendMessage(RouteSchedule[] schedules) {
		if (instance != null) {
			Message msg = instance.handler.obtainMessage(5);
			msg.obj = schedules;
			instance.handler.sendMessage(msg);
		}
	}

	/**
	 * Id 19 carries schedules plus paging data: arg1 is the day offset and arg2 is 1 for forward,
	 * 0 for backward.
	 */
	public static void sendMessage(RouteSchedule schedules[], int dayOffset, boolean forward) {
		if (instance != null) {
			Message msg = instance.handler.obtainMessage(19);
			msg.obj = schedules;
			msg.arg1 = dayOffset;
			msg.arg2 = forward ? 1 : 0;
			instance.handler.sendMessage(msg);
		}
	}

	// Posts a trip announcement for the given stop
	// arg: 0 = next stop, 1 = approaching (louder sound), 2 = two stops away, 3 = no notification
	public static void sendMessage(Stop stop, int arg) {
		if (instance != null) {
			Context ctx =  instance.getContext().get();
			if (ctx != null) {
				// A value of arg outside 0 to 3 leaves resId at 0, so the notification is posted
				// with a title and no text.
				int resId = 0;
				boolean bigBell = false;
				switch (arg) {
					case 0:
						resId = R.string.next_stop_is;
						break;
					case 1:
						resId = R.string.approaching;
						bigBell = true;
						break;
					case 2:
						resId = R.string.stop_is_two_stops_away;
						break;
					case 3:
						return;
				}
				// The fixed tag, together with id 0 in notify, makes each new announcement replace
				// the previous one rather than stack.
				String category = "trip-announcement";
				String title = ctx.getString(R.string.heads_up);

				NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);

				builder.setSmallIcon(R.drawable.ic_stat_notify)
						.setContentTitle(title)
						.setColor(ContextCompat.getColor(ctx, R.color.primary))
						.setWhen(System.currentTimeMillis())
						.setShowWhen(true)
						.setAutoCancel(true);
				if (resId != 0) {
					String body = ctx.getString(resId, stop.getName());
					builder.setContentText(body);
					NotificationCompat.BigTextStyle bstyle = new NotificationCompat.BigTextStyle().bigText(body);
					builder.setStyle(bstyle);
				}
				String resourceHead = "android.resource://"+ctx.getPackageName()+ "/";
				// The sound URI is the package's android.resource path followed by the numeric raw
				// resource id; only arg 1 selects the triple ding.
				Uri bundledSound = Uri.parse(bigBell ? resourceHead + R.raw.ding_ding_ding : resourceHead + R.raw.ding);
				builder.setSound(bundledSound).setPriority(NotificationCompat.PRIORITY_MAX).setDefaults(Notification.DEFAULT_VIBRATE);
				Intent intent = new Intent(ctx, TransitActivity.class);
				intent.putExtra("category", category);
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
				stackBuilder.addParentStack(TransitActivity.class);
				stackBuilder.addNextIntent(intent);
				// Both notification paths use the same request code and target activity, so with
				// FLAG_UPDATE_CURRENT the later call rewrites the category extra of the shared
				// pending intent.
				builder.setContentIntent(stackBuilder.getPendingIntent(R.id.loader_itineraries, PendingIntent.FLAG_UPDATE_CURRENT));
				NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
				Notification notification = builder.build();
				notificationManager.notify(category, 0, notification);
			}
		}
	}

	public static void sendSearchPlaceholderMessage(String message) {
		EventBus.getDefault().post(new TextEvent(message));
	}

	public static void onBannerChanged(Banner[] banners, boolean inFlagship) {
		// In flagship mode the banner list is posted only when a context is available, with the
		// banner built here after the others.
		if (inFlagship) {
			if (instance != null) {
				Context context = instance.getContext().get();
				if (context != null) {
					String message = context.getString(R.string.region_in_flagship);
					String subMessage = context.getString(R.string.tap_to_download);
					// The tap listener set below opens the review page with the view's own
					// context, not the stored one.
					Banner banner = new Banner(0, message, subMessage, 0xFFE2AF21, Banner.Type.REGION_IN_FLAGSHIP);
					banner.onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AboutScreen.openReviewPage(true, v.getContext());
						}
					};
					// The copy grows by one slot; for 2 incoming banners, indexes 0 and 1 keep the
					// originals and index 2 gets the flagship banner.
					Banner[] withFlagship = Arrays.copyOf(banners, banners.length + 1);
					withFlagship[banners.length] = banner;
					EventBus.getDefault().post(new BannerList(R.id.transit_lib, withFlagship));
				}
			}
		} else {
			EventBus.getDefault().post(new BannerList(R.id.transit_lib, banners));
		}
	}

	/**
	 * Id 11 has no payload; arg1 carries the string resource id of the error text to show.
	 */
	public static void onSubscribeError() {
		if (instance != null) {
			Message msg = instance.handler.obtainMessage(11);
			msg.obj = null;
			msg.arg1 = R.string.push_notifications_error;
			instance.handler.sendMessage(msg);
		}
	}

	public static void onGlobalAlertsReceived(ServiceAlert alert, int count) {
		if (instance != null) {
			Context context = instance.getContext().get();
			if (context != null) {
				// Only the first line of the alert becomes the banner message; for "Detour\nBuses
				// use Main St" the message is "Detour", and content with no newline is used whole.
				String content = alert.getContent();
				int index = content.indexOf("\n");
				String message;
				if (index != -1) {
					message = content.substring(0, index);
				} else {
					message = content;
				}
				String subMessage;
				// With count 3 the sub-message is the variant that includes the number; a count of
				// 1 or less uses the plain variant.
				if (count > 1) {
					subMessage = context.getString(R.string.tap_to_see_more_details_and_count, count);
				} else {
					subMessage = context.getString(R.string.tap_to_see_more_details);
				}
				Banner banner = new Banner(0, message, subMessage, ServiceAlert.Severity.WARNING.getColor(), Banner.Type.GLOBAL_SERVICE_ALERT);
				banner.onClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EventBus.getDefault().post(new BundleWithCode(R.layout.screen_topics));
					}
				};
				// Unlike onBannerChanged, this posts a list holding only this one banner.
				EventBus.getDefault().post(new BannerList(R.id.transit_lib, banner));
			}
		}
	}

	/**
	 * Map layer and tile updates bypass the handler and go straight to the EventBus, so they need
	 * no instance.
	 */
	public static void sendMessage(MapLayer[] layers) {
		EventBus.getDefault().post(new MapLayersChanged(layers));
	}

	public static void sendTileMessage() {
		EventBus.getDefault().post(new CameraIdle());
	}

	/**
	 * The prompt flag only selects which string id is sent as the dismissal reason; the result is
	 * false in both cases.
	 */
	public static boolean showServiceAlertPrompt(boolean prompt) {
		int reason = prompt ? R.string.push_notifications_error : R.string.service_alerts_transition_message;
		EventBus.getDefault().post(new BannerDismissed(reason));
		return false;
	}

	/**
	 * Reports connected when there is no instance or no connectivity manager, so callers proceed
	 * before launch.
	 */
	public static boolean isConnected() {
		if (instance != null && instance.connectivityManager != null) {
			NetworkInfo networkInfo = instance.connectivityManager.getActiveNetworkInfo();
			return networkInfo != null && networkInfo.isConnected();
		}
		return true;
	}

	/**
	 * Must run once, after the native library is loaded; it fixes imageScale and the stored
	 * configJson before handing everything to onLaunch.
	 */
	private void launchEngine(Context context) {
		File docsPath = context.getDir("docs", Context.MODE_PRIVATE);
		String cachePath = context.getCacheDir().getAbsolutePath();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Snaps the density down to a supported scale: 2.625 gives 2.0, 1.33 gives 1.0, and
		// anything at 3.0 or above gives 3.0.
		if (metrics.density >= 3.0) {
			imageScale = 3.0f;
		}
		else if (metrics.density >= 2.0) {
			imageScale = 2.0f;
		}
		else if (metrics.density >= 1.5) {
			imageScale = 1.5f;
		}
		else if (metrics.density >= 1.0) {
			imageScale = 1.0f;
		}

		String osVersion = Build.VERSION.RELEASE;
		// The same constant is written as last_version by setupCertificate, which tells whether
		// the cached certificate matches this build.
		String appVersion = "6130";
		String deviceName = Build.MODEL;
		// Syncs the OpenUDID manager only when it has not been initialized yet, before reading the
		// device id.
		if (!org.OpenUDID.OpenUDID_manager.isInitialized()) {
			org.OpenUDID.OpenUDID_manager.sync(context);
		}
		String deviceId = org.OpenUDID.OpenUDID_manager.getOpenUDID();
		String appName = context.getString(R.string.app_name);
		String language = Locale.getDefault().getLanguage();
		// Keeps only the first two characters, so a three-letter language code is cut to two.
		if (language.length() > 2) {
			language = language.substring(0, 2);
		}
		configJson = AssetUtils.readAssetAsString("configuration.json", context);
		String strings = AssetUtils.readAssetAsString("transitLibStrings.json", context);
		String timeZoneId = TimeZone.getDefault().getID();
		// The "z" pattern yields the short display name of the current zone, sent next to the zone
		// id.
		String timeZoneName = DateFormat.format("z", new Date()).toString();
		boolean is24Hour = DateFormat.is24HourFormat(context);
		onLaunch(docsPath.getAbsolutePath(), cachePath, imageScale, osVersion, appVersion, deviceName, deviceId, appName, language, configJson, timeZoneId, timeZoneName, is24Hour, strings);
	}

	/**
	 * Removing pending messages first means that anything already queued under this id is dropped
	 * rather than delivered to the new callback.
	 */
	public void registerCallback(int messageId, Handler.Callback callback) {
		synchronized (lock) {
			handler.removeMessages(messageId); // in case there is already a pending message of the same id
			callbacks.put(messageId, callback);
		}
	}

	/**
	 * Messages obtained here target the shared handler, so they are dispatched through
	 * handleMessage to the registered callback.
	 */
	public Message obtainMessage(int whatMessage) {
		return handler.obtainMessage(whatMessage);
	}

	public void sendMessageDelayed(Message message, long durationMs) {
		handler.sendMessageDelayed(message, durationMs);
	}

	public void cancelMessages(int messageId) {
		handler.removeMessages(messageId);
	}

	/**
	 * Runs on the main thread and calls the callback while holding the lock; it returns true even
	 * when no callback exists, so an unclaimed message is consumed silently.
	 */
	@Override
	public boolean handleMessage(Message message) {
		synchronized (lock) {
			if (callbacks.get(message.what) != null) {
				callbacks.get(message.what).handleMessage(message);
			}
		}
		return true;
	}

	/**
	 * Speech is decided first and separately: a speech notification is spoken whenever speech is
	 * not muted, even when posting is suppressed or the title and body are both empty.
	 */
	public static void sendNotification(LocalNotification notification) {
		if (instance != null) {
			Context context = instance.getContext().get();
			if (context != null) {
				if (notification.isSpeechText() && !TransitLib.isSpeechMuted()) {
					TextToSpeechManager.getInstance(context).speakNotification(notification);
				}
				// Posts only when not suppressed and at least one of title and body has text; a
				// body-only notification still gets a title stripped from the empty title.
				if (!instance.notificationsSuppressed && !(NumberFormatUtils.isEmpty(notification.getTitle()) && NumberFormatUtils.isEmpty(notification.getBody()))) {
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
					String title = RichTextUtils.stripMarkupTags(notification.getTitle(), context);
					String body = null;
					if (!NumberFormatUtils.isEmpty(notification.getBody())) {
						body = RichTextUtils.stripMarkupTags(notification.getBody(), context);
					}
					builder.setSmallIcon(R.drawable.ic_stat_notify)
							.setContentTitle(title)
							.setColor(ContextCompat.getColor(context, R.color.primary))
							.setShowWhen(true)
							.setAutoCancel(true);
					if (body != null) {
						builder.setContentText(body);
						NotificationCompat.BigTextStyle bstyle = new NotificationCompat.BigTextStyle().bigText(body);
						builder.setStyle(bstyle);
					}
					String soundName = notification.getSoundName();
					if (!NumberFormatUtils.isEmpty(soundName)) {
						String resourceHead = "android.resource://"+context.getPackageName()+ "/";
						int res;
						// Names are matched ignoring case; any other non-empty name falls back to
						// the bip sound.
						if ("chime.caf".equalsIgnoreCase(soundName)) {
							res = R.raw.chime;
						} else if ("ding.caf".equalsIgnoreCase(soundName)) {
							res = R.raw.ding;
						} else if ("ding-ding-ding.caf".equalsIgnoreCase(soundName)) {
							res = R.raw.ding_ding_ding;
						} else {
							res = R.raw.bip;
						}
						Uri bundledSound = Uri.parse(resourceHead + res);
						builder.setSound(bundledSound);
					}

					// Vibration is set when a sound is named or vibration is requested.
					if (!NumberFormatUtils.isEmpty(soundName) || notification.isShouldVibrate()) {
						builder.setPriority(NotificationCompat.PRIORITY_MAX).setDefaults(Notification.DEFAULT_VIBRATE);
					}

					Intent intent = new Intent(context, TransitActivity.class);
					intent.putExtra("category", notification.getCategory());
					TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
					stackBuilder.addParentStack(TransitActivity.class);
					stackBuilder.addNextIntent(intent);
					builder.setContentIntent(stackBuilder.getPendingIntent(R.id.loader_itineraries, PendingIntent.FLAG_UPDATE_CURRENT));
					NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
					Notification notification2 = builder.build();
					// The category is the tag and riding_mode_notification is the id, so a new
					// notification of the same category replaces the earlier one.
					notificationManager.notify(notification.getCategory(), R.id.riding_mode_notification, notification2);
				}
			}
		}
	}

	/**
	 * A LatLng has no speed, accuracy or bearing, so -1 is passed for each of them.
	 */
	public void updateLocation(LatLng latLng, boolean userLocation) {
		this.appDidChangeLocation(latLng.latitude, latLng.longitude, -1d, -1d, -1d, userLocation);
	}

	/**
	 * Speed becomes -1 when absent; accuracy and bearing are passed as the platform reports them.
	 */
	public void updateLocation(Location location, boolean userLocation) {
		float speed = -1f;
		if (location.hasSpeed()) {
			speed = location.getSpeed();
		}
		this.appDidChangeLocation(location.getLatitude(), location.getLongitude(), speed, location.getAccuracy(), location.getBearing(), userLocation);
	}

	/**
	 * The native call runs on the RxJava io scheduler and its result is ignored; lastLocation is
	 * updated on the caller's thread before that work starts.
	 */
	public void reportUserLocation(final Location location) {
		if (location != null && !location.equals(lastLocation)) {
			lastLocation = location;
			io.reactivex.Completable.fromCallable((Callable<Void>) () -> {
				float speed = -1;
				if (location.hasSpeed()) {
					speed = location.getSpeed();
				}
				userDidChangeLocation(location.getLatitude(), location.getLongitude(), speed, location.getAccuracy(), location.getTime(), location.getBearing());
				return null;
			}).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
		}
	}

	/**
	 * Returns -1 when nothing is selected: for null, calendar entries, and real locations that are
	 * not favourites. A known id goes to placemarkSelected and is returned; id -1 registers a new
	 * placemark and returns the id the engine assigns.
	 */
	public int selectPlacemark(Placemark placemark) {
		int id = -1;
		if (placemark != null && placemark.getLocationType() != Placemark.LocationType.CALENDAR) {
			if (placemark.getLocationType() != Placemark.LocationType.REAL || placemark.getFavoriteType() != Placemark.FavoriteType.NONE) {
				if (placemark.getId() != -1) {
					placemarkSelected(placemark.getId(), placemark.getFavoriteName(), placemark.getFavoriteType().ordinal());
					id = placemark.getId();
				}
				else {
					// The canBeDeleted argument is true only for REAL locations.
					id = newPlacemarkSelected(placemark.getName(), placemark.getFavoriteName(), placemark.getLatitude(), placemark.getLongitude(), placemark.getAddress(), placemark.getLocality(), placemark.getSubLocality(), placemark.getCountry(), placemark.getCountryCode(), placemark.getFeedId(), placemark.getRouteId(), placemark.getFavoriteType().ordinal(), placemark.getLocationType() == Placemark.LocationType.REAL, placemark.isMatchStopCode(), placemark.getStopCode(), placemark.getImage(), placemark.get_stopRef());
				}
			}
		}
		return id;
	}

	/**
	 * Only placemarks that already have an engine id are removed; an id of -1 is ignored.
	 */
	public void deletePlacemark(Placemark placemark) {
		if (placemark.getId() != -1) {
			removePlacemark(placemark.getId());
		}
	}

	/**
	 * Parses once and caches the result; a parse failure leaves config null, so every later call
	 * tries parsing again, and a null configJson always gives null.
	 */
	public JSONObject getConfig() {
		boolean canParse = configJson != null;
		if (canParse && config == null) {
			try {
				config = new JSONObject(configJson);
			} catch (JSONException e) {
				config = null;
			}
		}
		return config;
	}

	private static String apiEndpoint;
	/**
	 * Caches the value from the configuration after the first successful read; with no instance or
	 * config, the built-in default is returned without caching, so a later call can still pick up
	 * the configured value.
	 */
	public static String getApiEndpoint() {
		if (apiEndpoint != null) {
			return apiEndpoint;
		}
		else if (instance != null) {
			JSONObject configJson = instance.getConfig();
			if (configJson != null) {
				apiEndpoint = configJson.optString("api_endpoint", "https://api.service.example/v3/");
				return apiEndpoint;
			}
		}
		return "https://api.service.example/v3/";
	}

	private static String secureApiEndpoint;
	/**
	 * Follows the same caching rule as getApiEndpoint, using the secure endpoint key.
	 */
	public static String getSecureApiEndpoint() {
		if (secureApiEndpoint != null) {
			return secureApiEndpoint;
		} else if (instance != null) {
			JSONObject configJson = instance.getConfig();
			if (configJson != null) {
				secureApiEndpoint = configJson.optString("api_secure_endpoint", "https://api-s.service.example/v3/");
				return secureApiEndpoint;
			}
		}
		return "https://api-s.service.example/v3/";
	}

	public SearchResults getDefaultSearchHistory() {
		// Coordinates 0,0 request the history with no real location attached.
		return getSearchHistoryForLocation(0, 0);
	}

	/**
	 * Picks the share text for the two-letter locale language, then the "en" entry, then the
	 * built-in text. For locale "de" with only "en" and "fr" keys, the "en" entry is returned.
	 */
	public String getShareString() {
		String lang = Locale.getDefault().getLanguage();
		if (lang.length() > 2) {
			lang = lang.substring(0, 2);
		}

		JSONObject json = getConfig();
		String defaultShare = "This app is the simple and beautiful way to get around. Get it for free for iPhone and Android: http://app.example/download";
		if (json != null) {
			JSONObject shareJson = json.optJSONObject("share_string");
			if (shareJson != null) {
				if (shareJson.has(lang)) {
					return shareJson.optString(lang, defaultShare);
				}
				else {
					return shareJson.optString("en", defaultShare);
				}
			}
		}
		return defaultShare;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			onClose(true);
		} catch (Exception ignored) {
		}
		super.finalize();
	}

	/**
	 * Receives all launch data in one call from launchEngine; the other native calls rely on the
	 * engine having been launched.
	 */
	public native void onLaunch(String docsPath, String cachePath, float imageScale, String osVersion, String appVersion, String deviceName, String deviceId, String appName, String lang, String configJson, String timeZoneId, String timeZoneName, boolean is24Hour, String strings);

	@Override
	public native void onFinalize(long ptr);

	@SuppressWarnings("WeakerAccess")
	public native String getDebugInfo();

	public native void onResume(boolean resume);

	public native void userDidChangeLocation(double lat, double lon, double speed, double horizontalPrecision, long time, double direction);

	public native void userDidFailLocating();

	public native void userDidChangeMotionType(int motionType);

	public native void getImage(String url, int size, boolean rounded, ImageListener listener);

	public static native String buildImageSmartString(String url, String placeholder);

	public native LegalItem[] getLegalInfos();

	public native void appDidChangeLocation(double latitude, double longitude, double speed, double horizontalPrecision, double direction, boolean userLocation);

	public native TransitGroup[] getAllRoutes(boolean includeHidden);

	public native SearchResults getSearchHistoryForLocation(double latitude, double longitude);

	public native void toggleTransitMode(int transitModeId, boolean isAdded, int feedId);

	public native void onClose(boolean clean);

	public static native int getLaunchCount();

	public native boolean isValid();

	public native NearbyRoute[] getRoutes(int[] feeds, double lat, double lon);

	public native SearchResults searchRoutes(String query);

	public native SearchResults searchStop(String query, int feedId);

	public native Stop[] getTileStops(double leftLon, double rightLon, double bottomLat, double topLat, float zoom);

	public native Joke getOneJoke();

	public native void updateSharingSystems(boolean allCities);

	public native TransitMode[] getTransitModes();

	public native void initMapOverlays();

	/**
	 * The parameter order must match the argument order in selectPlacemark, including the
	 * favourite type ordinal and the stop reference as the final long.
	 */
	public native int newPlacemarkSelected(String name, String favoriteName, double latitude, double longitude, String address, String city, String neighborhood, String country, String country3Code, int feedId, int lineId, int typeRoute, boolean canBeDeleted, boolean override, String stopCode, String stopDestination, long pk);

	public native void placemarkSelected(int placemarkId, String favoriteName, int type);

	public native void removePlacemark(int placemarkId);

	public native String getClosestStop(int feedId, double latitude, double longitude, int routeId);

	public native MapLayerRenderer renderTile(int x, int y, float zoom);

	public native int getRidingModeAlarmOffset();

	public native boolean hasServiceAlerts();

	public native boolean hasAppLocation();

	public native boolean isFlagship();

	public native void forceSaveUserData();

	public native void voteForUnsupportedRegion(String email, String name, String voteName, VoteListener listener);

	public native boolean isInSupportedRegion();

	public native boolean sendDebugInfo();

	public native int getTransitLibVersion();

	public native int[] getLocalFeedIds();

	public native SharingSystem[] getSharingSystems();

	public native void toggleSharingSystem(int systemId, boolean isAdded);

	public static native void addAgencyInteraction(int feedId);

	public static native String getRecentAgencyInteractions();

	public static native void updateBanners();

	public static native void setSpeechMuted(boolean muted);

	public static native boolean isSpeechMuted();

	public static native String getSpeechStringSettings();

	public static native boolean isExperimentActivated(String experimentName);

	public native int[] getLocationTypes();

	public native String getLocationTypeName(int locationType);

	public native String getTimeZone(double latitude, double longitude);

	public static native boolean hasAnySavedDirection();

	public static native long getSocketDataUsage();

	private native void migrateHomeWorkPlacemarks(String home, String work);

	private native void updateCertificatePath(String filePath);

	/**
	 * Runs the native migration at most once, keyed by a flag in the "Transit" preferences; the
	 * flag is written only after the native call returns.
	 */
	public void migrateHomeWork(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("Transit", Context.MODE_PRIVATE);
		if (!preferences.contains("migration_home_work")) {
			migrateHomeWorkPlacemarks(context.getString(R.string.home), context.getString(R.string.work));
			preferences.edit().putBoolean("migration_home_work", true).apply();
		}
	}

	/**
	 * Reuses the stored certificate only when the file exists and the recorded version matches the
	 * build constant. Otherwise it copies the asset on a background task, then records the version
	 * and passes the path. A failed copy records nothing, so the next launch tries again.
	 */
	private void setupCertificate(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("Transit", Context.MODE_PRIVATE);
		int prev = preferences.getInt("last_version", 0);
		File filesDir = context.getDir("docs", Context.MODE_PRIVATE);
		boolean correctVersion = prev == 6130;
		String dir = filesDir.getAbsolutePath();
		File cert = new File(dir, "cacert.pem");
		if (cert.exists() && correctVersion) {
			updateCertificatePath(cert.getAbsolutePath());
		}
		else {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					if (AssetUtils.copyAssetToFile(context, "cacert.pem", cert)) {
						preferences.edit().putInt("last_version", 6130).apply();
						updateCertificatePath(cert.getAbsolutePath());
					}
					return null;
				}
			}.execute();
		}
	}

	/**
	 * Starts or stops motion detection on the singleton.
	 */
	public static void setMotionDetectionEnabled(boolean enable) {
		if (enable) {
			instance.motionDetection.start();
		}
		else {
			instance.motionDetection.stop();
		}
	}
}
