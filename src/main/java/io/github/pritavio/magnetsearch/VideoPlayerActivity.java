/*
 * Full-screen video player that streams the URL from its intent, sending a Cookie header when one
 * is supplied. Playback follows the SurfaceView lifecycle: surfaceCreated builds and prepares a
 * MediaPlayer asynchronously, and onPrepared starts it, sizes the surface and begins a 500 ms
 * progress timer. surfaceDestroyed releases the player. Tapping the surface toggles an overlay
 * with play/pause, title, seek bar and times, which hides itself 2 seconds after being shown, and
 * hiding reapplies the full-screen flags. The loading bar covers preparation and seeks, and blocks
 * the tap toggle while it is visible.
 */
package io.github.pritavio.magnetsearch;

import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    SurfaceView surfaceView;
    /**
     * Replaced in each surfaceCreated and released in surfaceDestroyed; the listeners and the
     * progress timer use whichever instance is current.
     */
    MediaPlayer mediaPlayer;
    String videoUrl;
    String cookie;
    FrameLayout controlWrapper;
    ImageButton playButton;
    TextView titleView;
    SeekBar seekBar;
    TextView timeView;
    TextView durationView;

    ProgressBar loadingBar;


    /**
     * Null when no updates run. Start and stop keep at most one timer alive.
     */
    Timer progressTimer;
    /**
     * Created on the main thread, so the delayed hide runs there. Only showControls posts to it,
     * so clearing all its callbacks cancels just the auto-hide.
     */
    Handler handler = new Handler();

    static final String TAG = VideoPlayerActivity.class.getSimpleName();

    /**
     * Partial seconds are dropped, and hours appear only from one hour up. For example 3725000 ms
     * becomes 3725 s, giving "01:02:05", while 65999 ms gives "01:05".
     */
    private String formatTime(int msec) {
        msec = msec / 1000;
        int hour = 0;
        int min;
        int sec;
        String str;
        if (msec >= 3600) {
            hour = msec / 3600;
            min = msec % 3600 / 60;
            sec = msec % 3600 % 60;
            str = String.format("%02d:%02d:%02d", hour, min, sec);
        } else {
            min = msec / 60;
            sec = msec % 60;
            str = String.format("%02d:%02d", min, sec);
        }
        return  str;
    }

    public void toggleControls() {
        // GONE is the hidden state, so any other visibility counts as shown and gets hidden.
        if (controlWrapper.getVisibility() == View.GONE) {
            showControls();
        } else {
            hideControls();
        }
    }

    public void showControls() {
        controlWrapper.setVisibility(View.VISIBLE);
        if (mediaPlayer.isPlaying()) {
            playButton.setImageResource(R.drawable.ic_pause_white_48dp);
        } else {
            playButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
        }
        // Clearing pending callbacks first restarts the 2-second window on every call, instead of
        // an older timer hiding the overlay early.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 2000);
    }

    public void hideControls() {
        controlWrapper.setVisibility(View.GONE);
        // The system clears these flags when the user interacts, so they are set again each time
        // the overlay hides.
        getWindow().getDecorView().setSystemUiVisibility(
                // Hide the nav bar and status bar
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    public void startProgressUpdates() {
        // Cancels any running timer so repeated calls never leave two timers updating the bar.
        stopProgressUpdates();
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread; posting to the seek bar makes the view
                // updates and player queries happen on the UI thread.
                seekBar.post(new Runnable() {
                    @Override
                    public void run() {
                        seekBar.setProgress(mediaPlayer.getCurrentPosition());
                        durationView.setText(formatTime(mediaPlayer.getDuration()));
                        timeView.setText(formatTime(mediaPlayer.getCurrentPosition()));
                    }
                });
            }
        }, 0, 500);
    }

    public void stopProgressUpdates() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }



    public void adjustVideoSize() {
        int vWidth = mediaPlayer.getVideoWidth();
        int vHeight = mediaPlayer.getVideoHeight();
        // Height over width. A 1920x1080 video gives 0.5625, so on a 1080-pixel-wide display the
        // surface becomes 1080 by 607, centred.
        float vRatio = (float)vHeight / vWidth;

        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        int width = point.x;
        int height = (int)(width * vRatio);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(params);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        // Keeps the screen on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 视频播放全屏无状态栏和导航栏
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // The system bars came back, for example after a swipe. The controls
                            // are shown, which starts their auto-hide.
                            if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                                showControls();
                            }
                        }
                    }
            );
        }

        Intent intent = getIntent();
        videoUrl = intent.getStringExtra("url");
        cookie = intent.getStringExtra("cookie");
        String title = intent.getStringExtra("title");

        surfaceView = (SurfaceView)findViewById(R.id.surfaceView);
        surfaceView.getHolder().addCallback(this);

        controlWrapper = (FrameLayout)findViewById(R.id.controlWrapper);
        playButton = (ImageButton)findViewById(R.id.playBtn);
        titleView = (TextView)findViewById(R.id.title);
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        timeView = (TextView)findViewById(R.id.time);
        durationView = (TextView)findViewById(R.id.duration);
        loadingBar = (ProgressBar) findViewById(R.id.loading);


        titleView.setText(title);
        surfaceView.setClickable(true);
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while loading so the overlay cannot appear over preparation or
                // a pending seek.
                if (loadingBar.getVisibility() == View.VISIBLE) {
                    return;
                }
                toggleControls();

            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon shows the action the next tap will take: play while paused, pause while
                // playing.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                } else {
                    mediaPlayer.start();
                    playButton.setImageResource(R.drawable.ic_pause_white_48dp);
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking waits for release of the thumb. The progress is in milliseconds because
                // the maximum is the duration, and the loading bar stays until onSeekComplete.
                loadingBar.setVisibility(View.VISIBLE);
                mediaPlayer.seekTo(seekBar.getProgress());
            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the timer so it no longer queries the player while the activity is not visible.
        stopProgressUpdates();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // A new player is built each time the surface is created, because surfaceDestroyed
            // releases the previous one.
            mediaPlayer = new MediaPlayer();
            // With a cookie, the headers overload of setDataSource carries it; otherwise the plain
            // overload is used.
            if (cookie != null) {
                Map<String, String> headers = new HashMap<>();
                headers.put("Cookie", cookie);
                mediaPlayer.setDataSource(VideoPlayerActivity.this, Uri.parse(videoUrl), headers);
            } else {
                mediaPlayer.setDataSource(VideoPlayerActivity.this, Uri.parse(videoUrl));
            }
            mediaPlayer.setDisplay(holder);
            // Returns at once. Playback begins only in onPrepared, and the loading bar covers the
            // wait.
            mediaPlayer.prepareAsync();
            loadingBar.setVisibility(View.VISIBLE);

            hideControls();

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    // The maximum is the duration in milliseconds, matching getCurrentPosition in
                    // the timer and seekTo on release.
                    seekBar.setMax(mp.getDuration());
                    startProgressUpdates();
                    loadingBar.setVisibility(View.GONE);
                    showControls();

                    Log.d(TAG, "width " + mediaPlayer.getVideoWidth() + " height " + mediaPlayer.getVideoHeight());
                    // Done after preparation because the video's width and height are read from
                    // the prepared player.
                    adjustVideoSize();
                }
            });
            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    // Ends the loading state started in onStopTrackingTouch.
                    loadingBar.setVisibility(View.GONE);
                }
            });
        } catch (IOException e) {
            // If setDataSource throws, the exception is only printed and the remaining steps,
            // including prepareAsync, are skipped.
            e.printStackTrace();
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stop, reset, then release frees the player tied to this surface; surfaceCreated builds a
        // fresh one next time.
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.release();
    }
}
