/*
 * Robolectric tests of how a consent choice is kept. AdSelectListener and the SumIn screen write
 * through a PrefStore into the activity's SharedPreferences, and the helpers read the "consent"
 * and "pager_sdk" files back to check the reported value and the enabled flag. The delegate
 * records every call, so the order of the callbacks can be compared as a list.
 */
package com.pelsavel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity, store and
     * list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final PrefStore store = new PrefStore(activity);
    private final List<String> told = new ArrayList<>();

    /** A LandLis that notes what it is told. */
    private final LandLis delegate = new LandLis() {
        @Override
        public void onSelectFree(boolean showingAds) {
            told.add("free " + showingAds);
        }

        @Override
        public void onSelectAdvert() {
            told.add("advert");
        }

        @Override
        public void onIgnored() {
            told.add("ignored");
        }

        @Override
        public void onComplete(boolean free) {
            told.add("complete " + free);
        }
    };

    /**
     * Reads the key "reported" plus the type, such as "reported3", and gives 0 when nothing was
     * written.
     */
    private int reported(int type) {
        return activity.getSharedPreferences("consent", Context.MODE_PRIVATE).getInt("reported" + type, 0);
    }

    private boolean pagerOn() {
        return activity.getSharedPreferences("pager_sdk", Context.MODE_PRIVATE).getBoolean("enabled", false);
    }

    @Test
    public void aChoiceIsStoredReportedAndSwitchesThePager() {
        AdSelectListener listener = new AdSelectListener(store, activity, 3, delegate);
        listener.onSelectFree(true);
        assertTrue(store.hasReachedThreshold(new Object[0]));
        assertEquals(101, reported(3));
        assertTrue(pagerOn());

        // A later choice replaces the earlier one: the threshold is cleared, 101 is overwritten by
        // 10 and the pager is off.
        listener.onSelectAdvert();
        assertFalse(store.hasReachedThreshold(new Object[0]));
        assertEquals(10, reported(3));
        assertFalse(pagerOn());

        listener.onIgnored();
        // Each choice is passed on and followed by onComplete, which gets true only after the free
        // choice.
        assertEquals(List.of("free true", "complete true", "advert", "complete false", "ignored", "complete false"), told);
    }

    @Test
    public void theConsentScreenRecordsThePickedChoice() {
        SumIn.launch(new Object[]{activity, store});
        AlertDialog screen = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(screen.getListView()).performItemClick(1);
        // Runs the work the click posted before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(store.hasReachedThreshold(new Object[0]));
        // The screen records its choice under type 0 with the value 100.
        assertEquals(100, reported(0));
        assertTrue(pagerOn());
    }
}
