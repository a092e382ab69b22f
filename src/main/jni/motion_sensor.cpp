// native_motion_sensor: the motion detector of MotionSensorPlus, on OpenCV, through JNI.
#include <jni.h>
#include <vector>
#include <opencv2/imgproc.hpp>

using namespace cv;

// A pixel counts as changed when its blurred grey value moves by more than this.
static const int PIXEL_CHANGE = 25;

static Mat previous;  // the blurred grey frame to compare with; empty before the first one
static int sensorLevel = 50;

extern "C" JNIEXPORT void JNICALL
Java_jp_norsalix_motionsensorplus_MotionSensorPlus_SetSensorLevel(JNIEnv*, jobject, jint level) {
    sensorLevel = level;
}

extern "C" JNIEXPORT void JNICALL
Java_jp_norsalix_motionsensorplus_MotionSensorPlus_HotReset(JNIEnv*, jobject) {
    previous.release();
}

// Compares the RGBA frame with the one before and writes it, changed pixels marked red, into
// rgba2. Returns 1 when the picture changed by more than the level allows. With no frame before,
// or while the phone moves, it returns 0 and only keeps the frame to compare with.
extern "C" JNIEXPORT jint JNICALL
Java_jp_norsalix_motionsensorplus_MotionSensorPlus_FindFeatures(
        JNIEnv*, jobject, jint, jint, jlong rgbaAddr, jlong rgba2Addr, jboolean isMove) {
    Mat& rgba = *(Mat*) rgbaAddr;
    Mat& shown = *(Mat*) rgba2Addr;
    Mat gray;
    cvtColor(rgba, gray, COLOR_RGBA2GRAY);
    GaussianBlur(gray, gray, Size(5, 5), 0);
    rgba.copyTo(shown);
    Mat before = previous;
    previous = gray;
    if (before.empty() || isMove) {
        return 0;
    }
    Mat changed;
    absdiff(gray, before, changed);
    threshold(changed, changed, PIXEL_CHANGE, 255, THRESH_BINARY);
    shown.setTo(Scalar(255, 0, 0, 255), changed);
    // Level rule: the picture changed when more than (101 - level) of each 1000 pixels changed,
    // so level 100 detects a change of 0.1% of the picture, 50 of 5.1% and 0 of 10.1%.
    return (long) countNonZero(changed) * 1000 > (long) (101 - sensorLevel) * (long) changed.total();
}

// Draws a circle on the RGBA frame around each corner (Shi-Tomasi) of the grey frame.
extern "C" JNIEXPORT void JNICALL
Java_jp_norsalix_motionsensorplus_MotionSensorPlus_FindFeaturesS(
        JNIEnv*, jobject, jlong grayAddr, jlong rgbaAddr) {
    Mat& gray = *(Mat*) grayAddr;
    Mat& rgba = *(Mat*) rgbaAddr;
    std::vector<Point2f> corners;
    goodFeaturesToTrack(gray, corners, 500, 0.01, 10);
    for (const Point2f& corner : corners) {
        circle(rgba, corner, 10, Scalar(255, 0, 0, 255));
    }
}
