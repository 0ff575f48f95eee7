/*
 * Mixes the audio of registered streams into one caller-supplied output buffer in the client
 * format, and resamples streams whose PCM format differs from it. mixNextAudioFrame walks the
 * primary streams, then the secondary streams, then the loss streams. The first stream that yields
 * data fills the output buffer directly, later ones land in per-slot scratch arrays that
 * mixChannelBuffers adds in at full and half gain, and loss streams are only drained. Conversion
 * goes through fixSampleRateAndChannel, whose per-stream interpolation position lives in a static
 * map keyed by this mixer's handle and the stream id. setClientFormat must be called before
 * mixing, since every size is derived from that format.
 */
package com.solrelio.weblinkmultilaser.audio.output;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.audioconfig.EAudioCodec;
import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Mixes several audio streams into one output buffer in the client format. The mixing and
 * resampling run in the static methods below; the handle names this mixer's per-stream
 * resampling state and lives as long as this object.
 */
public class WLAudioMixer
{
    /**
     * Gates the per-stream debug logging; being false, those log calls are skipped.
     */
    private static final Boolean _D = false;
    private static final String TAG = "WLAudioMixer";
    /**
     * Scratch buffers are rounded up to multiples of this 16384-byte step, so small changes in
     * request size reuse the same array; the rounding mask only works because it is a power of
     * two.
     */
    private static final int PREFFERED_BUFFER_MULT = 0x04000;

    /**
     * The getters below hand out these sets themselves, not copies, so changes made through them
     * do not take the mixer's lock.
     */
    HashSet<IWLAudioStreamTarget> m_primaryStreams = new HashSet<IWLAudioStreamTarget>();
    HashSet<IWLAudioStreamTarget> m_secondaryStreams = new HashSet<IWLAudioStreamTarget>();
    /**
     * Loss streams are never heard; each mix call only discards their pending data.
     */
    HashSet<IWLAudioStreamTarget> m_lossStreams = new HashSet<IWLAudioStreamTarget>();
    /**
     * One scratch array per additional primary stream, with its valid byte count in the matching
     * sizes slot; the 64 slots cap how many primary streams one call can mix in.
     */
    private final byte[][] m_additionalPrimaryStreams = new byte[64][];
    private final int m_additionalPrimaryStreamSizes[] = new int[64];
    /**
     * Same layout for secondary streams, which are mixed at half gain.
     */
    private final byte[][] m_additionalSecondaryStreams = new byte[64][];
    private final int m_additionalSecondaryStreamSizes[] = new int[64];
    private WLAudioFormat m_destFormat;
    /**
     * Shared staging area for the raw data of streams that need conversion; one array serves all
     * of them in a call because each stream is converted before the next one is read.
     */
    private byte[] m_tempBuffer = null;
    /**
     * Key into the static resampler map; it is issued at construction and released in finalize.
     */
    private final long m_mixerHandle;

    /**
     * Must be set before mixNextAudioFrame, which reads this format without a null check.
     */
    public void setClientFormat (WLAudioFormat format)
    {
        m_destFormat = format;
    }

    public WLAudioMixer ()
    {
        m_mixerHandle = createWLAudioMixer();
    }

    /**
     * Releases this mixer's resampler states when the object is collected, so the static map does
     * not keep them.
     */
    @Override
    public void finalize() throws Throwable
    {
        destroyWLAudioMixer(m_mixerHandle);
        super.finalize();
    }

    /**
     * Drops every scratch array so it can be reclaimed; the next mix call reallocates what it
     * needs, while registered streams and resampler states stay.
     */
    public synchronized void clear ()
    {
        MCSLogger.log(TAG, "clearing held buffers...");
        long reclaimed = 0;
        if (null != m_tempBuffer)
        {
            reclaimed += m_tempBuffer.length;
            m_tempBuffer = null;
        }

        for (int i = 0; i < m_additionalPrimaryStreams.length; i++)
        {
            if (null != m_additionalPrimaryStreams[i])
            {
                reclaimed += m_additionalPrimaryStreams[i].length;
                m_additionalPrimaryStreams[i] = null;
            }
        }

        for (int i = 0; i < m_additionalSecondaryStreams.length; i++)
        {
            if (null != m_additionalSecondaryStreams[i])
            {
                reclaimed += m_additionalSecondaryStreams[i].length;
                m_additionalSecondaryStreams[i] = null;
            }
        }

        MCSLogger.log(TAG, "buffers cleared, reclaimed bytes=" + reclaimed);
    }

    public synchronized Set<IWLAudioStreamTarget> getPrimaryStreams()
    {
        return m_primaryStreams;
    }

    public synchronized Set<IWLAudioStreamTarget> getSecondaryStreams()
    {
        return m_secondaryStreams;
    }

    public synchronized void addPrimaryStream(IWLAudioStreamTarget target)
    {
        m_primaryStreams.add(target);
    }

    public synchronized void addSecondaryStream(IWLAudioStreamTarget target)
    {
        m_secondaryStreams.add(target);
    }

    public synchronized void addLossStream(IWLAudioStreamTarget target)
    {
        m_lossStreams.add(target);
    }

    public synchronized void removePrimaryStream(IWLAudioStreamTarget target)
    {
        m_primaryStreams.remove(target);
    }

    public synchronized void removeSecondaryStream(IWLAudioStreamTarget target)
    {
        m_secondaryStreams.remove(target);
    }

    public synchronized void removeLossStream(IWLAudioStreamTarget target)
    {
        m_lossStreams.remove(target);
    }

    /**
     * Also forgets the stream's interpolation position, so re-adding the same id starts again from
     * frame 0.
     */
    public synchronized void removeStream(IWLAudioStreamTarget target)
    {
        m_primaryStreams.remove(target);
        m_secondaryStreams.remove(target);
        m_lossStreams.remove(target);
        removeStreamResampler(m_mixerHandle, target.getID());
    }

    /**
     * Conversion is only considered for a PCM or unset device codec; for any other codec, streams
     * are read as they are. A stream that differs from the device in channels, rate or bits per
     * channel needs it, for example 44100 Hz stereo into 48000 Hz stereo.
     */
    private boolean streamFormatNeedsConversion(WLAudioFormat streamFormat, WLAudioFormat deviceFormat)
    {
        boolean res = false;
        if (deviceFormat.getAudioCodec() != EAudioCodec.AC_PCM &&
            deviceFormat.getAudioCodec() != EAudioCodec.AC_None)
            return false;

        if (streamFormat == null)
            return false;

        if (deviceFormat.getChannelCount() != streamFormat.getChannelCount() ||
            deviceFormat.getSampleRate() != streamFormat.getSampleRate() ||
            deviceFormat.getBitsPerChannel() != streamFormat.getBitsPerChannel())
            res = true;

        return res;
    }

    /**
     * Scales the requested output frames by the rate ratio to get source bytes, truncated. For
     * 1024 output frames at 44100 Hz from a 22050 Hz mono 16-bit source: 0.5 × 1024 × 2 = 1024
     * bytes.
     */
    private int requestBytesForSource(int requestedFrames, WLAudioFormat sourceFormat, WLAudioFormat destFormat) {
        return (int) ((float)sourceFormat.getSampleRate() / (float)destFormat.getSampleRate() * requestedFrames * sourceFormat.getBytesPerFrame());
    }

    // This function reuses or allocates a bigger or equal temp buffer.
    private byte[] getTempBufferMinSize (int size)
    {
        // Rounds up to the next multiple of 16384: 5000 becomes 16384 and 16385 becomes 32768. An
        // existing array at least that big is kept.
        size = (size + PREFFERED_BUFFER_MULT - 1) & ~(PREFFERED_BUFFER_MULT - 1);
        if (m_tempBuffer != null && m_tempBuffer.length >= size)
            return m_tempBuffer;

        m_tempBuffer = new byte[size];
        return m_tempBuffer;
    }

    /**
     * Same rounding as getTempBufferMinSize, but per slot of the given array set, so each
     * additional stream keeps its own scratch array between calls.
     */
    private byte[] getBufferMinSize (byte[][] buffers, int index, int size)
    {
        size = (size + PREFFERED_BUFFER_MULT - 1) & ~(PREFFERED_BUFFER_MULT - 1);
        if (buffers[index] != null && buffers[index].length >= size)
        {
            return buffers[index];
        }

        buffers[index] = new byte[size];
        return buffers[index];
    }

    // Reads the first stream with data straight into the output buffer, the others into
    // additional buffers that are mixed in afterwards; loss streams are only drained.
    public synchronized int mixNextAudioFrame (byte[] buffer, int offset, int frames)
    {
        // res carries each stream's byte count. maxReadSize, the largest of them, is the result
        // unless additional buffers are mixed in; in that case the result of mixChannelBuffers
        // replaces it.
        int res = 0;
        int maxReadSize = 0;
        int bufferId = 0;
        int mixedStreams = 0;
        // Output size in bytes; for example, 1024 frames of 16-bit stereo give 4096.
        int totalBytes = frames * m_destFormat.getBytesPerFrame();
        // Stays true until some stream has written into the output buffer. A stream returning 0 or
        // less leaves it set, so the next stream still gets the output buffer instead of a scratch
        // slot.
        boolean firstFrame = true;

        // PRIMARY STREAMS - copy all possible data
        for (IWLAudioStreamTarget stream : m_primaryStreams)
        {
            int sid = stream.getID();
            WLAudioFormat streamFormat = stream.getOutputBufferFormat();
            // Streams without a format are skipped and do not count toward the result.
            if (streamFormat == null)
                continue;

            boolean needsFix = streamFormatNeedsConversion(streamFormat, m_destFormat);
            if (firstFrame && !needsFix)
            {
                // Reads straight into the caller's buffer at offset without adding to it, so the
                // first stream sets the base the others are summed onto.
                res = stream.getNextFrameData(buffer, offset, totalBytes);
                if (_D)
                {
                    MCSLogger.log(TAG, "Mixed primary stream bytes=" + res + " first && !needsFix");
                }
                if (res > 0)
                    firstFrame = false;
            }
            else if (firstFrame && needsFix)
            {
                // read into the temp buffer and convert into the output buffer
                int requestedData = requestBytesForSource(frames, streamFormat, m_destFormat);
                byte[] finalBuffer = buffer;
                // Source data is read into the shared temp buffer, sized for the source rate, and
                // then converted into the output buffer at offset.
                byte[] tempBuffer = getTempBufferMinSize(requestedData);

                res = stream.getNextFrameData(tempBuffer, 0, requestedData);
                if (res > 0)
                {
                    // On success, res becomes the converted byte count in the output format, which
                    // is what maxReadSize tracks.
                    int fixRes = fixSampleRateAndChannel(m_mixerHandle, sid, tempBuffer, 0, res, streamFormat.getSampleRate(), streamFormat.getChannelCount(), streamFormat.getBitsPerChannel(),
                        finalBuffer, offset, totalBytes, m_destFormat.getSampleRate(), m_destFormat.getChannelCount(), m_destFormat.getBitsPerChannel());
                    res = fixRes;
                    if (_D)
                        MCSLogger.log(TAG, "Mixed primary stream bytes=" + res + " first && needsFix");

                    if (fixRes > 0)
                        firstFrame = false;
                }
            }
            else if (!firstFrame && needsFix)
            {
                // read into the temp buffer and convert into an additional buffer
                int requestedData = requestBytesForSource(frames, streamFormat, m_destFormat);
                byte[] tempBuffer = getTempBufferMinSize(requestedData);

                res = stream.getNextFrameData(tempBuffer, 0, requestedData);
                if (res > 0)
                {
                    // The slot is sized by totalBytes, the converted output size, not by the
                    // source request.
                    byte[] finalBuffer = getBufferMinSize(m_additionalPrimaryStreams, bufferId, totalBytes);
                    res = fixSampleRateAndChannel(m_mixerHandle, sid, tempBuffer, 0, res, streamFormat.getSampleRate(), streamFormat.getChannelCount(), streamFormat.getBitsPerChannel(),
                            finalBuffer, 0, totalBytes, m_destFormat.getSampleRate(), m_destFormat.getChannelCount(), m_destFormat.getBitsPerChannel());
                    if (_D)
                        MCSLogger.log(TAG, "Mixed primary stream bytes=" + res + " !first && needsFix");

                    if (res > 0)
                    {
                        // Only streams that produced data take a slot, so within this loop slots 0
                        // to bufferId−1 are filled without gaps.
                        m_additionalPrimaryStreamSizes[bufferId++] = res;
                        mixedStreams++;
                    }
                }
            }
            else
            {
                int requestedData = requestBytesForSource(frames, streamFormat, m_destFormat);
                // When the formats match, requestedData equals totalBytes. Under a non-PCM device
                // codec it is still scaled by the rate ratio.
                byte[] finalBuffer = getBufferMinSize(m_additionalPrimaryStreams, bufferId, requestedData);

                res = stream.getNextFrameData(finalBuffer, 0, requestedData);

                if (_D)
                    MCSLogger.log(TAG, "Mixed primary stream bytes=" + res + " !first && !needsFix");
                if (res > 0)
                {
                    m_additionalPrimaryStreamSizes[bufferId++] = res;
                    mixedStreams++;
                }
            }
            // Zero or negative reads are counted too, but they never raise the value above 0.
            maxReadSize = Math.max(maxReadSize, res);

            // Stops once all 64 slots are used; the remaining primary streams are not read in this
            // call, and secondary streams still run.
            if (bufferId >= m_additionalPrimaryStreamSizes.length)
            {
                MCSLogger.log(TAG, "Too many primary streams to mix! limit reached=" + bufferId);
                break;
            }
        }

        // SECOND STREAMS - copy all possible data
        int primaryBufferCount = bufferId;
        // Secondary slots restart at 0 in their own array; the primary count is saved just above
        // for the final mix.
        bufferId = 0;
        for (IWLAudioStreamTarget stream : m_secondaryStreams)
        {
            int sid = stream.getID();
            WLAudioFormat streamFormat = stream.getOutputBufferFormat();
            if (streamFormat == null)
                continue;

            boolean needsFix = streamFormatNeedsConversion(streamFormat, m_destFormat);
            // A secondary stream still fills the output buffer directly when no primary stream
            // produced data, and in that case it is not attenuated.
            if (firstFrame && !needsFix)
            {
                res = stream.getNextFrameData(buffer, offset, totalBytes);
                if (_D)
                {
                    MCSLogger.log(TAG, "Mixed secondary stream bytes=" + res + " first && !needsFix");
                }
                if (res > 0)
                    firstFrame = false;
            }
            else if (firstFrame && needsFix)
            {
                // read into the temp buffer and convert into the output buffer
                int requestedData = requestBytesForSource(frames, streamFormat, m_destFormat);
                byte[] finalBuffer = buffer;
                byte[] tempBuffer = getTempBufferMinSize(requestedData);

                res = stream.getNextFrameData(tempBuffer, 0, requestedData);
                if (res > 0)
                {
                    int fixRes = fixSampleRateAndChannel(m_mixerHandle, sid, tempBuffer, 0, res, streamFormat.getSampleRate(), streamFormat.getChannelCount(), streamFormat.getBitsPerChannel(),
                            finalBuffer, offset, totalBytes, m_destFormat.getSampleRate(), m_destFormat.getChannelCount(), m_destFormat.getBitsPerChannel());
                    res = fixRes;
                    if (_D)
                        MCSLogger.log(TAG, "Mixed secondary stream bytes=" + res + " first && needsFix");

                    if (fixRes > 0)
                        firstFrame = false;
                }
            }
            else if (!firstFrame && needsFix)
            {
                // read into the temp buffer and convert into an additional buffer
                int requestedData = requestBytesForSource(frames, streamFormat, m_destFormat);
                // Here the slot array is allocated before the read, so it exists even when the
                // stream returns nothing.
                byte[] finalBuffer = getBufferMinSize(m_additionalSecondaryStreams, bufferId, totalBytes);
                byte[] tempBuffer = getTempBufferMinSize(requestedData);

                res = stream.getNextFrameData(tempBuffer, 0, requestedData);
                if (res > 0)
                {
                    res = fixSampleRateAndChannel(m_mixerHandle, sid, tempBuffer, 0, res, streamFormat.getSampleRate(), streamFormat.getChannelCount(), streamFormat.getBitsPerChannel(),
                            finalBuffer, 0, totalBytes, m_destFormat.getSampleRate(), m_destFormat.getChannelCount(), m_destFormat.getBitsPerChannel());
                    if (_D) {
                        MCSLogger.log(TAG, "Mixed secondary stream bytes=" + res + " !first && needsFix");
                    }

                    if (res > 0)
                    {
                        m_additionalSecondaryStreamSizes[bufferId++] = res;
                        mixedStreams++;
                    }
                }
            }
            else
            {
                int requestedData = requestBytesForSource(frames, streamFormat, m_destFormat);
                byte[] finalBuffer = getBufferMinSize(m_additionalSecondaryStreams, bufferId, requestedData);

                res = stream.getNextFrameData(finalBuffer, 0, requestedData);

                if (_D)
                    MCSLogger.log(TAG, "Mixed secondary stream bytes=" + res + " !first && !needsFix");

                if (res > 0)
                {
                    m_additionalSecondaryStreamSizes[bufferId++] = res;
                    mixedStreams++;
                }
            }
            maxReadSize = Math.max(maxReadSize, res);

            // Same 64-slot cap as for the primary streams.
            if (bufferId >= m_additionalPrimaryStreamSizes.length)
            {
                MCSLogger.log(TAG, "Too many secondary streams to mix! limit reached=" + bufferId);
                break;
            }
        }

        // DISCARD stream data, so that it does not continue growing
        for (IWLAudioStreamTarget stream : m_lossStreams)
        {
            WLAudioFormat streamFormat = stream.getOutputBufferFormat();
            if (streamFormat == null)
                continue;

            // A loss stream is drained by the amount a real read would consume: the source-rate
            // request when conversion applies, otherwise the full output size. This keeps it from
            // building up or running ahead.
            boolean needsFix = streamFormatNeedsConversion(streamFormat, m_destFormat);

            if (needsFix)
            {
                int requestedData = requestBytesForSource(frames, streamFormat, m_destFormat);
                res = stream.discardNextFrameData(requestedData);
                if (_D)
                    MCSLogger.log(TAG, "Discarded loss stream bytes=" + res);
            }
            else
            {
                res = stream.discardNextFrameData(totalBytes);
                if (_D)
                    MCSLogger.log(TAG, "Discarded loss stream bytes=" + res);
            }
        }

        // Additional buffers are summed onto what the first stream wrote, primaries at gain 1 and
        // secondaries at 0.5. Only when this happens does the mix result replace maxReadSize.
        if (mixedStreams > 0)
        {
            maxReadSize = mixChannelBuffers(buffer, offset, totalBytes, 1, 0.5f, m_additionalPrimaryStreams, m_additionalPrimaryStreamSizes, primaryBufferCount,
                    m_additionalSecondaryStreams, m_additionalSecondaryStreamSizes, bufferId);
            if (_D)
            {
                MCSLogger.log(TAG, "Mixed together " + (mixedStreams + 1) + " streams res=" + maxReadSize);
            }
        }
        // The returned value is a byte count in the output format, not a frame count.
        return maxReadSize;
    }

    /**
     * Resampling state of one stream: the read position in source frames, counted from the start
     * of the next source chunk (between -1 and 0 while it still lies after the last frame of the
     * chunk before), and that last frame.
     */
    private static final class StreamResampler
    {
        double position;
        /**
         * Null until the first non-empty chunk; position only drops below 0 after a chunk has set
         * it, so it is never read before then.
         */
        float[] lastFrame;
    }

    /**
     * Starts at 1, so 0 is never issued and works as a handle with no stored state.
     */
    private static final AtomicLong s_nextMixerHandle = new AtomicLong(1);
    /**
     * Maps each live mixer handle to its per-stream resampler states. Concurrent maps are used
     * because these static methods take no lock.
     */
    private static final Map<Long, Map<Integer, StreamResampler>> s_mixers = new ConcurrentHashMap<Long, Map<Integer, StreamResampler>>();

    public static long createWLAudioMixer()
    {
        long handle = s_nextMixerHandle.getAndIncrement();
        s_mixers.put(handle, new ConcurrentHashMap<Integer, StreamResampler>());
        return handle;
    }

    public static void destroyWLAudioMixer(long nativeAudioMixer)
    {
        // Removing an unknown handle does nothing.
        s_mixers.remove(nativeAudioMixer);
    }

    /**
     * Adds the primary buffers at primaryGain and the secondary ones at secondaryGain to the 16-bit
     * PCM samples in destination, saturating. Returns the largest mixed byte count, at most destSize.
     */
    public static int mixChannelBuffers(byte[] destination, int destOffset, int destSize, float primaryGain, float secondaryGain, byte[][] primaryBuffers, int[] primarySizes, int primaryCount, byte[][] secondaryBuffers, int[] secondarySizes, int secondaryCount)
    {
        int res = 0;
        for (int i = 0; i < primaryCount; i++)
            res = Math.max(res, addSamples(destination, destOffset, destSize, primaryBuffers[i], primarySizes[i], primaryGain));
        for (int i = 0; i < secondaryCount; i++)
            res = Math.max(res, addSamples(destination, destOffset, destSize, secondaryBuffers[i], secondarySizes[i], secondaryGain));
        return res;
    }

    private static int addSamples(byte[] destination, int offset, int destSize, byte[] source, int size, float gain)
    {
        // Only whole 16-bit samples are added, over the shorter of the two buffers: destSize 4096
        // and size 1023 give 1022 bytes.
        int length = Math.min(destSize, size) & ~1;
        for (int i = 0; i < length; i += 2)
            writeSample(destination, offset + i, 16, readSample(destination, offset + i, 16) + gain * readSample(source, i, 16));
        return length;
    }

    /**
     * Converts PCM (8-bit unsigned, 16-bit or 32-bit float samples) to another rate, channel count
     * and sample size, interpolating linearly between frames. The position between chunks is kept
     * per stream id of the mixer; handle 0 keeps none. Writes at most destSize bytes and returns
     * the bytes written.
     */
    public static int fixSampleRateAndChannel(long mixerHandle, int id, byte[] source, int offset, int size, int inRate, int inChannels, int inBitsPerSample, byte[] destination, int destOffset, int destSize, int outRate, int outChannels, int outBitsPerSample)
    {
        // Frame sizes in bytes, for example 2 channels × 16 bits / 8 = 4. A zero or negative size
        // or rate writes nothing.
        int inFrameBytes = inChannels * inBitsPerSample / 8;
        int outFrameBytes = outChannels * outBitsPerSample / 8;
        if (inFrameBytes <= 0 || outFrameBytes <= 0 || inRate <= 0 || outRate <= 0)
            return 0;
        // Trailing bytes that do not fill a whole frame are ignored.
        int frames = size / inFrameBytes;
        Map<Integer, StreamResampler> resamplers = s_mixers.get(mixerHandle);
        StreamResampler state = resamplers != null ? resamplers.get(id) : null;
        // An unknown id gets a fresh state at position 0, which is kept only if the handle exists;
        // with handle 0, each call starts at frame 0 of its chunk.
        if (state == null)
        {
            state = new StreamResampler();
            if (resamplers != null)
                resamplers.put(id, state);
        }

        // Source frames advanced per output frame: 22050 to 44100 Hz gives 0.5.
        double step = (double) inRate / outRate;
        float[] first = new float[outChannels];
        float[] second = new float[outChannels];
        int written = 0;
        while (written + outFrameBytes <= destSize)
        {
            int index = (int) Math.floor(state.position);
            double fraction = state.position - index;
            // Stops when the frame, or the next frame needed to interpolate, lies past this chunk.
            // With step 0.5 and 4 frames, positions 0, 0.5 … 3 are written (7 frames), and 3.5
            // stops because frame 4 is not in this chunk.
            if (index >= frames || (fraction > 0 && index + 1 >= frames))
                break;
            readFrame(source, offset, index, inFrameBytes, inChannels, inBitsPerSample, state.lastFrame, first);
            // At a whole position the frame is used as it is; between frames, the two neighbours
            // are blended by fraction.
            if (fraction > 0)
                readFrame(source, offset, index + 1, inFrameBytes, inChannels, inBitsPerSample, state.lastFrame, second);
            for (int c = 0; c < outChannels; c++)
            {
                float value = fraction > 0 ? (float) (first[c] + (second[c] - first[c]) * fraction) : first[c];
                // Channel c sits at c × bytes per sample inside the output frame.
                writeSample(destination, destOffset + written + c * outBitsPerSample / 8, outBitsPerSample, value);
            }
            written += outFrameBytes;
            state.position += step;
        }

        // An empty chunk leaves the state untouched.
        if (frames > 0)
        {
            state.lastFrame = new float[outChannels];
            // The chunk's last frame is kept, already mapped to the output channels, for
            // interpolating across into the next chunk.
            readFrame(source, offset, frames - 1, inFrameBytes, inChannels, inBitsPerSample, null, state.lastFrame);
            // Rebases the position to the next chunk: 3.5 − 4 = −0.5, so the next call first
            // blends the saved frame with frame 0. The floor of −1 means that if destSize stopped
            // the loop early, the unread source frames except the last are dropped (1 − 4 = −3
            // becomes −1).
            state.position = Math.max(-1, state.position - frames);
        }
        return written;
    }

    /**
     * Reads one frame into out, one value per output channel: mono is copied to every channel,
     * several channels are averaged down to mono. Frame -1 is the last frame of the chunk before.
     */
    private static void readFrame(byte[] source, int offset, int index, int frameBytes, int channels, int bits, float[] lastFrame, float[] out)
    {
        // Index −1 stands for the saved frame of the previous chunk; its length is the output
        // channel count of the call that saved it.
        if (index < 0)
        {
            System.arraycopy(lastFrame, 0, out, 0, out.length);
            return;
        }
        int position = offset + index * frameBytes;
        // Mono output averages all input channels: 1000 and 3000 give 2000.
        if (out.length == 1)
        {
            float sum = 0;
            for (int c = 0; c < channels; c++)
                sum += readSample(source, position + c * bits / 8, bits);
            out[0] = sum / channels;
            return;
        }
        // Other outputs take input channel c, or the last input channel once c is past it, so mono
        // feeds every channel and stereo maps one to one.
        for (int c = 0; c < out.length; c++)
            out[c] = readSample(source, position + Math.min(c, channels - 1) * bits / 8, bits);
    }

    /**
     * One little-endian sample on the 16-bit scale.
     */
    private static float readSample(byte[] data, int position, int bits)
    {
        // Any size other than 8 or 32 bits is read as signed 16-bit.
        switch (bits)
        {
            case 8:
                // 8-bit PCM is unsigned around 128: 0x80 gives 0, 0xFF gives 32512 and 0x00 gives
                // −32768.
                return ((data[position] & 0xff) - 128) << 8;
            case 32:
                // 32-bit float is scaled by 32768, so 1.0 becomes 32768.
                return Float.intBitsToFloat((data[position] & 0xff) | (data[position + 1] & 0xff) << 8 | (data[position + 2] & 0xff) << 16 | data[position + 3] << 24) * 32768f;
            default:
                return (short) ((data[position] & 0xff) | data[position + 1] << 8);
        }
    }

    private static void writeSample(byte[] data, int position, int bits, float value)
    {
        // Rounded and clamped to the 16-bit range for the integer formats.
        int sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
        switch (bits)
        {
            case 8:
                // Turns the upper byte of the sample back into unsigned form: 32767 becomes 255
                // and −32768 becomes 0.
                data[position] = (byte) ((sample >> 8) + 128);
                break;
            case 32:
                // Float output is built from the unclamped value, so a sum beyond the 16-bit range
                // stays beyond ±1.0 here.
                int floatBits = Float.floatToIntBits(value / 32768f);
                for (int i = 0; i < 4; i++)
                    data[position + i] = (byte) (floatBits >> (8 * i));
                break;
            default:
                data[position] = (byte) sample;
                data[position + 1] = (byte) (sample >> 8);
        }
    }

    /**
     * Forgets one stream's interpolation state; unknown handles or ids are ignored.
     */
    public static void removeStreamResampler(long nativeAudioMixer, int id)
    {
        Map<Integer, StreamResampler> resamplers = s_mixers.get(nativeAudioMixer);
        if (resamplers != null)
            resamplers.remove(id);
    }

    public native static int getSamplesReadyForOutput(long nativeAudioMixer, int id);
    public native static int getOutputSamples(long nativeAudioMixer, int id, byte[] destination, int offset, int destSize, int outRate, int outChannel, int outBitRate);
}
