package pelmelix.movemodule;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.test.flashtest.util.CacheUtil;

/** What the storage tools' job tests share: time that passes, and the file service run as the system runs it. */
public final class ServiceHost {
    private ServiceHost() {
    }

    /** Lets time pass on the main looper (posted and delayed work runs) until the condition holds; fails after 30 s. */
    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the next service the app started (the file service's job), as the system would. */
    public static Intent runStartedService() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] job = new Intent[1];
        until("service started", () -> (job[0] = shadowOf(app).getNextStartedService()) != null);
        Robolectric.buildService(HiddenzoneService.class, job[0]).create().startCommand(0, 1);
        return job[0];
    }

    /** Moves the files of one folder to its storage's recycle bin, as the browser's trash dialog asks the service to. */
    public static void trash(File... files) throws Exception {
        move("move_to_trashcan", files);
    }

    /** Moves the files of one folder into the hidden zone, as the browser's hidden-zone dialog asks the service to. */
    public static void hide(File... files) throws Exception {
        move("move_to_hidden", files);
    }

    private static void move(String action, File... files) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        CacheUtil.writeStringArray(app, "hiddenzone_service_cache_to_trash", names);
        app.startService(new Intent(app, HiddenzoneService.class).setAction(action)
                .putExtra("current_folder", files[0].getParent()).putExtra("cache_file", "hiddenzone_service_cache_to_trash"));
        runStartedService();
        until("moved", () -> !files[files.length - 1].exists());
    }
}
