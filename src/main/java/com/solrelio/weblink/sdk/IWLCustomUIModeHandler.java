package com.solrelio.weblink.sdk;

import android.graphics.Canvas;
import android.view.Display;
import android.view.InputEvent;

/**
 * An object that shows the app's content for the head unit itself instead of having its windows
 * mirrored (WEBLINK.setCustomUIModeHandler). In ui mode 2 it is given the head unit's display to
 * put a Presentation on; in ui mode 0 it draws the content and takes the head unit's input.
 */
public interface IWLCustomUIModeHandler {
    /**
     * Projection to the head unit began; display is the head unit's display in ui mode 2, null in
     * the others.
     */
    void onProjectionStarted(int uiMode, Display display, int width, int height);

    void onProjectionStopped();

    /**
     * Ui mode 0: draws the content, width x height, for the next frame. False when there is
     * nothing to show yet.
     */
    boolean onDraw(Canvas canvas);

    /**
     * Ui mode 0: a head-unit touch or key, in the coordinates of the drawn content.
     */
    boolean onInputEvent(InputEvent event);

    /**
     * The keyboard for the head unit was shown or hidden.
     */
    void onKeyboardStateChanged(boolean shown);
}
