/*
 * Process-wide holder of the overlay manager, context and texture creator that dialog overlays
 * need, plus a Builder that collects dialog settings and turns them into a PopupOverlay. init must
 * run before getInstance is used; until then getInstance returns null. The Builder's resource-ID
 * setters and create both dereference that instance. Resource IDs are resolved to strings at set
 * time, so text is fixed when the setter is called. create chooses the custom-layout PopupOverlay
 * constructor when a layout was set and the default one otherwise, then applies every collected
 * field.
 */
package com.solrelio.weblinkmultilaser.service;

import android.content.Context;
import android.content.DialogInterface;

public class WLDialog
{
    private static WLDialog s_Instance;
    
    /**
     * Each call replaces the shared instance; code that already fetched the old one keeps it.
     */
    static void init(IOverlayManager overlayManager, Context context, TextureCreator textureCreator)
    {
        s_Instance = new WLDialog(overlayManager, context, textureCreator);
    }
    
    private final IOverlayManager m_overlayManager;
    private final Context m_context;
    private final TextureCreator m_textureCreator;
    
    WLDialog(IOverlayManager overlayManager, Context context, TextureCreator textureCreator)
    {
        m_overlayManager = overlayManager;
        m_textureCreator = textureCreator;
        m_context = context;
    }
    
    public static WLDialog getInstance()
    {
        // Null until init has run.
        return s_Instance;
    }
    
    IOverlayManager getOverlayManager()
    {
        return m_overlayManager;
    }
    
    Context getContext()
    {
        return m_context;
    }
    
    TextureCreator getTextureCreator()
    {
        return m_textureCreator;
    }
    
    public static class Builder
    {
        /**
         * 0, the default, means no custom layout, so create uses the default PopupOverlay
         * constructor.
         */
        private int m_layout;
        /**
         * Defaults to false unless setCancelable is called.
         */
        private boolean m_cancelable;
        private String m_message;
        private String m_negativeButtonText;
        private android.content.DialogInterface.OnClickListener m_negativeButtonOnClickListener;
        private String m_neutralButtonText;
        private android.content.DialogInterface.OnClickListener m_neutralButtonOnClickListener;
        private android.content.DialogInterface.OnCancelListener m_onCancelListener;
        private android.content.DialogInterface.OnDismissListener m_onDismissListener;
        private String m_positiveButtonText;
        private android.content.DialogInterface.OnClickListener m_positiveButtonOnClickListener;
        private String m_title;
        
        public Builder setLayout(int layoutID)
        {
            m_layout = layoutID;
            return this;
        }

        public Builder setCancelable(boolean cancelable)
        {
            m_cancelable = cancelable;
            return this;
        }

        public Builder setMessage(int messageID)
        {
            // The string is looked up now through the shared context, so this needs init to have
            // run.
            m_message = WLDialog.getInstance().getContext().getString(messageID);
            return this;
        }
        
        public Builder setMessage(String message)
        {
            m_message = message;
            return this;
        }
        
        public Builder setNegativeButton(String text, final DialogInterface.OnClickListener listener)
        {
            m_negativeButtonText = text;
            m_negativeButtonOnClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textID, final DialogInterface.OnClickListener listener)
        {
            // Same immediate lookup as setMessage(int); the string is fixed when this is called.
            m_negativeButtonText = WLDialog.getInstance().getContext().getString(textID);
            m_negativeButtonOnClickListener = listener;
            return this;
        }

        public Builder setNeutralButton(String text, final DialogInterface.OnClickListener listener)
        {
            m_neutralButtonText = text;
            m_neutralButtonOnClickListener = listener;
            return this;
        }
        
        public Builder setNeutralButton(int textID, final DialogInterface.OnClickListener listener)
        {
            m_neutralButtonText = WLDialog.getInstance().getContext().getString(textID);
            m_neutralButtonOnClickListener = listener;
            return this;
        }

        public Builder setOnCancelListener(final DialogInterface.OnCancelListener listener)
        {
            m_onCancelListener = listener;
            return this;
        }

        public Builder setOnDismissListener(final DialogInterface.OnDismissListener listener)
        {
            m_onDismissListener = listener;
            return this;
        }

        /**
         * The int overload resolves the text now; the String overload below stores it as given.
         */
        public Builder setPositiveButton(int textID, final DialogInterface.OnClickListener listener)
        {
            m_positiveButtonText = WLDialog.getInstance().getContext().getString(textID);
            m_positiveButtonOnClickListener = listener;
            return this;
        }
        
        public Builder setPositiveButton(String text, final DialogInterface.OnClickListener listener)
        {
            m_positiveButtonText = text;
            m_positiveButtonOnClickListener = listener;
            return this;
        }

        public Builder setTitle(String title)
        {
            m_title = title;
            return this;
        }
        
        public Builder setTitle(int titleID)
        {
            m_title = WLDialog.getInstance().getContext().getString(titleID);
            return this;
        }

        /**
         * Each call builds a new overlay from the current fields, so one Builder can produce
         * several overlays.
         */
        public PopupOverlay create()
        {
            PopupOverlay overlay;
            
            // The layout constructor is chosen only for a non-zero layout ID.
            if (m_layout != 0)
            {
                overlay = new PopupOverlay(m_layout, WLDialog.getInstance().getOverlayManager(), WLDialog.getInstance().getContext(), WLDialog.getInstance().getTextureCreator());
            }
            else
            {
                overlay = new PopupOverlay(WLDialog.getInstance().getOverlayManager(), WLDialog.getInstance().getContext(), WLDialog.getInstance().getTextureCreator());
            }
            
            // Unset fields are passed as null, or false for cancelable, rather than skipped.
            overlay.setTitle(m_title);
            overlay.setCancelable(m_cancelable);
            overlay.setMessage(m_message);
            overlay.setOnCancelListener(m_onCancelListener);
            overlay.setOnDismissListener(m_onDismissListener);
            // Each button's text and listener are applied as a pair, matching how the setters
            // store them.
            overlay.setPositiveButton(m_positiveButtonText, m_positiveButtonOnClickListener);
            overlay.setNegativeButton(m_negativeButtonText, m_negativeButtonOnClickListener);
            overlay.setNeutralButton(m_neutralButtonText, m_neutralButtonOnClickListener);
            
            return overlay;
        }
        
        public void show()
        {
            // Creates a fresh overlay and shows it at once; the overlay is not returned, so it
            // cannot be dismissed through this call.
            create().show();
        }
    }
}
