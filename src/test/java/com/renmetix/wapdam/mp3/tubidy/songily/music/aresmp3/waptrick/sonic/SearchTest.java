package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.Model.Song;
import com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic.newpipe.ReCaptchaActivity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTest {

    private MainActivity activity;
    private SearchFragment fragment;

    private void start() throws Exception {
        activity = Host.startMain();
        fragment = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.search_tab);
    }

    private void search(String word) {
        ((EditText) fragment.getView().findViewById(R.id.search_input)).setText(word);
        fragment.getView().findViewById(R.id.search_btn).performClick();
    }

    private ListAdapter results() {
        return fragment.getListAdapter();
    }

    @Test
    public void searchListsResultsAndLoadsTheNextPageAtTheEnd() throws Exception {
        start();
        search("blue");
        // The first page for "blue" holds two songs; the third arrives only with the next page.
        Host.waitFor(() -> results().getCount() == 2);
        Song first = (Song) results().getItem(0);
        assertEquals("blue moon", first.title);
        assertEquals("00:02", first.duration);
        // Thumbnails point to the service's thumb path, keyed by the hyphenated id.
        assertEquals(Host.serviceUrl + "/thumb/blue-moon", first.thumb);
        ListView list = fragment.getListView();
        assertEquals("blue moon", ((android.widget.TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.song_title)).getText().toString());

        // The scroll state is set first, as a user's drag would set it; onScroll then reports
        // first visible 1 plus 2 visible, equal to the 3 total, the list's end, which asks for the
        // next page.
        fragment.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        fragment.onScroll(list, 1, 2, 3);
        Host.waitFor(() -> results().getCount() == 3);
        assertEquals("blue sky", ((Song) results().getItem(2)).title);
    }

    @Test
    public void aShortWordAndAWordWithNoSongsAreToldApart() throws Exception {
        start();
        // One letter is rejected with a toast and the list stays empty.
        search("b");
        assertEquals(activity.getString(R.string.word_to_short_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(0, results().getCount());

        search("violin");
        Host.waitFor(() -> activity.getString(R.string.songs_not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, results().getCount());
    }

    @Test
    public void cancelKeepsTheEarlierResults() throws Exception {
        start();
        search("blue");
        Host.waitFor(() -> results().getCount() == 2);

        // A TestScheduler as the io scheduler holds the search's background work, so the progress
        // dialog is still open when cancel is clicked; the finally block restores the default
        // handler for later tests.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        try {
            search("red");
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(activity.getString(R.string.cancel_search_msg), ShadowToast.getTextOfLatestToast());
            assertFalse(dialog.isShowing());

            // Running the held work after the cancel must not replace the earlier blue results.
            io.triggerActions();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, results().getCount());
            assertEquals("blue moon", ((Song) results().getItem(0)).title);
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
    }

    @Test
    public void captchaRoundRunsTheSearchAgain() throws Exception {
        start();
        // The service answers only the next request with a captcha demand, so the repeated search
        // gets results.
        Host.server.askCaptchaOnce();
        search("red");
        ShadowActivity shadow = shadowOf((Activity) activity);
        Host.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // Request code 10 and the captcha URL extra are what the app sends to ReCaptchaActivity.
        assertEquals(10, started.requestCode);
        assertEquals(Host.serviceUrl + "/captcha", started.intent.getStringExtra("recaptcha_url_extra"));

        // The captcha activity is built from the very intent the main activity started, and its
        // WebView is the first child of its content.
        ReCaptchaActivity captcha = Robolectric.buildActivity(ReCaptchaActivity.class, started.intent).setup().get();
        WebView webView = (WebView) ((android.view.ViewGroup) captcha.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Host.serviceUrl + "/captcha", shadowOf(webView).getLastLoadedUrl());
        // Reporting a finished page of the service is expected to finish the captcha activity with
        // RESULT_OK.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, Host.serviceUrl + "/solved");
        assertTrue(captcha.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(captcha).getResultCode());

        // Delivering that result back to the main activity runs the red search again, now answered
        // with one song.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        Host.waitFor(() -> results().getCount() == 1);
        assertEquals("red sun", ((Song) results().getItem(0)).title);
    }
}
