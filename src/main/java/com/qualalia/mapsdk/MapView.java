/*
 * The public map widget: a RelativeLayout filled by a MapRender, with a MapHandler for callbacks.
 * Calls reach native code in three ways: queued on the GL thread through runOnGLThread, posted to
 * the handler, or called directly on the caller's thread. openMap registers the listener and opens
 * the file; pickCB and updateCB forward events to that listener through the handler. Route ids
 * build up in m_Route and are only sent to native code by showRoute. onDestroy pauses, deletes the
 * native map on the GL thread, then shuts down the image pool.
 */
package com.qualalia.mapsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class MapView extends RelativeLayout {
    /**
     * Written on the GL thread in openMap.
     */
    protected  boolean      m_Open = false;
    MapViewListener  m_MapListener;
    protected  MapRender     m_Render;
    String     m_MapName;
    MapHandler mHandler;
    /**
     * Guarded by locking on the list itself, since it is read on the GL thread and written on
     * callers' threads.
     */
    ArrayList<Integer> m_Route;

    public MapView(Context context) {
        this(context,null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_MapListener = null;
        // Created before MapHandler, whose constructor reads m_Render.nativeMap.
        m_Render = new MapRender(context,attrs);
        mHandler = new MapHandler(this);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        addView(m_Render,params);
        m_Route = new ArrayList<Integer>();
    }

    public synchronized void onDestroy(){
        // deleteMap is queued after this pause, and the pool shutdown is posted from inside it.
        m_Render.onPause();
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                MapEngine.deleteMap(m_Render.nativeMap);
                // The image threads end once the messages queued before the delete are handled.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.executorService.shutdown();
                    }
                });
            }
        });
    }

    public void clearRoute(){
        // The Java list clears at once, while the native clear waits its turn on the GL thread.
        synchronized (m_Route) {
            m_Route.clear();
        }
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                MapEngine.clearRoute(m_Render.nativeMap);
            }
        });
    }
    public void addRoute(final int uid,Bitmap bm){
        synchronized (m_Route) {
            // A uid already in the list returns early, so its bitmap is not stored again.
            for (int i=0;i<m_Route.size();i++){
                if(uid == m_Route.get(i)){
                    return;
                }
            }
            m_Route.add(uid);
        }
        // The image tag is the uid in decimal, so 42 becomes "42"; it is sent outside the lock.
        addImage(""+uid,bm);

    }

    public void unableRouteID(final int uid,Bitmap end){
        // Runs on the caller's thread; the flag tells native code whether a replacement image
        // follows under the uid's tag.
        MapEngine.unableRouteID(m_Render.nativeMap,uid,end != null);
        if(end!= null)
            addImage(""+uid,end);
    }

    public void showRoute(){
        runOnGLThread(new Runnable() {
            @Override
            public void run() {

                // Every stored uid is sent again on each call, with the list locked against
                // changes during the loop.
                synchronized (m_Route) {
                    for (int i=0;i<m_Route.size();i++){
                        int uid = m_Route.get(i);
                        MapEngine.addRoute(m_Render.nativeMap,uid);
                    }
                }
                MapEngine.showRoute(m_Render.nativeMap);
                // Called from the GL thread; it only posts MSG_UPDATE_VIEW.
                update();
            }
        });
    }

    public synchronized void openMap(String mapName,MapViewListener listener){
        this.m_MapName = mapName;
        this.m_MapListener = listener;
        // The native listener is set before the open is queued.
        setNativeMapListener(this.m_Render.nativeMap);
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // onResume here runs on the GL thread and restarts continuous drawing only after a
                // successful open.
                m_Open = MapEngine.openMap(m_Render.nativeMap,m_MapName);
                if(m_Open)
                    onResume();
                mHandler.obtainMessage(mHandler.MSG_OPEN_MAP,m_Open).sendToTarget();
            }
        });
    }

    public synchronized void closeMap(){
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                MapEngine.closeMap(m_Render.nativeMap);
                onPause();
            }
        });
    }

    public void runOnGLThread(Runnable run){
        // Queued runnables run in order on the render thread.
        m_Render.queueEvent(run);
    }

    public MapLonlat getLonlatWithUid(String uid){
        MapLonlat lonlat = new MapLonlat();
        MapEngine.getLonlatWithUID(m_Render.nativeMap,uid,lonlat);
        return lonlat;
    }

    public int getUidWithLonlat(MapLonlat lonlat,float radius){
        // Doubles are narrowed to float for the native call.
        return MapEngine.getUidWithLonlat(m_Render.nativeMap,(float)lonlat.longitude,(float)lonlat.latitude,radius);
    }

    public void addImage(String tag,Bitmap bm){
        // A null tag or bitmap is dropped by sendImage.
        mHandler.sendImage(tag, bm);
    }

    int m_PoiLayer = 0;
    public void showPOILayer(int id){
        // Negative ids are ignored; the runnable reads the field when it runs, so it sends the
        // latest id.
        if(id < 0)
            return;
        m_PoiLayer = id;
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                MapEngine.showPoiLayer(m_Render.nativeMap,m_PoiLayer);
            }
        });
    }
    public synchronized void onPause(){
        m_Render.enableBrushFrame(false);
    }
    public synchronized void onResume(){
        m_Render.enableBrushFrame(true);
    }

    // 刷新
    public void update(){
        if(this.mHandler != null) {
            this.mHandler.obtainMessage(mHandler.MSG_UPDATE_VIEW).sendToTarget();
        }
    }

    public String addPerson(String name,MapLonlat lonlat){
        return MapEngine.addPerson(m_Render.nativeMap,name,(float)lonlat.longitude,(float)lonlat.latitude);
    }

    public void removePerson(String name){
        MapEngine.removePerson(m_Render.nativeMap,name);
    }

    public void stopNav(){
        // Posted to the handler, while setNav below runs directly on the caller's thread.
        mHandler.obtainMessage(mHandler.MSG_UPDATE_RENDER_STOPNAV).sendToTarget();
    }
    public void setNavWithStart(MapLonlat lonlat,Bitmap tag){
        // The last flag says whether a start image is supplied; the image is stored under
        // "nav_start".
        MapEngine.setNav(m_Render.nativeMap,(float)lonlat.longitude,(float)lonlat.latitude,true,tag != null);
        if(tag != null) {
            this.addImage("nav_start", tag);
        }
    }
    public void setNavWithEnd(MapLonlat lonlat,Bitmap tag){
        MapEngine.setNav(m_Render.nativeMap,(float)lonlat.longitude,(float)lonlat.latitude,false,tag != null);
        if(tag != null) {
            this.addImage("nav_end", tag);
        }
    }

    native void setNativeMapListener(long nativeMap);

    /**
     * Forwards the uid so that onClickPoi runs on the handler thread; without a listener, nothing
     * is posted.
     */
    void pickCB(String uid){
        if(m_MapListener == null)
            return;
        mHandler.obtainMessage(mHandler.MSG_PICKCB,uid).sendToTarget();
    }
    /**
     * Example: code 2 gives 12, MSG_UPDATE_RENDER_SCALE, which ends in onScale; codes 5 and 6
     * would give the panorama and stopNav messages.
     */
    void updateCB(int code){
        if(m_MapListener == null)
            return;
        // Native codes 0 to 4 become 10 to 14, MSG_UPDATE_RENDER through
        // MSG_UPDATE_RENDER_NORTHFLAG.
        mHandler.obtainMessage(code+mHandler.MSG_UPDATE_RENDER).sendToTarget();
    }

    public void setNorthFlagPosition(float x,float y){
        MapEngine.setNorthFlagPosition(m_Render.nativeMap,x,y);
    }

    public float getNorthAngle(){
        return MapEngine.getNorthAngle(m_Render.nativeMap);
    }

    // 移动视角到目标点
    public void setCenter(float longitude,float latitude){
        MapEngine.setMapCenter(m_Render.nativeMap,longitude,latitude);
    }

    public boolean inMapViewFrame(float longitude,float latitude){
        return MapEngine.inside(m_Render.nativeMap,longitude,latitude);
    }

    public void setPanorama(){
        // Posted, so setPanorama runs on the handler thread.
        mHandler.obtainMessage(mHandler.MSG_UPDATE_RENDER_PANORAMA).sendToTarget();
    }

    public MapLonlat   screenToLonlat(Point point){
        MapLonlat ret = new MapLonlat();
        // Point's int coordinates widen to float.
        MapEngine.screen2Lonlat(m_Render.nativeMap,point.x,point.y,ret);
        return ret;
    }
    public Point    lonlat2screen(MapLonlat lonlat){
        Point ret = new Point();
        MapEngine.lonlat2Screen(m_Render.nativeMap,(float)lonlat.longitude,(float)lonlat.latitude,ret);
        return ret;
    }

    /**
     * Every method is called on MapHandler's thread.
     */
    public interface MapViewListener{
        void onOpenMap(boolean bSuccess);
        void onUpdate();
        void onPan();
        void onScale();
        void onRotate();
        void onNorthFlag();
        void onClickPoi(String rasterName);
    }
}
