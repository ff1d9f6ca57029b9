/*
 * Starts MainActivity on a prepared device and checks its first screen: the labels of the three
 * tab buttons, the search input shown at start, the Downloads tab hiding it and showing free
 * space, and an ad banner layout holding one text view.
 */
package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void startShowsTheThreeTabsAndFillsTheBanner() throws Exception {
        MainActivity activity = Host.startMain();

        assertEquals("Search", ((Button) activity.findViewById(R.id.search_tab_button)).getText().toString());
        assertEquals("Downloads", ((Button) activity.findViewById(R.id.downloads_tab_button)).getText().toString());
        assertEquals("Music library", ((Button) activity.findViewById(R.id.music_library_tab_button)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_input).getVisibility());
        assertTrue(activity.findViewById(R.id.search_input).isShown());

        activity.findViewById(R.id.downloads_tab_button).performClick();
        assertTrue(activity.findViewById(R.id.free_space).isShown());
        // isShown checks the parents too, so it catches the search tab being hidden after the
        // switch.
        assertTrue(!activity.findViewById(R.id.search_input).isShown());

        RelativeLayout banner = activity.findViewById(R.id.inlineBannerLayout);
        // The banner must hold exactly one child, a TextView, and only the "Ad: " prefix of its
        // text is checked.
        assertEquals(1, banner.getChildCount());
        assertTrue(((TextView) banner.getChildAt(0)).getText().toString().startsWith("Ad: "));
    }
}
