/*
 * Holds a normalized list of permission strings for an app and answers membership queries against
 * it. Each entry is trimmed and lower-cased before it is stored. Each lookup is normalized the
 * same way, so a match ignores case and surrounding spaces. Comparing two instances checks the
 * stored lists element by element, so order matters.
 */
package com.solrelio.plugininterfaceslib.interfaces;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AppPermissions implements Serializable {
    private static final long serialVersionUID = -4884576541742881648L;
    
    /**
     * Only non-empty, trimmed, lower-case strings enter this list. Duplicates are kept.
     */
    private ArrayList<String> m_allowedPermissions = new ArrayList<String>();
    
    /**
     * A null list, null entries and entries that are blank after trimming are skipped, so " Camera
     * " is stored as "camera" and "  " is dropped.
     */
    public AppPermissions(ArrayList<String> allowedPermissions) {
        if (allowedPermissions != null) {
            for (String permission : allowedPermissions) {
                if (permission != null) {
                    permission = permission.trim().toLowerCase();
                    if (permission.length() > 0) {
                        m_allowedPermissions.add(permission);
                    }
                }
            }
        }
    }
    
    public boolean isPermissionGranted(String permission) {
        // A null query becomes the empty string, which is never stored, so the result is false.
        permission = permission == null ? "" : permission.trim().toLowerCase();
        return m_allowedPermissions.contains(permission);
    }
    
    public void addPermission(String permission) {
        if (permission != null) {
            permission = permission.trim().toLowerCase();
            if (permission.length() > 0) {
                m_allowedPermissions.add(permission);
            }
        }
    }
    
    public List<String> getAllowedPermissions() {
        // Returns a copy, so changing the returned list does not change the stored permissions.
        return new ArrayList<String>(m_allowedPermissions);
    }
    
    public boolean isEqual(AppPermissions obj) {
        if (obj != null) {
            return areEqual (m_allowedPermissions, obj.m_allowedPermissions);
        }
        return false;
    }
    
    /**
     * Two null lists count as equal. The lists ["a","b"] and ["b","a"] are unequal because strings
     * are compared position by position.
     */
    private static boolean areEqual (ArrayList<String> list1, ArrayList<String> list2) {
        if (list1 != null && list2 == null 
           || list1 == null && list2 != null) {
            return false;
        }
        
        if (list1 != null && list2 != null) {
            
            if (list1.size() != list2.size()) {
                return false;
            }
            int count = list1.size();
            for (int i = 0; i < count; i++) {
                String str1 = list1.get(i);
                String str2 = list2.get(i);
                
                if (areDifferent(str1, str2)) {
                    return false;
                } 
            }
        }
        return true;
    }

    private static boolean areDifferent(String str1, String str2) {
        return str1 == null && str2 != null ||
               str1 != null && str2 == null ||
               str1 != null && str2 != null && str1.compareTo(str2) != 0;
    }
}
