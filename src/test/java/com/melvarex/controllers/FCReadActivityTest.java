/*
 * Opens downloaded issues in the reader activity and drives it with made-up touches and menu
 * clicks on Robolectric's paused main looper. downloadAndRead goes from the first cover through
 * download and Read, and keeps the started intent in readIntent. open() builds a fresh reader from
 * that intent, so a test can destroy a reader and reopen the same issue, or change the intent's
 * extras first. Device time moves only when idle advances the looper, so each gesture and menu
 * step is followed by an idle long enough for its animation.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melvarex.TestSupport;
import com.melvarex.los.R;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.BookmarksManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FCReadActivityTest {

    /**
     * Set by read() and reused by every open(), so open() needs a read() first.
     */
    private Intent readIntent;

    @Rule
    public final ExternalResource device = TestSupport.newDeviceWithServer();

    /** From the start: downloads "March 2024" (4 pages) from its details, then taps Read. */
    private ActivityController<FCReadActivity> downloadAndRead() {
        Activity main = TestSupport.launchApp().get();
        TestSupport.clickCover(main, 0);
        // The details button turns to Read once the download has finished.
        TestSupport.tapDetailsButtonUntil(main, R.string.read);
        read(main);
        return open();
    }

    /** Taps Read in the details: the update check runs, then the reader starts. */
    private void read(Activity main) {
        main.findViewById(R.id.buy_item_button).performClick();
        // peekNextStartedActivity leaves the intent queued; getNextStartedActivity then takes it,
        // so later checks only see newer starts.
        TestSupport.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
        readIntent = shadowOf(main).getNextStartedActivity();
    }

    private ActivityController<FCReadActivity> open() {
        // setup() takes the activity through create, start and resume with the captured intent.
        ActivityController<FCReadActivity> reader = Robolectric.buildActivity(FCReadActivity.class, readIntent).setup();
        // The reader's page view exists once magView is set; before that getCurrentPage has
        // nothing to report.
        TestSupport.runUntil(() -> reader.get().controller.magView != null, 5000);
        idle(2500); // the menu shows at the start, then closes
        return reader;
    }

    /** Runs the main loop for that much device time: page turns, menu delays and animations. */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(Activity activity, float fromX, float toX) {
        // All three events share one down time, which groups them into a single gesture. Their
        // event times are 20 ms apart.
        long time = SystemClock.uptimeMillis();
        // y stays at 300, so this is a horizontal gesture. Going from 600 to 100 swipes right to
        // left, and equal x values make a tap.
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, toX, 300, 0));
        // 700 ms lets a page turn's animation end before the page number is read.
        idle(700);
    }

    /** A tap on the page opens the reader menu; then the given menu button is clicked. */
    private static void menu(Activity activity, int button) {
        // A tap on the middle left of the page, then 800 ms for the menu to show before its button
        // can be clicked.
        touch(activity, 150, 150);
        idle(800);
        activity.findViewById(button).performClick();
        idle(800);
    }

    private static int page(ActivityController<FCReadActivity> reader) {
        return reader.get().controller.getCurrentPage();
    }

    @Test
    public void readOpensTheIssueWhosePagesTurnAndWhoseMenuWorks() {
        ActivityController<FCReadActivity> reader = downloadAndRead();
        FCReadActivity activity = reader.get();
        // nbPages counts 4 pages, while page numbers start at 0.
        assertEquals(4, activity.controller.mzFile.nbPages);
        assertEquals(0, page(reader));
        // A right-to-left swipe turns forward, from page 0 to page 1.
        touch(activity, 600, 100);
        assertEquals(1, page(reader));

        // The page strip shows the pages after the cover; a tap goes to one.
        menu(activity, R.id.reader_menu_pages);
        ViewGroup strip = (ViewGroup) activity.findViewById(R.id.pages_scroll_content);
        // The strip's last thumbnail is the issue's last page, and its image must already be
        // loaded.
        ImageView last = (ImageView) strip.getChildAt(strip.getChildCount() - 1);
        assertNotNull(last.getDrawable());
        last.performClick();
        idle(800);
        // The last thumbnail leads to page 3, the last index of four pages.
        assertEquals(3, page(reader));

        // The previous-page button is clicked right after the tap, with no wait for the menu. From
        // page 3 it is expected to land on page 1.
        touch(activity, 150, 150);
        activity.findViewById(R.id.reader_menu_prev_page).performClick();
        idle(800);
        assertEquals(1, page(reader));

        menu(activity, R.id.reader_menu_settings);
        SeekBar light = (SeekBar) activity.findViewById(R.id.settings_light_slider);
        assertTrue(light.isShown() && activity.findViewById(R.id.settings_third_tutorial).isShown());
        // The slider's listener is called directly with progress 30, which the window takes as
        // brightness 30 / 100 = 0.3.
        shadowOf(light).getOnSeekBarChangeListener().onProgressChanged(light, 30, true);
        assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0.001f);

        activity.findViewById(R.id.reader_menu_quit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aBookmarkIsKeptAcrossOpenings() {
        ActivityController<FCReadActivity> reader = downloadAndRead();
        // Moves to page 1 so the bookmark points past the cover.
        touch(reader.get(), 600, 100);
        menu(reader.get(), R.id.favoris_button);
        ((TextView) reader.get().findViewById(R.id.favoris_edit_text)).setText("Interview");
        reader.get().findViewById(R.id.add_favoris_button).performClick();
        reader.get().findViewById(R.id.reader_menu_quit).performClick();
        // Destroying the reader means the next open() has to read the bookmark back from storage.
        reader.pause().stop().destroy();

        reader = open();
        touch(reader.get(), 600, 100);
        // The reopened reader starts on page 1, where the last one was left, so one swipe reaches
        // page 2.
        assertEquals(2, page(reader));
        menu(reader.get(), R.id.favoris_button);
        ListView list = (ListView) reader.get().findViewById(R.id.favoris_list_view);
        assertEquals("Interview", ((TextView) list.getChildAt(0).findViewById(R.id.favoris_title_text_view)).getText().toString());
        // Choosing the bookmark jumps back to its page, 1.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle(800);
        assertEquals(1, page(reader));

        menu(reader.get(), R.id.favoris_button);
        // Uses the list taken before: its first row still holds that bookmark's delete icon.
        list.getChildAt(0).findViewById(R.id.delete_favoris_image_view).performClick();
        reader.pause().stop().destroy();
        // Without a slide mode, the scroll mode alone lets an upward swipe turn the page.
        readIntent.removeExtra("SLIDEMODE");
        readIntent.putExtra("SCROLLMODE", "1");
        reader = open();
        // The deleted bookmark stays gone after reopening.
        assertTrue(BookmarksManager.getBookmarksManager().getCurrentIssueBookmarks().isEmpty());
        int before = page(reader);
        long time = SystemClock.uptimeMillis();
        // time += 20 gives each event a later time. Down at y 500, move at 300 and up at 100 make
        // an upward swipe of 400 px at x 150.
        for (float y : new float[] {500, 300, 100})
            reader.get().dispatchTouchEvent(MotionEvent.obtain(time, time += 20, y == 500 ? MotionEvent.ACTION_DOWN : y == 100 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 150, y, 0));
        idle(700);
        assertEquals(before + 1, page(reader));
    }

    @Test
    public void anUnreadableIssueShowsTheErrorDialog() throws Exception {
        // Builds an installed issue by hand: its metadata, its folder and an archive that is not a
        // zip.
        File files = new File(AppParameters.ISSUE_FILES_PATH);
        files.mkdirs();
        Files.write(new File(files, "MAG_2024_03.json").toPath(), ("{\"contentId\":\"MAG_2024_03\",\"productId\":\"F\",\"publicationDate\":"
                + "\"2024-03-31\",\"onePageMode\":\"0\",\"flipPageMode\":\"0\",\"enrichmentsDate\":1711872000,\"downloadPath\":\"" + files + "\"}").getBytes());
        new File(files, "MAG_2024_03").mkdir();
        File mz = new File(files, "MAG_2024_03.mz");
        Files.write(mz.toPath(), "not a zip".getBytes());
        Activity main = TestSupport.launchApp().get();
        TestSupport.clickCover(main, 0);
        // These files alone make the catalogue offer Read for this issue.
        assertEquals(main.getString(R.string.read), ((TextView) main.findViewById(R.id.buy_item_button)).getText().toString());
        read(main);
        // Built without open(), whose wait on magView would not be met for an archive that cannot
        // load.
        FCReadActivity activity = Robolectric.buildActivity(FCReadActivity.class, readIntent).setup().get();
        idle(300);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_loading_mz), shadowOf(dialog).getMessage().toString());
        // The unreadable archive has been deleted by the time the error shows.
        assertFalse(mz.exists());
        // The dialog's neutral button closes the reader.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(300);
        assertTrue(activity.isFinishing());
    }
}
