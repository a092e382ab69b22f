/* Stand-in for OpenCV's Android base loader callback: on a failed load it logs and ends the activity. */
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context appContext) {
        mAppContext = appContext;
    }

    public void onManagerConnected(int status) {
        Log.e("OpenCVLoader", "OpenCV could not be loaded, status " + status);
        ((Activity) mAppContext).finish();
    }
}
