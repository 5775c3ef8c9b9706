/*
 * Checks two things about an IssueViewCover. First, a view filled again for another issue, as a
 * list reuses views, keeps nothing of the earlier state. Second, measuring derives its height from
 * its width. The view is filled with a blurred, downloading adapter, then with one in deletion
 * mode. Its children are inspected, and it is measured with an exact width and an open height.
 */
package com.melvarex.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;

import com.melvarex.los.R;
import com.melvarex.utils.LazyImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Uses a plain android.app.Application instead of the application class the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IssueViewCoverTest {

    @Test
    public void aReusedCoverShowsOnlyWhatItsNextIssueAsksAndFitsItsOwnHeight() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LazyImageLoader images = LazyImageLoader.getLazyImageLoaderSharedInstance(activity);
        IssueViewCover cover = new IssueViewCover(activity);

        IssueViewCover.IssueViewAdapter downloading = new IssueViewCover.IssueViewAdapter();
        downloading.isIssueBlurred = true;
        downloading.isInProgress = true;
        downloading.progressMessage = "Loading";
        downloading.showProgressBar = true;
        downloading.progress = 40;
        downloading.showIssueState = false;
        cover.fillViewWithData(downloading, images);
        // The same view, filled again as the library's deletion mode fills it.
        IssueViewCover.IssueViewAdapter toDelete = new IssueViewCover.IssueViewAdapter();
        // Only deletion mode and a state text are set, and every other field keeps its default.
        // The view must therefore drop the blur, the progress views and the hidden state left by
        // the first fill.
        toDelete.isInDeletionMode = true;
        toDelete.issueState = "Free";
        cover.fillViewWithData(toDelete, images);

        ImageView image = (ImageView) cover.findViewById(R.id.cover_image_view);
        // 255 is fully opaque, so the earlier blur must be gone.
        assertEquals(255, image.getImageAlpha());
        assertEquals(View.GONE, cover.findViewById(R.id.progress_message_text_view).getVisibility());
        assertEquals(View.GONE, cover.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.GONE, cover.findViewById(R.id.progress_number_text_view).getVisibility());
        assertEquals(View.VISIBLE, cover.findViewById(R.id.issue_state_text_view).getVisibility());

        // A scrolling list leaves the height open; the view is 1.52 times as high as wide, and a tall
        // cover image is fitted into it.
        image.setImageBitmap(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888));
        cover.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // A width of 200 px times 1.52 gives a height of 304 px.
        assertEquals(304, cover.getMeasuredHeight());
        // The 400 by 800 image is twice as high as wide; fitted to the 200 px width it would be
        // 400 px high, so it must be fitted by height to stay under 304.
        assertTrue(image.getMeasuredWidth() > 0 && image.getMeasuredHeight() > 0 && image.getMeasuredHeight() < 304);
    }
}
