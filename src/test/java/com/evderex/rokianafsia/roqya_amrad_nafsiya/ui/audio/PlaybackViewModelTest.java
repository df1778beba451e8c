/*
 * Robolectric tests that drive the PlaybackViewModel of a real MainActivity through playlist
 * loading, selecting, seeking, pausing, skipping, repeating, release on destroy and a missing-file
 * error, reading every result from its LiveData. The player works on its own threads while the
 * main looper runs on Robolectric's fake clock. runUntil and runFor therefore alternate fake-clock
 * steps with brief real sleeps until a condition holds or a span of fake time has passed. start
 * gives each test a fresh activity and view model and collects every published position in
 * positions.
 */
package com.evderex.rokianafsia.roqya_amrad_nafsiya.ui.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.evderex.rokianafsia.roqya_amrad_nafsiya.MainActivity;
import com.evderex.rokianafsia.roqya_amrad_nafsiya.R;
import com.google.android.exoplayer2.SimpleExoPlayer;

import model.Audio;
import model.Lyric;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlaybackViewModelTest {
    /**
     * Every value the position LiveData delivers, in order; tests clear it so that only later
     * values count.
     */
    private final List<Long> positions = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PlaybackViewModel viewModel;
    private List<Audio> playlist;

    @Before
    public void start() {
        // The factory keeps the first test's application in a static field; each test starts anew.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Scoped to the activity, so this is the same instance AudioAdapter gets from its own
        // ViewModelProvider(activity), and changes made here show in the rows.
        viewModel = new ViewModelProvider(activity).get(PlaybackViewModel.class);
        // The starting list; tests compare items against it with assertSame to check identity, not
        // equality.
        playlist = viewModel.getPlaylists().getValue();
        // Every getter is observed first, as a screen does, so the view model's writes find their LiveData.
        for (LiveData<?> data : List.of(viewModel.getLoading(), viewModel.getCanSkipNext(), viewModel.getRepeatMode(),
                viewModel.getSelectedAudio(), viewModel.getPlayerError(), viewModel.getCurrentAudio(),
                viewModel.getBufferedPosition(), viewModel.getDuration(), viewModel.getPlaying())) {
            // The observers are tied to the activity's lifecycle, so they are removed when it is
            // destroyed.
            data.observe(activity, value -> { });
        }
        viewModel.getPosition().observe(activity, positions::add);
    }

    /** Steps the fake clock, with short real pauses for the player's threads, until the condition holds. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 30 seconds of real time, then the test fails with "timed out".
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Each step moves the fake clock 10 ms and runs the main-looper tasks now due; the 2
            // ms real sleep gives the player threads time to work.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
    }

    private static void runFor(long millis) throws InterruptedException {
        // The end is measured on SystemClock, which Robolectric's fake clock drives, so
        // runFor(1000) ends after about 100 steps of 10 ms.
        long end = SystemClock.uptimeMillis() + millis;
        runUntil(() -> SystemClock.uptimeMillis() >= end);
    }

    @Test
    public void loadsPlaylistFromResources() {
        assertEquals(3, playlist.size());
        Audio first = playlist.get(0);
        assertEquals("Audio 2", playlist.get(1).getTitle());
        assertEquals(Uri.parse("file:///android_asset/audio/audio_1.wav"), first.getUri());

        List<Lyric> lyrics = first.getLyrics();
        // The blank middle line is still kept as a lyric, with empty text.
        assertEquals(List.of("1. First line", "", "2. Second line"),
                List.of(lyrics.get(0).getText(), lyrics.get(1).getText(), lyrics.get(2).getText()));
        assertEquals(1000, lyrics.get(2).getStartTime());
        assertEquals(2000, lyrics.get(2).getEndTime());
        assertEquals(0, lyrics.get(1).getIndex());
        assertEquals(2, lyrics.get(2).getIndex());
        assertEquals("1. Plain line", playlist.get(2).getLyrics().get(0).getText());
        // The third item's line carries no timing, so its end time stays 0.
        assertEquals(0, playlist.get(2).getLyrics().get(0).getEndTime());

        Lyric translated = first.getLyricsTranslate().get(2);
        assertEquals("Second translated line", translated.getText());
        assertEquals(2, translated.getIndex());
    }

    @Test
    public void selectPlaysAndSelectingThePlayingOneStops() throws Exception {
        viewModel.selectAudio(playlist.get(0));
        assertSame(playlist.get(0), viewModel.getCurrentAudio().getValue());
        // The playing flag is set on the item inside the list the LiveData holds.
        assertTrue(viewModel.getPlaylists().getValue().get(0).isPlaying());
        assertTrue(viewModel.getCanSkipNext().getValue());
        RecyclerView rows = activity.findViewById(R.id.recycler_view);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        // The adapter binds setSelected(isPlaying), so only the first row is marked.
        assertTrue(rows.getChildAt(0).isSelected());
        assertFalse(rows.getChildAt(1).isSelected());
        // The duration becomes 2000 only once the player has prepared the first file; the test
        // waits for that before stopping.
        runUntil(() -> viewModel.getDuration().getValue() == 2000L);

        Audio playing = viewModel.getCurrentAudio().getValue();
        viewModel.setSelectedAudio(playing);
        assertSame(playing, viewModel.getSelectedAudio().getValue());
        // Selecting the item that is playing stops it: the current item becomes null, its flag is
        // cleared and the duration resets to 0.
        viewModel.selectAudio(playing);
        assertNull(viewModel.getCurrentAudio().getValue());
        assertFalse(playing.isPlaying());
        assertEquals(0L, (long) viewModel.getDuration().getValue());
    }

    @Test
    public void seekWhilePlayingMovesPositionAndTheEndResets() throws Exception {
        viewModel.selectAudio(playlist.get(2));
        // Cleared after selecting, so positions[0] is the first value published after the seek,
        // which must be at least 1500.
        positions.clear();
        viewModel.seekTo(1500);
        // The current item becomes null when the file plays to its end.
        runUntil(() -> viewModel.getCurrentAudio().getValue() == null);
        assertTrue(positions.get(0) >= 1500);
        // A short file may load between two player updates, so no loading event need arrive; none may stay on.
        assertFalse(Boolean.TRUE.equals(viewModel.getLoading().getValue()));

        // After 1000 ms more of fake time, position and duration must both have reset to 0.
        runFor(1000);
        assertEquals(0L, (long) viewModel.getPosition().getValue());
        assertEquals(0L, (long) viewModel.getDuration().getValue());
    }

    @Test
    public void togglePlayPauseHoldsUntilToggledAgain() throws Exception {
        Audio last = playlist.get(2);
        viewModel.selectAudio(last);
        // selectAudio starts playback and togglePlayPause pauses it. The item must still be
        // current after 2000 ms even though its duration is 2000.
        viewModel.togglePlayPause();
        runFor(2000);
        assertSame(last, viewModel.getCurrentAudio().getValue());
        assertEquals(2000L, (long) viewModel.getDuration().getValue());

        viewModel.togglePlayPause();
        runUntil(() -> viewModel.getCurrentAudio().getValue() == null);
    }

    @Test
    public void skipNextThenRepeatKeepsTheItemUntilPaused() throws Exception {
        viewModel.selectAudio(playlist.get(0));
        viewModel.skipNext();
        Audio second = playlist.get(1);
        assertSame(second, viewModel.getCurrentAudio().getValue());
        assertFalse(playlist.get(0).isPlaying());

        int[] starts = new int[1];
        // LiveData delivers the current value as soon as an active observer is added, so starts
        // begins at 1; a value above 1 means the item was published again while repeating.
        viewModel.getCurrentAudio().observe(activity, audio -> starts[0]++);
        viewModel.toggleRepeatMode();
        assertTrue(viewModel.getRepeatMode().getValue());
        assertTrue(second.isRepeat());
        // With repeat on, the second item must still be current and playing after 3000 ms.
        runFor(3000);
        assertSame(second, viewModel.getCurrentAudio().getValue());
        assertTrue(second.isPlaying());
        assertTrue(starts[0] > 1);

        viewModel.pause();
        // The 500 ms wait lets the pause take effect; after that, the count must not change during
        // 3000 ms more.
        runFor(500);
        int held = starts[0];
        runFor(3000);
        assertEquals(held, starts[0]);

        viewModel.toggleRepeatMode();
        assertFalse(viewModel.getRepeatMode().getValue());
        assertFalse(second.isRepeat());
        viewModel.togglePlayPause();
        // With repeat off and playback resumed, the current item has to move away from the second
        // one.
        runUntil(() -> viewModel.getCurrentAudio().getValue() != second);
    }

    @Test
    public void finishingTheActivityReleasesThePlayer() throws Exception {
        viewModel.selectAudio(playlist.get(0));
        runUntil(() -> viewModel.getDuration().getValue() == 2000L);
        // Reads the private player field by reflection to reach its playback thread.
        Thread playback = ReflectionHelpers.<SimpleExoPlayer>getField(viewModel, "player").getPlaybackLooper().getThread();
        activity.finish();
        // finish() marks the activity as finishing, so destroying it clears the view model instead
        // of keeping it as for a configuration change.
        controller.pause().stop().destroy();
        // Waits up to 10 seconds for the playback thread to end.
        playback.join(10000);
        assertFalse(playback.isAlive());
    }

    @Test
    public void missingFilePublishesSourceError() throws Exception {
        // An Audio with only a uri, pointing to an asset that does not exist, set as the whole
        // playlist.
        Audio missing = new Audio();
        missing.setUri(Uri.parse("file:///android_asset/audio/missing.wav"));
        viewModel.setPlaylist(List.of(missing));
        viewModel.selectAudio(missing);
        runUntil(() -> viewModel.getPlayerError().getValue() != null);
        // 1101 is the code AudioError uses for a source error.
        assertEquals(1101, viewModel.getPlayerError().getValue().getCode());
    }
}
