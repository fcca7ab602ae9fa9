package acs.client.sdk.rtsa;

import java.nio.ByteBuffer;

/**
 * Chunked file uploader that sends each chunk through the session.
 */
class ConsumerFileUploader extends ChunkedFileUploader {
    final StreamSessionBase consumer;

    ConsumerFileUploader(StreamSessionBase consumer, String path, String meta) {
        super(path, meta);
        this.consumer = consumer;
    }

    /**
     * Every chunk, including the closing type 65535 packet, goes straight to the session.
     */
    @Override
    void onChunk(ByteBuffer buf) {
        consumer.sendBuffer(buf);
    }
}
