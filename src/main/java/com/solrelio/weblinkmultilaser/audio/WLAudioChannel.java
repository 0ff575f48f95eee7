/*
 * Routes the audio streams of one output channel to a single mixed output and decides which of
 * them is heard. Streams are registered with addStream or attachStream, and each gets a target
 * built by createAudioTarget that writes into the shared mixer. activateStream, deactivateStream,
 * refocusStreams and unfocusStreams keep m_activeStreams ordered with the focused stream last, and
 * set each target's mix mode to primary, duck or loss. For non-phone output, a background
 * OutputThread pulls mixed frames every 40 ms pass, encodes them and hands them to the
 * WLAudioOutHandler; phone output has no thread and calls the handler's pause and resume directly.
 * System focus changes arrive through m_phoneFocusListener, and channel status changes arrive
 * through setChannelStatus.
 */
package com.solrelio.weblinkmultilaser.audio;

import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.os.SystemClock;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.logger.android.EventLogger;
import com.solrelio.weblink.core.audioconfig.EAudioCodec;
import com.solrelio.weblink.core.audioconfig.EAudioOutputType;
import com.solrelio.weblink.service.interfaces.WLServiceSettings;
import com.solrelio.weblinkmultilaser.audio.output.EChannelStatus;
import com.solrelio.weblinkmultilaser.audio.output.EMixMode;
import com.solrelio.weblinkmultilaser.audio.output.IWLAudioEncoder;
import com.solrelio.weblinkmultilaser.audio.output.IWLAudioStreamTarget;
import com.solrelio.weblinkmultilaser.audio.output.IWLEncoderOutput;
import com.solrelio.weblinkmultilaser.audio.output.WLAudioEncoder;
import com.solrelio.weblinkmultilaser.audio.output.WLAudioMixer;
import com.solrelio.weblinkmultilaser.audio.output.WLAudioOutHandler;
import com.solrelio.weblinkmultilaser.audio.output.WLAudioStreamTarget_Client;
import com.solrelio.weblinkmultilaser.audio.output.WLAudioStreamTarget_Dummy;
import com.solrelio.weblinkmultilaser.audio.output.WLAudioStreamTarget_Phone;
import com.solrelio.wlmediamanager.EAudioFocusState;
import com.solrelio.wlmediamanager.interfaces.IWLAudioStream;
import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class WLAudioChannel {

    private static final String TAG = "WLAudioChannel";

    /**
     * Returns true unless some active stream has a target that is mixed in (not eLoss) and not
     * paused. Streams without a target are ignored, and an empty active list counts as paused.
     */
    boolean isChannelPaused(){
        for (WLAudioStreamImpl impl : m_activeStreams) {
            IWLAudioStreamTarget target = m_streamTargetMap.get(impl);
            if(target != null){
                if (target.getMixMode() != EMixMode.eLoss && !target.isPaused()){
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * When an output thread exists, only its pause flag is flipped, and the thread itself tells
     * the out handler to pause or resume. Without a thread (phone output never starts one, nor
     * does an unconfigured channel) the handler is called directly. A missing handler makes this a
     * no-op.
     */
    private synchronized void setOutputThreadState(final boolean pause){
        if (m_outputThread != null){
            m_outputThread.setPaused(pause);
            MCSLogger.log("WLAudioChannel[" + m_channelID + "]", "channel pause state = " + pause);
        }else{
            if (m_audioOutHandler != null) {
                if(pause){
                    m_audioOutHandler.pauseChannel(m_channelID);
                }else{
                    m_audioOutHandler.resumeChannel(m_channelID);
                }
            }
        }
    }

    /**
     * Only a change in the channel-wide paused state reaches the output; pausing one of several
     * audible streams just marks its target. An active stream without a target is left as it is.
     */
    void pauseStream(IWLAudioStream stream, boolean pause){


        if(m_activeStreams.contains(stream)){

            IWLAudioStreamTarget target = m_streamTargetMap.get(stream);
            if (target == null) {
                return;
            }

            // Both states are read before setPaused so that the whole-channel state can be
            // compared before and after the change.
            boolean channelWasPaused = isChannelPaused();
            boolean targetWasPaused = target.isPaused();
            target.setPaused(pause);
            // Nothing further happens when the request repeats the target's current state.
            if(targetWasPaused != pause){
                // if target is not mixed out, we need to take action.
                if (target.getMixMode() != EMixMode.eLoss) {
                    boolean channelNowPaused = isChannelPaused();
                    if (channelNowPaused != channelWasPaused) {
                        if (channelNowPaused) {
                            MCSLogger.log("WLAudioChannel[" + m_channelID + "]", "pausing entire channel.");
                            setOutputThreadState(true);
                        } else {
                            MCSLogger.log("WLAudioChannel[" + m_channelID + "]", "resuming entire channel.");
                            setOutputThreadState(false);
                        }
                    }
                } else {
                    MCSLogger.log(TAG, "pauseStream: channel was already not mixed.");
                }
            }
        }
    }

    /**
     * Starts as CS_Closed. activateStream refuses while it is CS_Closed, CS_Paused or
     * CS_Paused_Transient.
     */
    private EChannelStatus m_channelStatus;
    private HandlerThread           m_handlerThread;
    private Handler                 m_handler;
    private WLAudioFormat           m_outFormat;
    /**
     * Audio type codes this channel serves. An empty list counts as the default channel in
     * isDefaultAudioType.
     */
    private final List<Integer> m_matchingTypes = new ArrayList<Integer>();
    private int                     m_channelID;
    private EAudioOutputType        m_outputType;
    /**
     * Non-null only while a non-phone channel is configured; it is created in startOutputThread
     * and cleared in stopOutputThread.
     */
    private OutputThread            m_outputThread;
    private AudioManager            m_audioManager;
    private WLAudioOutHandler       m_audioOutHandler;
    /**
     * Every stream attached to this channel, active or not; add, remove, attach and detach guard
     * it with its own monitor.
     */
    private final List<WLAudioStreamImpl> m_streams = new ArrayList<WLAudioStreamImpl>();
    /**
     * Streams in focus order: the last element is the top stream that holds the requested focus,
     * and lower entries are ducked or mixed out.
     */
    private final List<WLAudioStreamImpl> m_activeStreams = new ArrayList<WLAudioStreamImpl>();

    /**
     * Last system focus state granted to or reported for this channel. activateStream skips a new
     * focus request when this already equals the requested state and the audio type is unchanged.
     */
    private EAudioFocusState m_currentFocusState = EAudioFocusState.AF_Loss;

    /**
     * One target per attached stream; the value can be null when createAudioTarget could not build
     * one, and most methods treat a null target as "not open".
     */
    private final HashMap<WLAudioStreamImpl, IWLAudioStreamTarget> m_streamTargetMap = new HashMap<WLAudioStreamImpl, IWLAudioStreamTarget>();
    /**
     * Shared by all targets, which write into it, and by the output thread, which pulls mixed
     * frames from it.
     */
    private WLAudioMixer m_channelMixer = new WLAudioMixer();

    /**
     * Preroll in milliseconds; the output thread overwrites it from the service settings on every
     * pass.
     */
    private int m_prerollDuration = 200;

    /**
     * The handler thread is started here and stopped only in terminate.
     */
    WLAudioChannel(EAudioOutputType outputtype, AudioManager audioManager){

        m_outputType = outputtype;
        m_channelStatus = EChannelStatus.CS_Closed;
        m_handlerThread =
                new HandlerThread("WLAudioChannelHandler");
        m_handlerThread.start();
        m_handler = new Handler(m_handlerThread.getLooper());
        m_audioManager = audioManager;

    }

    private synchronized void startOutputThread(){

        if(m_outputType == EAudioOutputType.AOT_Phone){
            // phone audio stream does not need thread.
            return;
        }

        // At most one output thread runs at a time; a second call while it runs does nothing.
        if (m_outputThread == null) {

            MCSLogger.log(TAG, "startOutputThread begin.");
            m_outputThread = new OutputThread();
            m_outputThread.start();
            MCSLogger.log(TAG, "startOutputThread end.");
        }
    }

    private synchronized void stopOutputThread()
    {


        if(m_outputType == EAudioOutputType.AOT_Phone){
            // if we have a phone stream, it does not need thread.
            return;
        }

        if (m_outputThread != null)
        {

            MCSLogger.log(TAG, "stopOutputThread begin.");
            try
            {
                // interrupt wakes the thread from wait or sleep with InterruptedException, and
                // join waits until run has terminated the encoder.
                m_outputThread.interrupt();
                m_outputThread.join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            } finally {
                // The reference is cleared even when join is interrupted, so a later
                // startOutputThread creates a fresh thread.
                m_outputThread = null;
            }
            MCSLogger.log(TAG, "stopOutputThread end.");
        }
    }

    /**
     * Dummy-format streams always get a dummy target, whatever the output type; other streams get
     * a client or phone target chosen by m_outputType, and AOT_None or any other type yields null.
     * On RemoteException the stack trace is printed and the current value of target is returned,
     * which is null if getFormat threw.
     */
    private IWLAudioStreamTarget createAudioTarget(WLAudioStreamImpl wlAudioStream) {
        IWLAudioStreamTarget target = null;

        try {
            if(wlAudioStream.getFormat().isDummyFormat()){
                // dummy streams get a dummy target
                target = new WLAudioStreamTarget_Dummy();
                target.init(wlAudioStream, m_outFormat, m_channelMixer);
            }else {
                switch(m_outputType){

                    case AOT_WLClient:
                        target = new WLAudioStreamTarget_Client();
                        target.init(wlAudioStream, m_outFormat, m_channelMixer);
                        break;
                    case AOT_Phone:
                        target = new WLAudioStreamTarget_Phone();
                        target.init(wlAudioStream, m_outFormat, m_channelMixer);
                        break;
                    case AOT_None:
                        MCSLogger.log(TAG, "Cannot create none audio target!");
                    default:
                        target = null;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return target;
    }

    /**
     * Stops the output thread first so that the mixer is no longer read while streams are
     * terminated. It then terminates every stream, quits the handler thread, clears the mixer and
     * abandons the shared focus.
     */
    public void terminate(){

        stopOutputThread();

        MCSLogger.log(TAG, "Terminating with " + m_streams.size() + " streams, and " + m_activeStreams.size() + " active streams.");
        // Iterating over a copy lets m_streams change during stream.terminate without breaking the
        // loop.
        List<WLAudioStreamImpl> streams = new ArrayList<WLAudioStreamImpl>(m_streams);
        for(WLAudioStreamImpl stream : streams){
            stream.terminate(-1);
        }

        m_handlerThread.quit();
        m_channelMixer.clear();
        WLAudioManager_Private.getInstance().abandonAudioFocus(m_phoneFocusListener);

    }

    /**
     * Must run before the output thread can produce audio: the thread reads m_outFormat's sample
     * rate and frame size once at start. That is why the thread is stopped before the format
     * changes and restarted afterwards.
     */
    void configure(int channelID, WLAudioFormat outFormat, List<Integer> matchingTypes){

        stopOutputThread();

        MCSLogger.log(TAG, "configuring audio channel id=" + channelID + " types="+matchingTypes);

        m_channelID = channelID;
        m_outFormat = outFormat;
        m_channelMixer.setClientFormat(m_outFormat);

        m_matchingTypes.clear();
        // A null list leaves the types empty, which isDefaultAudioType treats as the default
        // channel.
        if(matchingTypes != null)
        m_matchingTypes.addAll(matchingTypes);

        startOutputThread();
    }

    /**
     * Audio type of the current top stream, or 1 when no stream is active, the same type
     * isDefaultAudioType treats as default.
     */
    private int getPreviousAudioType(){
        int previousType;
        if(m_activeStreams.size() > 0) {
            previousType = m_activeStreams.get(m_activeStreams.size() - 1).getAudioType();
        }else{
            previousType = 1; // just a default
        }
        return previousType;
    }

    /**
     * Re-applies the top stream's requested focus to the whole active stack. Lower streams are
     * ducked or mixed out, the top one is made primary, and the output resumes if anything is
     * audible. It returns early when nothing is active.
     */
    void refocusStreams(){

        boolean doAudioFocusGain = true;
        WLAudioStreamImpl nextStream = null;
        int nextIndex = m_activeStreams.size() -1 ;
        if (nextIndex >= 0){
            // The post-decrement leaves nextIndex at the stream just below the top, where the
            // loops below start.
            nextStream = m_activeStreams.get(nextIndex--);
        }
        if(nextStream == null){
            return;
        }

        // A closed channel only marks the top stream as blocked and leaves the other streams and
        // targets unchanged.
        if(m_channelStatus == EChannelStatus.CS_Closed){
            nextStream.setFocusState(EAudioFocusState.AF_Blocked_Permission);
            return;
        }

        EAudioFocusState nextStreamRequestedFocusState = nextStream.getRequestedFocusState();

        // define old audio focus
        EAudioFocusState oldLossState = EAudioFocusState.AF_Loss_Transient;
        EAudioFocusState oldDuckState = EAudioFocusState.AF_Loss_MayDuck;

        // Exclusive gains and non-gain states mix every lower stream out. Ducking gains let lower
        // streams that were audible keep playing ducked. Example: a top request of
        // AF_Gain_TransientMay_Duck turns a lower ePrimary target into eDuck with state
        // AF_Loss_TransientCanDuck, while a lower eLoss target stays out with the same state.
        switch(nextStreamRequestedFocusState){
            case AF_Gain_Exclusive:
                oldLossState = EAudioFocusState.AF_Loss;
                doAudioFocusGain = false;
                break;
            case AF_Gain_TransientExclusive:
                oldLossState = EAudioFocusState.AF_Loss_Transient;
                doAudioFocusGain = false;
                break;
            case AF_Gain_MayDuck:
                oldLossState = EAudioFocusState.AF_Loss_MayDuck;
                break;
            case AF_Gain_TransientMay_Duck:
                oldLossState = EAudioFocusState.AF_Loss_TransientCanDuck;
                oldDuckState = EAudioFocusState.AF_Loss_TransientCanDuck;
                break;
            default:
                doAudioFocusGain = false;
                break;
        }

        // handle already active stream.
        if (doAudioFocusGain) {

            // duck or mix out the streams below the top one
            while (nextIndex >= 0) {

                WLAudioStreamImpl stream = m_activeStreams.get(nextIndex--);

                // A lower stream without a target only gets the loss state; there is no mix mode
                // to change.
                IWLAudioStreamTarget target = m_streamTargetMap.get(stream);
                if (target == null) {
                    stream.setFocusState(oldLossState);
                } else if ((target.getMixMode() == EMixMode.ePrimary ) || (target.getMixMode() == EMixMode.eDuck )) {

                // - if target was mixed, keep mixing
                    target.setMixMode(EMixMode.eDuck);
                    stream.setFocusState(oldDuckState);

                } else {
                    target.setMixMode(EMixMode.eLoss);
                    stream.setFocusState(oldLossState);
                }

            }

        }else{

            // all streams should be mixed out
            while (nextIndex >= 0) {

                // In this branch streams without a target still get the loss state.
                WLAudioStreamImpl stream = m_activeStreams.get(nextIndex--);

                IWLAudioStreamTarget target = m_streamTargetMap.get(stream);
                if(target != null) {
                    target.setMixMode(EMixMode.eLoss);
                }
                stream.setFocusState(oldLossState);

            }
        }

        // lastly, also need to deal with requested stream mix state.
        IWLAudioStreamTarget target = m_streamTargetMap.get(nextStream);

            // The top stream always receives the state it asked for, even when it has no target to
            // make primary.
            nextStream.setFocusState(nextStreamRequestedFocusState);
            if (target != null) {
                target.setMixMode(EMixMode.ePrimary);
            } else {
                MCSLogger.log(TAG, "refocusStreams: no target");
            }

        // Only resumes; a channel that is still fully paused is left as it is.
        if (!isChannelPaused()){
            MCSLogger.log(TAG, "refocusStreams: unpausing channel!");
            setOutputThreadState(false);
        }
    }

    /**
     * Applies a focus loss to every active stream, top first. Ducking losses keep audible targets
     * in the mix at duck level; any other loss mixes every target out. The output is paused unless
     * at least one target was ducked.
     */
    void unfocusStreams(EAudioFocusState newState){

        //Get a list of all active streams

        List<WLAudioStreamImpl> tmpList = new ArrayList<WLAudioStreamImpl>(m_activeStreams);



        // The active streams are copied, so the loop works on a snapshot taken before any focus
        // state is changed.
        int numStreams = tmpList.size();
        boolean pauseChannel = true;

        for (int a = (numStreams - 1); a >= 0; a--){
            WLAudioStreamImpl tmpStream = tmpList.get(a);

            // hande mix mode, mix out with new state
            IWLAudioStreamTarget target = m_streamTargetMap.get(tmpStream);
            if(target != null) {
                // Example: with newState AF_Loss_MayDuck, a primary target becomes eDuck and the
                // channel keeps running; with AF_Loss_Transient every target goes to eLoss and the
                // channel pauses.
                if ((target.getMixMode() != EMixMode.eLoss) && (newState == EAudioFocusState.AF_Loss_MayDuck || newState == EAudioFocusState.AF_Loss_TransientCanDuck)) {
                    target.setMixMode(EMixMode.eDuck);
                    pauseChannel = false; // we can duck, so no need to pause.
                } else {
                    target.setMixMode(EMixMode.eLoss);
                }
            }

            tmpStream.setFocusState(newState);
        }

        // This call runs even when the pause state is unchanged, so a repeated loss re-sends the
        // same state to the thread or handler.
        setOutputThreadState(pauseChannel);

    }
    /**
     * Moves the stream to the top of the active stack with the requested focus and returns the
     * state it ends up with. It returns AF_Blocked_Permission when the stream has no target, when
     * the system denies focus, or when the channel status does not allow playback.
     */
    EAudioFocusState activateStream(IWLAudioStream stream, EAudioFocusState requestedFocusState){

        WLAudioStreamImpl audioStream = (WLAudioStreamImpl)stream;

        // Note: we allow setFocus on stream only if this stream has a target, i.e. is opened on that particular stream.
        IWLAudioStreamTarget target = m_streamTargetMap.get(audioStream);
        if(target == null){
            return EAudioFocusState.AF_Blocked_Permission;
        }



        // attempt to get Android audio focus
        // sometimes, permission will have been granted, but no audio focus change called.
        // so even if we have permission we may want to request focus.
        if(m_outputType != EAudioOutputType.AOT_Phone &&
                (m_currentFocusState != requestedFocusState || audioStream.getAudioType() != getPreviousAudioType())) {
            // Non-phone channels request focus through the shared WLAudioManager_Private; phone
            // channels use the AudioManager directly. A new request is made only when the wanted
            // state differs from m_currentFocusState or the stream's type differs from the current
            // top stream's type.
            int streamType = WLAudioUtils.convertToAndroidAudioType(audioStream.getAudioType());
            int androidFocusState = WLAudioUtils.convertToAndroidFocusState(requestedFocusState);
            int result = WLAudioManager_Private.getInstance().requestAudioFocus(m_phoneFocusListener, streamType, androidFocusState);
            if( result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED){

                MCSLogger.log(TAG, "channel has insufficient phone audio focus to perform request.");
                return EAudioFocusState.AF_Blocked_Permission;
            }else{

                // Recording the granted state here lets a later request for the same state and
                // type skip asking the system.
                m_currentFocusState = requestedFocusState;
            }
        }else if (m_outputType == EAudioOutputType.AOT_Phone &&
                (m_currentFocusState != requestedFocusState || audioStream.getAudioType() != getPreviousAudioType())){
            int streamType = WLAudioUtils.convertToAndroidAudioType(audioStream.getAudioType());
            int androidFocusState = WLAudioUtils.convertToAndroidFocusState(requestedFocusState);
            int result = m_audioManager.requestAudioFocus(m_phoneFocusListener, streamType, androidFocusState);
            if( result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
                // no permission.
                MCSLogger.log(TAG, "channel has insufficient phone audio focus to perform request.");
                return EAudioFocusState.AF_Blocked_Permission;
            }else{
                m_currentFocusState = requestedFocusState;
            }
        }

        // This check comes after the focus request, so the system focus may already have been
        // granted when a closed or paused channel refuses the stream.
        switch (m_channelStatus){
            case CS_Closed:
            case CS_Paused:
            case CS_Paused_Transient:
                // no permission.
                MCSLogger.log(TAG, "channel has insufficient audio focus to perform request.");
                return EAudioFocusState.AF_Blocked_Permission;
        }

        // streams within each channel will be mixed out here
        // decide what level

        EAudioFocusState previousFocusState;

        previousFocusState = EAudioFocusState.AF_Blocked_Permission;

        // Removing first keeps each stream in the stack at most once and moves a re-activated
        // stream to the top.
        if (m_activeStreams.contains(audioStream)){
            m_activeStreams.remove(audioStream);
        }
        m_activeStreams.add(audioStream);

        // The snapshot ends with the new top stream; nextIndex = size - 2 is the stream right
        // below it. Example: with 3 active streams the loop visits indices 1 and 0.
        List<WLAudioStreamImpl> tmpList = new ArrayList<WLAudioStreamImpl>(m_activeStreams);

        boolean doAudioFocusGain = true;
        int nextIndex = tmpList.size()-2;

        EAudioFocusState oldLossState = EAudioFocusState.AF_Loss_Transient;
        EAudioFocusState oldDuckState = EAudioFocusState.AF_Loss_MayDuck;

        // This follows the same mapping as refocusStreams. Exclusive or non-gain requests mix all
        // lower streams out, and ducking requests duck lower streams that were audible.
        switch(requestedFocusState){
            case AF_Gain_Exclusive:
                oldLossState = EAudioFocusState.AF_Loss;
                doAudioFocusGain = false;
                break;
            case AF_Gain_TransientExclusive:
                oldLossState = EAudioFocusState.AF_Loss_Transient;
                doAudioFocusGain = false;
                break;
            case AF_Gain_MayDuck:
                oldLossState = EAudioFocusState.AF_Loss_MayDuck;

                break;
            case AF_Gain_TransientMay_Duck:
                oldLossState = EAudioFocusState.AF_Loss_TransientCanDuck;
                oldDuckState = EAudioFocusState.AF_Loss_TransientCanDuck;
                break;
            default:
                doAudioFocusGain = false;
                break;
        }


        // set new stream focus according to request
        audioStream.setFocusState(requestedFocusState);

        // The target is read again so that the primary mix mode is set only on a mapped target.
        target = m_streamTargetMap.get(audioStream);

        if (target != null) {
            target.setMixMode(EMixMode.ePrimary);
        }else{
            // If the target has gone, the blocked state is what the caller gets back, although the
            // stream itself was already set to the requested state.
            requestedFocusState = previousFocusState;
        }

        if (doAudioFocusGain) {

            // duck or mix out the streams below the new one
            while (nextIndex >= 0) {
                // Unlike refocusStreams, lower streams without a target keep their focus state
                // here in both loops.
                WLAudioStreamImpl nextStream = tmpList.get(nextIndex--);
                IWLAudioStreamTarget nextTarget = m_streamTargetMap.get(nextStream);

                if (nextTarget != null) {
                    if ((nextTarget.getMixMode() == EMixMode.ePrimary ) || ( nextTarget.getMixMode() == EMixMode.eDuck )) {
                        nextTarget.setMixMode(EMixMode.eDuck);
                        nextStream.setFocusState(oldDuckState);
                    } else {
                        nextTarget.setMixMode(EMixMode.eLoss);
                        nextStream.setFocusState(oldLossState);
                    }
                }

            }

        }else{

            // all streams should be mixed out
            while (nextIndex >= 0) {
                WLAudioStreamImpl nextStream = tmpList.get(nextIndex--);
                IWLAudioStreamTarget nextTarget = m_streamTargetMap.get(nextStream);
                if(nextTarget != null) {
                    nextTarget.setMixMode(EMixMode.eLoss);
                    nextStream.setFocusState(oldLossState);
                }
            }
        }

        if(!isChannelPaused()){
            MCSLogger.log(TAG,  "activateStream: first audio stream - resuming channel");

            setOutputThreadState(false);
        }
        // Returns the requested state on success.
        return requestedFocusState;
    }

    /**
     * Mixes the stream's target out, removes the stream from the active stack and sets it to
     * AF_Loss. If it was the top stream, the next one is re-activated, or the channel is paused
     * and focus abandoned when none is left. Null arguments and non-WLAudioStreamImpl streams are
     * ignored.
     */
    void deactivateStream(IWLAudioStream stream){
        // if stream is top stream, we activate next stream, if none, we put channel to sleep
        if(stream == null){
            return;
        }

        if(!(stream instanceof WLAudioStreamImpl)){
            return;
        }
        WLAudioStreamImpl audioStream = (WLAudioStreamImpl)stream;
        IWLAudioStreamTarget target = m_streamTargetMap.get(stream);
        if(target != null) {
            target.setMixMode(EMixMode.eLoss);
        }

        // Computed before the removal so that it still names the old top position.
        int lastStreamIndex = m_activeStreams.size() - 1;

        // Gives -1 for a stream that was not active. When the stack is empty, -1 also equals
        // lastStreamIndex, so the channel is still paused and focus is abandoned.
        int index = m_activeStreams.indexOf(stream);
        m_activeStreams.remove(stream);

        // set stream to lossstate, BEFORE LETTING ANOTHER STREAM GAIN
        audioStream.setFocusState(EAudioFocusState.AF_Loss);

        // The stream's focus is set to AF_Loss before another stream gains, as the earlier comment
        // requires.
        if(index == lastStreamIndex){

            // we have deactivated top stream, need to find if we should open another stream,
            // or got to sleep

            if(m_activeStreams.size() > 0){
                // there is another stream to activate.
                MCSLogger.log(TAG,  "activateStream: re-activating previous channel");
                // The new top stream goes through activateStream with the state it last requested,
                // which can make a fresh system focus request if its type differs.
                WLAudioStreamImpl prevStream = m_activeStreams.get(m_activeStreams.size() - 1);
                EAudioFocusState requestedFocusState = prevStream.getRequestedFocusState();
                activateStream(prevStream, requestedFocusState);
            }else{
                // there is no stream to activate, go to sleep.
                MCSLogger.log(TAG,  "deactivateStream: last audio stream - pausing channel");

                // Phone channels abandon focus on AudioManager and others abandon it on the shared
                // manager. The same listener object that requested focus is passed in both cases.
                setOutputThreadState(true);
                if(m_outputType == EAudioOutputType.AOT_Phone){
                    MCSLogger.log(TAG, "deactivateStream: abandoned phone focus! " + m_audioManager.abandonAudioFocus(m_phoneFocusListener));
                }else{
                    // abandon shared.
                    MCSLogger.log(TAG, "deactivateStream: abandoned shared phone focus! " + WLAudioManager_Private.getInstance().abandonAudioFocus(m_phoneFocusListener));


                }

            }


        }else{
            // not latest stream. we may just close it, but leave the channel be
            MCSLogger.log(TAG, "deactivateStream: was not top audio stream!");
        }


    }

    /**
     * Streams that are null or not a WLAudioStreamImpl are ignored. The channel ID is set before
     * the target is built, and the map entry is stored even when the target is null.
     */
    public void addStream(IWLAudioStream stream){

        if (stream == null) {
            return;
        }

        if (!(stream instanceof WLAudioStreamImpl)) {
            return;
        }

        WLAudioStreamImpl audioStream = (WLAudioStreamImpl)stream;
        audioStream.setChannelID(m_channelID);
        IWLAudioStreamTarget streamTarget = createAudioTarget(audioStream);
        m_streamTargetMap.put(audioStream, streamTarget);

        // Only the stream list is locked; the target map is updated outside the lock.
        synchronized (m_streams) {
            m_streams.add(audioStream);
        }


    }

    /**
     * Deactivation runs before the target is removed, because deactivateStream needs the mapped
     * target to mix it out and may hand focus to the next stream.
     */
    void removeStream(IWLAudioStream stream){


        if (stream == null) {
            return;
        }

        if (!(stream instanceof WLAudioStreamImpl)) {
            return;
        }

        WLAudioStreamImpl audioStream = (WLAudioStreamImpl)stream;
        deactivateStream(audioStream);

        IWLAudioStreamTarget streamTarget = m_streamTargetMap.remove(audioStream);
        if (streamTarget != null)
            streamTarget.terminate();

        int numStreams;
        synchronized (m_streams) {
            m_streams.remove(stream);
            numStreams = m_streams.size();
        }

        // When the last attached stream is removed, the output is paused, whatever was active.
        if(numStreams == 0){
            MCSLogger.log(TAG, "removeStream: last stream removed, entering paused state");

            setOutputThreadState(true);
        }
    }

    /**
     * Terminates and unmaps every stream's target and empties m_streams. It returns the streams so
     * that attachStreams or attachStream on another channel can rebuild their targets.
     * m_activeStreams is not changed here.
     */
    public List<WLAudioStreamImpl> detachStreams(){

        MCSLogger.log(TAG, "detachStreams: id=" + m_channelID + " detaching streams=" + m_streams.size());

        synchronized (m_streams) {
            List<WLAudioStreamImpl> targetStreams = new ArrayList<WLAudioStreamImpl>(m_streams.size());
            for (WLAudioStreamImpl stream : m_streams) {

                IWLAudioStreamTarget streamTarget = m_streamTargetMap.remove(stream);
                if (streamTarget != null) {
                    streamTarget.terminate();

                }
                targetStreams.add(stream);
            }
            m_streams.clear();

            return targetStreams;
        }
    }

    /**
     * Each stream gets this channel's ID and a new target built for this channel's output type and
     * format. An existing map entry for the same stream is replaced.
     */
    public void attachStreams(List<WLAudioStreamImpl> streams){
        synchronized (m_streams){
            MCSLogger.log(TAG, "attachStreams: id=" + m_channelID + " attaching streams=" + streams.size() + "already have="+m_streams.size());

            for(WLAudioStreamImpl stream : streams){
                // rebuild targets if already exist
                stream.setChannelID(m_channelID);
                IWLAudioStreamTarget streamTarget = createAudioTarget(stream);
                m_streamTargetMap.put(stream, streamTarget);

                m_streams.add(stream);
            }

        }
    }

    /**
     * Single-stream form of attachStreams with the same target rebuild.
     */
    public void attachStream(WLAudioStreamImpl stream){
        synchronized (m_streams){
            MCSLogger.log(TAG, "attachStream: id=" + m_channelID + " attaching stream already have="+m_streams.size());

                stream.setChannelID(m_channelID);
                IWLAudioStreamTarget streamTarget = createAudioTarget(stream);
                m_streamTargetMap.put(stream, streamTarget);

                m_streams.add(stream);

        }
    }

    /**
     * Flushes only through the stream's target; an unmapped stream, null, or a
     * non-WLAudioStreamImpl is ignored.
     */
    void flushStream(IWLAudioStream stream){

        if(stream == null){
            return;
        }

        if(!(stream instanceof WLAudioStreamImpl)){
            return;
        }

        // find stream target
        WLAudioStreamImpl audioStream = (WLAudioStreamImpl)stream;
        IWLAudioStreamTarget target = m_streamTargetMap.get(audioStream);
        if(target != null){
            target.flush();
        }
    }

    /**
     * Throws IllegalStateException for a stream that has no target: one never added, detached,
     * removed, or whose target could not be built.
     */
    void writeAudioFrameData(byte[] audioData, int offset, int size, WLAudioStreamImpl stream) throws IllegalStateException {

        IWLAudioStreamTarget target = m_streamTargetMap.get(stream);
        if(target == null){
            throw new IllegalStateException("writeAudioFrameData: no stream target!");
        }
        target.writeAudioFrame(audioData, offset, size);


    }

    /**
     * Same as the overload above, but passes the frame timestamp on to the target.
     */
    void writeAudioFrameData(byte[] audioData, int offset, int size,long timestamp,  WLAudioStreamImpl stream) throws IllegalStateException {

        IWLAudioStreamTarget target = m_streamTargetMap.get(stream);
        if(target == null){
            throw new IllegalStateException("writeAudioFrameData: no stream target!");
        }
        target.writeAudioFrame(audioData, offset, size, timestamp);

    }

    /**
     * The position comes from the target's getPlaybackPositionUs. A stream without a target raises
     * IllegalStateException instead of returning a value.
     */
    public long getPlaybackPositionForStream(WLAudioStreamImpl stream) throws IllegalStateException{
        IWLAudioStreamTarget target = m_streamTargetMap.get(stream);
        if(target == null){
            throw new IllegalStateException("getPlaybackPositionForStream: no stream target!");
        }
         return target.getPlaybackPositionUs();
    }

    /**
     * Returns the first attached stream whose format is the dummy format and whose audio type
     * equals overrideType, or null. A stream whose format query throws RemoteException is skipped.
     */
    public WLAudioStreamImpl findDummyAudioStream(int overrideType) {


        for(WLAudioStreamImpl stream : m_streams ){
            try {
                if( ! stream.getFormat().isDummyFormat()){
                    continue;
                }
                if(stream.getAudioType() != overrideType){
                    continue;
                }

                // found dummy stream with override type
                return stream;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Paced loop that pulls mixed frames from m_channelMixer every pass, writes them to the
     * encoder, and receives the encoded bytes back through encoderOutput. While paused it blocks
     * on m_flag; setPaused wakes it, and stopOutputThread ends it by interrupt.
     */
    private class OutputThread extends Thread implements IWLEncoderOutput {
        private static final boolean _D = false;
        private static final boolean STATS_FLAG = false;
        /**
         * Monitor for m_pausedFlag; setPaused notifies the waiting run loop through it.
         */
        private final Object m_flag = new Object();
        /**
         * Starts true, so a new thread writes nothing until the channel is resumed.
         */
        boolean m_pausedFlag = true;
        private IWLAudioEncoder m_encoder = null;

        public void setPaused(boolean paused) {
            synchronized (m_flag) {
                m_pausedFlag = paused;
                m_flag.notifyAll();
            }
            MCSLogger.log(TAG, "Stream target paused");
        }

        OutputThread() {
            setName("AudioOutputThread");
        }


        /**
         * Counters for m_stats: frames written over the thread's life, and the time and frame
         * count at the last rate sample.
         */
        private long m_framesSent = 0;
        private long m_startMark = 0;
        private long m_markFramesSent = 0;

        /**
         * Logs the frame rate between two runs of this task. Example: 44100 frames written over
         * 1000 ms logs 44100 frames per second. The first run only sets the marks.
         */
        final Runnable m_stats = new Runnable() {
            @Override
            public void run() {
                final long curTime = SystemClock.uptimeMillis();
                final long framesSent = m_framesSent;

                if ( m_startMark > 0 && m_markFramesSent > 0) {
                    final double secs = (curTime - m_startMark) / 1000.0;
                    final double rate = (framesSent - m_markFramesSent) / secs;
                    MCSLogger.log(TAG, "AudioOutputThread - current rate: " + rate + " frames per second.");
                }
                m_markFramesSent = framesSent;
                m_startMark = curTime;
            }
        };

        @Override
        public void run() {

            try {

                try
                {
                    // A failed priority change is logged and the thread keeps running at its
                    // default priority.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                }
                catch (IllegalArgumentException ex)
                {
                    MCSLogger.log(TAG, "WLAudioChannel, setPriority failed:" + ex.getLocalizedMessage());
                }

                MCSLogger.log(TAG, "OutputThread - START!");

                m_encoder = new WLAudioEncoder();

                // The encoder gets a fixed 16-bit stereo PCM 44100 Hz input description next to
                // the channel's own output format.
                WLAudioFormat encoderInputFormat = new WLAudioFormat(EAudioCodec.AC_PCM, 2, 16, 44100);
                int sampleRate = m_outFormat.getSampleRate();
                int bytesPerFrame = m_outFormat.getBytesPerFrame();
                // Example at 44100 Hz: framesPerPass = 1764, millisPerPass = 40, defaultSleepTime
                // = 40 and lateThreshold = 5 ms.
                final int framesPerPass = sampleRate / 25; // 40 ms at any sample rate
                final int millisPerPass = (int) ((1000L * framesPerPass) / sampleRate);
                final int microsPerPass = (int) ((100000L * framesPerPass) / sampleRate) % 1000;
                final long defaultSleepTime = (1000L * framesPerPass) / sampleRate;

                int lateThreshold = millisPerPass / 8;

                // With the default 200 ms at 44100 Hz this gives 8820 frames.
                final int prerollFrames = m_prerollDuration * sampleRate / 1000;

                final int initWriteFrames = prerollFrames == 0 ? framesPerPass * 4 : prerollFrames;
                // Room for one second of audio, rounded up to a multiple of 1024. Example: 44100
                // Hz with 4 bytes per frame gives 176400, rounded to 177152.
                int tempBufferSize = sampleRate * bytesPerFrame;
                tempBufferSize = ((tempBufferSize + 1024 - 1) & (~(1024 - 1)));

                byte[] tempBuffer = new byte[tempBufferSize];

                MCSLogger.log(TAG, "OutputThread - Init framesPerPas=" + framesPerPass + " milliPerPass=" + millisPerPass + " microPerPass=" + microsPerPass + " defaultSleepTime=" + defaultSleepTime + " framesBuffered=" + prerollFrames + " framesFirstPass=" + initWriteFrames + " bufferSize=" + tempBuffer.length);

                m_encoder.init(encoderInputFormat, m_outFormat, this);

                // previousMark is the start of the current playing run; expected frames are
                // counted from it.
                long previousMark = SystemClock.uptimeMillis();

                // Starts equal to the initial paused flag (true), so the first pause does not
                // write silence.
                boolean previousState = m_pausedFlag;
                long totalFramesWritten = 0;
                // time overslept so far, taken off later sleeps
                long oversleptMillis = 0;

                while (!isInterrupted()) {

                    synchronized (m_flag) {
                        // A loop rather than an if, so the thread waits again after a spurious
                        // wakeup or a repeated pause.
                        while (m_pausedFlag) {
                            // pause branch
                            if (!previousState && m_audioOutHandler != null) {
                                // if we were playing, output empty audio to kill spotify.
                                Arrays.fill(tempBuffer, (byte)0);
                                // The zeroed buffer is passed through the mixer and then written
                                // as a full pass of bytes, however many bytes the mixer reported.
                                m_channelMixer.mixNextAudioFrame(tempBuffer, 0, framesPerPass);
                                EventLogger.logEventStart(EventLogger.EWLLogEvents.WL_WRITE_AUDIO);
                                m_encoder.writeAudioFrame(tempBuffer, 0, bytesPerFrame * framesPerPass);
                                EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_WRITE_AUDIO);
                                // The pause reaches the out handler only after that last pass has
                                // been written to the encoder.
                                m_audioOutHandler.pauseChannel(m_channelID);

                            }
                            // Waiting releases m_flag so setPaused can take it; an interrupt here
                            // throws and ends the thread.
                            m_flag.wait();

                            // wake up code
                            if (!m_pausedFlag && m_audioOutHandler != null) {
                                // After resuming, the play timer is reset and totalFramesWritten
                                // goes back to 0, so the next pass uses the four-mix start-up
                                // below.
                                Arrays.fill(tempBuffer, (byte)0);

                                m_audioOutHandler.resumeChannel(m_channelID);

                            }
                            // init writing timer

                            previousMark = SystemClock.uptimeMillis();
                            previousState = m_pausedFlag;
                            totalFramesWritten = 0;
                        }
                    }

                    // get preroll duration. Note we must do after we get paused state above, as we may need to write out continous silence
                    m_prerollDuration = WLServiceSettings.instance.getPreroll();
                    // The preroll is re-read on every pass, so a settings change takes effect
                    // without restarting the thread.
                    int currentPrerollFrames = m_prerollDuration * sampleRate / 1000;

                    // MIX AUDIO
                    // nothing written since the last resume: allow for mixing 4 frames.
                    int mixLoops = totalFramesWritten == 0 ? 4 : 1;

                    // The time spent mixing and writing is subtracted from the sleep below.
                    long writeBeginTime = SystemClock.uptimeMillis();

                    int totalBytesMixed = 0;
                    boolean starving;

                    // At the start of a run the loop mixes up to 4 passes in a row; otherwise it
                    // mixes one. Example at 44100 Hz: up to 4 × 1764 = 7056 frames on the first
                    // pass.
                    do {
                        // starving reflects only the last attempt of this loop. bytesMixed is a
                        // byte count and is turned into frames below.
                        int bytesMixed = m_channelMixer.mixNextAudioFrame(tempBuffer, 0, framesPerPass);

                        if (bytesMixed > 0) {
                            EventLogger.logEventStart(EventLogger.EWLLogEvents.WL_WRITE_AUDIO);
                            m_encoder.writeAudioFrame(tempBuffer, 0, bytesMixed);
                            EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_WRITE_AUDIO);
                            // bytesMixed is turned into frames by bytesPerFrame, so counts in
                            // frames compare directly with expectedFrames.
                            long framesWritten = bytesMixed / bytesPerFrame;
                            m_framesSent += framesWritten;
                            totalFramesWritten += framesWritten;
                            totalBytesMixed += bytesMixed;
                            starving = false;
                        } else {
                            starving = true;
                        }
                    } while (--mixLoops > 0);

                    long allTimeNow = SystemClock.uptimeMillis();
                    // Frames the output should have consumed since the run started. Example: 500
                    // ms at 44100 Hz gives 22050.
                    long expectedFrames = ((allTimeNow - previousMark) * sampleRate) / 1000;

                    if (starving) {
                        // nothing to mix: count the elapsed time as written
                        totalFramesWritten = Math.max(totalFramesWritten, expectedFrames);
                    }

                    // Example at 44100 Hz with 200 ms preroll: the first pass writes 7056 frames,
                    // which is below 0 + 8820, so there is no sleep. The next pass reaches 8820,
                    // which is not below the target, so the thread sleeps about 40 ms minus the
                    // write time. A starving pass never skips the sleep, and the raise above keeps
                    // it from causing a burst of catch-up writes later.
                    long sleepMillis;
                    if (totalBytesMixed > 0 && totalFramesWritten < expectedFrames + currentPrerollFrames) {
                        // behind the preroll target, write again without delay
                        sleepMillis = 0;
                    } else {
                        sleepMillis = Math.max(0, defaultSleepTime - (allTimeNow - writeBeginTime));
                    }

                    // Time overslept earlier is taken off this sleep, up to its whole length.
                    // Example: 8 ms owed and a 37 ms sleep gives 29 ms and clears the debt.
                    if (oversleptMillis > 0 && sleepMillis > 0) {
                        long diff = Math.min(oversleptMillis, sleepMillis);
                        oversleptMillis -= diff;
                        sleepMillis -= diff;
                    }

                    if (sleepMillis > 0) {
                        long startTime = SystemClock.uptimeMillis();
                        Thread.sleep(sleepMillis);
                        long extra = SystemClock.uptimeMillis() - startTime;
                        // Only sleeps that run past sleepMillis by more than lateThreshold are
                        // counted. Example: asked 37 ms, slept 45 ms, threshold 5: 45 > 42, so 8
                        // ms are owed.
                        if (extra > lateThreshold + sleepMillis) {
                            oversleptMillis += extra - sleepMillis;
                        }
                    }
                }

            }catch(InterruptedException e){
                // Closes the write-audio event in case the interrupt hit between its start and
                // end.
                EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_WRITE_AUDIO);
            } finally
            {
                // The encoder is terminated on every exit from the loop, so stopOutputThread's
                // join returns only after it is released.
                m_encoder.terminate();
                m_handler.removeCallbacks(m_stats);
            }
            MCSLogger.log(TAG, "OutputThread - DONE!");
        }

        /**
         * Called by the encoder with encoded bytes; they go to the out handler tagged with this
         * channel's ID, or are dropped with a log line when no handler is set.
         */
        @Override
        public void encoderOutput(IWLAudioEncoder encoder, byte[] data, int offset, int count) {
            // write audio out stream data
            if (m_audioOutHandler != null){
               m_audioOutHandler.writeAudioFrameData(m_channelID, data, offset, count);
            }else{
                MCSLogger.log(TAG, "OutputThread: no audio output handler!");
            }
        }
    }

    /**
     * Returns the channel's own list, not a copy, so changes by the caller change this channel's
     * types.
     */
    public List<Integer> getMatchingType(){
        return m_matchingTypes;
    }

    /**
     * Default when no types are configured or when type 1 is among them.
     */
    public boolean isDefaultAudioType(){

        return ( m_matchingTypes == null || (m_matchingTypes.size() == 0) || m_matchingTypes.contains(1));
    }

    public int getChannelID(){
        return m_channelID;
    }

    public WLAudioOutHandler getAudioOutHandler() {
        return m_audioOutHandler;
    }

    public void setAudioOutHandler(WLAudioOutHandler audioOutHandler) {
        m_audioOutHandler = audioOutHandler;
    }

    /**
     * Runs only when the state changes. Any gain re-applies the top stream's focus through
     * refocusStreams, and any loss is passed to unfocusStreams. The new state is stored
     * afterwards, after refocusStreams or unfocusStreams has run.
     */
    public void setFocusState(EAudioFocusState newStatus){
        if(m_currentFocusState != newStatus) {
            MCSLogger.log(TAG, "channel[" + m_channelID + "] changing focus: " + m_currentFocusState + "->" + newStatus);
            switch (newStatus){
                case AF_Gain_Exclusive:
                case AF_Gain_MayDuck:
                case AF_Gain_TransientExclusive:
                case AF_Gain_TransientMay_Duck:
                    refocusStreams();
                    break;
                case AF_Loss:
                case AF_Loss_MayDuck:
                case AF_Loss_Transient:
                case AF_Loss_TransientCanDuck:
                    unfocusStreams(newStatus);
                case AF_Blocked_Permission:
                    break;

            }
            m_currentFocusState = newStatus;
        }

    }



    /**
     * The same listener is used for both shared and phone focus requests and for abandoning them.
     * Each system callback is converted to an EAudioFocusState and applied with setFocusState.
     */
    final AudioManager.OnAudioFocusChangeListener m_phoneFocusListener =
            new AudioManager.OnAudioFocusChangeListener()
            {
                @Override
                public void onAudioFocusChange(final int state) {

                    MCSLogger.log(TAG, "AudioManager focus state changed! focus=" +state);
                    EAudioFocusState focusState = WLAudioUtils.convertFromAndroidFocusState(state);

                    setFocusState(focusState);
                }
            };

    public EAudioOutputType getOutputType(){
        return m_outputType;
    }

    public EChannelStatus getChannelStatus(){
        return m_channelStatus;
    }

    /**
     * Repeating the current status does nothing. CS_Configured is stored as CS_Closed, so the
     * refocusStreams it triggers only marks the top stream blocked. Opened and Resumed refocus the
     * stack, Closed and Paused unfocus it with AF_Loss, and Paused_Transient unfocuses it with
     * AF_Loss_Transient.
     */
    public void setChannelStatus(EChannelStatus newStatus)
    {
        if(newStatus != m_channelStatus ) {
            EChannelStatus oldStatus = m_channelStatus;
            m_channelStatus = newStatus == EChannelStatus.CS_Configured ? EChannelStatus.CS_Closed : newStatus;
            MCSLogger.log(TAG, "channel[" + m_channelID + "] changing status: " + oldStatus + "->" + newStatus);

            switch(newStatus){

                case CS_Opened:
                    // re set channel state
                    refocusStreams();
                    break;

                case CS_Resumed:
                    refocusStreams();
                    break;
                case CS_Closed:
                    unfocusStreams(EAudioFocusState.AF_Loss);
                    break;

                case CS_Paused:
                    unfocusStreams(EAudioFocusState.AF_Loss);
                    break;
                case CS_Paused_Transient:
                    unfocusStreams(EAudioFocusState.AF_Loss_Transient);
                    break;
                case CS_Configured:
                    refocusStreams();
                    break;
                default:
                    break;
            }
        }
    }

    public WLAudioFormat getOutputFormat() {
        return m_outFormat;
    }

    /**
     * Compares element by element in order, so [1, 2] and [2, 1] do not match. A null list or one
     * of different length returns false.
     */
    public boolean compareOutputTypes(List<Integer> compList) {
        if(compList == null){
            return false;
        }

        if(compList.size() != m_matchingTypes.size()){
            return false;
        }

        ListIterator<Integer> listA = m_matchingTypes.listIterator();
        ListIterator<Integer> listB = compList.listIterator();

        while(listA.hasNext() && listB.hasNext()){
            Integer a = listA.next();
            Integer b = listB.next();

            if(!a.equals(b)){
                return false;
            }
        }
        if(listA.hasNext() || listB.hasNext()){
            return false;
        }
        return true;


    }

}
