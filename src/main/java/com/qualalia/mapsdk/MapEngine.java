/*
 * Declares the JNI bindings into the native map library, which the static block loads when the
 * class is first initialized. Per-map calls take the long handle from newMap; setMapPath,
 * setMapFontSize, setMapScale, gdGPS2Wgs84, showPanorama and updateNames take none. In this
 * document MapRender gets the handle from newMap, and MapView.onDestroy releases it with
 * deleteMap. Queries return results by filling a MapLonlat or Point that the caller creates, not
 * through a return value.
 */
package com.qualalia.mapsdk;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.ArrayList;

class MapEngine {
    static {
        // Runs once, before any native method here can be bound; if the library cannot be loaded,
        // the UnsatisfiedLinkError surfaces at the first use of MapEngine.
        System.loadLibrary("JQBMapSDK");
    }

    // native api
    public native static void setMapPath(String mapPath);
    public native static void setMapFontSize(int fontSize);
    public native static void setMapScale(float scale);

    /**
     * The returned handle is kept in MapRender.nativeMap and passed as the first argument to every
     * per-map call below.
     */
    public native static long newMap();
    public native static void deleteMap(long nativeMap);

    public native static boolean   openMap(long nativeMap,String fileName);
    public native static void      closeMap(long nativeMap);

    public native static void      render(long nativeMap);

    public native static void      setMapFrame(long nativeMap,float w,float h);

    public native static void      showPoiLayer(long nativeMap,int poiOrder);

    /**
     * MapView.addPerson hands this String result straight back to its caller.
     */
    public native static String           addPerson(long nativeMap,String name,float longitude,float latitude);
    public native static void             removePerson(long nativeMap,String name);

    public native static void             setNorthFlagPosition(long nativeMap,float x,float y);

    public native static void             setMapCenter(long nativeMap,float longitude,float latitude);
    public native static boolean          inside(long nativeMap,float longitude,float latitude);
    public native static void             clearRoute(long nativeMap);
    public native static void             addRoute(long nativeMap,int uid);
    public native static void             showRoute(long nativeMap);
    public native static void             unableRouteID(long nativeMap,int uid,boolean unable);
    public native static void             stopNav(long nativeMap);
    public native static void             setNav(long nativeMap,float longitude,float latitude,boolean start,boolean hasImg);

    public native static void             setImage(long nativeMap,String tagName,Bitmap image);

    // 获取地图指北角度
    public native static float            getNorthAngle(long nativeMap);

    public native static void             setPanorama(long nativeMap);

    public native static void      touchBegin(long nativeMap,float x,float y);
    public native static void      singleTap(long nativeMap,float x,float y);
    public native static void      moveTo(long nativeMap,float x,float y);
    public native static void      scale(long nativeMap,float ratio);
    public native static void      rotate(long nativeMap,float angle);
    public native static void      setTouchCenter(long nativeMap,float x,float y);

    /**
     * Out-parameter call: native code writes into retLonlat, so callers pass in a freshly made
     * MapLonlat and then read it.
     */
    public native static void getLonlatWithUID(long nativeMap,String raster_name,MapLonlat retLonlat);
    public native static int getUidWithLonlat(long nativeMap,float longitude,float latitude,float radius);
    public native static void screen2Lonlat(long nativeMap,float x,float y,MapLonlat retlonlat);
    public native static void lonlat2Screen(long nativeMap,float longitude,float latitude,Point retPoint);
    /**
     * Unlike the other calls, the output object comes first here, followed by the input
     * coordinates.
     */
    public native static void gdGPS2Wgs84(MapLonlat retPoint,float gdLon,float gdLat);
    public native static void showPanorama();
    /**
     * uids and name are passed together as two lists for the named map.
     */
    public native static void      updateNames(ArrayList<Integer> uids, ArrayList<String> name, String mapname);
}
