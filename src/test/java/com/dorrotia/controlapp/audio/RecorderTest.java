package com.dorrotia.controlapp.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.recording.PartInfo;

// Robolectric, so that the library is loaded in the same class loader as the app's other tests.
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    @BeforeClass
    public static void loadEngine() {
        System.loadLibrary("native-lib");
    }

    @Test
    public void recordsATakeAndReadsItBack() throws InterruptedException {
        Recorder.create(new PartInfo());
        long handle = Recorder.handle;
        Recorder.create(new PartInfo());
        assertEquals(handle, Recorder.handle);

        Recorder.initialize(0, 0, 100, 100);
        Recorder.setSaving(true);
        Recorder.startRecord();
        assertEquals(1, Recorder.getState());
        Thread.sleep(50);
        Recorder.stopRecord(false);
        assertEquals(0, Recorder.getState());

        Recorder.setBufferIndex(0);
        Recorder.RecordInfo info = Recorder.getInfo();
        assertTrue(info.sampleCount > 0);
        assertEquals(Math.min(Recorder.getRecordPosition(), info.bufferSize), info.sampleCount);
        assertEquals(info.sampleCount, info.samples.length);

        // Without an instance the getters answer -1 and null, which the Flutter side takes as no value.
        Recorder.deinitialize();
        Recorder.delete();
        assertEquals(0, Recorder.handle);
        assertEquals(-1, Recorder.getState());
        assertNull(Recorder.getInfo());
    }
}
