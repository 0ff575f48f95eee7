/*
 * Describes a locally loaded debug application and manages its private storage. setup picks a
 * fresh numbered directory under the application's private WebLink directory. setIcon and
 * setBundle fill that directory from content URIs, and cleanUp deletes it and resets the fields
 * derived from it. setIcon and setBundle do nothing and return false until setup has succeeded,
 * because they need m_storageDir. setBundle unpacks a zip through loadBundle, points m_location at
 * the unpacked index.html and re-runs validate.
 */
package com.solrelio.wlhostlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.solrelio.mcs.logger.MCSLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DebugAppInfo implements Serializable {
    private static final long serialVersionUID = 1;
    private static final String TAG = "DebugAppInfo";

    public boolean m_isValid;
    public String m_name;
    public String m_location;
    public boolean m_autostart = false;
    public boolean m_runsInBackground = false;
    public boolean m_injectVehicleAPI = false;
    public List<String> m_modes;

    public boolean m_isBundle;
    public String m_bundle;
    public String m_iconPath;
    public String m_category;
    /**
     * Absolute path of this app's directory, ending in "/", or null before setup succeeds and
     * after cleanUp; file names are appended to it directly.
     */
    private String m_storageDir;


    public void validate() {
        // An app is valid only with a non-empty name and location; setBundle calls this again
        // after it rewrites m_location.
        m_isValid = !TextUtils.isEmpty(m_name) && !TextUtils.isEmpty(m_location) && (Uri.parse(m_location) != null);
    }

    public boolean setup() {
        boolean success = false;
        String rootDir;
        // Each call uses the stored counter (0 if none is stored) as the directory number and
        // stores it plus one, so successive calls get 0, 1, 2 and so on, and a number is consumed
        // even when creating the directory fails.
        Integer dirIndex = (Integer)WLHostUtils.loadObject("app_index", 0);
        rootDir = WLHost.getInstance().getApplication().getDir("WebLink", Context.MODE_PRIVATE).getAbsolutePath() + "/local_apps/"  +  Integer.toString(dirIndex) + "/";
        
        try {
            File storageDir = new File(rootDir);
            // Leftover content under the same number is removed first, so the app starts from an
            // empty directory.
            WLHostUtils.deleteDirectory(storageDir);
            WLHostUtils.createDirectory(storageDir);
            m_storageDir = rootDir;
            success = true;
        }
        catch (Exception e) { MCSLogger.log(MCSLogger.eError, TAG, "Error", e); }
        
        WLHostUtils.saveObject(dirIndex + 1, "app_index");
        return success;
    }

    public void cleanUp() {
        if(m_storageDir != null) {
            try {
                WLHostUtils.deleteDirectory(new File(m_storageDir));
            }
            catch (Exception e) { MCSLogger.log(MCSLogger.eError, TAG, "Error", e);}
            
            m_storageDir = null;
            m_bundle = null;
            m_iconPath = null;
            m_category = null;
            // A bundle's location points into the deleted directory, so it is dropped; a location
            // that did not come from a bundle is kept.
            m_location = m_isBundle ? null : m_location;
            m_autostart = false;
        }
    }

    public boolean setIcon(Uri selectedImageUri) {
        boolean success = false;
        if(m_storageDir != null) {
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                File imageFile = new File(m_storageDir + "wl_icon.png");
                inputStream = WLHost.getInstance().getApplication().getContentResolver().openInputStream(selectedImageUri);
                Bitmap imageBitmap = BitmapFactory.decodeStream(inputStream);
                // decodeStream gives null for data it cannot decode, which leaves success false
                // and writes no file.
                if (imageBitmap != null) {
                    final int iconSize = 96;
                    // The image is stretched to 96x96 whatever its aspect ratio, so a 200x100
                    // picture also becomes 96x96.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(imageBitmap, iconSize, iconSize, true);
                    
                    outputStream = new FileOutputStream(imageFile);
                    scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                    
                    scaledBitmap.recycle();
                    m_iconPath = imageFile.getAbsolutePath();
                    success = true;
                }
            } catch (Exception e) {
                MCSLogger.log(MCSLogger.eError, TAG, "Error", e);
            } finally {
                if(inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {}
                }
                if(outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {}
                }
            }
        }
        
        return success;
    }
    
    public boolean setBundle(Uri selectedUri) {
        boolean success = false;
        if(m_storageDir != null) {
            // The bundle unpacks under the storage directory, e.g. .../local_apps/3/bundle/.
            String unpackDir = m_storageDir + "bundle/";
            String localUrl = null;
            InputStream inputStream = null;
            try {
                inputStream = WLHost.getInstance().getApplication().getContentResolver().openInputStream(selectedUri);
                localUrl = loadBundle(inputStream, unpackDir);
            } catch (Exception e) {
                MCSLogger.log(MCSLogger.eError, TAG, "Error", e);
            } finally {
                if(inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {}
                }
            }            
                
            // loadBundle returns null both when unzipping fails and when no index.html entry
            // exists; in either case the partly unpacked directory is removed.
            if(localUrl != null) {
                success = true;
                m_location = "file://" + localUrl;
                m_bundle = selectedUri.getLastPathSegment();
                if(m_bundle != null) {
                    int lastSlashIdx = m_bundle.lastIndexOf('/');
                    // Keeps only the text after the last slash, e.g. "zips/app.zip" becomes
                    // "app.zip"; a slash at index 0 is left in place.
                    if(lastSlashIdx > 0) {
                        m_bundle = m_bundle.substring(lastSlashIdx + 1);
                    }
                }
                validate();
                
            } else {
                try {
                    WLHostUtils.deleteDirectory(new File(unpackDir));
                } catch (Exception e) {}                    
            }           
        }
        
        return success;
    }
    
    /**
     * Unzips dataStream into unpackDir, which must end with a separator. It returns unpackDir plus
     * the name of the last entry whose file name is index.html at any depth, e.g. entry
     * "site/index.html" gives unpackDir + "site/index.html". It returns null if no such entry
     * exists or any error occurs.
     */
    static String loadBundle(InputStream dataStream, String unpackDir) {
        String localUrl = null;
        ZipEntry zipEntry;

        byte[] zipBuffer = new byte[1024];
        ZipInputStream zipStream = new ZipInputStream(dataStream);               
        try{
            // The trailing separator keeps a sibling such as "bundle2" from passing the prefix
            // test for "bundle".
            String unpackRoot = new File(unpackDir).getCanonicalPath() + File.separator;
            while ((zipEntry = zipStream.getNextEntry()) != null) {       
                String entryName = zipEntry.getName();                        
                File targetFile = new File(unpackDir + entryName);
                // skip entries that would be extracted outside the unpack directory
                if(!targetFile.getCanonicalPath().startsWith(unpackRoot)) continue;
                // Creating the parent covers files whose folder has no entry of its own; directory
                // entries are then skipped without being written.
                targetFile.getParentFile().mkdirs();
                if(zipEntry.isDirectory()) continue;
                
                FileOutputStream out = new FileOutputStream(unpackDir + entryName);
                int len;
                try {
                    while ((len = zipStream.read(zipBuffer)) != -1) {
                        out.write(zipBuffer, 0, len);
                    }
                } finally {
                    out.close();
                }

                zipStream.closeEntry();

                if(targetFile.getName().equals("index.html")) {
                    localUrl = unpackDir + entryName;
                }
            }
        } catch (Exception e) {
            MCSLogger.log(MCSLogger.eError, TAG, "Error", e);
            // A failure partway through discards any index.html found earlier, so the caller
            // treats the whole bundle as unusable.
            localUrl = null;
        } finally {
            try {
                zipStream.close();
            } catch (Exception e) {}
        }
        
        return localUrl;
    }
}
