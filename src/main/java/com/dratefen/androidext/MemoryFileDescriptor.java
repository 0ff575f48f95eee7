/*
 * Gets the file descriptor behind an android.os.MemoryFile by calling its getFileDescriptor method
 * through reflection, which is looked up once when the class loads. Callers can take the raw
 * FileDescriptor or a duplicated ParcelFileDescriptor. Both return null when the method was not
 * found or the call yields null.
 */
package com.dratefen.androidext;

import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Method;

public class MemoryFileDescriptor {

	/**
	 * Resolved during class initialization; if neither lookup finds the method this stays null,
	 * and both getters then return null without invoking anything.
	 */
	private static final Method sMethodGetFileDescriptor = getMethodObject("getFileDescriptor");

    private static ParcelFileDescriptor m_FD = null;

	static private Method getMethodObject(String methodName) {
        Method method_object = null;
        try {
            // getDeclaredMethod sees only members declared on MemoryFile itself, while the
            // fallback getMethod also finds public inherited ones.
            method_object = MemoryFile.class.getDeclaredMethod(methodName);
        } catch (NoSuchMethodException e1) {
            try {
                method_object = MemoryFile.class.getMethod(methodName);
            } catch (NoSuchMethodException e) {
            }
        }
        return method_object;
	}

    static public ParcelFileDescriptor getParcelFileDescriptor(MemoryFile memFile) throws Exception {
        if (sMethodGetFileDescriptor != null) {
            FileDescriptor fd = (FileDescriptor) sMethodGetFileDescriptor.invoke(memFile);
            if (fd != null) {
                // dup creates a second descriptor for the same memory, owned and closed by the
                // caller.
                return ParcelFileDescriptor.dup(fd);
            }
        }
        return null;
	}

    static public FileDescriptor getFileDescriptor(MemoryFile memFile) throws Exception {
        if (sMethodGetFileDescriptor != null) {
            FileDescriptor fd = (FileDescriptor) sMethodGetFileDescriptor.invoke(memFile);
            if (fd != null) {
                return fd;
            }
        }
        return null;
    }
}
