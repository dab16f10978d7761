/*
 * Robolectric tests for VideoPlayerActivity. play() registers media info of a given length for a
 * fixed URL with ShadowMediaPlayer, starts the activity, and fires the surface callbacks by hand.
 * It then sets the shadow player's video size to 1920x1080 and waits until the duration label
 * changes. The tests check the fitted surface size, play/pause, controls that hide, seeking,
 * releasing and recreating the player, and hour formatting.
 */
package io.github.pritavio.magnetsearch;

import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    static final String URL = "http://localhost/data/abc/0";

    /** Opens the player on a 1920x1080 video of the given length and waits for its first progress tick. */
    VideoPlayerActivity play(int durationMs) throws Exception {
        // The MediaInfo takes the duration and a preparation delay of 0 ms, so the player can
        // become prepared as soon as it is started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("url", URL).putExtra("cookie", "token=t").putExtra("title", "ubuntu.mkv");
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // Robolectric's fake surface holder does not report surface creation on its own, so each
        // registered callback is told about it here.
        for (SurfaceHolder.Callback callback : shadowOf(activity.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(activity.surfaceView.getHolder());
        }
        assertEquals(View.VISIBLE, activity.loadingBar.getVisibility());
        // The shadow player's video size fields are set by reflection, so the size the activity
        // reads is 1920x1080.
        ReflectionHelpers.setField(shadowOf(activity.mediaPlayer), "videoWidth", 1920);
        ReflectionHelpers.setField(shadowOf(activity.mediaPlayer), "videoHeight", 1080);
        // Up to 200 rounds of idling and 10 ms sleeps, until the duration label leaves "00:00". A
        // duration that formats as 00:00 would run all 200 rounds.
        for (int i = 0; i < 200 && activity.durationView.getText().toString().equals("00:00"); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    @Test
    public void playsFittedToTheScreenWidthWithControlsThatHide() throws Exception {
        VideoPlayerActivity activity = play(125000);
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(View.GONE, activity.loadingBar.getVisibility());
        assertEquals("ubuntu.mkv", activity.titleView.getText().toString());
        // 125000 ms = 125 s = 2 min 5 s, shown as "02:05" with no hour field.
        assertEquals("02:05", activity.durationView.getText().toString());
        assertEquals("00:00", activity.timeView.getText().toString());
        // The seek bar's range is the duration in milliseconds.
        assertEquals(125000, activity.seekBar.getMax());
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        ViewGroup.LayoutParams size = activity.surfaceView.getLayoutParams();
        assertEquals(screen.x, size.width);
        // The height keeps the video's aspect ratio: for a 480-pixel-wide screen, 480 * 1080 /
        // 1920 = 270.
        assertEquals(screen.x * 1080 / 1920, size.height);

        activity.playButton.performClick();
        assertFalse(activity.mediaPlayer.isPlaying());
        activity.playButton.performClick();
        assertTrue(activity.mediaPlayer.isPlaying());

        assertEquals(View.VISIBLE, activity.controlWrapper.getVisibility());
        // Two seconds without touches hide the controls, and a tap on the surface brings them
        // back.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.GONE, activity.controlWrapper.getVisibility());
        activity.surfaceView.performClick();
        assertEquals(View.VISIBLE, activity.controlWrapper.getVisibility());
    }

    @Test
    public void seekShowsTheLoadingBarUntilItCompletes() throws Exception {
        VideoPlayerActivity activity = play(125000);
        activity.seekBar.setProgress(60000);
        // The end of a drag is what triggers the seek, so the listener is called directly after
        // the progress is set.
        shadowOf(activity.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(activity.seekBar);
        assertEquals(View.VISIBLE, activity.loadingBar.getVisibility());
        // taps are ignored while loading
        activity.surfaceView.performClick();
        assertEquals(View.VISIBLE, activity.controlWrapper.getVisibility());
        // Idling lets the seek complete, which hides the loading bar. The position then lands
        // within one second of the 60000 ms target.
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, activity.loadingBar.getVisibility());
        int position = activity.mediaPlayer.getCurrentPosition();
        assertTrue(position >= 60000 && position < 61000);
    }

    @Test
    public void leavingThePlayerReleasesItAndComingBackStartsANewOne() throws Exception {
        VideoPlayerActivity activity = play(125000);
        MediaPlayer player = activity.mediaPlayer;
        for (SurfaceHolder.Callback callback : shadowOf(activity.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            // Destroying the surface must release the old player (state END), and recreating it
            // starts a new one in PREPARING.
            callback.surfaceDestroyed(activity.surfaceView.getHolder());
            callback.surfaceCreated(activity.surfaceView.getHolder());
        }
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(activity.mediaPlayer).getState());
    }

    @Test
    public void videosOverAnHourShowHours() throws Exception {
        // 3725000 ms = 3725 s = 1 h 2 min 5 s, so an hour field is added.
        assertEquals("01:02:05", play(3725000).durationView.getText().toString());
    }
}
