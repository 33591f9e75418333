/*
 * Public static entry points for global map settings and name updates, each forwarding unchanged
 * to the matching call in the package-private MapEngine.
 */
package com.qualalia.mapsdk;

import java.util.ArrayList;

public class MapWrap {
    public static void setMapPath(String mapPath){  MapEngine.setMapPath(mapPath); }
    public static void setFontPixSize(int fontSize){    MapEngine.setMapFontSize(fontSize); }
    public static void setPixScale(float scale){    MapEngine.setMapScale(scale); }

    public static void updateViewPoiNameWithMapName(ArrayList<Integer> uids, ArrayList<String> names, String mapName){
        MapEngine.updateNames(uids, names, mapName);
    }
}
