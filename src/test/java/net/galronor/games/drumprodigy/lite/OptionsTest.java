/*
 * Exercises Main's options menu and backing music against Robolectric shadows that stand in for
 * the audio service, dialogs, the app store intent and the media player. JUnit builds a fresh test
 * instance for every test, so each test gets its own Main set up through create, start and resume,
 * with its menu filled by the @Before method. Menu picks go through onOptionsItemSelected, and the
 * dialogs they open are read back from the shadow dialog registries. The music test then drives
 * pause and resume through the same activity controller so Main's lifecycle callbacks act on the
 * player.
 */
package net.galronor.games.drumprodigy.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Menu;
import android.widget.SeekBar;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Main's options menu and backing music; Robolectric's shadows are the device and the store. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    /**
     * Field initialisers run per test instance, so no activity or menu state is shared between
     * tests.
     */
    private final ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
    private final Main main = controller.get();
    /**
     * RoboMenu is an in-memory Menu that Main's inflater can fill, standing in for the one the
     * device would hand over.
     */
    private final Menu menu = new RoboMenu(main);

    /** The device hands Main a menu to fill, and later tells it which item was picked. */
    @Before
    public void mainFillsTheOptionsMenu() {
        main.onCreateOptionsMenu(menu);
    }

    private void pick(int item) {
        main.onOptionsItemSelected(menu.findItem(item));
    }

    @Test
    public void menuHoldsVolumeMusicAndDrumKit() {
        assertEquals(3, menu.size());
        assertEquals("Volume", menu.findItem(R.id.game_options).getTitle().toString());
        assertEquals("Music", menu.findItem(R.id.music_options).getTitle().toString());
        assertEquals("Drum Kit", menu.findItem(R.id.drumkit_options).getTitle().toString());
    }

    @Test
    public void volumeBarStartsAtTheMusicVolumeAndMovesItOneStepPerChange() {
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Starting the music stream at zero gives the bar a known initial progress.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        pick(R.id.game_options);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Volume", shadowOf(dialog).getTitle().toString());
        SeekBar bar = dialog.findViewById(R.id.sound_volume);
        assertEquals(0, bar.getProgress());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());

        // Each pair is a progress to set and the stream volume expected after it; from 0, progress
        // 3 should give volume 1, then progress 2 and 1 should both give volume 0.
        int[][] progressThenVolume = {{3, 1}, {2, 0}, {1, 0}};
        for (int[] step : progressThenVolume) {
            bar.setProgress(step[0]);
            assertEquals(step[1], audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    @Test
    public void upgradeDialogsOpenTheStoreOrDismiss() {
        for (int item : new int[] {R.id.music_options, R.id.drumkit_options}) {
            pick(item);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Ready to upgrade?", shadowOf(dialog).getTitle().toString());
            assertEquals("Let's do it", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper lets the click handler and dialog dismissal posted to it run
            // before the result is checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent store = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // The store intent is checked only by its market scheme and details host, not by the
            // full URI.
            assertEquals("market", store.getData().getScheme());
            assertEquals("details", store.getData().getHost());

            pick(item);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Not now", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            // After the negative button no activity is started, so the queue that the positive
            // path drained stays empty.
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void playMusicLoopsTheChosenTrackAndFollowsPauseAndResume() {
        // Every data source reports a 1000 ms duration with no preparation delay, so the player
        // can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> created = new ArrayList<>();
        // The create listener is the only handle on the player Main builds internally.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
        main.playMusic(Main.MUSIC_ROCK);
        MediaPlayer player = created.get(created.size() - 1);
        ShadowMediaPlayer music = shadowOf(player);
        assertEquals(R.raw.loop_rock, music.getSourceResId());
        assertTrue(player.isLooping());
        assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());

        // Pausing the activity is expected to pause the player, and resuming to restart it.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, music.getState());
        controller.resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
        main.stopMusic();
        assertEquals(ShadowMediaPlayer.State.STOPPED, music.getState());
    }
}
