/*
 * Stand-in for OpenCV's Android camera view base: a SurfaceView that hands camera frames to its
 * listener while it is enabled. The frames come from JavaCameraView, the camera's stand-in.
 */
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.opencv.core.Mat;

public abstract class CameraBridgeViewBase extends SurfaceView {
    protected CvCameraViewListener2 mListener;
    protected boolean mEnabled;
    protected boolean mStarted;

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    public void enableView() {
        mEnabled = true;
    }

    public void disableView() {
        mEnabled = false;
        if (mStarted) {
            mStarted = false;
            mListener.onCameraViewStopped();
        }
    }

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public interface CvCameraViewFrame {
        Mat rgba();

        Mat gray();
    }
}
