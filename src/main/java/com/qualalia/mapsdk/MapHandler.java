/*
 * Forwards work and callbacks onto the thread whose Looper it is bound to, and reaches the MapView
 * through a weak reference. View callbacks and render events for the MapViewListener arrive as
 * messages. Image requests are posted, built on a five-thread pool, and come back as MSG_SET_IMG,
 * which hands the bitmap to MapEngine.setImage. The constructor reads map.m_Render.nativeMap, so
 * the MapView must create its MapRender first.
 */
package com.qualalia.mapsdk;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The no-argument Handler constructor binds to the Looper of the constructing thread, which here
 * is the thread running the MapView constructor.
 */
class MapHandler extends Handler {
    /**
     * Held weakly, so queued messages do not keep the view alive; once it is collected, every
     * message is dropped.
     */
    WeakReference<MapView> m_Map;

    /**
     * Codes 0 to 2 are view callbacks, 10 to 16 are render events and 100 to 102 are image work.
     */
    final int MSG_OPEN_MAP      = 0;
    final int MSG_UPDATE_VIEW   = 1;
    final int MSG_PICKCB        = 2;

    /**
     * MapView.updateCB adds a native code to this value, so codes 10 to 14 must stay consecutive
     * and keep their order.
     */
    final int MSG_UPDATE_RENDER                 = 10;
    final int MSG_UPDATE_RENDER_PAN             = 11;
    final int MSG_UPDATE_RENDER_SCALE           = 12;
    final int MSG_UPDATE_RENDER_ROTATE          = 13;
    final int MSG_UPDATE_RENDER_NORTHFLAG       = 14;
    final int MSG_UPDATE_RENDER_PANORAMA        = 15;
    final int MSG_UPDATE_RENDER_STOPNAV         = 16;

    final int MSG_SET_IMG                       = 100;
    final int MSG_GEN_IMG                       = 101;
    final int MSG_GEN_TEXT                      = 102;

    MapHandler(MapView map){
        m_Map = new WeakReference<MapView>(map);
        initImageWrap(map.m_Render.nativeMap);
    }

    /**
     * Bitmap loading, scaling and text drawing run here, off the handler thread; results come back
     * through sendImage.
     */
    ExecutorService executorService = Executors.newFixedThreadPool(5);

    /**
     * The guard only covers entry; each case reads m_Map.get() again when it runs.
     */
    public void handleMessage(Message msg) {
        if(m_Map == null || m_Map.get() == null)
            return;
        switch (msg.what)
        {
            case MSG_OPEN_MAP:{
                if(m_Map.get().m_MapListener!= null) {
                    // msg.obj is the Boolean autoboxed from m_Open in MapView.openMap, and is
                    // posted for both success and failure.
                    boolean openRet = (Boolean) msg.obj;
                    m_Map.get().m_MapListener.onOpenMap(openRet);
                }
            }break;
            case MSG_UPDATE_VIEW:{
                // MapView.update() ends up here, so callers can request a redraw from any thread.
                m_Map.get().invalidate();
            }break;
            case MSG_SET_IMG:{
                Bundle data = (Bundle) msg.obj;
                // Keys must match the ones sendImage writes.
                Bitmap img = data.getParcelable("bitmap");
                String name = data.getString("name");
                // setImage runs on this handler's thread, not on the GL thread.
                MapEngine.setImage(m_Map.get().m_Render.nativeMap, name, img);
            }break;

            case MSG_UPDATE_RENDER:
            case MSG_UPDATE_RENDER_PAN:
            case MSG_UPDATE_RENDER_SCALE:
            case MSG_UPDATE_RENDER_ROTATE:
            case MSG_UPDATE_RENDER_NORTHFLAG:
                // These five codes share a path, and renderUpdate picks the listener method from
                // msg.what.
                renderUpdate(msg);
                break;
            case MSG_UPDATE_RENDER_PANORAMA:{
                // MapView.setPanorama posts this message, so the native call runs on this
                // handler's thread.
                MapEngine.setPanorama(m_Map.get().m_Render.nativeMap);
            }break;
            case MSG_UPDATE_RENDER_STOPNAV:
            {
                MapEngine.stopNav(m_Map.get().m_Render.nativeMap);
            }break;
            case MSG_PICKCB: {
                // obj is the uid that pickCB posted; a null uid produces no callback.
                if(msg.obj != null && m_Map.get().m_MapListener != null){
                    String uid = (String)msg.obj;
                    m_Map.get().m_MapListener.onClickPoi(uid);
                }
            }break;
            case MSG_GEN_IMG:{
                    // Keys "name" and "scale" match those written by genImage.
                    Bundle data = (Bundle) msg.obj;
                    final String res = data.getString("name");
                    final float scale = data.getFloat("scale");
                    executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bitmap bm = BitmapWrap.getBitmap(res);
                                Bitmap scaledBm = BitmapWrap.zoomBitmap(bm, scale);
                                sendImage(res,scaledBm);
                            } catch (Exception e){
                                // Inside submit a thrown exception would be lost in the discarded
                                // Future, so the failure is logged; no MSG_SET_IMG is posted.
                                Log.e("MapHandler","image "+res+" not loaded",e);
                            }
                        }
                    });
                }break;
            case MSG_GEN_TEXT:{
                // Keys "text" and "fontSize" match those written by genText.
                Bundle data = (Bundle) msg.obj;
                final String text = data.getString("text");
                final int fontSize = data.getInt("fontSize");
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bitmap bm = BitmapWrap.textAsBitmap(text,fontSize);
                            // The text itself becomes the image name, so setImage later receives
                            // the text as its tag.
                            sendImage(text,bm);
                        } catch (Exception e){
                            throw new RuntimeException(e);
                        }
                    }
                });
            }break;
            default:
                break;
        }
    }

    /**
     * Callable from any thread, because it only posts a message; a null name or bitmap posts
     * nothing.
     */
    void sendImage(final String res,final Bitmap bitmap){
        if(res == null || bitmap == null){ return; }
        Bundle bd = new Bundle();
        bd.putParcelable("bitmap",bitmap);
        bd.putString("name",res);
        obtainMessage(MSG_SET_IMG,bd).sendToTarget();
    }

    /**
     * Only posts the request, so the pool submission in MSG_GEN_IMG happens on the handler thread.
     */
    void genImage(String res,float scale){
        Bundle data = new Bundle();
        data.putString("name",res);
        data.putFloat("scale",scale);
        obtainMessage(MSG_GEN_IMG,data).sendToTarget();
    }
    void genText(String text,int fontSize){
        Bundle data = new Bundle();
        data.putString("text",text);
        data.putInt("fontSize",fontSize);
        obtainMessage(MSG_GEN_TEXT,data).sendToTarget();
    }

    /**
     * Returns without a listener, and has no default case, so codes outside 10 to 14 do nothing
     * here.
     */
    void renderUpdate(Message msg){
        if(m_Map == null || m_Map.get() == null || m_Map.get().m_MapListener == null)
            return;
        switch (msg.what){
            case MSG_UPDATE_RENDER:{
                m_Map.get().m_MapListener.onUpdate();
            }break;
            case MSG_UPDATE_RENDER_PAN:{
                m_Map.get().m_MapListener.onPan();
            }break;
            case MSG_UPDATE_RENDER_SCALE:{
                m_Map.get().m_MapListener.onScale();
            }break;
            case MSG_UPDATE_RENDER_ROTATE:{
                m_Map.get().m_MapListener.onRotate();
            }break;
            case MSG_UPDATE_RENDER_NORTHFLAG:{
                m_Map.get().m_MapListener.onNorthFlag();
            }break;
        }
    }

    native void initImageWrap(long nativeMap);
}
