/*
 * Decodes an audio file into interleaved 16-bit PCM samples held in memory, reduces them to one
 * loudness value per block of samples, and writes a chosen time range back out as a WAV file.
 * create only checks that the path exists. readFile fills the rate, channel count, samples and
 * gains that the getters and WriteWAVFile read, so it must run before them. Sample s of channel c
 * sits at index s * channels + c.
 */
package com.samsung.srjo.redemption.ringtonecutter;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * A sound file decoded to 16-bit PCM. The cutter draws its per-frame gains and writes the chosen
 * range back out as a WAV file.
 */
public class SoundFile {

    /**
     * Samples per channel summed into one gain value.
     */
    private static final int SAMPLES_PER_FRAME = 1024;
    /**
     * In microseconds: each dequeue waits at most 10 ms, so the decode loop keeps switching
     * between feeding input and draining output instead of blocking on one side.
     */
    private static final long TIMEOUT_US = 10000;

    private int mSampleRate;
    private int mChannels;
    /**
     * Counts samples per channel; mDecodedSamples holds mNumSamples * mChannels values.
     */
    private int mNumSamples;
    private ShortBuffer mDecodedSamples;
    private int mNumFrames;
    private int[] mFrameGains;

    /**
     * Thrown when the file holds no audio track that can be decoded.
     */
    public static class InvalidInputException extends Exception {
        public InvalidInputException(String message) {
            super(message);
        }
    }

    public SoundFile() {
    }

    /**
     * Nothing is decoded here; readFile does that.
     */
    public static SoundFile create(String path) throws IOException, InvalidInputException {
        if (!new File(path).exists()) {
            throw new FileNotFoundException(path);
        }
        return new SoundFile();
    }

    /**
     * Decodes the first audio track of the file with MediaCodec and computes the frame gains.
     */
    public void readFile(String path) throws IOException, InvalidInputException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(path);
            MediaFormat format = null;
            String mime = null;
            // Only the first track whose MIME type starts with "audio/" is selected; any other
            // track is never read.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat trackFormat = extractor.getTrackFormat(i);
                String trackMime = trackFormat.getString(MediaFormat.KEY_MIME);
                if (trackMime != null && trackMime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = trackFormat;
                    mime = trackMime;
                    break;
                }
            }
            if (format == null) {
                throw new InvalidInputException("No audio track in " + path);
            }
            // These container values can be replaced when the decoder reports its real output
            // format.
            mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            mChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();

            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            // Grows to the largest output buffer seen and is reused, so most output buffers need
            // no new array.
            byte[] chunk = new byte[0];
            while (!outputDone) {
                if (!inputDone) {
                    // A negative index means no input buffer freed up within the timeout; the loop
                    // then drains output and tries again.
                    int inputIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inputIndex >= 0) {
                        ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                        int size = extractor.readSampleData(inputBuffer, 0);
                        // readSampleData gives a negative size past the last sample. The empty
                        // buffer flagged END_OF_STREAM lets the decoder flush, and it later marks
                        // its own last output with the same flag, which ends the loop.
                        if (size < 0) {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(inputIndex, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                // Negative codes other than a format change, such as a timeout, fall through and
                // the loop repeats.
                int outputIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outputIndex >= 0) {
                    if (info.size > 0) {
                        ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
                        if (chunk.length < info.size) {
                            chunk = new byte[info.size];
                        }
                        // The valid bytes start at info.offset, not always at 0.
                        outputBuffer.position(info.offset);
                        outputBuffer.get(chunk, 0, info.size);
                        pcm.write(chunk, 0, info.size);
                    }
                    // Every dequeued output buffer must go back to the codec, or it runs out of
                    // buffers and stalls.
                    codec.releaseOutputBuffer(outputIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The decoder reports the rate and channels it really outputs.
                    MediaFormat outputFormat = codec.getOutputFormat();
                    mSampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    mChannels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                }
            }

            // MediaCodec writes PCM in the device's byte order, so it is read back in native
            // order.
            ByteBuffer decodedBytes = ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.nativeOrder());
            mDecodedSamples = decodedBytes.asShortBuffer();
            // For example, 88200 shorts of stereo audio give 44100 samples per channel.
            mNumSamples = mDecodedSamples.limit() / mChannels;
        } finally {
            // Runs even when decoding throws. Gains are computed only after a successful decode.
            if (codec != null) {
                codec.release();
            }
            extractor.release();
        }
        computeFrameGains();
    }

    /**
     * Each gain is the root mean square of one frame's samples over all channels.
     */
    private void computeFrameGains() {
        // Rounds up. For example, 44100 samples give 44 frames, and the last frame holds the
        // remaining 68 samples.
        mNumFrames = (mNumSamples + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME;
        mFrameGains = new int[mNumFrames];
        for (int frame = 0; frame < mNumFrames; frame++) {
            int first = frame * SAMPLES_PER_FRAME * mChannels;
            // The last frame stops at the end of the data instead of a full 1024 samples.
            int last = Math.min((frame + 1) * SAMPLES_PER_FRAME, mNumSamples) * mChannels;
            double sum = 0;
            for (int i = first; i < last; i++) {
                double value = mDecodedSamples.get(i);
                sum += value * value;
            }
            // An empty frame gets 0, so there is no division by zero. The RMS of 16-bit values
            // stays within 0 to 32768.
            mFrameGains[frame] = last > first ? (int) Math.sqrt(sum / (last - first)) : 0;
        }
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    public int getNumFrames() {
        return mNumFrames;
    }

    public int[] getFrameGains() {
        return mFrameGains;
    }

    /**
     * Writes the samples from startTime to endTime (seconds, clamped to the decoded length) as a
     * 16-bit PCM WAV file.
     */
    public void WriteWAVFile(File outputFile, float startTime, float endTime) throws IOException {
        // For example, 1.5 s at 44100 Hz gives 66150. Both ends are clamped to the decoded length,
        // and the end never falls before the start, so dataSize is never negative.
        int startSample = Math.max(0, Math.min((int) (startTime * mSampleRate), mNumSamples));
        int endSample = Math.max(startSample, Math.min((int) (endTime * mSampleRate), mNumSamples));
        // 2 bytes per sample per channel.
        int dataSize = (endSample - startSample) * mChannels * 2;

        // The standard 44-byte RIFF/WAVE header, little-endian as WAV requires.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put(new byte[]{'R', 'I', 'F', 'F'});
        // The RIFF size counts everything after its first 8 bytes: the rest of the header plus the
        // data.
        header.putInt(36 + dataSize);
        header.put(new byte[]{'W', 'A', 'V', 'E'});
        header.put(new byte[]{'f', 'm', 't', ' '});
        // 16 is the fmt chunk length, and format 1 means uncompressed PCM.
        header.putInt(16);
        header.putShort((short) 1);
        header.putShort((short) mChannels);
        header.putInt(mSampleRate);
        // The byte rate, e.g. 44100 * 2 channels * 2 bytes = 176400. The next field gives the
        // bytes per sample frame.
        header.putInt(mSampleRate * mChannels * 2);
        header.putShort((short) (mChannels * 2));
        header.putShort((short) 16);
        header.put(new byte[]{'d', 'a', 't', 'a'});
        header.putInt(dataSize);

        OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
        try {
            out.write(header.array());
            // Holds one frame's worth of samples for all channels as bytes.
            byte[] buffer = new byte[SAMPLES_PER_FRAME * mChannels * 2];
            int index = startSample * mChannels;
            int end = endSample * mChannels;
            while (index < end) {
                // count is in shorts, and the buffer holds buffer.length / 2 of them.
                int count = Math.min(end - index, buffer.length / 2);
                for (int i = 0; i < count; i++) {
                    short sample = mDecodedSamples.get(index + i);
                    // Low byte first, so the file is little-endian whatever the device's byte
                    // order.
                    buffer[2 * i] = (byte) sample;
                    buffer[2 * i + 1] = (byte) (sample >> 8);
                }
                out.write(buffer, 0, count * 2);
                index += count;
            }
        } finally {
            // Closing flushes the buffered stream, so the last block reaches the file.
            out.close();
        }
    }
}
