/* Stand-in for OpenCV's Android loader callback: the statuses that the loader stand-in reports. */
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xFF;

    void onManagerConnected(int status);
}
