/*
 * Runs PlayerService through a fixed script under Robolectric and prints its state after each
 * step. It builds tracks from the "tracks" system property, starts the service in the chosen mode,
 * broadcasts the pause, play, next and previous buttons, idles until a track ends, opens the
 * notification's preview and destroys everything. step both advances the main looper and reports,
 * using printed to show each broadcast once.
 */
package com.evvotia.mymusic.georgiasinger.russiamuzik.bera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: plays the host's part (the list screen that starts PlayerService, the user pressing the
 * notification's buttons, the device's player) under Robolectric, and prints what the service does.
 * mvn -B test -Dtest=StartPlayer -Dtracks="Name=url or path,..." [-Dmode=offline|main|list]
 */
@RunWith(RobolectricTestRunner.class)
public class StartPlayer {
    /**
     * Every fake track lasts 5000 ms, which is also how long the end-of-track step idles.
     */
    static final int LENGTH = 5000;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * How many recorded broadcasts were already handled, so each step prints only the new ones.
     */
    int printed;

    @Test
    public void run() {
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        for (String track : System.getProperty("tracks", "One=http://music.test/one.mp3,Two=http://music.test/two song.mp3").split(",")) {
            // Splitting at the first '=' only keeps any '=' inside a URL; an entry without '='
            // throws ArrayIndexOutOfBoundsException, and a URL containing a comma is cut by the
            // outer split.
            String[] nameAndUrl = track.split("=", 2);
            String url = nameAndUrl[1].trim();
            songs.add(new ItemListTrack("id" + songs.size(), nameAndUrl[0].trim(), url, "Lyrics of " + nameAndUrl[0].trim()));
            // The device's player can open each track as it is given, or with its spaces encoded.
            for (String source : new String[] {url, url.replace(" ", "%20")}) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(LENGTH, 100));
            }
        }
        Intent start = new Intent(app, PlayerService.class).putExtra("SONGS", songs).putExtra("SELECTED", 0)
                .putExtra("ACTIVITY", System.getProperty("mode", "list"));
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1);
        // Registers the service's binder so the preview's bindService reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), controller.get().onBind(start));
        step("started", 200);
        for (String button : new String[] {PlayerService.NOTIFY_PAUSE, PlayerService.NOTIFY_PLAY, PlayerService.NOTIFY_NEXT, PlayerService.NOTIFY_PREVIOUS}) {
            // Sent like a click on the notification button; setPackage addresses it to the app
            // alone.
            app.sendBroadcast(new Intent(button).setPackage(app.getPackageName()));
            // Prints only the action's last dot-separated part, so x.y.Z gives Z.
            step("pressed " + button.substring(button.lastIndexOf('.') + 1), 200);
        }
        step("track ran to its end", LENGTH);

        Intent open = shadowOf(shadowOf(controller.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class, open).setup();
        System.out.println("preview opened, showing: " + ((TextView) preview.get().findViewById(R.id.preview_lyrics)).getText());
        preview.destroy();
        controller.destroy();
        // Reads the static fields after destroy; the player is then null, so this prints "not
        // playing".
        step("service stopped", 0);
    }

    void step(String what, long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        MediaPlayer player = PlayerService.mediaPlayer;
        System.out.println(what + ": track " + PlayerService.currentSelected + " \""
                + PlayerService.songArray.get(PlayerService.currentSelected).getTrackName() + "\" from "
                + PlayerService.track_url_start + (player != null && player.isPlaying() ? ", playing" : ", not playing"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent broadcast : sent.subList(printed, sent.size())) {
            // Actions starting with INTENT_BASE_NAME plus "musicplayer" are left out; every other
            // broadcast is printed with its extras.
            if (!broadcast.getAction().startsWith(PlayerService.INTENT_BASE_NAME + "musicplayer")) {
                System.out.println("  broadcast " + broadcast.getAction() + " " + broadcast.getExtras());
            }
        }
        printed = sent.size();
    }
}
