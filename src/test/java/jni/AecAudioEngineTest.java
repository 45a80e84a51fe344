/*
 * Checks the echo-cancel engine as it stands here. genKey gives null, and verifyKey refuses a key
 * buffer of EchoCanceller.getKeyLen() bytes. A canceller whose parameters are accepted still
 * returns -1 from run and leaves the microphone bytes as they were. It also checks that
 * upsample8To16 writes each two-byte sample twice, doubling 6 bytes to 12, and that
 * downsample16To8 turns that back into the original samples.
 */
package jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The talk-audio echo canceller (native "mi_aec") and its 8/16 kHz resampling. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AecAudioEngineTest {

    @Test
    public void theKeyCheckRefusesAndTheCancellerLeavesAudioAsItIs() {
        AecAudioEngine engine = new AecAudioEngine();
        assertNull(engine.genKey());
        assertNotEquals(0, engine.verifyKey(new byte[EchoCanceller.getKeyLen()], 0, EchoCanceller.getKeyLen()));

        EchoCanceller canceller = new EchoCanceller();
        assertEquals(0, canceller.setParams(8000, 1, 4));
        byte[] mic = {1, 2, 3, 4};
        // run fails with -1 here, so the microphone buffer must come back exactly as it went in.
        assertEquals(-1, canceller.run(mic, 0, new byte[4], 0, 4));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, mic);
    }

    @Test
    public void upsamplingThenDownsamplingGivesTheSamplesBack() throws Exception {
        byte[] at8k = {1, 2, 3, 4, 5, 6};
        byte[] at16k = new byte[12];
        assertEquals(12, AecAudioEngine.upsample8To16(at8k, 0, 6, at16k, 0, 12));
        // Each two-byte sample appears twice in a row: {1,2} {3,4} {5,6} becomes {1,2,1,2}
        // {3,4,3,4} {5,6,5,6}, so 6 bytes at 8 kHz fill 12 at 16 kHz.
        assertArrayEquals(new byte[]{1, 2, 1, 2, 3, 4, 3, 4, 5, 6, 5, 6}, at16k);
        byte[] back = new byte[6];
        // Every pair at 16 kHz holds two equal samples, so reducing each pair to one sample gives
        // back the original 6 bytes.
        AecAudioEngine.downsample16To8(at16k, 0, 12, back, 0, 6);
        assertArrayEquals(at8k, back);
    }
}
