/*
 * Runs a camera-based motion detector. OpenCV hands each preview frame to onCameraFrame, which,
 * depending on the view mode chosen from the menu, shows the raw frame, a Canny edge view, a
 * native feature overlay or the motion-sensor view. In motion-sensor mode the latest accelerometer
 * and orientation readings, stored by onSensorChanged, are sampled into six SensorCheck windows so
 * that native FindFeatures is told whether the phone itself is moving. The seek-bar level is also
 * pushed to native code on every frame. A detection at least a second after the last counted one
 * can play a sound, can save the frame to the photo album, and updates the counter on the UI
 * thread. The native library is loaded only in the OpenCV loader callback, which also enables the
 * camera view, so no native call can succeed until onResume has started initAsync and loading has
 * finished.
 */
package jp.norsalix.motionsensorplus;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewListener2;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Acts as both the camera frame listener and the sensor listener, so its fields are shared between
 * the camera thread that calls onCameraFrame and the main thread that runs the lifecycle, menu and
 * sensor callbacks.
 */
public class MotionSensorPlus extends Activity implements CvCameraViewListener2,SensorEventListener
{
    private static final String TAG = "MotionSensor+:Activity";

    /**
     * These codes only need to be distinct: each is set by exactly one menu item and matched by
     * exactly one switch case.
     */
    private static final int       VIEW_MODE_RGBA     = 0;
    private static final int       VIEW_MODE_GRAY     = 1;
    private static final int       VIEW_MODE_CANNY    = 2;
    private static final int       VIEW_MODE_FEATURES = 5;

    private MenuItem               mItemPreviewRGBA;
    private MenuItem               mItemPreviewGray;
    private MenuItem               mItemPreviewCanny;
    private MenuItem               mItemPreviewFeatures;

    /**
     * Starts in motion-sensor mode, so detection runs without any menu choice.
     */
    private int                    mViewMode = VIEW_MODE_GRAY;
    private Mat                    mRgba;
    /**
     * Output buffer that FindFeatures writes into; in motion-sensor mode it becomes the frame
     * returned for display.
     */
    private Mat                    mRgba2;
    private Mat                    mIntermediateMat;
    private Mat                    mGray;

    /**
     * Preview size recorded in onCameraViewStarted, passed to FindFeatures and used to size the
     * saved bitmap.
     */
    private int                    mWidth=0;
    private int                    mHeight=0;

    SeekBar seekBarSensorLevel;
    TextView seekTextSensorLevel;
    TextView TextDetectCount;

    private Sensor accelerometer;

    /**
     * Detection sensitivity from the seek bar, 0 to 100, forwarded to native code on every
     * motion-sensor frame.
     */
    private int  mSensorLevel=50;
    /**
     * Time in ms of the last counted detection; 0 means none yet, which turns off the one-second
     * skip.
     */
    private long mDetectTime = 0;
    private MediaPlayer mp   = null;
    private MediaPlayer mpCamera   = null;

    AdView adView;
    LinearLayout layout_ad;

    boolean disp_flag1 = false;
    boolean disp_flag2 = false;
    /**
     * Count of detections, incremented on the camera thread and read by the runnable posted to the
     * UI thread.
     */
    int detect_count = 0;
    /**
     * Number of successful OpenCV loads; a nonzero value means the native library is loaded, so
     * HotReset may be called.
     */
    int resume_count = 0;
    boolean toggleTakePhoto = false;
    boolean toggleSoundButton = false;

    /**
     * Created in the constructor, so it is bound to the main thread that builds the activity;
     * posts made from camera frames therefore run on the UI thread.
     */
    Handler mHandler;

    /**
     * Latest raw readings, overwritten by onSensorChanged and sampled once per frame, so each
     * window holds the last 10 frames, not the last 10 sensor events.
     */
    private float[] value_accelerometer= new float[3];
    private float[] value_orientation= new float[3];

    /**
     * Allowed deviation from a window's average: 0.5 m/s² for each acceleration axis and 10
     * degrees for each orientation angle.
     */
    final static float ACC_THRESHOLD=0.5f;
    final static float ORI_THRESHOLD=10.0f;
    /**
     * One window per axis of each sensor; if any one of them reports movement, the frame is
     * treated as taken while the phone moves.
     */
    SensorCheck acc1=new SensorCheck(10,ACC_THRESHOLD);
    SensorCheck acc2=new SensorCheck(10,ACC_THRESHOLD);
    SensorCheck acc3=new SensorCheck(10,ACC_THRESHOLD);
    SensorCheck ori1=new SensorCheck(10,ORI_THRESHOLD);
    SensorCheck ori2=new SensorCheck(10,ORI_THRESHOLD);
    SensorCheck ori3=new SensorCheck(10,ORI_THRESHOLD);

    public MotionSensorPlus() {
        Log.i(TAG, "Instantiated new " + this.getClass());
        mHandler = new Handler();
    }

    public void setSensorLevel(int sensorLevel) {

        mSensorLevel = sensorLevel;
    }

    /**
     * Copies element by element, so later changes to the caller's array do not affect the stored
     * reading; the array needs at least three entries.
     */
    public void setAccelerometer(float [] _value_accelerometer) {
        value_accelerometer[0]=_value_accelerometer[0];
        value_accelerometer[1]=_value_accelerometer[1];
        value_accelerometer[2]=_value_accelerometer[2];
    }

    public void setOrientation(float [] _value_orientation) {
        value_orientation[0]=_value_orientation[0];
        value_orientation[1]=_value_orientation[1];
        value_orientation[2]=_value_orientation[2];
    }
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "called onCreate");
        super.onCreate(savedInstanceState);
        // Keeps the display on so the monitoring preview does not sleep.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.tutorial2_surface_view);

        mOpenCvCameraView = (CameraBridgeViewBase) findViewById(R.id.tutorial2_activity_surface_view);
        mOpenCvCameraView.setCvCameraViewListener(this);

        // プロトタイプ（記録用） start
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // Uses the first sensor of each type. When none exists the field stays null, onResume
        // skips registering it, and that reading stays at zero.
        List<Sensor> accList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (accList.size() > 0) {
            accelerometer = accList.get(0);
        }
        List<Sensor> oriList = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
        if (oriList.size() > 0) {
            orientation = oriList.get(0);
        }
        // プロトタイプ（記録用） end

        // Sensor Levelのシークバーを配置
        seekBarSensorLevel = (SeekBar) findViewById(R.id.seekBar1);
        seekTextSensorLevel = (TextView) findViewById(R.id.textView1);
		seekTextSensorLevel.setTextColor(Color.rgb(128,128,128));
		TextDetectCount = (TextView) findViewById(R.id.textView2);
		TextDetectCount.setTextColor(Color.rgb(128,128,128));
        // The range is 0 to 100 with a default of 50. The default is copied into mSensorLevel at
        // once so the first frames use it, and the label reads "Sensor Level 50".
        int defaultLevel = 50;
        seekBarSensorLevel.setMax(100);
        seekBarSensorLevel.setProgress(defaultLevel);
        setSensorLevel(seekBarSensorLevel.getProgress());

        seekTextSensorLevel.setText("Sensor Level "+ seekBarSensorLevel.getProgress());

        seekBarSensorLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar seekBar,int progress,
                                          boolean fromUser){
                // Updates the label and the level on every change, including changes made in code;
                // onStopTrackingTouch repeats the same assignment.
                seekTextSensorLevel.setText("Sensor Level "+ seekBarSensorLevel.getProgress());
                setSensorLevel(seekBarSensorLevel.getProgress());


            }
            public void onStartTrackingTouch(SeekBar seekBar){
            }
            public void onStopTrackingTouch(SeekBar seekBar){

                setSensorLevel(seekBarSensorLevel.getProgress());
            }

        });

        ToggleButton takePhoto = (ToggleButton) findViewById(R.id.toggleButton1);
        // Both toggles start off; their flags are read on the camera thread at each counted
        // detection.
        takePhoto.setChecked(toggleTakePhoto);
        takePhoto.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                Log.i("motionsensorplus","Change Photo ON/OFF");
                toggleTakePhoto = isChecked;
            }
        });
        ToggleButton soundButton = (ToggleButton) findViewById(R.id.toggleButton2);
        soundButton.setChecked(toggleSoundButton);
        soundButton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                Log.i("motionsensorplus","Change Sound ON/OFF");
                toggleSoundButton = isChecked;
            }
        });

        // One player per sound, each kept for the activity's lifetime and released in onDestroy.
        mp = MediaPlayer.create(getBaseContext(), R.raw.warning);
        mpCamera = MediaPlayer.create(getBaseContext(), R.raw.camera); /* カシャ */

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);


        // Adview
        adView = new AdView(this);
        // The banner is built in code and added to the layout placeholder; the request carries no
        // targeting options.
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.SMART_BANNER);
        layout_ad = (LinearLayout) findViewById(R.id.layout_ad);
        layout_ad.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onPause()
    {
        // Stops sensor delivery and the camera while hidden. onResume registers the sensors again,
        // and the camera restarts only from the loader callback.
        Log.i("motionsensorplus","onPause");
        super.onPause();

        // プロトタイプ（記録用） start
        sensorManager.unregisterListener(this);
        // プロトタイプ（記録用） end

        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();

    }

    public void onResume()
    {
        Log.i("motionsensorplus","onResume");
        super.onResume();

        // Asynchronous: the native library is loaded and the camera view enabled later, in
        // mLoaderCallback, not before this method returns.
        OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_3, this, mLoaderCallback);

        if(accelerometer != null) {
            // The fastest delivery rate keeps the stored readings current between frames.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        }

        if(orientation != null) {
            sensorManager.registerListener(this, orientation, SensorManager.SENSOR_DELAY_FASTEST);
        }

        // HotReset is native, so it is skipped until the loader callback has loaded the library
        // (resume_count counts the resumes whose loading succeeded). Every later resume resets
        // the native state.
        if (resume_count != 0) {
            HotReset();
        }

    }

    public void onDestroy() {
        Log.i("motionsensorplus","onDestroy");
        super.onDestroy();

        // プロトタイプ（記録用） start
        sensorManager.unregisterListener(this);
        // プロトタイプ（記録用） end

        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();

        // Frees the two players created in onCreate.
        if (mp != null)
            mp.release();
        if (mpCamera != null)
            mpCamera.release();
        adView.destroy();
    }

    /**
     * mRgba2 must match the preview size because FindFeatures writes into it using the same width
     * and height.
     */
    public void onCameraViewStarted(int width, int height) {
        mWidth = width;
        mHeight = height;

        mRgba = new Mat(height, width, CvType.CV_8UC4);
        mRgba2 = new Mat(height, width, CvType.CV_8UC4);
        mIntermediateMat = new Mat(height, width, CvType.CV_8UC4);
        mGray = new Mat(height, width, CvType.CV_8UC1);


    }

    public void onCameraViewStopped() {
        mRgba.release();
        mRgba2.release();
        mGray.release();
        mIntermediateMat.release();
    }

    /**
     * Runs for each preview frame and returns the Mat to display. The sensor windows are fed first
     * in every mode, so they are already full when the user switches to motion-sensor mode.
     */
    public Mat onCameraFrame(CvCameraViewFrame inputFrame) {

        acc1.add(value_accelerometer[0]);
        acc2.add(value_accelerometer[1]);
        acc3.add(value_accelerometer[2]);
        ori1.add(value_orientation[0]);
        ori2.add(value_orientation[1]);
        ori3.add(value_orientation[2]);


        // Reads the mode once, so a menu change during a frame cannot split that frame across two
        // modes.
        final int viewMode = mViewMode;
        switch (viewMode) {
            case VIEW_MODE_RGBA:
                // input frame has RGBA format
                mRgba = inputFrame.rgba();
                break;
            case VIEW_MODE_FEATURES:
                // input frame has RGBA format
                mRgba = inputFrame.rgba();
                mGray = inputFrame.gray();
                FindFeaturesS(mGray.getNativeObjAddr(), mRgba.getNativeObjAddr());
                break;
            case VIEW_MODE_GRAY:

                boolean is_move =false;
                // Any single axis is enough; for example, a Z acceleration of 10.5 against a
                // window average of 9.8 exceeds the 0.5 margin and sets is_move.
                if(acc1.isMove() == true ||
                        acc2.isMove() == true ||
                        acc3.isMove() == true ||
                        ori1.isMove() == true ||
                        ori2.isMove() == true ||
                        ori3.isMove() == true
                        ){
                    is_move=true;

                }

                // Pushes the current seek-bar level to native code before each detection call.
                SetSensorLevel(mSensorLevel);

                mRgba = inputFrame.rgba();
                // A return of 1 is treated as a detection; the annotated frame is written into
                // mRgba2.
                int detected =FindFeatures(mWidth, mHeight, mRgba.getNativeObjAddr(), mRgba2.getNativeObjAddr(),is_move);

                // Done before the skip check, so a skipped detection still displays the native
                // output.
                mRgba=mRgba2;

                if(detected==1) {
                    Log.i("motionsensorplus","Detect!");


                    // Example: with the last detection at 5000 ms, one at 5800 gives a delta of
                    // 800 and is skipped, leaving the time and the count unchanged; one at 6200
                    // gives 1200 and counts. The first detection, and one after the clock went
                    // backwards, leave delta at 0 and always count.
                    long cur = System.currentTimeMillis();
                    long delta = 0;
                    if (mDetectTime != 0) {
                        if (cur < mDetectTime) {
                            // clock went backwards
                            mDetectTime = 0;
                        } else {
                            delta = cur - mDetectTime;
                        }
                    }
                    if(delta != 0 && delta <= 1000) {
                        //１秒以内はスキップ
                        break;
                    }
                    mDetectTime = cur;
                    detect_count++;

                    // 音
                    if(toggleSoundButton) {
                        if (toggleTakePhoto == true) {
                            mpCamera.seekTo(0);
                            mpCamera.start();
                        } else {
                            mp.seekTo(0);
                            mp.start();
                        }
                    }

                    // 写真
                    if (toggleTakePhoto == true) {
                        Log.i("motionsensorplus","Take Photo");

                        Bitmap mBitmap= Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
                        // mRgba now refers to the native output, so the raw camera frame is
                        // fetched again. The saved photo is the unannotated frame; the native
                        // output stays the frame shown.
                        Utils.matToBitmap(inputFrame.rgba(), mBitmap);

                        //写真保存準備
                        String filename = String.format("MSP%s",getNowFileName());

                        //アルバムに登録する
                        MediaStore.Images.Media.insertImage(
                                getBaseContext().getContentResolver(),
                                mBitmap,
                                filename,
                                null);
                    }

                    //カウントアップ update
                    mHandler.post(new Runnable(){
                        public void run(){

                            String detect_msg ="";
                            // Singular only for a count of 1: "1 Detect", "2 Detects".
                            if(detect_count>1) {
                                detect_msg = String.format("%d Detects", detect_count);
                            }
                            else {
                                detect_msg = String.format("%d Detect", detect_count);
                            }
                            TextDetectCount.setText(detect_msg);
                        }});

                }
                break;
            case VIEW_MODE_CANNY:
                mRgba = inputFrame.rgba();
                // Finds edges in the gray frame with hysteresis thresholds 80 and 100, then
                // expands the one-channel result to four channels in the frame's RGBA Mat so it
                // can be displayed.
                Imgproc.Canny(inputFrame.gray(), mIntermediateMat, 80, 100);
                Imgproc.cvtColor(mIntermediateMat, mRgba, Imgproc.COLOR_GRAY2BGRA, 4);
                break;
        }

        // Whatever mRgba refers to after the switch is displayed; in motion-sensor mode that is
        // mRgba2.
        return mRgba;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(TAG, "called onCreateOptionsMenu");
        // Items are matched by identity in onOptionsItemSelected, so these fields must keep the
        // objects returned here.
        mItemPreviewRGBA = menu.add("Preview RGBA");
        mItemPreviewGray = menu.add("Motion Sensor");
        mItemPreviewCanny = menu.add("Canny");
        mItemPreviewFeatures = menu.add("Find Features");
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "called onOptionsItemSelected; selected item: " + item);
        if (item == mItemPreviewRGBA) {
            mViewMode = VIEW_MODE_RGBA;
        } else if (item == mItemPreviewGray) {
            mViewMode = VIEW_MODE_GRAY;
        } else if (item == mItemPreviewCanny) {
            mViewMode = VIEW_MODE_CANNY;
        } else if (item == mItemPreviewFeatures) {
            mViewMode = VIEW_MODE_FEATURES;
        }

        // Returns true even for an unknown item, consuming it without changing the mode.
        return true;
    }


    /**
     * Implemented in native_motion_sensor; these can be called only after mLoaderCallback has
     * loaded that library.
     */
    public native int FindFeatures(int width, int height, long rgbaAddr,long rgba2Addr,boolean isMove);
    public native void FindFeaturesS(long grayAddr, long rgbaAddr);
    public native void HotReset();

    public native void SetSensorLevel(int sensorLevel);

    private CameraBridgeViewBase mOpenCvCameraView;

    // プロトタイプ（記録用） start
    private SensorManager sensorManager;
    private Sensor orientation;


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy){
    }
    @Override
    public void onSensorChanged(SensorEvent event){
        // Events are matched against the stored sensor objects, so a sensor field left null never
        // matches and its reading stays at zero.
        if(event.sensor == accelerometer) {
            value_accelerometer[0]=event.values[0];
            value_accelerometer[1]=event.values[1];
            value_accelerometer[2]=event.values[2];
        }

        if(event.sensor == orientation) {
            value_orientation[0]=event.values[0];
            value_orientation[1]=event.values[1];
            value_orientation[2]=event.values[2];
        }
    }


    String getNow() {
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1; the result has the form MM/dd HH:mm:ss.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        String result = String.format("%02d/%02d %02d:%02d:%02d",month, day, hour, minute, second);

        return result;

    }

    String getNowFileName() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        // Every field is zero-padded to a fixed width, so names built from this sort in time
        // order.
        String result = String.format("%04d%02d%02d_%02d%02d%02d",year,month, day, hour, minute, second);

        return result;

    }

    /**
     * Only SUCCESS loads the library and starts the camera; any other status goes to the base
     * class's default handling.
     */
    private BaseLoaderCallback  mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                {
                    Log.i(TAG, "OpenCV loaded successfully");

                    // Load native library after it's been initialized.
                    System.loadLibrary("native_motion_sensor");
                    mOpenCvCameraView.enableView();
                    // Marks the library as loaded; later onResume calls rely on this to call
                    // HotReset.
                    resume_count++;
                } break;
                default:
                {
                    super.onManagerConnected(status);
                } break;
            }
        }
    };



}
