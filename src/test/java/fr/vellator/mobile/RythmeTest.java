/*
 * Checks the rythme plugin, which reads FFT captures from a Visualizer and queues frames of
 * spectral power for the page. commencer starts a capture, asking for RECORD_AUDIO when demander
 * is true. attendre hands over the queued frames as trames with basses and niveau, and arreter
 * releases the Visualizer. The tests reach into the plugin's visualizer and ecouteur fields to
 * check the capture and to feed FFT bytes straight to the listener. Only tests under the
 * CaptureSizeRange shadow can start a capture.
 */
package fr.vellator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.media.audiofx.Visualizer;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVisualizer;

@RunWith(RobolectricTestRunner.class)
public class RythmeTest {
    /** The capture size range that a device gives and Robolectric's shadow lacks. */
    @Implements(Visualizer.class)
    public static class CaptureSizeRange extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // The first test expects a capture size of 1024 from this range.
            return new int[] {128, 2048};
        }
    }

    private MainActivity activity;
    private RythmePlugin plugin;

    /**
     * The grant is set before the plugin loads, so it holds from the plugin's first check.
     */
    private void start(boolean micro) {
        activity = Harness.launch(null).get();
        Harness.micro(activity, micro);
        plugin = Harness.load(activity, "rythme", new RythmePlugin(activity), null);
    }

    private static Invoke run(String command, String args) {
        return Harness.run("rythme", command, args);
    }

    private static JSONArray frames(Invoke attendre) {
        return Harness.answer(attendre).optJSONArray("trames");
    }

    @Test
    @Config(shadows = CaptureSizeRange.class)
    public void captureFramesReachAttendreUntilStopped() {
        start(true);
        // With the permission granted and demander false, the start resolves with an empty object.
        assertEquals("{}", Harness.answer(run("commencer", "{\"demander\": false}")).toString());
        Visualizer visualizer = plugin.visualizer;
        assertEquals(1024, visualizer.getCaptureSize());
        assertEquals(true, visualizer.getEnabled());
        ShadowVisualizer shadow = Shadow.extract(visualizer);
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            // Sampling rates reach the listener in millihertz, so this is 44.1 kHz. Over 1024
            // samples the bins are about 43 Hz apart, so bins 1..3 (43, 86 and 129 Hz) are the
            // bass, while bin 4 at 172 Hz is not.
            @Override public int getSamplingRate() { return 44_100_000; }
            // fft[2] is the real part of bin 1, whose power is (64/128) squared, or 0.25.
            @Override public int getFft(byte[] fft) { fft[2] = 64; return Visualizer.SUCCESS; }
        });
        shadow.triggerDataCapture();

        JSONArray frames = frames(run("attendre", "{}"));
        assertEquals(1, frames.length());
        assertEquals("3 bins under 150 Hz", 0.25 / 3, ((JSObject) frames.opt(0)).optDouble("basses"), 1e-9);
        // niveau averages bins 1..511, leaving out fft[0] and fft[1], which hold the DC and
        // Nyquist values.
        assertEquals(0.25 / 511, ((JSObject) frames.opt(0)).optDouble("niveau"), 1e-9);

        assertEquals("{}", Harness.answer(run("arreter", "{}")).toString());
        assertNull(plugin.visualizer);
        // A released Visualizer throws IllegalStateException from getEnabled, which is how the
        // release shows.
        assertThrows("released", IllegalStateException.class, visualizer::getEnabled);
        // A second arreter with nothing to stop still resolves with an empty object.
        assertEquals("{}", Harness.answer(run("arreter", "{}")).toString());
        run("commencer", "{}");
        Visualizer second = plugin.visualizer;
        // The second start must release the capture that the first one made.
        run("commencer", "{}");
        assertThrows("a new start releases the previous capture", IllegalStateException.class, second::getEnabled);
    }

    @Test
    @Config(shadows = CaptureSizeRange.class)
    public void permissionDecidesTheStart() {
        start(false);
        // Without the grant and without asking, commencer resolves with code permission rather
        // than rejecting.
        assertEquals("permission", Harness.answer(run("commencer", "{\"demander\": false}")).optString("code"));
        Invoke refused = run("commencer", "{\"demander\": true}");
        // Asking leaves the invoke pending until the system answers.
        assertNull(Harness.answer(refused));
        Harness.answerPermission(activity, false);
        // A refusal resolves with code refuse.
        assertEquals("refuse", Harness.answer(refused).optString("code"));
        Invoke granted = run("commencer", "{\"demander\": true}");
        Harness.answerPermission(activity, true);
        assertEquals("{}", Harness.answer(granted).toString());
        assertNotNull(plugin.visualizer);
    }

    @Test
    public void withoutAVisualizerTheCaptureIsUnavailable() {
        start(true);
        // Under the default shadow, commencer resolves with code indisponible and keeps no
        // Visualizer.
        assertEquals("indisponible", Harness.answer(run("commencer", "{}")).optString("code"));
        assertNull(plugin.visualizer);
    }

    private JSObject frame(int samplingRate, byte... fft) {
        // Calls the listener directly with no Visualizer, then reads the newest frame that
        // attendre hands back.
        plugin.ecouteur.onFftDataCapture(null, fft, samplingRate);
        JSONArray frames = frames(run("attendre", "{}"));
        return (JSObject) frames.opt(frames.length() - 1);
    }

    @Test
    public void framesGiveTheMeanPowerOfTheBassAndOfAllBins() {
        start(true);
        byte[] fft = {99, 99, 64, 0, 0, 64, -128, 0};
        // 8 bins of 150 Hz: the bass is bin 1 alone; bins 1..3 give 0.25, 0.25 and 1.
        JSObject oneBin = frame(1_200_000, fft);
        // Bin 1 sits at exactly 150 Hz and counts as bass, so the limit includes 150 Hz.
        assertEquals(0.25, oneBin.optDouble("basses"), 1e-9);
        // Each power is the byte over 128, squared, so -128 reaches 1; niveau is the mean over
        // bins 1..3.
        assertEquals(0.5, oneBin.optDouble("niveau"), 1e-9);
        // At 8 Hz over 8 samples the bins are 1 Hz apart, so bins 1..3 are all bass: (0.25 + 0.25
        // + 1) / 3 = 0.5.
        assertEquals(0.5, frame(8_000, fft).optDouble("basses"), 1e-9);
        // At 400 kHz, bin 1 lies at 50 kHz yet still counts as bass, so the bass always takes at
        // least bin 1.
        assertEquals(0.25, frame(400_000_000, fft).optDouble("basses"), 1e-9);

        // Whatever this three-byte capture gives, it is not among the 120 frames read below.
        plugin.ecouteur.onFftDataCapture(null, new byte[3], 1_200_000);
        for (int i = 0; i < 125; i++) {
            plugin.ecouteur.onFftDataCapture(null, new byte[] {0, 0, (byte) i, 0}, 1_200_000);
        }
        JSONArray frames = frames(run("attendre", "{}"));
        // The queue keeps the newest 120 frames: of the loop's 125, those for i = 0..4 are gone.
        assertEquals(120, frames.length());
        // Four bytes give bin 1 alone, with power (i/128) squared, so the oldest frame kept, i =
        // 5, has 25/16384.
        assertEquals(5 * 5 / 16384.0, ((JSObject) frames.opt(0)).optDouble("niveau"), 1e-12);
        assertEquals(124 * 124 / 16384.0, ((JSObject) frames.opt(119)).optDouble("niveau"), 1e-12);
    }

    @Test
    public void attendreTimesOutAndIsReplaced() {
        start(true);
        // attendre with nothing queued waits; a second call replaces the first, which resolves at
        // once with no frames.
        Invoke first = run("attendre", "{}");
        Invoke second = run("attendre", "{}");
        assertEquals(0, frames(first).length());
        // After 299 ms the second call still waits; at 300 ms it times out with an empty trames.
        ShadowLooper.idleMainLooper(299, TimeUnit.MILLISECONDS);
        assertNull(Harness.answer(second));
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(0, frames(second).length());
    }
}
