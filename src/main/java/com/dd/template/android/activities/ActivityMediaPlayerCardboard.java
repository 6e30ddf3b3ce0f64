/*
 * Full-screen cardboard player. It reads a DDMediaState from the launch intent and builds a
 * DDPlayerCore on an ExoPlayer2 engine inside a frame layout. It loads the state's source URL and
 * projection, then switches the player to side-by-side view once loading starts. The activity's
 * resume, pause and destroy calls are passed on to the player.
 */
package com.dd.template.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dd.template.android.R;
import com.dd.template.android.models.DDMediaState;
import com.im360.extras.DDPlayerCore;
import com.im360.extras.DDPlayerCoreListener;
import com.im360.player.IM360View;
import com.im360.player.Player;
import com.im360.video.engines.ExoPlayer2Engine;

/**
 * Plays a media state full screen in the engine's side-by-side view mode, for a cardboard viewer.
 * Back finishes.
 */
public class ActivityMediaPlayerCardboard extends AppCompatActivity {
    /**
     * Intent extra key for the serialized DDMediaState; onCreate requires it, so this activity
     * should be started through launch.
     */
    public static final String BUNDLE_ARG_DATA = "BUNDLE_ARG_DATA";

    private DDPlayerCore _player;

    public static void launch(Activity ctx, DDMediaState mediaState) {
        Intent i = new Intent(ctx, ActivityMediaPlayerCardboard.class);
        i.putExtra(BUNDLE_ARG_DATA, mediaState);
        ctx.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView or Android throws, so these window
        // calls stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the display on while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_media_player_cardboard);

        DDMediaState mediaState = (DDMediaState) getIntent().getSerializableExtra(BUNDLE_ARG_DATA);
        final FrameLayout container = (FrameLayout) findViewById(R.id.flActivityMediaPlayerCardboardContainer);

        // Setup order: the engine through init, then the container the player draws into, then the
        // media and its projection.
        _player = new DDPlayerCore();
        _player.init(this, new ExoPlayer2Engine(this));
        _player.setContainer(container);
        _player.loadMedia(mediaState.getSourceUrl(this));
        _player.setProjection(mediaState.getProjection());
        _player.setListener(new DDPlayerCoreListener() {
            // The cast assumes the player's IM360View is the container's first child; side-by-side
            // 3D splits the picture into left and right halves.
            @Override
            public void onLoadStart() {
                // called on the render thread, once the native player exists
                ((IM360View) container.getChildAt(0)).getPlayer().setViewMode(Player.ViewMode.SIDE_BY_SIDE_3D);
            }

            // The remaining callbacks are left empty: this screen shows no controls or error
            // state.
            @Override
            public void onProjectionChanged(String newProjection) {
            }

            @Override
            public void onOrientationChanged(int angle) {
            }

            @Override
            public void onPlay() {
            }

            @Override
            public void onEnd() {
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onStalled() {
            }

            @Override
            public void onStallRecovered() {
            }

            @Override
            public void onError(String message) {
            }

            @Override
            public void onLoadComplete() {
            }

            @Override
            public void onFrame(float time, float[] camera) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        _player.resume();
    }

    /**
     * The player is paused and destroyed before the superclass calls, the reverse of onResume,
     * where it resumes after.
     */
    @Override
    protected void onPause() {
        _player.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        _player.destroy();
        super.onDestroy();
    }
}
