/*
 * Plays a pre-roll ad through an instream ad controller hosted in videoHolder, then leaves for the
 * screen named by the "parent" extra. onCreate reads the extras and ad settings, binds the views
 * and installs the player listeners, and initSDK then configures the pre-roll and starts the ad
 * flow. The controller's callbacks drive the seek bar, the time labels, enabling of the controls
 * and pausing of the content video, and proceedStart performs the exit navigation. updateDisplay
 * recomputes sizes on focus and configuration changes, and playPauseClick steps through the
 * playerState values.
 */
package com.zentetix.miacore.core;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;
import com.peltevel.android.OIS;
import com.peltevel.android.controller.OISinstreamController;

import java.util.Locale;

/**
 * Smart Clip player implementation
 */
public class SmartClipActivity extends UIServiceBaseActivity {
    private ExtVideoView videoView;
    private ImageButton playPause;
    private SeekBar seekBar;
    private TextView dur, pos;
    private ProgressBar progressBar;
    /**
     * Pixel sizes refreshed by updateDisplay. The preview sizes equal the display sizes, and
     * orientation is derived from height versus width, not read from the configuration.
     */
    private int displayWidth, displayHeight, previewWidth, previewHeight, orientation;
    /**
     * playerState holds "stop", "pause" or "play". It leaves "stop" only when the video view
     * reports onPlay.
     */
    private String playerState = "stop", gid;
    private RelativeLayout videoHolder;
    private OISinstreamController instreamSDK;
    private String parent_activity = "";
    private String uniqueId, pl = "", cat = "";

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-reads the display size on every focus change, including the first one after the
        // window appears.
        updateDisplay();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDisplay();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UIService.addActivityToLevelStack(this);

        Logger.onChannel(Channel.DEBUG, "# block SMARTCLIPACTIVITY LAUNCHED");

        setContentView(R.layout.smartcliplayout);

        // "parent" decides where proceedStart navigates; uniqueid and Gid are passed on to the
        // video detail screen.
        parent_activity = getIntent().getExtras().getString("parent");
        uniqueId = getIntent().getExtras().getString("uniqueid");
        gid = getIntent().getExtras().getString("Gid");


        //smart clip parameter
        cat = IPConstants.getKeySafely("app_std_smart_clip_adv_cat");
        pl = IPConstants.getKeySafely("app_std_smart_clip_adv_publisher_id");


        videoView = (ExtVideoView) findViewById(R.id.videoView);
        playPause = (ImageButton) findViewById(R.id.playPause);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        dur = (TextView) findViewById(R.id.duration);
        pos = (TextView) findViewById(R.id.position);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        // Stays disabled until the ad controller calls showControls.
        seekBar.setEnabled(false);

        // setListener runs before initSDK, which starts the ad flow at its end.
        setListener();
        initSDK();
    }


    /**
     * Used when the clip came from the splash: opens the navigation root and closes this activity.
     */
    private void launchMainNavigation() {
        startActivity(new Intent(this, NavigationHelper.getNavActivity()));
        finish();
    }

    /**
     * Starts the detail screen only while the UI service is bound; otherwise nothing opens here,
     * although proceedStart still finishes this activity.
     */
    private void launchDetailVideo(Intent inte) {
        // check for service active and bound
        if (uiServiceBound) {
            startActivity(inte);
            finish();
        }
    }

    private void initSDK() {
        videoHolder = (RelativeLayout) findViewById(R.id.videoHolder);
        // The ad controller renders into videoHolder, not into videoView.
        instreamSDK = new OIS(this).instreamController(videoHolder);
        // handle callbacks
        instreamSDK.setResponseListener(new OISinstreamController.ResponseListener() {

            // instreamController ad events
            @Override
            public void proceedStart() {

                // A null "parent" extra throws here. "splash" moves on to the navigation root;
                // "videolist" to the video detail screen.
                if (parent_activity.compareToIgnoreCase("splash") == 0) {
                    launchMainNavigation();
                } else if (parent_activity.compareToIgnoreCase("videolist") == 0) {
                    Intent intent = new Intent(SmartClipActivity.this, Factory.of(Controller.class).getControllerClass("VideoDetailViewController"));
                    Utils.copyBundleValue("isChild", true, intent);
                    intent.putExtra("uniqueid", uniqueId);
                    intent.putExtra("Gid", gid);
                    launchDetailVideo(intent);
                } else {
                    try {
                        throw new Exception("no parent inten , where are you from???");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs after every branch, so this activity closes even when no screen was opened.
                finish();
            }

            @Override
            public void proceedEnd() {
            }

            @Override
            public void didFailLoad() {
            }

            @Override
            public void willShowAd() {
            }

            @Override
            public void updateProgress(int durationTime, int positionTime, int bufferPercent) {
                // Seeking is kept disabled while ad progress is being reported.
                seekBar.setEnabled(false);
                seekBar.setMax(durationTime);
                seekBar.setProgress(positionTime);
                dur.setText(secondsToMMSS(durationTime));
                pos.setText(secondsToMMSS(positionTime));
                // Buffer progress uses integer math on the duration: 30000 at 40% gives 300*40 =
                // 12000, and any duration under 100 gives 0.
                int bufferProgress = ((durationTime / 100) * bufferPercent);
                seekBar.setSecondaryProgress(bufferProgress);
            }

            @Override
            public void showControls() {
                playPause.setEnabled(true);
                seekBar.setEnabled(true);
            }

            @Override
            public void hideControls() {
                playPause.setEnabled(false);
                seekBar.setEnabled(false);
            }

            @Override
            public void pauseContent(boolean pause) {
                if (pause)
                    videoView.pause();
                else
                    videoView.start();
            }

            @Override
            public void linearPreparedToPlay() {
            }

            @Override
            public void midrollIsActive(boolean active) {
                if (active) {
                    // While a mid-roll plays, the content view shrinks to 1x1. Afterwards it
                    // returns to the size for the current orientation.
                    videoView.setDimensions(1, 1);
                    videoView.getHolder().setFixedSize(1, 1);
                } else {
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        videoView.setDimensions(displayHeight, displayWidth);
                        videoView.getHolder().setFixedSize(displayHeight, displayWidth);
                    } else {
                        videoView.setDimensions(previewWidth, previewHeight);
                        videoView.getHolder().setFixedSize(previewWidth, previewHeight);
                    }
                }
            }

            @Override
            public int[] updateDimensions(int adWidth, int adHeight) {
                // Gives the ad controller its area: the full display in landscape, the preview
                // size otherwise.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    return new int[]{displayWidth, displayHeight};
                }
                return new int[]{previewWidth, previewHeight};
            }

            @Override
            public boolean handleClickThru(String URL) {
                return false;
            }

        });

        // Pre-roll request built from the publisher id and category settings read in onCreate; a
        // fixed ad size is appended below.
        String url = "http://ae.amgdgt.com/ads?t=de&p=9372&pl=" + pl + "&cat=" + cat;

        if (url != null) {
            url = url + "&sz=400x320&rnd=[random]";
        } else {
            url = "";
        }

        // The skip-button delay defaults to 2. A numeric setting replaces it; a non-numeric or
        // missing setting is printed and 2 is kept.
        int delay_btn_back = 2;
        String delay_s_btn_back = IPConstants.getKeySafely("app_std_smart_clip_adv_skip_button_delay");
        if (delay_s_btn_back != null && delay_s_btn_back.length() != 0) {
            try {
                delay_btn_back = Integer.parseInt(delay_s_btn_back);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            try {
                throw new Exception("no delay close button value exist in db");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Configuration must be complete before onBeforeContent, which starts the pre-roll.
        instreamSDK.config().addPreroll(url);
        instreamSDK.config().setLinearCloseButtonDelay(delay_btn_back);
        instreamSDK.onBeforeContent();
    }

    private void updateDisplay() {
        Display display = getWindowManager().getDefaultDisplay();
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();
        previewWidth = displayWidth;
        previewHeight = displayHeight;

        // Height at least equal to width counts as portrait, so a square display is treated as
        // portrait.
        if (display.getHeight() >= display.getWidth()) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
            videoView.setDimensions(previewWidth, previewHeight);
            videoView.getHolder().setFixedSize(previewWidth, previewHeight);
        } else {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
            videoView.setDimensions(displayWidth, displayHeight);
            videoView.getHolder().setFixedSize(displayWidth, displayHeight);
        }
        ViewGroup.LayoutParams param = seekBar.getLayoutParams();
        // The seek bar gets the width left beside the two labels minus 40 px, for example 1080 -
        // 120 - 120 - 40 = 800. Label widths read 0 before the first layout.
        param.width = displayWidth - pos.getWidth() - dur.getWidth() - 40;

        // instreamSDK is still null if this runs before initSDK.
        if (instreamSDK != null)
            instreamSDK.resize();
    }

    private void setListener() {
        videoView.setStateListener(new ExtVideoView.StateListener() {
            @Override
            public void onPlay() {
                // Posted to the UI thread because it changes playerState and a view.
                runOnUiThread(new Runnable() {
                    public void run() {
                        playerState = "play";
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onFinish() {
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Once prepared, polls the player every 250 ms and mirrors duration, position and
            // buffer on the seek bar and labels. It reposts itself on every tick but updates only
            // while playing with a positive duration.
            private Runnable onEvery250ms = new Runnable() {
                public void run() {
                    if (seekBar != null && videoView.isPlaying() && videoView.getDuration() > 0) {
                        seekBar.setMax(videoView.getDuration());
                        dur.setText(secondsToMMSS(videoView.getDuration()));
                        seekBar.setProgress(videoView.getCurrentPosition());
                        pos.setText(secondsToMMSS(videoView.getCurrentPosition()));
                        int bufferProgress = ((videoView.getDuration() / 100) * videoView.getBufferPercentage());
                        seekBar.setSecondaryProgress(bufferProgress);
                    }
                    seekBar.postDelayed(onEvery250ms, 250L);
                }
            };

            @Override
            public void onPrepared(MediaPlayer mp) {
                seekBar.postDelayed(onEvery250ms, 250L);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. The poller's own setProgress calls arrive with fromUser
                // false, so they don't seek back.
                if (fromUser) {
                    videoView.seekTo(progress);
                }
            }
        });
    }

    /**
     * From "stop" the content is stopped and the ad flow restarts via onBeforeContent. From
     * "pause" it resumes and from "play" it pauses, swapping the button icon each time.
     */
    public void playPauseClick(View v) {
        if (playerState.equals("stop")) {
            videoView.stopPlayback();
            playPause.setImageResource(android.R.drawable.ic_media_pause);
            instreamSDK.onBeforeContent();
        } else {
            if (playerState.equals("pause")) {
                playerState = "play";
                playPause.setImageResource(android.R.drawable.ic_media_pause);
                videoView.start();
            } else {
                if (playerState.equals("play")) {
                    playerState = "pause";
                    playPause.setImageResource(android.R.drawable.ic_media_play);
                    videoView.pause();
                }
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private String secondsToMMSS(int miliSec) {
        // Builds the pattern %02d for two-digit, zero-padded fields.
        String format = String.format("%%0%dd", 2, Locale.getDefault());
        // Input is in milliseconds and hours are dropped: 3725000 gives 3725 s, seconds 3725 % 60
        // = 05 and minutes 125 / 60 = 02, so the result is "02:05".
        Long sec = miliSec / 1000L;
        String seconds = String.format(format, sec % 60);
        String minutes = String.format(format, (sec % 3600) / 60);
        return minutes + ":" + seconds;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
