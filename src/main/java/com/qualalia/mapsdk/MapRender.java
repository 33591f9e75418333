/*
 * A GLSurfaceView that acts as its own renderer and owns the native map handle, which it creates
 * in the constructor. The GL thread calls onSurfaceChanged and onDrawFrame, which pass the size
 * and each frame to native code. Touch events on the UI thread become touchBegin, moveTo,
 * singleTap, scale and rotate calls. enableBrushFrame sets m_Paused, which onSurfaceChanged reads
 * on the GL thread to hold back a size change until drawing resumes.
 */
package com.qualalia.mapsdk;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.qualalia.mapsdk.gl.glConfig;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MapRender extends GLSurfaceView implements GLSurfaceView.Renderer {
    /**
     * Read directly by MapView and MapHandler for every native call.
     */
    long       nativeMap;
    boolean    m_Paused;
    /**
     * A width of 0 means no size is waiting to be sent.
     */
    int        m_PausedWidth,m_PausedHeight;

    public MapRender(Context context) {
        this(context,null);
    }

    public MapRender(Context context, AttributeSet attrs) {
        super(context, attrs);
        // GLSurfaceView throws IllegalStateException if this or the config chooser is set after
        // setRenderer, so the order here matters.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(new glConfig());
        getHolder().setFormat(PixelFormat.RGBA_8888);
        setRenderer(this);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        // The handle is created on the thread running the constructor, before any GL callback.
        nativeMap = MapEngine.newMap();
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // A size change while paused is kept and passed to native code when drawing resumes.
        if(m_Paused){
            m_PausedWidth = width;
            m_PausedHeight = height;
            return;
        }
        // Runs on the GL thread.
        MapEngine.setMapFrame(nativeMap,width,height);
    }

    public void onDrawFrame(GL10 gl) {
        // In continuous mode this draws every frame; in RENDERMODE_WHEN_DIRTY it draws only on
        // request.
        MapEngine.render(nativeMap);
    }

    /**
     * mGestureStat becomes STAT_SCALE or STAT_ROTATE on two-finger moves and goes back to
     * STAT_NONE when the last finger lifts; while it is not STAT_NONE, one-finger moves do not
     * pan.
     */
    private final  static int STAT_NONE = 0;
    private final  static int STAT_LIE =  1;
    private final  static int STAT_SCALE = 2;
    private final  static int STAT_ROTATE = 3;
    private long downTime = 0;

    private int mGestureStat = STAT_NONE;
    /**
     * Baseline positions, plus the pinch distance and angle set when a second finger is down.
     */
    private float mDownX1,mDownY1;
    private float mDownX2,mDownY2;
    private float mMoveX1,mMoveY1;
    private float mMoveX2,mMoveY2;
    private float mDistance;
    private float mAngle;

    public boolean dispatchTouchEvent(MotionEvent event){
        // Returning false leaves the event unconsumed while paused.
        if(m_Paused)
            return false;
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // Maps ACTION_POINTER_DOWN (5) to 0 and ACTION_POINTER_UP (6) to 1, so a second finger
        // landing runs the ACTION_DOWN branch and one lifting runs ACTION_UP.
        action = action%5;
        switch (action){
            case MotionEvent.ACTION_DOWN:{
                downTime = System.currentTimeMillis();

                mDownX1 = event.getX(0);
                mDownY1 = event.getY(0);

                // Also runs when a second finger lands, restarting native touch from pointer 0.
                MapEngine.touchBegin(nativeMap,mDownX1,mDownY1);

                // True when a second finger lands, which sets the pinch baseline.
                if(event.getPointerCount() >= 2){
                    mDownX2 = event.getX(1);
                    mDownY2 = event.getY(1);

                    // Midpoint example: fingers at (100,200) and (300,400) give (200,300).
                    MapEngine.setTouchCenter(nativeMap,(mDownX1+mDownX2)/2.0f,(mDownY1+mDownY2)/2.0f);

                    mMoveY2 = mDownY2;

                    float disX = mDownX1-mDownX2;
                    float disY = mDownY1-mDownY2;

                    // Example: a 3 by 4 offset gives a distance of 5.
                    mDistance = (float)Math.sqrt(Math.pow(disX,2)+Math.pow(disY,2));

                    // Radians in the range -π to π, measured from finger 2 to finger 1.
                    mAngle = (float)Math.atan2(disY,disX);
                }
            }break;

            case MotionEvent.ACTION_UP:{
                float upX = event.getX();
                float upY = event.getY();

                // A tap needs under 150 ms and under 8 px on each axis; a down at (100,100) and an
                // up at (105,96) after 120 ms taps at the down point.
                if(System.currentTimeMillis() - downTime < 150 &&
                    Math.abs(upX - mDownX1) < 8 && Math.abs(upY - mDownY1) < 8){
                    MapEngine.singleTap(nativeMap,mDownX1,mDownY1);
                }

                // Only the last finger lifting has one pointer, so lifting one of two fingers
                // keeps the gesture state.
                if(event.getPointerCount() == 1){
                    mGestureStat = STAT_NONE;
                }
            }break;
            case MotionEvent.ACTION_MOVE:{
                float moveX1 = event.getX(0);
                float moveY1 = event.getY(0);

                if(event.getPointerCount() >= 2){
                    float moveX2 = event.getX(1);
                    float moveY2 = event.getY(1);
                    // Every two-finger move both scales and rotates.
                    scale(moveX1,moveY1,moveX2,moveY2);
                    lie(moveX1,moveY1,moveX2,moveY2);
                    rotate(moveX1,moveY1,moveX2,moveY2);
                }else{
                    // Panning happens only if this touch sequence has had no two-finger gesture.
                    if(mGestureStat == STAT_NONE){
                        MapEngine.moveTo(nativeMap,moveX1,moveY1);
                    }
                    mMoveX1 = moveX1;
                    mMoveY1 = moveY1;
                }
            }break;
            default:{

            }break;
        }
        return true;
    }

    private void lie(float moveX1,float moveY1,float moveX2,float moveY2){

    }

    /**
     * The ratio is taken against the previous move, then mDistance is updated; going from 200 to
     * 220 passes 1.1.
     */
    private void scale(float moveX1,float moveY1,float moveX2,float moveY2){
        float distance = (float)Math.sqrt(Math.pow(moveX1-moveX2,2)+Math.pow(moveY1-moveY2,2));
        MapEngine.scale(nativeMap,distance/mDistance);
        mDistance = distance;
        mGestureStat = STAT_SCALE;
    }

    private void rotate(float moveX1,float moveY1,float moveX2,float moveY2){
        // mAngle is not updated here, so each call passes the total change since the second
        // finger landed.
        float angle = (float)Math.atan2(moveY1-moveY2,moveX1-moveX2);
        // Example: a 0.5 rad baseline and a 0.7 rad current angle pass 0.2.
        MapEngine.rotate(nativeMap,angle - mAngle);
        mGestureStat = STAT_ROTATE;
    }

    /**
     * false switches to on-demand drawing and makes touch and resize handling return early; true
     * passes on a size that came while paused.
     */
    public void enableBrushFrame(boolean brush){
        if(brush){
            setRenderMode(RENDERMODE_CONTINUOUSLY);
            if(m_PausedWidth > 0){
                // The value is cleared before queueing, so the held size is sent once.
                final int width = m_PausedWidth, height = m_PausedHeight;
                m_PausedWidth = 0;
                // queueEvent makes setMapFrame run on the GL thread, like onSurfaceChanged.
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        MapEngine.setMapFrame(nativeMap,width,height);
                    }
                });
            }
        }else {
            setRenderMode(RENDERMODE_WHEN_DIRTY);
        }
        m_Paused = !brush;
    }

}
