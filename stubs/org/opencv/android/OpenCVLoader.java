/*
 * Stand-in for OpenCV's Android loader and the OpenCV Manager app behind it: it loads the host's
 * OpenCV Java library (Debian's libopencv-java) and reports the result to the callback on the main
 * thread, as the Manager's service connection would.
 */
package org.opencv.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.opencv.core.Core;

public class OpenCVLoader {
    public static final String OPENCV_VERSION_2_4_3 = "2.4.3";

    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        int status = LoaderCallbackInterface.SUCCESS;
        try {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        } catch (UnsatisfiedLinkError e) {
            status = LoaderCallbackInterface.INIT_FAILED;
        }
        final int result = status;
        new Handler(Looper.getMainLooper()).post(() -> callback.onManagerConnected(result));
        return true;
    }
}
