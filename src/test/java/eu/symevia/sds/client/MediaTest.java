/*
 * Tests the audio overlay, PlayerService events and the video player from the Projects directory.
 * Before each test it sends ACTION_STOP to PlayerService, registers one-second media for the
 * downloaded files of nodes 6 to 8 with ShadowMediaPlayer, and opens Projects. Audio tests tap
 * intro.mp3, build AudioPlayerActivity from the started intent and check the overlay text and
 * PlayerService.getLastEvent(); touch sends a down, move and up sequence that acts as a tap or a
 * swipe.
 */
package eu.symevia.sds.client;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import eu.symevia.sds.client.activity.directory.DirectoryActivity;
import eu.symevia.sds.client.media.AudioPlayerActivity;
import eu.symevia.sds.client.media.PlayerService;
import eu.symevia.sds.client.media.VideoPlayerActivity;
import eu.symevia.sds.rest.model.DeleteNodeRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MediaTest extends AppTestBase {

    private DirectoryActivity activity;

    @Before
    public void openProjects() throws Exception {
        // no player left from an earlier test
        app.startService(new Intent(app, PlayerService.class).setAction(PlayerService.ACTION_STOP));
        // the device's players: each downloaded file plays for a second
        for (long id = 6; id <= 8; id++) {
            // The data source must be the exact path played, downloads/<id> under the files
            // directory; MediaInfo(1000, 0) means a duration of 1000 ms and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(app.getFilesDir(), "downloads/" + id)
                    .getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        activity = startDirectory();
        open(activity, "Projects");
    }

    /**
     * Builds the player activity from the intent the tap produced, then lets queued work run
     * before the caller checks anything.
     */
    private void playIntro() throws Exception {
        tap(activity, "intro.mp3");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
        idle();
    }

    private String overlayText() {
        return ((TextView) activity.findViewById(R.id.view_player_text)).getText().toString();
    }

    /**
     * All three events share one timestamp and y of 5; equal fromX and toX make a tap, while a
     * long move along x makes a swipe.
     */
    private void touch(int viewId, float fromX, float toX) throws Exception {
        View view = activity.findViewById(viewId);
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, toX, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, toX, 5, 0));
        idle();
    }

    @Test
    public void playsPausesResumesAndMovesToTheNextFile() throws Exception {
        playIntro();
        waitFor(() -> PlayerService.getLastEvent() != null
                && PlayerService.EVENT_START.equals(PlayerService.getLastEvent().getAction()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_audio_overlay).getVisibility());
        assertEquals("intro.mp3", overlayText());

        // A tap on play while playing pauses, and the view's tag becomes the play icon drawable,
        // which is how the icon is read here.
        touch(R.id.image_player_play, 5, 5);
        assertEquals(PlayerService.EVENT_PAUSE, PlayerService.getLastEvent().getAction());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, activity.findViewById(R.id.image_player_play).getTag());
        touch(R.id.image_player_play, 5, 5);
        assertEquals(PlayerService.EVENT_START, PlayerService.getLastEvent().getAction());

        // The overlay text moves from intro.mp3 to outro.mp3 once the next file starts.
        touch(R.id.image_player_next, 5, 5);
        waitFor(() -> "outro.mp3".equals(overlayText()));
        assertEquals(PlayerService.EVENT_START, PlayerService.getLastEvent().getAction());
    }

    @Test
    public void aSwipeDismissesTheOverlayAndStopsThePlayer() throws Exception {
        playIntro();
        waitFor(() -> "intro.mp3".equals(overlayText()));
        // A move from x 10 to 700 across the controls hides the overlay, after which getLastEvent
        // returns null.
        touch(R.id.container_audio_controls, 10, 700);
        assertEquals(View.GONE, activity.findViewById(R.id.container_audio_overlay).getVisibility());
        assertNull(PlayerService.getLastEvent());
    }

    @Test
    public void aFailedDownloadShowsItsError() throws Exception {
        // Node 6 is deleted on the server first, so the download fails and its message shows in
        // the coordinator layout with EVENT_FAILED as the last event.
        DeleteNodeRequest delete = new DeleteNodeRequest();
        delete.nodeIds = new Long[]{6L};
        app.getSdsService().deleteNodes(app.getAuthToken(), delete).execute();
        playIntro();
        waitFor(() -> find(activity.findViewById(R.id.container_coordinator),
                "The item no longer exists.") != null);
        assertEquals(PlayerService.EVENT_FAILED, PlayerService.getLastEvent().getAction());
    }

    @Test
    public void aVideoPlaysInThePlayer() throws Exception {
        tap(activity, "clip.mp4");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The video intent names node 8 in the VideoNode extra, and the player gets downloads/8 as
        // its path once that is set.
        assertEquals(8, intent.getLongExtra("VideoNode", 0));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        final VideoView video = player.findViewById(R.id.video_view);
        waitFor(() -> shadowOf(video).getVideoPath() != null);
        assertEquals(new File(app.getFilesDir(), "downloads/8").getPath(), shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }
}
