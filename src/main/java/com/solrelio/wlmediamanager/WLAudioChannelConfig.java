/*
 * Holds a set of audio channel mappings keyed by channel ID and carries them across a Parcel. To
 * write, each mapping is wrapped in WLAudioChannelMappingWrapper, which writes the channel ID, the
 * format as WLAudioFormat, the output type as EAudioOutputTypeWrapper and the audio types as an
 * int array. To read, the outer CREATOR gets those wrappers back through readSparseArray and
 * copies them into a new config under the same keys. The wrapper's CREATOR reads fields in exactly
 * the order writeToParcel writes them, so the two must change together.
 */
package com.solrelio.wlmediamanager;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.solrelio.weblink.core.audioconfig.AudioFormat;
import com.solrelio.weblink.core.audioconfig.EAudioOutputType;
import com.solrelio.weblink.core.audioconfig.WLAudioChannelMapping;
import com.solrelio.wlmediamanager.interfaces.EAudioOutputTypeWrapper;
import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio channel configuration that implements Parcelable interface
 */
public class WLAudioChannelConfig implements Parcelable {

    /**
     * Keyed by channel ID, so a second mapping with an ID already present replaces the first.
     */
    private final SparseArray<WLAudioChannelMapping> m_channelMappings = new SparseArray<>();

    // protected constructor used by Parcelable and getDefaultConfig()
    protected WLAudioChannelConfig() {

    }

    /**
     * A null list gives an empty config; with duplicate IDs the last one wins, e.g. two mappings
     * with ID 1 leave only the second.
     */
    public WLAudioChannelConfig(List<WLAudioChannelMapping> channelMappings) {
        if (channelMappings != null) {
            for (WLAudioChannelMapping item : channelMappings) {
                m_channelMappings.put(item.getChannelID(), item);
            }
        }
    }

    public static WLAudioChannelConfig getDefaultConfig() {
        WLAudioChannelConfig defaultConfig = new WLAudioChannelConfig();
        // The default is a single channel 0 whose format, output type and audio types are all
        // null.
        WLAudioChannelMapping channel = new WLAudioChannelMapping(0, null, null, null);
        defaultConfig.m_channelMappings.put(0, channel);

        return defaultConfig;
    }

    /**
     * Returns the field itself, so changes made by the caller alter this config.
     */
    public SparseArray<WLAudioChannelMapping> getChannelMappings() {
        return m_channelMappings;
    }

    public static class WLAudioChannelMappingWrapper extends WLAudioChannelMapping implements Parcelable {

        public WLAudioChannelMappingWrapper(WLAudioChannelMapping channelMappings) {
            super(channelMappings.getChannelID(),
                    channelMappings.getAudioFormat(),
                    channelMappings.getAudioOutputType(),
                    channelMappings.getAudioTypes());
        }

        public WLAudioChannelMappingWrapper(int channelID, AudioFormat audioFormat,
                                            EAudioOutputType audioOutputType, List<Integer> audioTypes) {
            super(channelID, audioFormat, audioOutputType, audioTypes);
        }

        public static final Parcelable.Creator<WLAudioChannelMappingWrapper> CREATOR
                = new Parcelable.Creator<WLAudioChannelMappingWrapper>() {
            public WLAudioChannelMappingWrapper createFromParcel(Parcel in) {
                // Must read in the same order writeToParcel writes: channel ID, format, output
                // type, then audio types.
                int channelID = in.readInt();
                WLAudioFormat audioFormat = in.readParcelable(WLAudioFormat.class.getClassLoader());
                EAudioOutputTypeWrapper audioOutputType
                        = in.readParcelable(EAudioOutputTypeWrapper.class.getClassLoader());

                int[] audioTypeArray = in.createIntArray();
                // Copies the array into a list in order, e.g. {3, 5} becomes [3, 5].
                List<Integer> audioTypeList = new ArrayList<>(audioTypeArray.length);
                for(int i : audioTypeArray) {
                    audioTypeList.add(i);
                }

                // The output type wrapper is unwrapped back to the plain EAudioOutputType the base
                // constructor takes.
                return new WLAudioChannelMappingWrapper(channelID, audioFormat,
                        audioOutputType.getAudioOutputType(), audioTypeList);
            }

            public WLAudioChannelMappingWrapper[] newArray(int size) {
                return new WLAudioChannelMappingWrapper[size];
            }
        };

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(m_channelID);
            // Format and output type are wrapped here because only Parcelable objects can go
            // through writeParcelable.
            out.writeParcelable(new WLAudioFormat(m_audioFormat), flags);
            EAudioOutputTypeWrapper audioOutputTypeWrapper
                    = new EAudioOutputTypeWrapper(m_audioOutputType);
            out.writeParcelable(audioOutputTypeWrapper, flags);

            // The boxed list is unpacked into an int array so it can be written with writeIntArray
            // and read back with createIntArray.
            int[] audioTypeArray = new int[m_audioTypes.size()];
            for (int i = 0; i < m_audioTypes.size(); i++) {
                audioTypeArray[i] = m_audioTypes.get(i);
            }
            out.writeIntArray(audioTypeArray);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    public static final Parcelable.Creator<WLAudioChannelConfig> CREATOR
            = new Parcelable.Creator<WLAudioChannelConfig>() {
        public WLAudioChannelConfig createFromParcel(Parcel in) {
            WLAudioChannelConfig channelConfig = new WLAudioChannelConfig();

            SparseArray<WLAudioChannelMappingWrapper> channelMappingArray
                    = in.readSparseArray(WLAudioChannelMappingWrapper.class.getClassLoader());

            for (int i = 0; i < channelMappingArray.size(); i++) {
                int key = channelMappingArray.keyAt(i);
                WLAudioChannelMappingWrapper mappingWrapper = channelMappingArray.get(key);
                // Keys are copied unchanged, so every channel ID survives the round trip.
                channelConfig.m_channelMappings.put(key, mappingWrapper);
            }

            return channelConfig;
        }

        public WLAudioChannelConfig[] newArray(int size) {
            return new WLAudioChannelConfig[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Typed as SparseArray<Object> to match writeSparseArray; each mapping is wrapped so its
        // value is Parcelable.
        SparseArray<Object> channelMappings
                = new SparseArray<>(m_channelMappings.size());
        for (int i = 0; i < m_channelMappings.size(); i++) {
            int key = m_channelMappings.keyAt(i);
            WLAudioChannelMapping channel = m_channelMappings.get(key);
            channelMappings.put(key, new WLAudioChannelMappingWrapper(channel));
        }
        out.writeSparseArray(channelMappings);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
