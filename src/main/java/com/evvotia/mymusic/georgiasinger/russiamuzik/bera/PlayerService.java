/*
 * Plays a list of tracks through one shared static MediaPlayer and mirrors the current track in a
 * foreground notification with playback controls. onStartCommand takes the list, the selected
 * index and a source mode from the starting intent, posts the notification through noti, then
 * builds a fresh player that prepares asynchronously and starts once prepared. Track changes come
 * from completion, from notification buttons routed through playerReceiver, and from calls on the
 * bound instance; each path rebuilds the player and broadcasts the new index within the app
 * package. State lives in static fields shared with other classes, and onCreate registers the
 * receiver that the notification buttons depend on.
 */
package com.evvotia.mymusic.georgiasinger.russiamuzik.bera;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener,MediaPlayer.OnCompletionListener{
    /**
     * Handed to clients in onBind; getService returns this instance so callers can use pauseTrack,
     * changeTrack, seekPosition and the position getters directly.
     */
    final IBinder mBinder = new PlayerBinder();
    public static final String INTENT_BASE_NAME = "com.evvotia.mymusic.georgiasinger.russiamuzik.bera.PlayerService";
    /**
     * Source mode from the starting intent: "offline" keeps URLs as stored, "main" picks a random
     * track on change and completion, and any other value escapes spaces and plays in list order;
     * it must be non-null because every use calls equals on it.
     */
    public static String currentActivity;

    /**
     * Every track change releases this player and assigns a new instance, so a reference taken
     * earlier must not be used afterwards.
     */
    public static MediaPlayer mediaPlayer = null;

    public static ArrayList<ItemListTrack> songArray = new ArrayList<>();
    /**
     * Duration in milliseconds, set only when an async prepare finishes; until then it keeps the
     * previous track's value, 0 at first.
     */
    public static int durt = 0;
    /**
     * Outside "offline" mode spaces are escaped, e.g. "my song.mp3" becomes "my%20song.mp3".
     */
    public static String track_url_start;
    /**
     * Index into songArray of the current track; wraps at both ends in onCompletion and in the
     * next and previous handlers.
     */
    public static int currentSelected;
    public static String trackID;

    public class PlayerBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        if(mp == mediaPlayer) {
            mediaPlayer.start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {

        // The intent must carry an extras bundle with a serializable "SONGS" list; SELECTED
        // defaults to 0 and must be a valid index into that list.
        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED", 0);
        currentActivity = intent.getStringExtra("ACTIVITY");
        // Drops any earlier foreground notification before noti posts one for the chosen track.
        stopForeground(true);
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }
        // Announces the starting index; setPackage keeps the broadcast inside this app.
        Intent intents = new Intent();
        intents.setAction(ACTION_PLAY_START);
        intents.setPackage(getPackageName());
        intents.putExtra("SELECT", currentSelected);
        sendBroadcast(intents);

        noti(songArray,currentSelected);

        // The earlier player is stopped and freed before the static reference is replaced, so the
        // old track stops before the new one is built.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        // A freshly built player is not playing, so the setup block below runs.
        if(!mediaPlayer.isPlaying()){

            try {
                mediaPlayer.setDataSource(track_url_start);
                // prepareAsync returns at once; the prepared callback arrives later on this
                // thread's event loop, so the listener set on the next line still receives it,
                // starts playback and records durt.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        durt = mediaPlayer.getDuration();
                    }
                });
            } catch (Exception ignored) {
            }

        }

        // The system does not restart a killed service in this mode, so onStartCommand is only
        // entered with a delivered intent.
        return START_NOT_STICKY;
    }

    /**
     * Toggles playback through mPausePlay and swaps the preview screen's button image to match:
     * pausse after resuming, playys after pausing; nothing happens when no player exists.
     */
    public void pauseTrack() {
        if (mediaPlayer != null) {
            Drawable final_drawable;
            // Passing the current position means a resume continues where playback paused.
            if (mPausePlay(mediaPlayer.getCurrentPosition())) {
                Resources res = getResources();
                // The theme overload of getDrawable exists only from Lollipop on; older releases
                // use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final_drawable = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                } else {
                    final_drawable = res.getDrawable( R.mipmap.pausse);
                }
                // The static button is null when the preview screen has not set it, and then only
                // playback changes.
                if(PreviewActivity.playPauseButton != null) PreviewActivity.playPauseButton.setImageDrawable(final_drawable);
            } else {
                Resources res = getResources();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final_drawable = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                } else {
                    final_drawable = res.getDrawable( R.mipmap.playys);
                }
                if(PreviewActivity.playPauseButton != null) PreviewActivity.playPauseButton.setImageDrawable(final_drawable);
            }
        }
    }

    /**
     * Plays the track at pos, or a random one in "main" mode, broadcasts ACTION_PLAY_CHANGE,
     * rebuilds the player and refreshes the notification title when one has been built.
     */
    public void changeTrack(int pos) {
        currentSelected = pos;

        // The main list plays in random order
        if (currentActivity.equals("main")) {
            Random random = new Random();
            // nextInt gives 0 to size-1, e.g. 0 to 4 for five songs; an empty list makes it throw.
            currentSelected = random.nextInt(songArray.size());
        }

        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_CHANGE);
        intent.setPackage(getPackageName());
        // SELECT, TRACKID and LYRICS all come from the index actually chosen, which in "main" mode
        // is random rather than pos.
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intent);

        // The old player is stopped and released before its replacement is created.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {

            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        durt = mediaPlayer.getDuration();
                    }
                });
            } catch (Exception ignored) {

            }

        }

        // not is set only by noti, so before the first onStartCommand no notification is touched;
        // reusing id 5 replaces the posted one.
        if (not != null) {
            not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, not.build());
        }
    }

    /**
     * Returns true when playback was started from position, in milliseconds, and false when it was
     * paused.
     */
    public boolean mPausePlay(int position) {
        // Needs a non-null mediaPlayer; pauseTrack checks this, but binder clients calling
        // directly must ensure it themselves.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            return false;
        } else {
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
            return true;
        }
    }

    /**
     * Seeks to posi milliseconds and always starts, so seeking while paused also resumes.
     */
    public void seekPosition(int posi){
        mediaPlayer.seekTo(posi);
        mediaPlayer.start();
    }

    /**
     * Returns the cached value, so while a new track prepares it still reports the previous
     * track's duration.
     */
    public int maxDurations(){
        return durt;
    }

    public int currentPositions(){
        // Needs a non-null player, which holds after the first onStartCommand.
        return mediaPlayer.getCurrentPosition();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        return mBinder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Advances with wrap-around: with five songs index 4 goes to 0 and index 2 goes to 3;
        // "main" mode then replaces the result with a random index.
        if (currentSelected == songArray.size()-1) {
            currentSelected = 0;
        } else {
            currentSelected = ++currentSelected;
        }
        if (currentActivity.equals("main")) {
            Random random = new Random();
            currentSelected = random.nextInt(songArray.size());
        }

        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }

        // Carries the new index and its track id so listening screens can follow automatic
        // advances.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_COMPLETED);
        intent.setPackage(getPackageName());
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(intent);

        // The finished player is stopped and released before a new one is built for the next
        // track.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {

            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        durt = mediaPlayer.getDuration();
                    }
                });
            } catch (Exception ignored) {

            }

        }
    }

    /**
     * stop is called only on a playing instance, so it is never issued while the player is in an
     * idle or error state; release is valid in any state.
     */
    private void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // onCreate registered this receiver, so it is unregistered once here.
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
        }
        super.onDestroy();
    }

    /**
     * The completed action carries the full prefix while change and start use short names;
     * receivers must match these exact strings.
     */
    public static final String ACTION_PLAY_COMPLETED = "com.evvotia.mymusic.georgiasinger.russiamuzik.bera.PlayerService.ACTION_PLAY_COMPLETED";
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    public static final String ACTION_PLAY_START = "PLAY_START";

    /**
     * Notification button actions, registered in onCreate and sent by the PendingIntents built in
     * setListeners.
     */
    public static final String NOTIFY_PREVIOUS = INTENT_BASE_NAME + "musicplayer.previous";
    public static final String NOTIFY_CLOSE = INTENT_BASE_NAME + "musicplayer.close";
    public static final String NOTIFY_PAUSE =  INTENT_BASE_NAME + "musicplayer.pause";
    public static final String NOTIFY_PLAY = INTENT_BASE_NAME + "musicplayer.play";
    public static final String NOTIFY_NEXT = INTENT_BASE_NAME + "musicplayer.next";

    /**
     * Both are built in noti; the button broadcasts exist only after noti has run, so the handlers
     * below find not set.
     */
    RemoteViews contentView;
    NotificationCompat.Builder not;

    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Play and pause both call pauseTrack, which toggles by the player's actual state; the
            // handler only decides which button is shown.
            if (intent.getAction().equals(NOTIFY_PLAY)) {
                not.getContentView().setViewVisibility(R.id.player_pause,View.VISIBLE);
                not.getContentView().setViewVisibility(R.id.player_play,View.GONE);

                pauseTrack();

                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5,not.build());
            } else if (intent.getAction().equals(NOTIFY_PAUSE)) {
                not.getContentView().setViewVisibility(R.id.player_pause,View.GONE);
                not.getContentView().setViewVisibility(R.id.player_play,View.VISIBLE);

                pauseTrack();

                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5,not.build());
            } else if (intent.getAction().equals(NOTIFY_NEXT)) {

                // Same wrap as in onCompletion; in "main" mode changeTrack then swaps in a random
                // index, and the title below reads that final index.
                if (currentSelected == songArray.size()-1) {
                    currentSelected = 0;
                } else {
                    currentSelected = ++currentSelected;
                }

                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5,not.build());
            } else if (intent.getAction().equals(NOTIFY_CLOSE)) {
                // Terminates the whole app process at once, so onDestroy does not run.
                System.exit(0);
            }
            else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {
                // Steps back with wrap-around: index 0 moves to the last track, e.g. 4 in a
                // five-song list.
                if (currentSelected == 0) {
                    currentSelected = songArray.size()-1;
                } else {
                    currentSelected = --currentSelected;
                }

                changeTrack(currentSelected);

                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5,not.build());
            }
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        // Registered once in the service's life; onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFY_CLOSE);
        intentFilter.addAction(NOTIFY_NEXT);
        intentFilter.addAction(NOTIFY_PAUSE);
        intentFilter.addAction(NOTIFY_PLAY);
        intentFilter.addAction(NOTIFY_PREVIOUS);
        // From Android 13 the export flag can be passed; RECEIVER_NOT_EXPORTED accepts only
        // broadcasts from this app, which matches the package-scoped intents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playerReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playerReceiver, intentFilter);
        }
    }

    /**
     * Builds the foreground notification for position: tapping it opens PreviewActivity with that
     * index and its lyrics, and the custom layout shows the track name with five control buttons.
     */
    public void noti(ArrayList<ItemListTrack> songArray,int position){
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtra("SELECT", position);
        intent.putExtra("LYRICS", songArray.get(position).getTrackLyrics());
        intent.putExtra("NOTI","notification");

        // Request code 0 with FLAG_UPDATE_CURRENT means each call refreshes the extras of the same
        // pending intent rather than adding another.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 	0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);
        not = new NotificationCompat.Builder(PlayerService.this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(songArray.get(position).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(contentIntent)
                .setCustomContentView(contentView);

        not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(position).getTrackName());

        setListeners(contentView);

        // Id 5 is used for every startForeground call, so each one updates this notification
        // instead of posting a second.
        startForeground(5,not.build());

    }

    /**
     * Wires each button of the custom layout to a package-scoped broadcast that playerReceiver
     * handles.
     */
    public void setListeners(RemoteViews view){

        try {
            Intent previous = new Intent(NOTIFY_PREVIOUS);
            previous.setPackage(getPackageName());
            // All five share request code 0 but differ by action, so they remain separate
            // PendingIntents.
            PendingIntent pPrevious = PendingIntent.getBroadcast(getApplicationContext(), 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, pPrevious);

            Intent close = new Intent(NOTIFY_CLOSE);
            close.setPackage(getPackageName());
            PendingIntent pclose = PendingIntent.getBroadcast(getApplicationContext(), 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, pclose);

            Intent pause = new Intent(NOTIFY_PAUSE);
            pause.setPackage(getPackageName());
            PendingIntent ppause = PendingIntent.getBroadcast(getApplicationContext(), 0, pause, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, ppause);

            Intent next = new Intent(NOTIFY_NEXT);
            next.setPackage(getPackageName());
            PendingIntent pnext = PendingIntent.getBroadcast(getApplicationContext(), 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, pnext);

            Intent play = new Intent(NOTIFY_PLAY);
            play.setPackage(getPackageName());
            PendingIntent pplay = PendingIntent.getBroadcast(getApplicationContext(), 0, play, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, pplay);
        } catch (Exception ce) {
            ce.printStackTrace();
        }
    }
}
