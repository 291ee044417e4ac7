package com.AlteVo.islam.basem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start: Robolectric stands in for the device. It launches the launcher activity as the
 * launcher does and prints the track titles that the screen then shows. Run: mvn -B test -Dtest=Start
 * Robolectric records the services that the app starts and binds without running them, so this
 * does the host's part: it binds the cache service, runs each recorded intent through its service
 * and idles the main looper until the screen settles.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Audio271761 screen = launch();
        for (int i = 0; i < screen.trackList.getAdapter().getItemCount(); i++) {
            System.out.println(((TextView) row(screen, i)).getText());
        }
    }

    /** Lays the track list out on a phone-sized screen and gives its row i. */
    static View row(Audio271761 screen, int i) {
        screen.trackList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.trackList.layout(0, 0, 480, 800);
        return screen.trackList.getChildAt(i);
    }

    /** As in a new process: no broadcast manager, Glide, playlist or cache map from an earlier test. */
    static void freshProcess() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Glide.class, "glide", null);
        Audio271761_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap(Audio271761.CACHE_FILE, null);
    }

    static Audio271761 launch() {
        freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Service cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        Audio271761 screen = Robolectric.buildActivity(Audio271761.class, launcher).setup().get();
        runStartedServices();
        return screen;
    }

    /** Runs every recorded service start as Android would, until none is left. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, AudioCacheService.class);
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            if (intent.filterEquals(bind)) {
                continue; // Robolectric records the screen's bind as a start too.
            }
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Service service = Robolectric.buildService(type, intent).create().get();
                if (service instanceof IntentService) {
                    // The worker thread's part, run here so that it ends before the next step.
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } else {
                    service.onStartCommand(intent, 0, 1);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
