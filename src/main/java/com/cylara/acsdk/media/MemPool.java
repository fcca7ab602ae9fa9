/*
 * Process-wide static pools for FrameSample, AcsStatistic.AcsPerf and direct ByteBuffer objects,
 * each backed by a thread-safe queue with no size cap. Each obtain call takes a queued object and
 * resets or clears it, or allocates a new one. The recycle calls and recycleAll() put objects
 * back, and clear() drops everything pooled. The queues don't check for duplicates, so recycling
 * one object twice lets two callers obtain it at once.
 */
package com.cylara.acsdk.media;

import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.utils.Log2;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class MemPool {
    private static final Queue<FrameSample> frameQueue = new LinkedBlockingQueue<>();
    private static final Queue<AcsStatistic.AcsPerf> perfQueue = new ConcurrentLinkedQueue<>();
    private static final Queue<ByteBuffer> bufferQueue = new ConcurrentLinkedQueue<>();

    /**
     * Pooled samples are reset with reset() before trackId is set; new ones start fresh.
     */
    public static FrameSample obtainFrameSample(int trackId) {
        FrameSample fs = frameQueue.poll();
        if (fs == null) {
            fs = new FrameSample();
        } else {
            fs.reset();
        }
        fs.trackId = trackId;
        return fs;
    }

    public static AcsStatistic.AcsPerf obtainPerf() {
        AcsStatistic.AcsPerf perf = perfQueue.poll();
        if (perf != null) {
            // reset() runs only on reused objects; new ones start from the constructor.
            perf.reset();
        } else {
            perf = new AcsStatistic.AcsPerf();
        }
        return perf;
    }

    public static ByteBuffer obtainBuffer(int size) {
        ByteBuffer buffer = bufferQueue.poll();
        // Only the head buffer is checked; if it is too small it goes back to the tail. A pooled
        // 2048-byte buffer with a request for 4096 allocates 4096, while a request for 100
        // allocates the 2048 minimum.
        if (buffer != null && buffer.capacity() < size) {
            bufferQueue.offer(buffer); // too small, keep it for reuse
            buffer = null;
        }
        if (buffer == null) {
            buffer = ByteBuffer.allocateDirect(Math.max(size, 2048));
        }
        // clear() sets position to 0 and limit to capacity without erasing old bytes, so the
        // returned buffer may be larger than size and hold stale data.
        buffer.clear();
        return buffer;
    }

    public static void recycleFrame(FrameSample sample) {
        frameQueue.offer(sample);
    }

    public static void recyclePerf(AcsStatistic.AcsPerf perf) {
        perfQueue.offer(perf);
    }

    public static void recycleBuffer(ByteBuffer buffer) {
        bufferQueue.offer(buffer);
    }

    /**
     * Drains the given queue completely; items of any other type are removed and discarded.
     */
    public static void recycleAll(Queue in) {
        Object item = in.poll();
        while (item != null) {
            if (item instanceof FrameSample) {
                recycleFrame((FrameSample) item);
            } else if (item instanceof AcsStatistic.AcsPerf) {
                recyclePerf((AcsStatistic.AcsPerf) item);
            } else if (item instanceof ByteBuffer) {
                recycleBuffer((ByteBuffer) item);
            }
            item = in.poll();
        }
    }

    public static void clear() {
        // Objects already handed out are unaffected and can still be recycled afterwards.
        frameQueue.clear();
        perfQueue.clear();
        bufferQueue.clear();
    }

    public static void logPoolSizes() {
        Log2.info("Mempool", "mFrameQueue.size() = " + frameQueue.size());
        Log2.info("Mempool", "mPerfQueue.size() = " + perfQueue.size());
        Log2.info("Mempool", "mBufferQueue.size() = " + bufferQueue.size());
    }
}
