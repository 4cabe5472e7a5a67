/*
 * Starts AdsActivity under Robolectric and advances one simulated second, expecting the failed
 * splash load to finish the activity.
 */
package tech.teldavo.emily.dp.pd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsActivityTest {

    @Test
    public void finishesOnceSplashLoadFails() {
        AdsActivity activity = Robolectric.buildActivity(AdsActivity.class).setup().get();
        // Right after setup the activity must still be open.
        assertFalse(activity.isFinishing());

        // The request goes out after 600 ms; its failure, well before the 6 s deadline, ends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }
}
