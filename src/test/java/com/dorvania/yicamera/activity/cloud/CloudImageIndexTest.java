/*
 * Checks the thumbnail grid of cloud recordings. Alerts added to StandInServer show up as
 * CachedImage items among null filler items, and only the non-null items count as images. Tapping
 * an image finishes the screen and returns its time as CLOUD_SEEK_TIME. firstImage finds the first
 * image position, and typeIcon builds that item's view to read which drawable marks the detection.
 */
package com.dorvania.yicamera.activity.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.bean.CachedImage;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.util.TimeUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.backend.StandInServer;

/** The thumbnail timeline of the cloud player: a picked thumbnail is the time to play. */
public class CloudImageIndexTest extends ScreenTest {
    private static final String UID = "TNPUSAQ-005301-ABCDE";

    @Test
    public void thumbnailsOfTheRecordedDaysAndThePickedOneIsReturned() throws Exception {
        RegionHelper.setCountry("USA");
        CloudMyTest.camera("13800005301", UID);
        long today = TimeUtil.getDayStartTime(0);
        // Up to an hour ago, but never before today's start, rounded down to whole seconds. For
        // example, 10:30:15.678 gives 09:30:15.000.
        long first = Math.max(today, System.currentTimeMillis() - 3600000) / 1000 * 1000;
        StandInServer.addAlert(UID, first, 0, 1, "", "");
        StandInServer.addAlert(UID, first + 60000, 0, 1, "", "");
        // This alert is three days earlier than today, and the count below expects only the two
        // from today.
        StandInServer.addAlert(UID, today - 3 * 86400000L, 0, 1, "", "");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudImageIndexActivity.class).putExtra("uid", UID)
                .putExtra("model", "").putExtra("cloudImageIndexVideoTimeStamp", String.valueOf(today / 1000));
        CloudImageIndexActivity index = open(CloudImageIndexActivity.class, intent);
        GridView grid = index.findViewById(R.id.cloudImageGridView);
        awaitTrue(() -> firstImage(grid) >= 0);
        int position = firstImage(grid);
        // The first image is the later of the two alerts, so newer thumbnails come first.
        assertEquals(first + 60000, ((CachedImage) grid.getAdapter().getItem(position)).time);
        int images = 0;
        for (int p = 0; p < grid.getAdapter().getCount(); p++) {
            images += grid.getAdapter().getItem(p) != null ? 1 : 0;
        }
        assertEquals(2, images);

        grid.performItemClick(null, position, 0);
        assertTrue(index.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(index).getResultCode());
        // The result carries the picked alert's time in milliseconds.
        assertEquals(first + 60000, shadowOf(index).getResultIntent().getLongExtra("CLOUD_SEEK_TIME", 0));
    }

    @Test
    public void eachThumbnailShowsWhatWasDetected() throws Exception {
        String uid = "TNPUSAQ-005302-ABCDE";
        userWithCameras("ida@example.com", 1, uid);
        MainActivity home = signInThroughLoginScreen(USA, "ida@example.com", CloudMyTest.PASSWORD);
        CloudMyTest.pay(uid, "2");
        // Ten minutes ago, but never before today's start, in whole seconds.
        long personAt = Math.max(TimeUtil.getDayStartTime(0), System.currentTimeMillis() - 10 * 60000) / 1000 * 1000;
        StandInServer.addCloudVideo(uid, personAt, 2000, CloudVideoTest.segment());
        // The alert with 2 is expected to show ai_ren, and the one with 1, a minute later,
        // ai_move.
        StandInServer.addAlert(uid, personAt, 0, 2, "", "");
        StandInServer.addAlert(uid, personAt + 60000, 0, 1, "", "");
        // Every media source reports a duration of 2000, matching the cloud video added above.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));

        home.findViewById(R.id.rbCloudTab).performClick();
        CloudMyActivity hub = CloudMyTest.pick(home, uid);
        hub.findViewById(R.id.enterMyCloud).performClick();
        CloudVideoActivity video = follow(hub, CloudVideoActivity.class);
        video.getMenuItem(R.id.cloudImageIndexMenu).performClick();
        GridView grid = follow(video, CloudImageIndexActivity.class).findViewById(R.id.cloudImageGridView);
        awaitTrue(() -> firstImage(grid) >= 0);
        int motion = firstImage(grid);
        assertEquals(personAt + 60000, ((CachedImage) grid.getAdapter().getItem(motion)).time);
        assertEquals(R.drawable.ai_move, typeIcon(grid, motion));
        assertEquals(personAt, ((CachedImage) grid.getAdapter().getItem(motion + 1)).time);
        assertEquals(R.drawable.ai_ren, typeIcon(grid, motion + 1));
    }

    /** The picture the grid shows for what the camera detected in the image at that position. */
    private static int typeIcon(GridView grid, int position) {
        // Passing a null convertView makes the adapter build a fresh item view.
        View item = grid.getAdapter().getView(position, null, grid);
        // Returns the resource id the drawable was created from.
        return shadowOf(((ImageView) item.findViewById(R.id.ivAiType)).getDrawable()).getCreatedFromResId();
    }

    private static int firstImage(GridView grid) {
        // Also checks for a null adapter, so polling before the grid has one returns -1.
        for (int p = 0; grid.getAdapter() != null && p < grid.getAdapter().getCount(); p++) {
            if (grid.getAdapter().getItem(p) != null) {
                return p;
            }
        }
        return -1;
    }
}
