/*
 * Carries an audio format across a binder and converts between it and Android's MediaFormat.
 * Parcelling writes ten values in a fixed order, and CREATOR reads them back in that order into a
 * blank instance. convertMediaFormat turns a track's mime type, channel count, sample rate and PCM
 * width into a format. convertToMediaFormat goes the other way, but only for formats whose
 * additional info holds Base64 codec data.
 */
package com.solrelio.wlmediamanager.interfaces;

import android.media.MediaFormat;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.solrelio.weblink.core.audioconfig.AudioFormat;
import com.solrelio.weblink.core.audioconfig.EAudioCodec;
import com.solrelio.weblink.core.audioconfig.EEndianness;

import java.nio.ByteBuffer;

/**
 * An AudioFormat that goes over a binder, and its conversions from and to Android's MediaFormat.
 */
public class WLAudioFormat extends AudioFormat implements Parcelable {
    public static final Creator<WLAudioFormat> CREATOR = new Creator<WLAudioFormat>() {
        @Override
        public WLAudioFormat createFromParcel(Parcel in) {
            WLAudioFormat format = new WLAudioFormat();
            // The reads must mirror writeToParcel exactly: codec, channels, sample rate, frames
            // per packet, bits, bytes per frame, bytes per packet, byte order, dummy flag, then
            // the additional-info string. A new field has to go in at the same place on both
            // sides.
            format.m_audioCodec = EAudioCodec.values()[in.readInt()];
            format.m_channelCount = in.readInt();
            format.m_sampleRate = in.readInt();
            format.m_framePerPacket = in.readInt();
            format.m_bitsPerChannel = in.readInt();
            format.m_bytesPerFrame = in.readInt();
            format.m_bytesPerPacket = in.readInt();
            format.m_byteOrder = EEndianness.values()[in.readInt()];
            format.m_isDummyFormat = in.readInt() != 0;
            format.m_additionalInfo = in.readString();
            return format;
        }

        @Override
        public WLAudioFormat[] newArray(int size) {
            return new WLAudioFormat[size];
        }
    };

    /**
     * Only CREATOR uses this constructor, and it fills the fields straight from the parcel
     * afterwards.
     */
    private WLAudioFormat() {
    }

    public WLAudioFormat(EAudioCodec codec, int channelCount, int bitsPerChannel, int sampleRate) {
        super(codec, channelCount, bitsPerChannel, sampleRate);
    }

    /**
     * Copies every field of the given format.
     */
    public WLAudioFormat(AudioFormat format) {
        // Each field is assigned on its own rather than through the four-argument constructor, so
        // byte order, packet sizes, the dummy flag and additional info all come over from the
        // source.
        m_audioCodec = format.getAudioCodec();
        m_channelCount = format.getChannelCount();
        m_sampleRate = format.getSampleRate();
        m_framePerPacket = format.getFramePerPacket();
        m_bitsPerChannel = format.getBitsPerChannel();
        m_bytesPerFrame = format.getBytesPerFrame();
        m_bytesPerPacket = format.getBytesPerPacket();
        m_byteOrder = format.getByteOrder();
        m_isDummyFormat = format.isDummyFormat();
        m_additionalInfo = format.getAdditionalInfo();
    }

    /**
     * The format of a decoded or extracted track: PCM, AAC or MP3 with its channel count and
     * sample rate. Returns null for another mime type or when a key is missing.
     */
    public static WLAudioFormat convertMediaFormat(MediaFormat mediaFormat) {
        // All three keys are required, so a track lacking any of them, such as one with no channel
        // count, yields null rather than a partial format.
        if (!mediaFormat.containsKey(MediaFormat.KEY_MIME)
                || !mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                || !mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            return null;
        }
        EAudioCodec codec;
        String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        if (MIMETYPE_AUDIO_RAW.equals(mime)) {
            codec = EAudioCodec.AC_PCM;
        } else if (MIMETYPE_AUDIO_AAC.equals(mime)) {
            codec = EAudioCodec.AC_AAC;
        } else if (MIMETYPE_AUDIO_MPEG.equals(mime)) {
            codec = EAudioCodec.AC_MP3;
        } else {
            return null;
        }
        // The fallback is 16 bits. A PCM encoding of 8-bit gives 8 and float gives 32, while any
        // other encoding keeps 16. The "bit-width" key is read only when no PCM encoding is
        // present, so a format with both keys ignores bit-width.
        int bits = 16;
        if (mediaFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
            int encoding = mediaFormat.getInteger(MediaFormat.KEY_PCM_ENCODING);
            if (encoding == android.media.AudioFormat.ENCODING_PCM_8BIT) {
                bits = 8;
            } else if (encoding == android.media.AudioFormat.ENCODING_PCM_FLOAT) {
                bits = 32;
            }
        } else if (mediaFormat.containsKey("bit-width")) {
            bits = mediaFormat.getInteger("bit-width");
        }
        return new WLAudioFormat(codec, mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT), bits,
                mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
    }

    /**
     * A decoder format for a stream that carries additional info: the info is the codec-specific
     * data (csd-0, such as AAC's AudioSpecificConfig) in Base64. Null when it carries none or the
     * info is not Base64 (the decoder is then set up from the codec alone).
     */
    public MediaFormat convertToMediaFormat() {
        // Null or empty info means there is no codec data to hand over.
        if (m_additionalInfo == null || m_additionalInfo.isEmpty()) {
            return null;
        }
        byte[] codecData;
        try {
            codecData = Base64.decode(m_additionalInfo, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Any codec other than AAC or MP3 is given the raw mime type.
        String mime = m_audioCodec == EAudioCodec.AC_AAC ? MIMETYPE_AUDIO_AAC
                : m_audioCodec == EAudioCodec.AC_MP3 ? MIMETYPE_AUDIO_MPEG : MIMETYPE_AUDIO_RAW;
        MediaFormat format = MediaFormat.createAudioFormat(mime, m_sampleRate, m_channelCount);
        // ByteBuffer.wrap shares the decoded array without copying, with position 0 and limit
        // equal to the data length.
        format.setByteBuffer("csd-0", ByteBuffer.wrap(codecData));
        return format;
    }

    @Override
    public String toString() {
        // Prints only codec, channels, bits and rate, plus ", dummy" for a dummy format; for
        // example: WLAudioFormat{AC_AAC, 2 ch, 16 bit, 44100 Hz}.
        return "WLAudioFormat{" + m_audioCodec + ", " + m_channelCount + " ch, " + m_bitsPerChannel + " bit, "
                + m_sampleRate + " Hz" + (m_isDummyFormat ? ", dummy" : "") + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Codec and byte order must be non-null here, because their ordinals are written. The
        // boolean goes out as 1 or 0 since it is read back with != 0.
        dest.writeInt(m_audioCodec.ordinal());
        dest.writeInt(m_channelCount);
        dest.writeInt(m_sampleRate);
        dest.writeInt(m_framePerPacket);
        dest.writeInt(m_bitsPerChannel);
        dest.writeInt(m_bytesPerFrame);
        dest.writeInt(m_bytesPerPacket);
        dest.writeInt(m_byteOrder.ordinal());
        dest.writeInt(m_isDummyFormat ? 1 : 0);
        dest.writeString(m_additionalInfo);
    }
}
