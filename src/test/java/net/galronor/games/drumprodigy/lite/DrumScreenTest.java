/*
 * Drives Main through its drum view with synthetic touch events on a 400x240 screen and checks
 * which drum sounds each touch asks for, using the "DrumProdigy" log lines as the record. Each
 * test first rewrites the "config" table through DatabaseHelper to pick a kit, then builds Main so
 * it reads those rows at setup. A touch is built in layout units and halved into screen pixels
 * before dispatch. Sounds play off the test thread, so played() polls the log until as many
 * "Playing" lines appear as "SoundID" lines, or five seconds pass.
 */
package net.galronor.games.drumprodigy.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.galronor.games.drumprodigy.lite.helper.DatabaseHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

/**
 * Touches on Main's drum image, on a 400x240 screen: a touch at (x, y) there is (2x, 2y) on the
 * 800x480 layout that the regions are given in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h240dp")
public class DrumScreenTest {
    /**
     * Points in 800x480 layout units; the suffix is the kit whose regions they hit, so KICK_1 at
     * (400, 330) is dispatched at (200, 165).
     */
    private static final float[] KICK_1 = {400, 330}, SNARE_1 = {200, 400}, FLOOR_TOM_1 = {700, 400};
    /**
     * BETWEEN_1 lies outside every kit-one region, and MID_TOM_2 is inside the mid tom of kit two
     * only.
     */
    private static final float[] BETWEEN_1 = {750, 235}, MID_TOM_2 = {530, 100};

    @Test
    public void kitOneTouchPlaysTheDrumOfItsRegionAndNothingBetweenRegions() throws Exception {
        Main main = mainWithKitRows();
        assertEquals(R.drawable.drum_kit_1, imageOf(main));
        // With no config rows Main falls back to kit one, whose kick region holds KICK_1.
        assertEquals(List.of("Playing kickdrum track"), played(main, touch(MotionEvent.ACTION_DOWN, KICK_1)));
        assertEquals(List.of(), played(main, touch(MotionEvent.ACTION_DOWN, BETWEEN_1)));
    }

    @Test
    public void storedKitPicksTheImageAndRegionsWithTheLastRowWinning() throws Exception {
        // Rows are inserted as "3" then "2", and the expected kit two shows that the row read last
        // decides the kit.
        Main main = mainWithKitRows("3", "2");
        assertEquals(R.drawable.drum_kit_2, imageOf(main));
        assertEquals(List.of("Playing midtom track"), played(main, touch(MotionEvent.ACTION_DOWN, MID_TOM_2)));

        // An unknown kit value "4" keeps the kit-one image but no kit-one regions, so the kick
        // point plays nothing.
        main = mainWithKitRows("4");
        assertEquals(R.drawable.drum_kit_1, imageOf(main));
        assertEquals(List.of(), played(main, touch(MotionEvent.ACTION_DOWN, KICK_1)));
    }

    @Test
    public void secondFingerDownPlaysEveryFingerAndOtherEventsPlayNothing() throws Exception {
        Main main = mainWithKitRows();
        // Fingers 0 and 3 are held and finger 1 comes down as the second pointer.
        assertEquals(Arrays.asList("Playing floortom track", "Playing kickdrum track", "Playing snare track"),
                played(main, touch(MotionEvent.ACTION_POINTER_2_DOWN, new int[] {0, 1, 3}, KICK_1, SNARE_1, FLOOR_TOM_1)));
        // Lifting the second pointer and lifting the last finger are both expected to ask for no
        // sound.
        assertEquals(List.of(), played(main, touch(MotionEvent.ACTION_POINTER_2_UP, new int[] {0, 1},
                KICK_1, SNARE_1)));
        assertEquals(List.of(), played(main, touch(MotionEvent.ACTION_UP, KICK_1)));
    }

    @Test
    public void floorTomPlaysItsOwnSound() throws Exception {
        Main main = mainWithKitRows();
        // The listener can be called from the threads that write audio, hence a list that
        // tolerates concurrent adds.
        List<byte[]> written = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
        // A hit on a track that is still playing rebuilds it from the drum's bytes.
        for (int hit = 0; hit < 2; hit++) {
            assertEquals(List.of("Playing floortom track"), played(main, touch(MotionEvent.ACTION_DOWN, FLOOR_TOM_1)));
        }
        try (InputStream in = main.getResources().openRawResource(R.raw.floortom)) {
            // Only the newest write is compared, since it comes from the track rebuilt by the
            // second hit.
            assertArrayEquals(in.readAllBytes(), written.get(written.size() - 1));
        }
        // Eight fingers landing on it together rebuild its track from eight threads at once.
        assertEquals(Collections.nCopies(8, "Playing floortom track"), played(main,
                touch(MotionEvent.ACTION_POINTER_2_DOWN, new int[] {0, 1, 2, 3, 4, 5, 6, 7}, Collections.nCopies(8, FLOOR_TOM_1).toArray(new float[8][]))));
    }

    /**
     * Clears the config table first so rows from an earlier test never leak in, then closes the
     * database before Main opens its own.
     */
    private static Main mainWithKitRows(String... kits) {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.delete("config", null, null);
        for (String kit : kits) {
            ContentValues row = new ContentValues();
            row.put("name", "kit");
            row.put("value", kit);
            db.insert("config", null, row);
        }
        db.close();
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    private static int imageOf(Main main) {
        // Reports which drawable resource the view's background was inflated from, so the test can
        // tell kit images apart.
        return shadowOf(main.findViewById(R.id.drums_main).getBackground()).getCreatedFromResId();
    }

    private static MotionEvent touch(int action, float[] point) {
        return touch(action, new int[] {0}, point);
    }

    /** One pointer per id, each at a point on the 800x480 layout. */
    private static MotionEvent touch(int action, int[] ids, float[]... points) {
        PointerProperties[] properties = new PointerProperties[ids.length];
        PointerCoords[] coords = new PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new PointerCoords();
            // Halving maps layout units onto the 400x240 screen; e.g. SNARE_1 (200, 400) becomes
            // (100, 200).
            coords[i].x = points[i][0] / 2;
            coords[i].y = points[i][1] / 2;
        }
        // A zero down time and event time, unit x and y precision, and zeros for meta state,
        // buttons, device, edges, source and flags.
        return MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The "Playing ... track" lines of the sounds that the touch asked DrumSoundManager for. */
    private static List<String> played(Main main, MotionEvent event) throws InterruptedException {
        // Clearing the log first means only lines caused by this touch are counted.
        ShadowLog.clear();
        main.findViewById(R.id.drums_main).dispatchTouchEvent(event);
        // Each requested sound logs a "SoundID" line on the calling thread, while its "Playing"
        // line may come later from another thread, so the first count is the target to wait for.
        int asked = messages("SoundID").size();
        List<String> played = messages("Playing ");
        for (long end = System.nanoTime() + 5_000_000_000L; played.size() < asked && System.nanoTime() < end; ) {
            Thread.sleep(10);
            played = messages("Playing ");
        }
        // Sorting removes the thread-dependent order, which is why expected lists are
        // alphabetical.
        Collections.sort(played);
        return played;
    }

    private static List<String> messages(String start) {
        List<String> found = new ArrayList<>();
        // Only log items under the app's "DrumProdigy" tag are searched.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DrumProdigy")) {
            if (item.msg.startsWith(start)) found.add(item.msg);
        }
        return found;
    }
}
