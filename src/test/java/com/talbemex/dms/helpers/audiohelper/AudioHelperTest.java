/*
 * Runs the audio capture path with a fake microphone. AudioHelper records from ShadowAudioRecord
 * and passes each buffer to onAudioBuffer, which forwards it to an AudioCaptureReader set for the
 * Audio_Talbemex symbology at 16 kHz mono. The test checks that the first three buffers carry the
 * source's bytes in order with no gap. It also checks that this counting ramp yields no reads and
 * no errors, both from the capture reader and from a plain AudioReader.
 */
package com.talbemex.dms.helpers.audiohelper;

import android.Manifest;
import android.os.Looper;

import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.audio.AudioCaptureReader;
import com.talbemex.dms.readers.audio.AudioReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioHelperTest {

    @Test
    public void recordedBuffersReachTheAudioReadersWhichFindNothing() throws Exception {
        // The init provider is started before any audio class is used, as the app would start it.
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.rentatix.rentatix.dmsinitprovider").close();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(AudioHelper.haveAudioPermission());
        // The microphone: a rising count, one byte at a time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Cast to byte, so the stream cycles 0 to 255 and then wraps to 0.
            private int next = 0;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++)
                    data[offset + i] = (byte) next++;
                return size;
            }
        });

        // Synchronized because the helper's callbacks add to these lists while the test thread
        // polls and reads them.
        final List<ReadResult> reads = Collections.synchronizedList(new ArrayList<ReadResult>());
        final List<ByteBuffer> buffers = Collections.synchronizedList(new ArrayList<ByteBuffer>());
        final List<Exception> failures = Collections.synchronizedList(new ArrayList<Exception>());
        int mask = BaseReader.AudioSymbology.Audio_Talbemex.getBitmaskValue();
        final AudioCaptureReader capture = new AudioCaptureReader(mask, null, 16000, 1) {
            @Override
            public void onRead(List<ReadResult> result) {
                reads.addAll(result);
            }

            @Override
            public void onError(BaseReader.ReaderError error) {
                failures.add(new Exception(error.toString()));
            }
        };
        AudioHelper helper = new AudioHelper() {
            @Override
            public void onAudioBuffer(ByteBuffer audioData) {
                buffers.add(audioData);
                try {
                    capture.processAudioSamples(audioData);
                } catch (ReaderException e) {
                    failures.add(e);
                }
            }
        };
        assertEquals(16000, helper.getSampleRate());
        assertEquals(1, helper.getNumChannels());
        helper.start();
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s for three buffers, and the assertion below fails if they never arrive.
        while (buffers.size() < 3 && System.currentTimeMillis() < end)
            Thread.sleep(10);
        helper.release();
        // The pause lets an in-flight callback finish after release, and the idle runs any posted
        // work before the capture reader is freed.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        capture.release();

        assertTrue(buffers.size() >= 3);
        // expected carries over from one buffer to the next, so the three buffers must be
        // consecutive slices of the stream. Only the bytes up to each buffer's position are
        // checked.
        int expected = 0;
        for (ByteBuffer buffer : buffers.subList(0, 3)) {
            assertTrue(buffer.position() > 0);
            for (int i = 0; i < buffer.position(); i++)
                assertEquals((byte) expected++, buffer.array()[i]);
        }
        assertTrue(failures.isEmpty());
        assertTrue(reads.isEmpty());

        AudioReader reader = new AudioReader(mask, null, 16000, 1);
        // A buffer with nothing to decode gives null rather than an empty list.
        assertNull(reader.processAudioSamples(buffers.get(0)));
        reader.release();
    }
}
