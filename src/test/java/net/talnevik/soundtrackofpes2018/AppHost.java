package net.talnevik.soundtrackofpes2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the part of Android for the tests: binds the screen to real service instances and
 * delivers the intents that the app starts to them.
 */
final class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	final ServiceController<AudioService> player;
	final ServiceController<AudioCacheService> cache;
	/** Robolectric lists the intents of bindService among the started ones: they start nothing. */
	private final List<Intent> bindIntents = new ArrayList<>();

	AppHost() {
		player = Robolectric.buildService(AudioService.class).create();
		cache = Robolectric.buildService(AudioCacheService.class).create();
		services.put(AudioService.class.getName(), player);
		services.put(AudioCacheService.class.getName(), cache);
		bind(new Intent("net.talnevik.soundtrackofpes2018.audio.action.START", null, app, AudioService.class), player);
		bind(new Intent(app, AudioCacheService.class), cache);
	}

	private void bind(Intent intent, ServiceController<? extends Service> controller) {
		bindIntents.add(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, controller.get().getClass()), controller.get().onBind(intent));
	}

	ActivityController<Audio227082> startScreen() {
		ActivityController<Audio227082> screen = Robolectric.buildActivity(Audio227082.class).setup();
		idle();
		return screen;
	}

	/**
	 * Hands the screen a playlist of the tracks as the playlist manager does when it has loaded
	 * one; each track's title and description are its file.
	 */
	void loadPlaylist(String[] files, String[] types) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.key = "Audio227082/playlist_704655_652434_227082";
		expander.setTracks(files, files, files, types);
		Audio227082_PlaylistManager.setPlaylist(expander.build());
		Intent loaded = new Intent("net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager.broadcast.PLAYLIST_LOADED");
		app.sendBroadcast(loaded.addCategory(Intent.CATEGORY_DEFAULT));
		idle();
	}

	private boolean isBindIntent(Intent intent) {
		for (Intent bindIntent : bindIntents) {
			if (bindIntent.filterEquals(intent)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Delivers every intent started so far, to the running instance of its service or to a new
	 * one, until none is left, and runs what the main looper has queued.
	 */
	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (isBindIntent(intent)) {
				continue;
			}
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			if (controller == null) {
				try {
					controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				services.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
