package com.solrelio.weblinkmultilaser.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.RemoteException;
import android.util.SparseArray;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.audioconfig.AudioFormat;
import com.solrelio.weblink.core.audioconfig.EAudioOutputType;
import com.solrelio.weblink.core.audioconfig.WLAudioChannelMapping;
import com.solrelio.weblink.core.commandhandling.IWLConnection;
import com.solrelio.weblink.service.interfaces.WLServiceSettings;
import com.solrelio.weblinkmultilaser.audio.output.EChannelStatus;
import com.solrelio.weblinkmultilaser.audio.output.IAudioOutputNotification;
import com.solrelio.weblinkmultilaser.audio.output.WLAudioOutHandler;
import com.solrelio.weblinkmultilaser.service.WLServiceImpl;
import com.solrelio.wlmediamanager.EAudioFocusState;
import com.solrelio.wlmediamanager.WLAudioChannelConfig;
import com.solrelio.wlmediamanager.interfaces.EAudioOutputTypeWrapper;
import com.solrelio.wlmediamanager.interfaces.IWLAudioManager;
import com.solrelio.wlmediamanager.interfaces.IWLAudioStream;
import com.solrelio.wlmediamanager.interfaces.IWLAudioStreamNotificationService;
import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Main class for handling Audio Out requests. This class manages the audio streams and all WLAudioChannels,
 * handles audio focus changes and receives the notifications sent by the audio out handler
 */
public class WLAudioManager_Private {
    private static final String TAG = "WLAudioManager_Private";

    /**
     * Created eagerly at class load. Every caller shares this one manager and its two stubs.
     */
    private static final WLAudioManager_Private instance = new WLAudioManager_Private();

    /**
     * Returns the WLAudioManager_Private singleton object
     *
     * @return The WLAudioManager_Private singleton
     */
    public static WLAudioManager_Private getInstance() {
        return instance;
    }

    /**
     * Returns the private stub
     *
     * @return The private stub
     */
    public IWLAudioManager_Private.Stub getPrivateStub() {
        return m_privateStub;
    }

    /**
     * Returns the public stub
     *
     * @return The public stub
     */
    public IWLAudioManager.Stub getPublicStub() {
        return m_publicStub;
    }

    /**
     * Determines whether or not the audio manager has been initialized
     *
     * @return True if the audio manager has been initialized, false otherwise
     */
    public boolean isInitialized() {
        return m_isInitialized;
    }

    /**
     * Called when a connection to a new client has been initialized.
     * Creates the audio out handler and registers it with the connection
     */
    public synchronized void onConnectionInitialized(IWLConnection connection) {
        // Each new connection gets a fresh handler configured with the channel config from init.
        // Existing channels pick it up only in onConnectionEstablished, so that call must follow
        // this one.
        m_audioOutHandler = new WLAudioOutHandler();
        m_audioOutHandler.configureHandler(m_defaultChannelConfig);
        m_audioOutHandler.registerAudioOutNotification(m_notification);
        m_audioOutHandler.registerHandler(connection);

    }

    /**
     * Called when a connection to a new client has been established.
     */
    public synchronized void onConnectionEstablished() {
        for (int i = 0; i < m_channelMap.size(); i++) {
            WLAudioChannel channel = m_channelMap.valueAt(i);
            channel.setAudioOutHandler(m_audioOutHandler);
            channel.setChannelStatus(EChannelStatus.CS_Opened);
        }
        MCSLogger.log(TAG, "onConnectionEstablished");
    }

    /**
     * Called when the connection to the remote client is closed
     */
    public synchronized void onConnectionClosed() {
        MCSLogger.log(TAG, "onConnectionClosed");
        for (int i = 0; i < m_channelMap.size(); i++) {
            WLAudioChannel channel = m_channelMap.valueAt(i);
            channel.setChannelStatus(EChannelStatus.CS_Closed);
        }
    }

    /**
     * Terminates the audio manager
     */
    public synchronized void terminate() {
        if (m_audioOutHandler != null) {
            m_audioOutHandler.unregisterAudioOutNotification(m_notification);
            m_audioOutHandler.terminate();
            m_audioOutHandler = null;
        }
    }

    /**
     * The actual initialization method of the manager. This method is called by the internal
     * Stub object and is used to initialize the manager. Only the first call has an effect,
     * later calls are ignored.
     */
    public synchronized void init(AudioFormat audioFormat, WLAudioChannelConfig channelConfig) {
        if (!m_isInitialized) {
            m_isInitialized = true;
            // Must be set before configureChannels, which hands it to every new channel.
            m_audioManager = (AudioManager) WLServiceImpl.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);

            m_defaultChannelConfig = channelConfig;

            configureChannels(m_defaultChannelConfig);

            // configureChannels leaves channels CS_Configured. Here they become CS_Opened even
            // before any connection exists.
            for (int i = 0; i < m_channelMap.size(); i++) {
                WLAudioChannel channel = m_channelMap.valueAt(i);
                NotifyChannelStatusChanged(channel, EChannelStatus.CS_Opened);
            }
        }
    }

    /**
     * Linear scan of the map values. A channel listed under several audio types is found at its
     * first key.
     */
    private WLAudioChannel findChannelByChannelID(int channelID) {
        for (int i = 0; i < m_channelMap.size(); i++) {
            WLAudioChannel channel = m_channelMap.valueAt(i);
            if (channel.getChannelID() == channelID) {
                return channel;
            }
        }
        return null;
    }


    /**
     * Rebuilds m_channelMap from the config. The map is keyed by audio type, so one channel
     * appears under each of its types. Channels not carried over are terminated, and their streams
     * are moved to the new channels.
     */
    private synchronized void configureChannels(WLAudioChannelConfig channelConfig) {
        SparseArray<WLAudioChannelMapping> channelMap = channelConfig.getChannelMappings();

        SparseArray<WLAudioChannel> newChannels = new SparseArray<>(channelMap.size());
        for (int i = 0; i < channelMap.size(); i++) {
            int key = channelMap.keyAt(i);
            WLAudioChannelMapping channelMapping = channelMap.get(key);
            if (channelMapping != null) {

                // if we find an existing channel with the requested Channel ID and matching types
                // we reuse it and overwrite all of its settings
                WLAudioChannel audioChannel = findChannelByChannelID(channelMapping.getChannelID());
                // A channel is reused only if its channel ID, output type and audio types all
                // match. Any difference creates a new channel, and the old one is terminated
                // below.
                if (audioChannel == null || audioChannel.getOutputType() != channelMapping.getAudioOutputType()
                        || !audioChannel.compareOutputTypes(channelMapping.getAudioTypes())) {
                    MCSLogger.log(TAG, "New channel:" + channelMapping.getChannelID());
                    audioChannel = new WLAudioChannel(channelMapping.getAudioOutputType(), m_audioManager);
                } else {
                    MCSLogger.log(TAG, "Reusing channel:" + channelMapping.getChannelID());
                }
                audioChannel.setAudioOutHandler(m_audioOutHandler);
                audioChannel.configure(key, new WLAudioFormat(channelMapping.getAudioFormat()), channelMapping.getAudioTypes());
                audioChannel.setChannelStatus(EChannelStatus.CS_Configured);
                // If two mappings list the same audio type, the later mapping wins, since put
                // replaces the entry.
                for (Integer type : channelMapping.getAudioTypes()) {
                    newChannels.put(type, audioChannel);
                }
                // a mapping without audio types is stored under audio type 1
                if(channelMapping.getAudioTypes().size() == 0) {
                    newChannels.put(1, audioChannel);
                }
            }
        }

        //
        //  we could have reused channels, so we have to update our m_ channel map
        //
        // shutdown channels not in the new mapping and move streams
        ArrayList<WLAudioStreamImpl> attachedStreams = new ArrayList<>();
        for (int i = 0; i < m_channelMap.size(); i++) {
            WLAudioChannel channel = m_channelMap.valueAt(i);
            // indexOfValue compares by reference, so only channel objects reused above survive.
            // Every other old channel is shut down after its streams are detached.
            int index = newChannels.indexOfValue(channel);
            if (index == -1) {
                // not used channel, shutdown
                attachedStreams.addAll(channel.detachStreams());
                channel.terminate();
            }

        }
        // The old map is replaced only after its streams are detached, so the lookups below see
        // only the new channels.
        m_channelMap.clear();
        for (int i = 0; i < newChannels.size(); i++) {
            m_channelMap.put(newChannels.keyAt(i), newChannels.valueAt(i));
        }
        //
        // restore streams to new channel
        //
        MCSLogger.log(TAG, "restoring " + attachedStreams.size() + " streams");
        for (WLAudioStreamImpl stream : attachedStreams) {
            // A stream goes to the channel for its audio type, else to the type-1 channel. With
            // neither, it is terminated with -1.
            WLAudioChannel channel = m_channelMap.get(stream.getAudioType());
            if (channel == null) {
                channel = m_channelMap.get(1);
            }
            if (channel != null) {
                channel.attachStream(stream);
            } else {
                MCSLogger.log(TAG, "cannot match restoring stream to new channel, terminating.");
                stream.terminate(-1);
            }
        }
    }

    /**
     * Starts an audio stream and returns it's interface to WebLink
     *
     * @param caller        The caller of the method
     * @param startingFocus The focus flags of the stream
     * @param listener      The notification service interface used
     */
    public synchronized IWLAudioStream startAudioStream(String caller, int audioType, WLAudioFormat format,
                                                        EAudioFocusState startingFocus, IWLAudioStreamNotificationService listener) throws RemoteException {
        IWLAudioStream retVal = null;

        WLAudioStreamImpl stream = null;
        // With no matching channel, the caller receives null rather than an exception.
        WLAudioChannel channel = findAudioChannel(audioType);
        if (channel != null) {
            MCSLogger.log(TAG, "startAudioStream: starting stream type=" + audioType);
            // Refreshes the handler, since the channel may have been configured before the current
            // connection.
            channel.setAudioOutHandler(m_audioOutHandler);
            stream = new WLAudioStreamImpl(startingFocus);
            stream.setAudioFormat(format);
            stream.setAudioType(audioType);
            stream.registerNotification(listener);
            // attach stream to channel
            channel.addStream(stream);
            // The listener is notified before the stream is returned. A null listener ends in an
            // exception, which the public stub turns into a RemoteException.
            listener.onAudioStreamStarted(channel.getChannelID(), format, stream);
            retVal = stream;

        } else {
            MCSLogger.log(TAG, "startAudioStream: could not find audio channel type=" + audioType);
        }


        return retVal;
    }

    /**
     * Activates the passed audio stream on its channel
     *
     * @param caller The caller of the method
     * @param stream The stream instance that should be activated
     * @return The focus state of the activated stream
     */
    public synchronized EAudioFocusState requestAudioFocus(String caller, IWLAudioStream stream) {
        // A stream proxy from another process is not a WLAudioStreamImpl, so only streams created
        // here by startAudioStream can gain focus. Any other stream, or one whose channel is gone,
        // gets AF_Loss.
        EAudioFocusState retRes = EAudioFocusState.AF_Loss;
        if (stream instanceof WLAudioStreamImpl) {
            WLAudioStreamImpl streamImpl = (WLAudioStreamImpl) stream;
            WLAudioChannel channel = getChannelByID(streamImpl.getChannelID());
            if (channel != null) {
                retRes = channel.activateStream(streamImpl, streamImpl.getRequestedFocusState());
            }
        }

        return retRes;
    }

    /**
     * Deactivates the passed instance of an audio stream
     *
     * @param caller The caller of the method
     * @param stream The stream instance that should be deactivated
     */
    public synchronized void abandonAudioFocus(String caller, IWLAudioStream stream) {
        if (stream instanceof WLAudioStreamImpl) {
            WLAudioStreamImpl streamImpl = (WLAudioStreamImpl) stream;
            WLAudioChannel channel = getChannelByID(streamImpl.getChannelID());
            if (channel != null) {
                channel.deactivateStream(streamImpl);
            }
        }
    }

    /**
     * Return the current audio playback mode
     *
     * @return The current audio playback mode
     */
    public EAudioOutputType getAudioPlaybackMode() {
        return m_audioPlayback;
    }

    WLAudioChannel getChannelByID(int channelID) {
        for (int i = 0; i < m_channelMap.size(); i++) {
            WLAudioChannel channel = m_channelMap.valueAt(i);
            if (channel.getChannelID() == channelID) {
                return channel;
            }
        }
        return null;
    }

    WLAudioChannel findAudioChannel(int type) {
        // The exact audio-type entry is tried first. Otherwise the result is the first channel, in
        // ascending key order, that is a default channel or lists the type.
        WLAudioChannel foundChannel = m_channelMap.get(type);
        if (foundChannel == null) {
            // type not mapped, check for a generic channel
            for (int i = 0; i < m_channelMap.size(); i++) {
                WLAudioChannel channel = m_channelMap.valueAt(i);
                if (channel.isDefaultAudioType()
                        || channel.getMatchingType().contains(type)) {
                    foundChannel = channel;
                    break;
                }
            }
        }
        return foundChannel;
    }

    WLAudioStreamImpl findDummyAudioStream(int streamType) {
        WLAudioStreamImpl stream = null;
        for (int i = 0; i < m_channelMap.size(); i++) {
            WLAudioChannel channel = m_channelMap.valueAt(i);
            stream = channel.findDummyAudioStream(streamType);
            if (stream != null)
                break;
        }
        return stream;
    }

    int requestAudioFocus(AudioManager.OnAudioFocusChangeListener focusChangeListener, int streamType, int durationHint) {
        // All callers share one system focus request made with m_phoneFocusListener. The caller's
        // listener is kept even when the request is not granted, and the set holds each listener
        // only once.
        m_phoneListeners.add(focusChangeListener);
        return m_audioManager.requestAudioFocus(m_phoneFocusListener, streamType, durationHint);
    }

    int abandonAudioFocus(AudioManager.OnAudioFocusChangeListener focusChangeListener) {
        // System focus is released only when the removed listener was the last one. Otherwise, or
        // for a listener never registered, AUDIOFOCUS_REQUEST_GRANTED is returned without calling
        // the system.
        return m_phoneListeners.remove(focusChangeListener) && m_phoneListeners.isEmpty() ? m_audioManager.abandonAudioFocus(m_phoneFocusListener) : AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Audio channels mapped by audio type
     */
    private final SparseArray<WLAudioChannel> m_channelMap = new SparseArray<>();

    /**
     * Flag indicating whether or not the audio manager has been initialized
     */
    private boolean m_isInitialized;

    /**
     * The current audio playback mode
     */
    private EAudioOutputType m_audioPlayback = EAudioOutputType.AOT_Phone;

    private AudioManager m_audioManager;

    private WLAudioOutHandler m_audioOutHandler;
    private WLAudioChannelConfig m_defaultChannelConfig;
    private WLAudioChannel m_defaultAudioChannel;
    private WLAudioChannelConfig m_customChannelConfig;
    /**
     * These defaults are returned by the public stub until WebLink sends setPreroll or
     * setMuxOffset.
     */
    private int m_preroll = 200;
    private int m_muxOffset = 0;
    /**
     * Private stub used to communicate with WebLink
     */
    private final IWLAudioManager_Private.Stub m_privateStub = new IWLAudioManager_Private.Stub() {
        // region IWLAudioManager_Private interface methods

        @Override
        public void init(WLAudioFormat audioFormat, WLAudioChannelConfig channelConfig) throws RemoteException {
            try {
                MCSLogger.log(TAG, "WLAudioManager_Private::init()");

                WLAudioManager_Private.this.init(audioFormat, channelConfig);
            } catch (Throwable t) {
                MCSLogger.log(TAG, "init exception! ", t);
                // Any failure, including runtime errors, reaches the remote caller as a
                // RemoteException carrying only the message. The stack trace exists only in the
                // log.
                throw new RemoteException(t.getMessage());
            }
        }

        @Override
        public void setPreroll(int preroll) {
            MCSLogger.log(MCSLogger.ELogType.eDebug, TAG, String.format(Locale.US, "setPreroll(%d))", preroll));

            // Negative preroll values are clamped to zero.
            m_preroll = preroll <= 0 ? 0 : preroll;
            // The clamped value is also stored in the service settings, so getPreroll and the
            // settings agree.
            WLServiceSettings.instance.setPreroll(m_preroll);
        }

        @Override
        public void setMuxOffset(int muxOffset) {
            MCSLogger.log(MCSLogger.ELogType.eDebug, TAG, String.format(Locale.US, "setMuxOffset(%d))", muxOffset));

            m_muxOffset = muxOffset;
        }

        @Override
        public int getInterfaceRevision() {
            // The private and public interfaces keep separate revision numbers: this one is 2, the
            // public one is 1.
            return IWLAUDIOMANAGER_PRIVATE_INTERFACE_REVISION;
        }

        /**
         * The internal interface revision
         */
        private static final int IWLAUDIOMANAGER_PRIVATE_INTERFACE_REVISION = 2;

        // endregion IWLAudioManager_Private interface methods
    };

    /**
     * Public Stub object that is used by the audio streams to communicate with WebLink
     */
    private final IWLAudioManager.Stub m_publicStub = new IWLAudioManager.Stub() {
        // region IWLAudioManager interface methods

        @Override
        public IWLAudioStream startAudioStream(String caller, int audioType, WLAudioFormat format, EAudioFocusState startingFocus,
                                               IWLAudioStreamNotificationService listener) throws RemoteException {
            try {
                return WLAudioManager_Private.this.startAudioStream(caller, audioType, format, startingFocus, listener);
            } catch (Throwable t) {
                MCSLogger.log(TAG, "startAudioStream exception! ", t);
                throw new RemoteException(t.getMessage());
            }
        }

        @Override
        public EAudioFocusState requestAudioFocus(String caller, IWLAudioStream stream) throws RemoteException {
            try {
                return WLAudioManager_Private.this.requestAudioFocus(caller, stream);
            } catch (Throwable t) {
                MCSLogger.log(TAG, "requestAudioFocus exception! ", t);
                throw new RemoteException(t.getMessage());
            }
        }

        @Override
        public void abandonAudioFocus(String caller, IWLAudioStream stream) throws RemoteException {
            try {
                WLAudioManager_Private.this.abandonAudioFocus(caller, stream);
            } catch (Throwable t) {
                MCSLogger.log(TAG, "abandonAudioFocus exception! ", t);
                throw new RemoteException(t.getMessage());
            }
        }

        @Override
        public EAudioOutputTypeWrapper getAudioPlaybackMode() throws RemoteException {
            try {
                return new EAudioOutputTypeWrapper(WLAudioManager_Private.this.getAudioPlaybackMode());
            } catch (Throwable t) {
                MCSLogger.log(TAG, "getAudioPlaybackMode exception! ", t);
                throw new RemoteException(t.getMessage());
            }
        }

        @Override
        public int  getPreroll() throws RemoteException {
            return m_preroll;
        }

        @Override
        public int getMuxOffset() throws RemoteException {
            return m_muxOffset;
        }

        @Override
        public int getInterfaceRevision() throws RemoteException {
            return IWLAUDIOMANAGER_INTERFACE_REVISION;
        }

        /**
         * The internal interface revision
         */
        private static final int IWLAUDIOMANAGER_INTERFACE_REVISION = 1;

        // endregion IWLAudioManager interface methods
    };

    // clients register listeners here and we forward to real interface
    private Set<AudioManager.OnAudioFocusChangeListener> m_phoneListeners = new HashSet<>();

    final AudioManager.OnAudioFocusChangeListener m_phoneFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            MCSLogger.log(TAG, "AudioManager focus state changed! focus=" + focusChange);
            // Listeners run over a copy of the set, so a listener that calls
            // abandonAudioFocus from here does not disturb the iteration.
            for (AudioManager.OnAudioFocusChangeListener listener : new ArrayList<>(m_phoneListeners)) {
                listener.onAudioFocusChange(focusChange);
            }
        }
    };

    /**
     * Notification interface for the output audio notifications
     */
    private final IAudioOutputNotification m_notification = new IAudioOutputNotification() {
        @Override
        public void onConfigureAudio(final WLAudioChannelConfig channelConfig) {
            m_customChannelConfig = channelConfig;
            // Reconfiguration requested through the handler runs under this manager's lock, since
            // configureChannels is synchronized.
            configureChannels(channelConfig);
        }

        @Override
        public void onChannelStatusChanged(int channel, EChannelStatus status) {
            // Channel ID 0 addresses every channel at once.
            if (channel == 0) {
                for (int i = 0; i < m_channelMap.size(); i++) {
                    WLAudioChannel audioChannel = m_channelMap.valueAt(i);
                    NotifyChannelStatusChanged(audioChannel, status);
                }

                return;
            }

            // An unknown channel ID yields null, which NotifyChannelStatusChanged ignores.
            WLAudioChannel audioChannel = getChannelByID(channel);
            NotifyChannelStatusChanged(audioChannel, status);
        }
    };

    private void NotifyChannelStatusChanged(WLAudioChannel channel, EChannelStatus status) {
        if (channel != null) {
            channel.setChannelStatus(status);
        }
    }
}
