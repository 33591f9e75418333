/*
 * Holds a longitude and latitude as doubles that native calls fill in place; gdConvert2WGS returns
 * a new, converted pair.
 */
package com.qualalia.mapsdk;

public class MapLonlat {
    public double latitude = 0.0;
    public double longitude = 0.0;
    public void set(double lon,double lat){
        longitude = lon;
        latitude = lat;
    }
    public static MapLonlat gdConvert2WGS(float gdLon,float gdLat){
        MapLonlat ret = new MapLonlat();
        MapEngine.gdGPS2Wgs84(ret,gdLon,gdLat);
        return ret;
    }
}
