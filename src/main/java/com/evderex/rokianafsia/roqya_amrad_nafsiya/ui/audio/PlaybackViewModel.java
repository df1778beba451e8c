/*
 * Owns one ExoPlayer and the audio catalogue and exposes playback state to screens as LiveData.
 * The constructor builds the player, attaches a listener that turns player events into LiveData
 * updates, and loads the catalogue from resource arrays in the id order saved in
 * PlaylistPreferences. The first call to getPlaylists fills the player with one media item per
 * audio in list order, and setPlaylist later replaces both lists and saves the new order. Playback
 * relies on each Audio's position equalling its list index, which is also its player window index.
 */
package com.evderex.rokianafsia.roqya_amrad_nafsiya.ui.audio;

import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import model.Audio;
import model.AudioError;
import model.Lyric;

import com.evderex.rokianafsia.roqya_amrad_nafsiya.R;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;

import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;

import util.PlaylistPreferences;

public class PlaybackViewModel extends AndroidViewModel {
    /**
     * Each LiveData field stays null until its getter first runs, while the player listener and
     * methods such as selectAudio and setCurrentAudio write these fields directly. The matching
     * getters must therefore be called before those events or calls happen.
     */
    private MutableLiveData<Boolean> loading;
    private MutableLiveData<Boolean> playing;
    private MutableLiveData<Boolean> canSkipNext;
    private MutableLiveData<Boolean> repeatMode;
    private MutableLiveData<AudioError> playerError;
    private MutableLiveData<Long> bufferedPosition;
    private MutableLiveData<Long> position;
    private MutableLiveData<Long> duration;
    private MutableLiveData<Audio> selectedAudio;
    private MutableLiveData<List<Audio>> playlists;

    private MutableLiveData<Audio> currentAudio;

    private final Application application;
    private final SimpleExoPlayer player;
    private final PlaylistPreferences playlistStore;
    private final Handler handler;
    /**
     * Holds the current self-rescheduling position task; each restart replaces it, and
     * resetPlayback removes it from the handler.
     */
    private Runnable progressRunnable;
    /**
     * Kept in the same order as the player's media items, so a window index from the player
     * indexes straight into this list.
     */
    private List<Audio> audioList;

    public PlaybackViewModel(Application application) {
        super(application);
        this.application = application;
        playlistStore = new PlaylistPreferences(application.getApplicationContext());

        // Constant-bitrate seeking lets the extractor estimate seek points in streams that carry
        // no seek index, so seeks also work on such files.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);

        player = new SimpleExoPlayer.Builder(application.getApplicationContext())
                .setMediaSourceFactory(new DefaultMediaSourceFactory(application.getApplicationContext(), extractorsFactory))
                .build();
        player.addListener(new Player.EventListener() {
            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                loading.setValue(isLoading);
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Maps the player error type to an app error code: 1101 for a source error, 1103
                // otherwise.
                if (error.type == ExoPlaybackException.TYPE_SOURCE) {
                    playerError.setValue(new AudioError(1101));
                } else {
                    playerError.setValue(new AudioError(1103));
                }
            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
                          Player.PositionInfo newPosition, int reason) {
                // Only an automatic transition or a seek changes the current item; other reasons
                // leave the current audio as it is.
                if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION
                        || reason == Player.DISCONTINUITY_REASON_SEEK) {
                    // Media items were added in audioList order, so the window index picks the
                    // matching Audio. That item is flagged playing here, and setCurrentAudio then
                    // clears the flag on every other item.
                    Audio currentAudioItem = audioList.get(player.getCurrentWindowIndex());
                    if (currentAudioItem != null) {
                        currentAudioItem.setPlaying(true);
                    }
                    setCurrentAudio(currentAudioItem);
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // The ended state clears playback and the current audio; the ready state clears any
                // error and publishes duration and controls.
                if (state == Player.STATE_ENDED) {
                    resetPlayback();
                    setCurrentAudio(null);
                } else if (state == Player.STATE_READY) {
                    playerError.setValue(null);
                    duration.setValue(player.getDuration());

                    syncPlayerState();

                    // Each start replaces progressRunnable, and the earlier runnable is removed
                    // from the handler, so only one update loop runs.
                    if (player.getPlayWhenReady()) {
                        handler.removeCallbacks(progressRunnable);
                        progressRunnable = () -> postProgressUpdate();
                        progressRunnable.run();
                    }
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                // Updates only the item now playing: REPEAT_MODE_ONE sets its repeat flag true,
                // and any other mode sets it false.
                audioList.get(player.getCurrentWindowIndex()).setRepeat(repeatMode == Player.REPEAT_MODE_ONE);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                bufferedPosition.setValue(player.getBufferedPosition());
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                // getDuration returns a negative value (C.TIME_UNSET) while the length is unknown,
                // so only a known positive length is published, and 0 stands for unknown.
                if (player.getDuration() > 0) {
                    duration.setValue(player.getDuration());
                    if (player.getPlayWhenReady()) {
                        // Removing the old task before starting a new one means a track change
                        // during playback still leaves a single update loop.
                        handler.removeCallbacks(progressRunnable);
                        progressRunnable = () -> postProgressUpdateRetry();
                        progressRunnable.run();
                    }
                } else {
                    duration.setValue(0L);
                }
                bufferedPosition.setValue(player.getBufferedPosition());
            }

            // Publishes the playback position and schedules the next update
            private void postProgressUpdate() {
                // The finally block reposts the task even if publishing throws. The loop therefore
                // runs every 250 ms, four updates a second, until resetPlayback or a restart
                // removes it from the handler.
                try {
                    position.setValue(player.getCurrentPosition());
                } finally {
                    handler.postDelayed(progressRunnable, 250);
                }
            }

            // Has the same body as postProgressUpdate and drives the loop started from
            // onTracksChanged.
            private void postProgressUpdateRetry() {
                try {
                    position.setValue(player.getCurrentPosition());
                } finally {
                    handler.postDelayed(progressRunnable, 250);
                }
            }
        });
        // new Handler() binds to the looper of the thread running this constructor, and every
        // position update is posted to that looper.
        handler = new Handler();
        audioList = loadAudios();
    }

    private void syncPlayerState() {
        if (player != null) {
            playing.setValue(player.isPlaying());
            canSkipNext.setValue(player.hasNext());
        }
    }

    /**
     * Clears the playing flag on every item whose id differs from audioItem, or on all items when
     * it is null, then republishes the same list and the current audio. Example: with ids 3, 5 and
     * 7 and audioItem id 5, items 3 and 7 become not playing and 5 is left untouched.
     */
    private void setCurrentAudio(Audio audioItem) {
        if (audioList != null) {
            for (int i = 0; i < audioList.size(); i++) {
                if (audioItem == null || audioList.get(i).getId() != audioItem.getId()) {
                    audioList.get(i).setPlaying(false);
                }
            }
        }

        playlists.setValue(audioList);
        currentAudio.setValue(audioItem);
        syncPlayerState();
    }

    private void playAudio(Audio audio) {
        if (player != null) {
            // prepare is needed because resetPlayback stops the player, which leaves it idle. The
            // seek then jumps to the window whose index is the audio's position, so position 2
            // starts the third media item from 0 ms.
            player.prepare();
            player.seekTo(audio.getPosition(), 0L);
            player.setPlayWhenReady(true);
        }
    }

    private void resetPlayback() {
        if (player != null) {
            bufferedPosition.setValue(0L);
            position.setValue(0L);
            duration.setValue(0L);
            handler.removeCallbacks(progressRunnable);
            player.stop();
        }
    }

    /**
     * Builds one Audio per entry from seven parallel resource arrays read at the same index. If
     * any array length differs from the id array, the catalogue is returned empty.
     */
    private List<Audio> loadAudios() {
        List<Audio> audios = new ArrayList<>();
        int[] audioId = application.getApplicationContext()
                .getResources().getIntArray(R.array.list_audio_id);
        String[] audioFile = application.getApplicationContext()
                .getResources().getStringArray(R.array.list_audio_file);
        String[] audioTitle = application.getApplicationContext()
                .getResources().getStringArray(R.array.list_audio_title);
        String[] audioImage = application.getApplicationContext()
                .getResources().getStringArray(R.array.list_audio_image);
        String[] audioLyrics = application.getApplicationContext()
                .getResources().getStringArray(R.array.list_audio_lyrics);
        String[] audioTranslate = application.getApplicationContext()
                .getResources().getStringArray(R.array.list_audio_lyrics_translate);
        String[] audioInfo = application.getApplicationContext()
                .getResources().getStringArray(R.array.list_audio_info);

        if (audioId.length == audioFile.length
                && audioId.length == audioTitle.length
                && audioId.length == audioImage.length
                && audioId.length == audioLyrics.length
                && audioId.length == audioTranslate.length
                && audioId.length == audioInfo.length) {

            for (int i = 0; i < audioId.length; i++) {
                // Entries with an empty file are skipped, but i still advances, so later default
                // titles keep their resource index.
                if (!TextUtils.isEmpty(audioFile[i])) {
                    Audio audioItem = new Audio();
                    audioItem.setId(audioId[i]);
                    audioItem.setFile(audioFile[i]);
                    audioItem.setPosition(audioId[i]);

                    String audioPath = audioItem.getFile().startsWith("https")
                            ? audioItem.getFile() : "file:///android_asset/audio/" + audioItem.getFile();
                    audioItem.setUri(Uri.parse(audioPath));

                    // A blank title falls back to the default title plus i + 1, so the fourth
                    // resource entry shows the default title followed by 4.
                    audioItem.setTitle(!TextUtils.isEmpty(audioTitle[i]) ? audioTitle[i]
                            : String.format("%s %s", application.getApplicationContext()
                            .getString(R.string.audio_default_title), (i + 1)));

                    if (!TextUtils.isEmpty(audioImage[i])) {
                        audioItem.setImage(audioImage[i]);
                    }

                    if (!TextUtils.isEmpty(audioLyrics[i])) {

                        // Each line is "text#start-end" or plain text
                        String[] arrayLyrics
                                = audioLyrics[i].replaceAll("\r", "").split("\n");
                        int lyricIndex = 0;
                        for (String lyricText : arrayLyrics) {
                            Lyric lyric = new Lyric();
                            String[] arrayLineText = lyricText.split("#");
                            // Text and timing are split only when the line holds exactly one '#',
                            // and timing is set only when it holds exactly one '-'. "hello#12-30"
                            // gives text "hello", start 12 and end 30, while "a#b#c" keeps the
                            // whole line as text. A non-numeric time makes parseInt throw
                            // NumberFormatException, and nothing here catches it.
                            if (arrayLineText.length == 2) {
                                lyric.setText(arrayLineText[0]);
                                String[] arrayTimeText = arrayLineText[1].split("-");
                                if (arrayTimeText.length == 2) {
                                    lyric.setStartTime(Integer.parseInt(arrayTimeText[0].trim()));
                                    lyric.setEndTime(Integer.parseInt(arrayTimeText[1].trim()));
                                }
                            } else {
                                lyric.setText(lyricText);
                            }

                            if (!TextUtils.isEmpty(lyric.getText())) {
                                lyric.setText(lyric.getText().substring(0, 1).toUpperCase()
                                        + lyric.getText().substring(1));
                            }

                            // Blank lines are still added below but get no index, so numbering
                            // counts only lines with text. "alpha", "", "beta" get indices 1, none
                            // and 2, and with the numbering flag on they read "1. Alpha" and "2.
                            // Beta".
                            if (lyric.getText().trim().length() > 0) {
                                lyricIndex++;
                                lyric.setIndex(lyricIndex);
                                if (application.getApplicationContext()
                                        .getResources().getBoolean(R.bool.use_number_position_in_lyrics_viewer)) {
                                    lyric.setText(lyricIndex
                                            + ". " + lyric.getText());
                                }
                            }
                            audioItem.addLyric(lyric);
                        }
                    }

                    // Translations are split into lines like the lyrics, but each line is trimmed
                    // first and gets no timing and no number prefix; its index counts non-blank
                    // lines in the same way.
                    if (!TextUtils.isEmpty(audioTranslate[i])) {

                        String[] arrayLyrics
                                = audioTranslate[i].replaceAll("\r", "").split("\n");
                        int lyricIndex = 0;
                        for (String lyricText : arrayLyrics) {
                            Lyric lyric = new Lyric();
                            lyric.setText(lyricText.trim());
                            if (!TextUtils.isEmpty(lyric.getText())) {
                                lyric.setText(lyric.getText().substring(0, 1).toUpperCase()
                                        + lyric.getText().substring(1));
                            }

                            if (lyric.getText().trim().length() > 0) {
                                lyricIndex++;
                                lyric.setIndex(lyricIndex);
                            }
                            audioItem.addLyricTranslate(lyric);
                        }
                    }

                    if (!TextUtils.isEmpty(audioInfo[i])) {
                        audioItem.setInfo(audioInfo[i]);
                    }

                    audios.add(audioItem);
                }
            }

            // Apply the saved order of audio ids
            if (!TextUtils.isEmpty(playlistStore.getAudioOrder())) {
                // With the saved order "7,3,5", the audio with id 3 gets position 1. Ids missing
                // from the saved order keep their id as position, and an id that appears twice
                // takes its last match.
                String[] arrayPlaylist = playlistStore.getAudioOrder().split(",");

                for (int i = 0; i < audios.size(); i++) {
                    for (int j = 0; j < arrayPlaylist.length; j++) {
                        if (arrayPlaylist[j].equals(String.valueOf(audios.get(i).getId()))) {
                            audios.get(i).setPosition(j);
                        }
                    }
                }
            }

            // The sort uses Audio's own compareTo. The renumbering that follows makes every
            // position equal its list index, which playAudio and the player's window indices
            // depend on.
            Collections.sort(audios);

            for (int i = 0; i < audios.size(); i++) {
                audios.get(i).setPosition(i);
            }
        }

        return audios;
    }

    public LiveData<Boolean> getLoading() {
        if (loading == null) {
            loading = new MutableLiveData<>();
        }
        return loading;
    }

    public LiveData<Boolean> getCanSkipNext() {
        if (canSkipNext == null) {
            canSkipNext = new MutableLiveData<>();
        }
        return canSkipNext;
    }

    public LiveData<Boolean> getRepeatMode() {
        if (repeatMode == null) {
            repeatMode = new MutableLiveData<>();
        }
        return repeatMode;
    }

    public LiveData<Audio> getSelectedAudio() {
        if (selectedAudio == null) {
            selectedAudio = new MutableLiveData<>();
        }
        return selectedAudio;
    }

    /**
     * Works as a toggle. Playback is always reset first; then a non-null audio not already flagged
     * playing starts, while null or the audio already playing leaves nothing playing and clears
     * the current audio.
     */
    public void selectAudio(Audio audioItem) {
        repeatMode.setValue(false);
        resetPlayback();
        if (audioItem != null && !audioItem.isPlaying()) {
            playAudio(audioItem);
        } else {
            setCurrentAudio(null);
        }
    }

    /**
     * Replaces both the list and the player's media items in the given order, clears every playing
     * flag and renumbers positions to the new indices. It then saves the ids comma-separated, so
     * ids 7, 3 and 5 save "7,3,5", and an empty list saves null. The playlists LiveData is not
     * republished here.
     */
    public void setPlaylist(List<Audio> playlist) {
        audioList = playlist;
        player.clearMediaItems();

        String audioIds = null;
        for (int i = 0; i < audioList.size(); i++) {
            if (i == 0) {
                audioIds = String.valueOf(audioList.get(i).getId());
            } else {
                audioIds = String.format("%s,%s"
                        , audioIds, audioList.get(i).getId());
            }

            audioList.get(i).setPlaying(false);
            audioList.get(i).setPosition(i);

            player.addMediaItem(MediaItem.fromUri(audioList.get(i).getUri()));
        }
        playlistStore.setAudioOrder(audioIds);
    }

    public void pause() {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            }
        }
    }

    public void togglePlayPause() {
        if (player != null) {
            player.setPlayWhenReady(!player.getPlayWhenReady());
        }
    }

    public void skipNext() {
        if (player != null) {
            if (player.hasNext()) {
                player.next();
            }
        }
    }

    /**
     * Switches only between REPEAT_MODE_ONE and REPEAT_MODE_OFF. The LiveData mirrors the new
     * mode, and onRepeatModeChanged then sets the current audio's repeat flag.
     */
    public void toggleRepeatMode() {
        if (player != null) {
            if (player.getRepeatMode() == Player.REPEAT_MODE_ONE) {
                repeatMode.setValue(false);
                player.setRepeatMode(Player.REPEAT_MODE_OFF);
            } else {
                repeatMode.setValue(true);
                player.setRepeatMode(Player.REPEAT_MODE_ONE);
            }
        }
    }

    /**
     * The value is a position in milliseconds within the current item, and it is ignored while
     * playWhenReady is false.
     */
    public void seekTo(int selectedPosition) {
        if (player != null) {
            if (player.getPlayWhenReady()) {
                player.seekTo(selectedPosition);
            }
        }
    }

    /**
     * Only publishes the chosen audio for the screens; it starts no playback.
     */
    public void setSelectedAudio(Audio audioItem) {
        if (selectedAudio == null) {
            selectedAudio = new MutableLiveData<>();
        }
        selectedAudio.setValue(audioItem);
    }

    @Override
    protected void onCleared() {
        // Resets the player and positions, then releases the player.
        resetPlayback();
        player.release();
        super.onCleared();
    }

    public LiveData<AudioError> getPlayerError() {
        if (playerError == null) {
            playerError = new MutableLiveData<>();
        }
        return playerError;
    }

    public LiveData<Audio> getCurrentAudio() {
        if (currentAudio == null) {
            currentAudio = new MutableLiveData<>();
        }
        return currentAudio;
    }

    /**
     * The first call creates the LiveData and adds one media item per audio in list order, which
     * fixes the player's window indices. Later calls return the same LiveData and leave the player
     * alone. The method is package-private, so only classes in this package can call it.
     */
    LiveData<List<Audio>> getPlaylists() {
        if (playlists == null) {
            playlists = new MutableLiveData<>();
            for (int i = 0; i < audioList.size(); i++) {
                player.addMediaItem(MediaItem.fromUri(audioList.get(i).getUri()));
            }
            playlists.setValue(audioList);
        }

        return playlists;
    }

    public LiveData<Long> getBufferedPosition() {
        if (bufferedPosition == null) {
            bufferedPosition = new MutableLiveData<>();
        }
        return bufferedPosition;
    }

    public LiveData<Long> getPosition() {
        if (position == null) {
            position = new MutableLiveData<>();
        }
        return position;
    }

    public LiveData<Long> getDuration() {
        if (duration == null) {
            duration = new MutableLiveData<>();
        }
        return duration;
    }


    public LiveData<Boolean> getPlaying() {
        if (playing == null) {
            playing = new MutableLiveData<>();
        }
        return playing;
    }
}
