package com.solrelio.weblinkmultilaser.video;

import com.solrelio.mcs.logger.MCSLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * The frame encoders by type ID (a FRAME_ENCODING_* bit).
 */
public class FrameEncoderFactory {
    private static final String TAG = "FrameEncoderFactory";
    private static final FrameEncoderFactory s_instance = new FrameEncoderFactory();

    private final Map<Integer, Class<? extends IFrameEncoder>> m_encoders = new HashMap<Integer, Class<? extends IFrameEncoder>>();

    public static FrameEncoderFactory getInstance() {
        return s_instance;
    }

    public synchronized void registerEncoder(int id, Class<? extends IFrameEncoder> encoderClass) {
        m_encoders.put(id, encoderClass);
    }

    /** A new encoder of the type, or null when none is registered for it. */
    public synchronized IFrameEncoder createEncoder(int id) {
        Class<? extends IFrameEncoder> encoderClass = m_encoders.get(id);
        try {
            return encoderClass != null ? encoderClass.newInstance() : null;
        } catch (ReflectiveOperationException ex) {
            MCSLogger.log(MCSLogger.eError, TAG, "createEncoder failed for " + id, ex);
            return null;
        }
    }

    /**
     * Of the registered encoders whose ID is in the mask, the one with the highest priority.
     *
     * @return its ID, or 0 when none is in the mask
     */
    public synchronized int getBestEncoder(int mask) {
        int best = 0;
        int bestPriority = Integer.MIN_VALUE;
        for (int id : m_encoders.keySet()) {
            IFrameEncoder encoder = (id & mask) != 0 ? createEncoder(id) : null;
            if (encoder != null && encoder.getPriority() > bestPriority) {
                best = id;
                bestPriority = encoder.getPriority();
            }
        }
        return best;
    }
}
