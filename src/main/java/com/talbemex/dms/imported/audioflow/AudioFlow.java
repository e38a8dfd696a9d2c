package com.talbemex.dms.imported.audioflow;

import java.util.concurrent.LinkedBlockingQueue;

/*
	AudioFlow provides a mechanism similar to "object recycling", where the consumer blocks until a buffer is waiting.
	There is a Producer, which pulls buffers from the ready list, puts them onto the waiting list.
	There is a consumer, who pulls buffers from the waiting list, and then returns them to the ready list

 */

public class AudioFlow {

    private Producer producer;
    private Consumer consumer;

    public class Producer {
        public AudioBufferBase getBuffer() {
            // Does not block: returns null when every buffer is waiting or checked out, so callers
            // must handle null.
            return ready.poll();
        }

        public void putBuffer(AudioBufferBase buffer) {
            waiting.add(buffer);
        }
    }

    public class Consumer {
        public AudioBufferBase dequeueBuffer() throws InterruptedException {
            // Blocks until the producer puts a buffer.
            return waiting.take();
        }

        public void returnBuffer(AudioBufferBase buffer) {
            ready.add(buffer);
        }

        public AudioBufferBase peek() throws InterruptedException {
            // Returns null rather than blocking when nothing is waiting, and leaves the buffer
            // queued.
            return waiting.peek();
        }
    }

    private LinkedBlockingQueue<AudioBufferBase> ready;
    private LinkedBlockingQueue<AudioBufferBase> waiting;

    private int numBuffers;

    // All buffers are created up front by the factory and start on the ready list
    public AudioFlow(int numBuffers, AudioBufferFactory factory) {
        producer = new Producer();
        consumer = new Consumer();
        this.numBuffers = numBuffers;

        ready = new LinkedBlockingQueue<AudioBufferBase>();
        for (int i = 0; i < this.numBuffers; ++i) {

            ready.add(factory.newInstance());
        }
        waiting = new LinkedBlockingQueue<AudioBufferBase>();
    }

    public Producer getProducerInterface() {
        return producer;
    }

    public Consumer getConsumerInterface() {
        return consumer;
    }

    public void flush() {
        // Waiting buffers go back to ready unconsumed, so their contents are dropped.
        waiting.drainTo(ready);
    }

    public int getNumReadyBuffers() {
        return ready.size();
    }

    public int getNumWaitingBuffers() {
        return waiting.size();
    }

    public int getNumBuffers() {
        // Fixed at construction; ready plus waiting is smaller while buffers are checked out.
        return numBuffers;
    }
}
