/*
 * Robolectric tests that drive MainActivity through button clicks, seek bar callbacks and the
 * activity lifecycle, then check the state text, the progress label, the seek bar and the shadow
 * media player. setUp gives the track a length of 120 seconds before the activity is built, so
 * playing time maps to fixed percentages. playFor advances the main looper's clock, waits on the
 * real clock for the background updater to post, then runs what it posted. The updater threads are
 * read from the fields lire and lire2 by reflection, and must end within two seconds after a
 * second play, a stop, a touch on the bar or destroy.
 */
package djo.val.manzilaudio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // The data source that MediaPlayer.create gives R.raw.manzil; the host reports its length (120 s).
    private static final DataSource TRACK =
            DataSource.toDataSource("android.resource://djo.val.manzilaudio/" + R.raw.manzil);

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The length must be registered before setup builds the activity, which loads this data
        // source into its player.
        ShadowMediaPlayer.addMediaInfo(TRACK, new ShadowMediaPlayer.MediaInfo(120000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Tests that already destroyed the activity skip a second destroy here.
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    // Lets playback run for ms on the host's clock, then shows what the updater posted.
    private void playFor(long ms) throws InterruptedException {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        // The sleep is real time, because the updater runs on its own thread and moving the looper
        // clock alone does not let it post; the second idle then runs what it queued.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.label_prog)).getText().toString();
    }

    private String state() {
        return ((TextView) activity.findViewById(R.id.state)).getText().toString();
    }

    /**
     * Returns whatever thread the named field holds at the moment of the call, so calling it again
     * after a tap can return a newer thread.
     */
    private Thread updater(String name) throws Exception {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Thread) field.get(activity);
    }

    private static void assertEnds(Thread thread) throws InterruptedException {
        // join gives up after 2000 ms even if the thread still runs, so isAlive is the actual
        // check.
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void launchShowsTheControlsAndLoadsTheTrack() {
        for (int id : new int[] {R.id.state, R.id.seek, R.id.label_prog, R.id.play, R.id.pause, R.id.stop}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals(TRACK, shadowOf(activity.media).getDataSource());
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
    }

    @Test
    public void optionsMenuHoldsSettings() {
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        MenuItem item = menu.findItem(R.id.action_settings);
        assertEquals(activity.getString(R.string.action_settings), item.getTitle().toString());
    }

    @Test
    public void playMovesTheBarAndLabelAndASecondTapReplacesTheUpdater() throws Exception {
        tap(R.id.play);
        assertEquals("Play", state());
        playFor(30000);
        // 30000 of 120000 ms is 25%, shown both in the label and as the seek bar's progress.
        assertEquals("25%", label());
        assertEquals(25, ((SeekBar) activity.findViewById(R.id.seek)).getProgress());

        // A second tap on play puts a new thread in lire, and the earlier one must finish.
        Thread first = updater("lire");
        tap(R.id.play);
        assertEnds(first);
        assertTrue(updater("lire").isAlive());
    }

    @Test
    public void theUpdaterEndsWithTheTrackAndPlayStartsItAgain() throws Exception {
        tap(R.id.play);
        // Playing the full 120000 ms reaches 100% and ends the updater; play then starts over from
        // zero, so 12000 ms reads 10%.
        playFor(120000);
        assertEquals("100%", label());
        assertEnds(updater("lire"));
        tap(R.id.play);
        playFor(12000);
        assertEquals("10%", label());
    }

    @Test
    public void pauseHoldsThePosition() throws Exception {
        tap(R.id.play);
        playFor(30000);
        tap(R.id.pause);
        assertEquals("Pause", state());
        // After pause, a further 30 s on the clock changes neither the player position nor the
        // label.
        int position = activity.media.getCurrentPosition();
        playFor(30000);
        assertEquals("25%", label());
        assertEquals(position, activity.media.getCurrentPosition());
    }

    @Test
    public void stopMakesTheNextPlayStartFromTheBeginning() throws Exception {
        tap(R.id.play);
        playFor(30000);
        // activity.media is read again after the next play, so the stopped player is kept here to
        // check that it reached END.
        MediaPlayer stopped = activity.media;
        Thread first = updater("lire");
        tap(R.id.stop);
        assertEquals("Stop", state());
        assertEnds(first);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(stopped).getState());
        tap(R.id.play);
        assertEquals(0, activity.media.getCurrentPosition());
        playFor(12000);
        assertEquals("10%", label());
    }

    @Test
    public void holdingTheBarStopsTheUpdaterAndReleasingItSeeks() throws Exception {
        SeekBar seek = activity.findViewById(R.id.seek);
        tap(R.id.play);
        // Touching the bar ends the updater; the idle then runs anything it posted before ending.
        activity.onStartTrackingTouch(seek);
        assertEnds(updater("lire"));
        shadowOf(getMainLooper()).idle();
        // Progress 50 is half the bar, so the player should seek to half of 120000, which is 60000
        // ms.
        seek.setProgress(50);
        activity.onStopTrackingTouch(seek);
        playFor(0);
        // The host's clock moves a few frames while the seek completes.
        assertEquals(60000, activity.media.getCurrentPosition(), 100);
        assertEquals("50%", label());
    }

    @Test
    public void closeEndsTheUpdatersAndReleasesThePlayer() throws Exception {
        tap(R.id.play);
        // Releasing the bar is called so that lire2 holds a thread for destroy to end along with
        // lire.
        activity.onStopTrackingTouch(activity.findViewById(R.id.seek));
        controller.destroy();
        assertEnds(updater("lire"));
        assertEnds(updater("lire2"));
        // The player must be in the END state, meaning it has been released, once the activity is
        // destroyed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.media).getState());
    }
}
