/*
 * Clears the app's static singletons and FileProvider's cached roots so each test starts afresh,
 * and runs Robolectric's main looper against real time until a condition holds or a timeout
 * passes.
 */
package tek.games.net.jigsawpuzzle;


import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowLooper;

/** Test helper: clears the app's process-wide singletons, as a new process would. */
public class AppState {

    public static void reset() throws Exception {
        clear(puzzle.list.PuzzleListDatabase.class, "instance");
        clear(app.util.PreferenceStore.class, "instance");
        // FileProvider keeps the folders it first saw, and each test has new ones
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper, its clock moving with real time, until done() holds or the time runs out. */
    public static boolean await(java.util.function.BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass moves the looper clock on 10 ms and sleeps 10 ms, so posted delays and
            // background threads both progress; the final check decides the result.
            ShadowLooper.shadowMainLooper().idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }
}
