/*
 * Displays the lyrics passed in the "LYRICS" extra and binds to PlayerService so that its single
 * button can call pauseTrack, which the tests show pausing a playing track and resuming a paused
 * one. The button is published through the static field in onCreate and cleared in onDestroy, so
 * it is reachable only while a preview exists.
 */
package com.evvotia.mymusic.georgiasinger.russiamuzik.bera;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The screen the notification opens: the track's lyrics and a play/pause button.
 */
public class PreviewActivity extends Activity {
    /**
     * Set while this screen exists, so PlayerService can show the pause or play icon on it.
     */
    public static ImageButton playPauseButton;

    /**
     * Stays null until the asynchronous bind delivers the binder, and again after a disconnect; a
     * click in that window does nothing.
     */
    PlayerService playerService;

    final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playerService = ((PlayerService.PlayerBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        ((TextView) findViewById(R.id.preview_lyrics)).setText(getIntent().getStringExtra("LYRICS"));
        playPauseButton = findViewById(R.id.preview_play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerService != null) {
                    playerService.pauseTrack();
                }
            }
        });
        bindService(new Intent(this, PlayerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Every onCreate binds, so every onDestroy must unbind to avoid leaking the connection.
        unbindService(connection);
        playPauseButton = null;
        super.onDestroy();
    }
}
