package ir.tapsell.tapselldevelopersdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import ir.tapsell.tapselldevelopersdk.utils.ResourceIdResolver;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

/** What the tests and the start share to play the hosts' parts. */
final class Hosts {
    private static final PrintStream ORIGINAL_OUT = System.out;

    /** Runs the main looper's due tasks until done holds, for at most ten seconds of real time. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 10 ms make the ten-second limit. It returns without failing, so callers
        // assert afterwards.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // The paused main looper runs only when told to, so posted callbacks need idle().
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Copies, from now on, what is printed, which still reaches the console. */
    static ByteArrayOutputStream recordOut() {
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Each byte goes both to the console and to the copy.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                ORIGINAL_OUT.write(b);
                copy.write(b);
            }
        }, true));
        return copy;
    }

    static View view(Activity activity, String name) {
        // A name missing from the app's ids gives 0, and findViewById then returns null.
        return activity.findViewById(ResourceIdResolver.getResourceId(activity, "id", name));
    }
}
