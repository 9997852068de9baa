/*
 * Drives PlayerService under Robolectric the way the app does. A screen starts it with a track
 * list, the user clicks buttons on its foreground notification, and fake media of known length
 * stands in for the device's player. Each test reads the outcome from the service's static fields,
 * the broadcasts it sent, and a freshly inflated copy of the notification. The service is created
 * once per test and restarted through the same controller, and the @After hook destroys it unless
 * a test already did.
 */
package com.evvotia.mymusic.georgiasinger.russiamuzik.bera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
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

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * Duration in milliseconds of every registered fake track, so idling this long plays one to
     * its end.
     */
    static final int LENGTH = 10000;
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<PlayerService> controller;
    PlayerService service;

    /** Starts the service as a list screen does; URLs starting with "bad" are unknown to the player. */
    PlayerService start(String mode, int selected, String... urls) {
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        for (int i = 0; i < urls.length; i++) {
            songs.add(new ItemListTrack("id" + i, "Song " + i, urls[i], "Lyrics " + i));
            // Without registered media info the shadow player cannot open the source, which is how
            // a broken track is simulated.
            if (!urls[i].startsWith("bad")) {
                // Registers the form the service is expected to open: list and main URLs with
                // spaces as %20, so "a b.mp3" becomes "a%20b.mp3", while offline paths stay as
                // given; a mismatch would leave the track unplayable.
                String url = mode.equals("offline") ? urls[i] : urls[i].replace(" ", "%20");
                // MediaInfo takes the duration and a 100 ms preparation delay, which the idle(200)
                // below lets pass.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(LENGTH, 100));
            }
        }
        Intent intent = new Intent(app, PlayerService.class)
                .putExtra("SONGS", songs).putExtra("SELECTED", selected).putExtra("ACTIVITY", mode);
        // Later calls keep the same service instance and only deliver a new start command, as when
        // a screen starts the already running service again.
        controller = controller == null ? Robolectric.buildService(PlayerService.class, intent).create() : controller.withIntent(intent);
        service = controller.startCommand(0, 1).get();
        // Robolectric's part as the host: the binder that bindService hands to clients.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(intent));
        idle(200);
        return service;
    }

    PlayerService start(int selected) {
        return start("list", selected, "http://music.test/a b.mp3", "http://music.test/b.mp3", "http://music.test/c.mp3", "http://music.test/d.mp3");
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** The notification as it is shown now. */
    View shown() {
        // The RemoteViews are inflated anew on each call, so the result reflects the notification
        // as last posted, and its clicks fire the real pending intents.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
    }

    void press(int button) {
        // The click sends the button's broadcast; idling delivers it to the service and lets any
        // new track finish preparing.
        shown().findViewById(button).performClick();
        idle(200);
    }

    String shownName() {
        return ((TextView) shown().findViewById(R.id.player_song_name)).getText().toString();
    }

    Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks backwards so the newest matching broadcast wins; null means the service never sent
        // that action.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    @After
    public void destroy() {
        // Null when a test destroyed the service itself, so it is not destroyed twice.
        if (controller != null) controller.destroy();
    }

    @Test
    public void startPlaysTheSelectedTrackInTheForeground() {
        start(0);
        assertEquals(0, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        assertEquals("Song 0", shownName());
        assertEquals("http://music.test/a%20b.mp3", PlayerService.track_url_start);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(LENGTH, service.maxDurations());

        // A second start on the running service, in offline mode, picks index 1 and keeps the
        // space in the local path.
        start("offline", 1, "/music/x.mp3", "/music/my song.mp3");
        assertEquals("/music/my song.mp3", PlayerService.track_url_start);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void pauseAndPlayFromTheNotification() {
        start(0);
        // Three seconds of playback, so a resume rather than a restart leaves the position at 3000
        // ms or more.
        idle(3000);
        press(R.id.player_pause);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(View.GONE, shown().findViewById(R.id.player_pause).getVisibility());
        assertEquals(View.VISIBLE, shown().findViewById(R.id.player_play).getVisibility());

        // Created after the pause, so the icon checks below depend on the service updating the
        // preview's static button on each change.
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class).setup();
        press(R.id.player_play);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertTrue(PlayerService.mediaPlayer.getCurrentPosition() >= 3000);
        assertEquals(View.VISIBLE, shown().findViewById(R.id.player_pause).getVisibility());
        assertEquals(View.GONE, shown().findViewById(R.id.player_play).getVisibility());
        assertEquals(R.mipmap.pausse, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
        press(R.id.player_pause);
        assertEquals(R.mipmap.playys, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
        preview.destroy();
    }

    @Test
    public void nextAndPreviousWrapAtBothEnds() {
        // Index 3 is the last of four, so next wraps to 0 and previous then wraps back to 3.
        start(3);
        press(R.id.player_next);
        Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals(0, change.getIntExtra("SELECT", -1));
        assertEquals("id0", change.getStringExtra("TRACKID"));
        assertEquals("Lyrics 0", change.getStringExtra("LYRICS"));
        assertEquals("Song 0", shownName());
        assertTrue(PlayerService.mediaPlayer.isPlaying());

        press(R.id.player_previous);
        assertEquals(3, lastBroadcast(PlayerService.ACTION_PLAY_CHANGE).getIntExtra("SELECT", -1));
        assertEquals("Song 3", shownName());
    }

    @Test
    public void mainModePicksTracksWithinTheListAndReportsTheOneItPlays() {
        // Main mode's order is not assumed; each of ten presses only has to land inside the three
        // tracks and report the same index it shows.
        start("main", 0, "http://music.test/a.mp3", "http://music.test/b.mp3", "http://music.test/c.mp3");
        for (int i = 0; i < 10; i++) {
            press(R.id.player_next);
            Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
            int select = change.getIntExtra("SELECT", -1);
            assertTrue(select >= 0 && select < 3);
            assertEquals("id" + select, change.getStringExtra("TRACKID"));
            assertEquals("Song " + select, shownName());
        }
    }

    @Test
    public void anEndedTrackMovesOnWrappingToTheFirst() {
        start(3);
        // Idling the full 10000 ms lets the last track end, and completion moves to index 0 rather
        // than past the list.
        idle(LENGTH);
        Intent completed = lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED);
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("id0", completed.getStringExtra("TRACKID"));
        assertEquals("http://music.test/a%20b.mp3", PlayerService.track_url_start);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void closeEndsTheProcessWithStatusZero() {
        start(0);
        final List<Integer> exits = new ArrayList<>();
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, including restoring the old manager; checkExit
        // records the status and throws so the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The SecurityException from the exit may surface through the click and is expected.
            press(R.id.player_close);
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(List.of(0), exits);
    }

    @Test
    public void aBoundClientSeeksReadsAndChangesTheTrack() {
        // Talks to the service through its binder, as PreviewActivity does.
        PlayerService bound = ((PlayerService.PlayerBinder) start(0).onBind(new Intent())).getService();
        assertEquals(LENGTH, bound.maxDurations());
        // Pausing first shows that seekPosition resumes playback as well as moving to 4000 ms;
        // idle(0) runs the posted work without advancing the clock.
        press(R.id.player_pause);
        bound.seekPosition(4000);
        idle(0);
        assertEquals(4000, bound.currentPositions());
        assertTrue(PlayerService.mediaPlayer.isPlaying());

        bound.changeTrack(2);
        idle(200);
        assertEquals(2, lastBroadcast(PlayerService.ACTION_PLAY_CHANGE).getIntExtra("SELECT", -1));
        assertEquals("Song 2", shownName());
        // A changed track restarts from its beginning rather than keeping the 4000 ms position.
        assertTrue(bound.currentPositions() < 4000);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void destroyReleasesThePlayerAndTheButtonsNoLongerAct() {
        start(0);
        MediaPlayer player = PlayerService.mediaPlayer;
        // Inflated before the destroy, so its buttons still hold the old pending intents.
        View buttons = shown();
        controller.destroy();
        // Clearing the controller keeps the @After hook from destroying again.
        controller = null;
        assertNull(PlayerService.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // No PLAY_CHANGE afterwards shows that the service's receiver is gone with it.
        buttons.findViewById(R.id.player_next).performClick();
        idle(200);
        assertNull(lastBroadcast(PlayerService.ACTION_PLAY_CHANGE));
    }

    @Test
    public void thePreviewFromTheNotificationShowsLyricsAndItsButtonPausesAndResumes() {
        start(1);
        // The intent the notification would open, so the preview gets the extras the service put
        // there, here track 1's lyrics.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class, open).setup();
        assertEquals("Lyrics 1", ((TextView) preview.get().findViewById(R.id.preview_lyrics)).getText().toString());
        ImageButton button = PreviewActivity.playPauseButton;
        button.performClick();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        button.performClick();
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        preview.destroy();
        assertNull(PreviewActivity.playPauseButton);
    }

    @Test
    public void aTrackThePlayerCannotOpenLeavesTheServiceUpAndNextMovesOn() {
        // The middle track has no registered media, so preparing it fails; the notification must
        // still show it, and next must reach the playable index 2.
        start("list", 1, "http://music.test/a.mp3", "bad track", "http://music.test/c.mp3");
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals("Song 1", shownName());
        press(R.id.player_next);
        assertEquals(2, lastBroadcast(PlayerService.ACTION_PLAY_CHANGE).getIntExtra("SELECT", -1));
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void startingAnotherTrackWhileOnePlaysLeavesOnePlayerAndOneReceiver() {
        start(0);
        MediaPlayer first = PlayerService.mediaPlayer;
        start(2);
        // Restarting must release the first player, shown by its END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        // Counted before the press, so a receiver left over from the first start would show up as
        // extra broadcasts.
        int sent = shadowOf(app).getBroadcastIntents().size();
        press(R.id.player_next);
        assertEquals(3, lastBroadcast(PlayerService.ACTION_PLAY_CHANGE).getIntExtra("SELECT", -1));
        // the press itself and one PLAY_CHANGE
        assertEquals(sent + 2, shadowOf(app).getBroadcastIntents().size());
    }
}
