package com.solrelio.weblink.sdk;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solrelio.weblink.core.commandhandling.BrowserCommand;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.utils.WLEventUtils;

import java.util.ArrayList;

/**
 *
 * Used in presentation mode. It handles touch events and HardKeys event which are send by WebLink
 * to the Head Unit.
 *
 */
public class WLPresentationMode {

    // Singleton instance
    private static WLPresentationMode ms_Instance = new WLPresentationMode();

    // ID of the display where the Presentation is running
    private int m_displayId = -1;

    // Flag determining whether this instance is initialized
    private boolean m_initialized = false;

    // Used to handle BrowserCommands sent from WebLinkFoHU
    private final WEBLINK.ICommandHandler m_commandHandler = new WEBLINK.ICommandHandler() {
        @Override
        public boolean onCommand(Command command) {

            // Returns false for every command except browser commands, and for all commands before init() or
            // after terminate().
            boolean handled = false;
            if (m_initialized && command.getCommandID() == BrowserCommand.ID) {
                handled = handleBrowserCommand(new BrowserCommand(command.getRawCommandData()));
            }

            return handled;
        }

        private boolean handleBrowserCommand(final BrowserCommand cmd) {
            // Back reports handled as soon as it is posted. It stays true even if no root view is
            // found when the runnable later runs.
            boolean handled = true;
            // Action 0: go back, action 1: home
            if (cmd.getAction() == 0) {
                 // Root views are looked up when the runnable runs on the WEBLINK handler, not
                 // when the command arrives.
                 WEBLINK.getInstance().getHandler().post(new Runnable() {
                     @Override
                     public void run() {
                         // When Back button is pressed, send Back Key events to the root view
                         // on the display where the Presentation UI is shown.
                         ArrayList<View> rootViews = WLTreeViewObserver.getInstance().
                                 getRootViews(getDisplayID());

                         if(!rootViews.isEmpty()) {
                             // Down must precede up. A Back key that only ever sees a down event
                             // leaves the key sequence unfinished.
                             KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                             KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

                             // The last root view is taken as the top-most window on the
                             // presentation display.
                             View rootView = rootViews.get(rootViews.size()-1);
                             // An Activity context gets the events through
                             // Activity.dispatchKeyEvent, so its own key handling, including back
                             // navigation, applies. Other windows get them through the view tree
                             // only.
                             if(rootView.getContext() instanceof Activity) {
                                 Activity activity = (Activity)rootView.getContext();

                                 activity.dispatchKeyEvent(downEvent);
                                 activity.dispatchKeyEvent(upEvent);
                             } else {
                                 rootView.dispatchKeyEvent(downEvent);
                                 rootView.dispatchKeyEvent(upEvent);
                             }
                         }
                     }
                 });
            }
            else {
                if (cmd.getAction() == 1) {
                    // When the Home Button is pressed, activate the Home app
                    WEBLINK.getInstance().activateHomeApp();
                }
                // Home (action 1) is acted on, but it and every other non-back action still return
                // false.
                handled = false;
            }

            return handled;
        }
    };

    /**
     * Initializes the object and subscribes to receive notifications from WebLinkFoHU.
     */
    public void init(int displayID) {
        // init() runs only once. A later call with a different display ID is ignored until
        // terminate() is called.
        if(!m_initialized) {
            // Save the displayID
            m_displayId = displayID;

            // Register for S_BR (BrowserCommand)
            WEBLINK.getInstance().registerCommandHandler(m_commandHandler);
            WEBLINK.getInstance().registerForCommand(BrowserCommand.ID);

            m_initialized = true;
        }
    }

    /**
     * Retrieves the instance.
     */
    public static WLPresentationMode getInstance() {
        return ms_Instance;
    }

    /**
     * Handles touch and key events from WebLinkFoHU
     * @param event A touch event. Expected to be in logical coordinates in WebLinkFoHU's window.
     */
    public void handleUiEvent(InputEvent event) {
        if(m_initialized) {
            if (event instanceof MotionEvent) {
                processMotionEvent((MotionEvent) event);
            } else if (event instanceof KeyEvent) {
                processKeyEvent((KeyEvent) event);
            }
        }
    }

    /**
     * Processes KeyEvent received from WebLinkFoHU
     */
    private void processKeyEvent(final KeyEvent event) {
        final int keyCode = event.getKeyCode();

        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

            // Only ACTION_DOWN is used, because sendKeyDownUpSync injects both the down and the
            // up. Acting on ACTION_UP too would produce each D-pad press twice.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {

                // Instrumentation's synchronous send methods may not be called on the main thread.
                // Each press therefore gets its own short-lived thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Instrumentation inst = new Instrumentation();
                        inst.sendKeyDownUpSync(keyCode);
                    }
                }).start();
            }
        } else {
            // Pass other key events to the focused view
            ArrayList<View> rootViews = WLTreeViewObserver.getInstance().getRootViews(getDisplayID());
            if(!rootViews.isEmpty()) {
                View view = null;

                // Looking for focused view, start from the most recently added view
                for(int i = rootViews.size() - 1; view == null && i >=0; --i) {
                    View rootView = rootViews.get(i);
                    if(rootView instanceof ViewGroup) {
                        view = ((ViewGroup) rootView).getFocusedChild();
                    }
                }

                // Dispatch event directly to focused view
                if(view != null) {
                    view.dispatchKeyEvent(event);
                } else {
                    // If there is no focused view, dispatch to the top window.
                    // If the window is an Activity it may handle the event on its own.
                    rootViews.get(rootViews.size() - 1).dispatchKeyEvent(event);
                }
            }
        }
    }

    /**
     * Processes MotionEvent received from WebLinkFoHU
     */
    private void processMotionEvent(MotionEvent event) {
        // Find the view that handles the event
        ArrayList<View> rootViews = WLTreeViewObserver.getInstance().getRootViews(getDisplayID());
        if(!rootViews.isEmpty()) {

            // Get root view object which scale and location are necessary for transforming
            // the coordinates from libraryFoHU window space into root view window space.
            int[] outLocation = new int[2];
            // Example: a root at screen (100, 50) with scale 2 gives offsets (-50, -25) and
            // factors 0.5. The int cast truncates toward zero.
            View rootView = rootViews.get(rootViews.size() - 1);
            rootView.getLocationOnScreen(outLocation);

            float scaleX = rootView.getScaleX();
            float scaleY = rootView.getScaleY();

            // Create new MotionEvent in the coordinates of the rootView
            MotionEvent newMotionEvent = WLEventUtils.createMotionEvent(event,
                    (int)(-outLocation[0]/scaleX), (int)(-outLocation[1]/scaleY),
                    1.0f / scaleX, 1.0f / scaleY);

            // Send the new Motion event to the root view
            rootView.dispatchTouchEvent(newMotionEvent);
            // Only the copy is recycled here, after dispatch has returned. The incoming event
            // stays owned by the caller.
            newMotionEvent.recycle();
        }
    }

    /**
     * Terminates the class
     */
    public void terminate() {
        // The display ID is not reset, so getDisplayID() keeps returning the last value after
        // terminate().
        if(m_initialized ) {
            WEBLINK.getInstance().unregisterCommandHandler(m_commandHandler);
            m_initialized = false;
        }
    }

    /**
     * Retrieves the ID of the display where the Presentation is running.
     */
    public int getDisplayID() {
        // -1 until init() has been called.
        return m_displayId;
    }
}
