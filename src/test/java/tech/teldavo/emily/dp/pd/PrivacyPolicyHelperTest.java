/*
 * Checks the consent dialog of PrivacyPolicyHelper. On a first call it shows a dialog and runs the
 * callback only when agree is tapped, which also dismisses the dialog. A second call on the same
 * activity after agreeing shows nothing and runs the callback at once, bringing the count to 2.
 */
package tech.teldavo.emily.dp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyHelperTest {

    @Test
    public void consentShowsOnFirstStartAndNotAfterAgreeing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Counts callback runs, so both the 0 before agreeing and the single run per call can be
        // asserted.
        AtomicInteger agreed = new AtomicInteger();

        PrivacyPolicyHelper.showPrivacyDialog(activity, agreed::incrementAndGet);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(0, agreed.get());
        dialog.findViewById(R.id.btn_agree).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, agreed.get());

        // Clears the recorded dialogs, so a null below proves that no new dialog was shown.
        ShadowDialog.reset();
        PrivacyPolicyHelper.showPrivacyDialog(activity, agreed::incrementAndGet);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(2, agreed.get());
    }
}
