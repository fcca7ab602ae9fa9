package com.cylara.acsdk.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ADTS framing the Amlogic audio path puts before each AAC frame.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaHelperTest {
    @Test
    public void adtsHeaderCarriesProfileRateChannelsAndFrameLength() {
        // AAC LC (2), 44100 Hz, stereo, 300 payload bytes + 7 header bytes = 307.
        int rateIndex = MediaHelper.indexOfSampleRate(44100);
        assertEquals(4, rateIndex);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x26, 0x7F, (byte) 0xFC},
                MediaHelper.fillAdtsHeader(new byte[7], 2, rateIndex, 2, 307));
        // A frame length above 11 bits spills into byte 3: 48000 Hz mono, 4000 bytes.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x4C, 0x41, (byte) 0xF4, 0x1F, (byte) 0xFC},
                MediaHelper.fillAdtsHeader(new byte[7], 2, MediaHelper.indexOfSampleRate(48000), 1, 4000));
    }
}
