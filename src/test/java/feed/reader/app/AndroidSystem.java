package feed.reader.app;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import feed.reader.app.database.DatabaseHelper;
import stubs.NewsSiteStub;
import stubs.YouTubeApiStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the start example and the tests: under Robolectric startService only
 * records the intent, so the recorded services are created and handed their intents here, and the
 * main looper is run so broadcasts, callbacks and layout passes arrive.
 */
public final class AndroidSystem {

    private AndroidSystem() {
    }

    /** Serves the feed site and the YouTube API stand-ins from the given folder and catalog. */
    public static void startServers(File siteFolder, File youTubeCatalog) throws Exception {
        NewsSiteStub.start(siteFolder);
        YouTubeApiStub.start(youTubeCatalog);
    }

    /**
     * Forgets the database helper that an earlier test opened: it is a process-wide singleton,
     * while Robolectric gives every test a new application and data folder. Call before each test.
     */
    public static void forgetDatabase() throws Exception {
        for (String name : new String[]{"mInstance", "mDatabase"}) {
            Field field = DatabaseHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Runs every service started so far as the system would: each on its own worker thread while
     * the main looper goes on, so its broadcasts arrive one by one. Then idles the main looper.
     */
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> type = (Class<? extends IntentService>)
                    Class.forName(intent.getComponent().getClassName());
            IntentServiceController<? extends IntentService> service =
                    Robolectric.buildIntentService(type, intent).create();
            service.get().onStartCommand(intent, 0, 1);
            while (!shadowOf(service.get()).isStoppedBySelf()) {
                ((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(10);
                idle();
            }
            service.destroy();
        }
        idle();
    }

    /** Runs what is due on the main looper, letting a few frames pass for layout. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
