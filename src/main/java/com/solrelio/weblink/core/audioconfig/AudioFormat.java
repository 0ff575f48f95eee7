/*
 * Describes an audio stream format: its codec, channel count, sample rate and sample width, the
 * frame and packet byte sizes derived from them, byte order, a dummy flag and free-form extra
 * info. The public constructors and the two static factories each compute bytesPerFrame and
 * bytesPerPacket once from the other fields. The setters only store the value they are given, so
 * changing channels or bit depth leaves the derived sizes unchanged until they are set as well.
 * compare() matches two formats on codec, channels, sample rate and bit depth alone.
 */
package com.solrelio.weblink.core.audioconfig;

public class AudioFormat {
	protected EAudioCodec m_audioCodec;
	protected int m_channelCount;
	protected int m_sampleRate;
	protected int m_framePerPacket;
	protected int m_bitsPerChannel;
	protected int m_bytesPerFrame;
	protected int m_bytesPerPacket;
	protected EEndianness m_byteOrder;
	protected boolean m_isDummyFormat;
	protected String m_additionalInfo;

    protected static final String MIMETYPE_AUDIO_AAC = "audio/mp4a-latm";
    protected static final String MIMETYPE_AUDIO_MPEG = "audio/mpeg";
    protected static final String MIMETYPE_AUDIO_RAW = "audio/raw";



	public AudioFormat(EAudioCodec codec, int channelCount, int bitsPerChannel, int sampleRate) {
		m_audioCodec = codec;
		m_channelCount = channelCount;
		m_sampleRate = sampleRate;
		m_framePerPacket = 1;
		m_bitsPerChannel = bitsPerChannel;
		// Integer division drops any partial byte: 2 channels of 16 bits give 2 * 2 = 4 bytes per
		// frame, while 12 bits per channel would give 2 * 1 = 2.
		m_bytesPerFrame = m_channelCount * (m_bitsPerChannel / 8);
		// framePerPacket is fixed at 1 here, so on construction bytesPerPacket equals
		// bytesPerFrame, e.g. 4 / 1 = 4.
		m_bytesPerPacket = (m_bytesPerFrame / m_framePerPacket);
		m_byteOrder = EEndianness.E_LittleEndian;
		m_isDummyFormat = false;
		m_additionalInfo = "";
	}

	public AudioFormat(EAudioCodec codec, int channelCount, int bitsPerChannel, int sampleRate, String additionalInfo) {
		this(codec, channelCount, bitsPerChannel, sampleRate);
		// Replaces the empty string that the delegated constructor stored.
		m_additionalInfo = additionalInfo;
	}

	/**
	 * Leaves every field at its Java default, with a null codec and zero sizes; the static
	 * factories call this and then set every field directly.
	 */
	protected AudioFormat() {
	}

	public EAudioCodec getAudioCodec() {
		return m_audioCodec;
	}

	public void setAudioCodec(EAudioCodec audioCodec) {
		this.m_audioCodec = audioCodec;
	}

	public int getChannelCount() {
		return m_channelCount;
	}

	public void setChannelCount(int channelCount) {
		this.m_channelCount = channelCount;
	}

	public int getSampleRate() {
		return m_sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.m_sampleRate = sampleRate;
	}

	public int getBitsPerChannel() {
		return m_bitsPerChannel;
	}

	public void setBitsPerChannel(int bitsPerChannel) {
		this.m_bitsPerChannel = bitsPerChannel;
	}

	public int getFramePerPacket() {
		return m_framePerPacket;
	}

	public void setFramePerPacket(int framePerPacket) {
		this.m_framePerPacket = framePerPacket;
	}

	public int getBytesPerFrame() {
		return m_bytesPerFrame;
	}

	/**
	 * Stored as given, with no check against channel count, bit depth or frames per packet.
	 */
	public void setBytesPerFrame(int bytesPerFrame) {
		this.m_bytesPerFrame = bytesPerFrame;
	}

	public int getBytesPerPacket() {
		return m_bytesPerPacket;
	}

	/**
	 * Stored as given; it is not recomputed from bytesPerFrame and framePerPacket.
	 */
	public void setBytesPerPacket(int bytesPerPacket) {
		this.m_bytesPerPacket = bytesPerPacket;
	}

	public EEndianness getByteOrder() {
		return m_byteOrder;
	}

	public void setByteOrder(EEndianness byteOrder) {
		this.m_byteOrder = byteOrder;
	}

	public String getAdditionalInfo() {
		return m_additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.m_additionalInfo = additionalInfo;
	}

	public boolean isDummyFormat() {
		return m_isDummyFormat;
	}

	public void setIsDummyFormat(boolean isDummyFormat) {
		this.m_isDummyFormat = isDummyFormat;
	}

	/**
	 * Returns stereo 16-bit PCM at 44100 Hz, little-endian, so 4 bytes per frame and per packet.
	 * Each call builds a new instance, so a caller's changes never reach other callers.
	 */
	public static AudioFormat getDefaultAudioFormat() {
        AudioFormat defaultFormat = new AudioFormat();
        defaultFormat.m_audioCodec = EAudioCodec.AC_PCM;
        defaultFormat.m_channelCount = 2;
        defaultFormat.m_sampleRate = 44100;
        defaultFormat.m_bitsPerChannel = 16;
        defaultFormat.m_framePerPacket = 1;
        defaultFormat.m_bytesPerFrame = defaultFormat.m_channelCount * (defaultFormat.m_bitsPerChannel / 8);
        defaultFormat.m_bytesPerPacket = (defaultFormat.m_bytesPerFrame / defaultFormat.m_framePerPacket);
        defaultFormat.m_byteOrder = EEndianness.E_LittleEndian;
        defaultFormat.m_isDummyFormat = false;
        defaultFormat.m_additionalInfo = "";
		return defaultFormat;
	}

	/**
	 * Uses the same layout as the default format but at 16000 Hz, with the dummy flag set.
	 * compare() ignores that flag, so a dummy format and a real 16000 Hz stereo 16-bit PCM format
	 * compare equal.
	 */
	public static AudioFormat getDummyFormat() {
		AudioFormat dummyFormat = new AudioFormat();
		dummyFormat.m_audioCodec = EAudioCodec.AC_PCM;
		dummyFormat.m_channelCount = 2;
		dummyFormat.m_sampleRate = 16000;
		dummyFormat.m_bitsPerChannel = 16;
		dummyFormat.m_framePerPacket = 1;
		dummyFormat.m_bytesPerFrame = dummyFormat.m_channelCount * (dummyFormat.m_bitsPerChannel / 8);
		dummyFormat.m_bytesPerPacket = (dummyFormat.m_bytesPerFrame / dummyFormat.m_framePerPacket);
		dummyFormat.m_byteOrder = EEndianness.E_LittleEndian;
		dummyFormat.m_isDummyFormat = true;
		dummyFormat.m_additionalInfo = "";
		return dummyFormat;
	}

	/**
	 * Null never matches and the same instance always matches. Otherwise byte order, frames per
	 * packet, byte sizes, the dummy flag and extra info are ignored, so the default format and new
	 * AudioFormat(AC_PCM, 2, 16, 44100, "x") compare true.
	 */
	public boolean compare(AudioFormat format) {
		if (format == null) {
			return false;
		} 
		
		if (format == this) {
			return true;
		} 
		
		return (format.m_audioCodec == m_audioCodec &&
				format.m_channelCount == m_channelCount &&
				format.m_sampleRate == m_sampleRate &&
				format.m_bitsPerChannel == m_bitsPerChannel );
	}
}
