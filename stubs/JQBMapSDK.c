/*
 * Stand-in for the map engine's native library, libJQBMapSDK, which can't be had here. It draws
 * nothing: it keeps what each call gives, reads POIs from plain text map files, keeps the view's
 * transform, calls back into MapHandler and MapView as the engine does, and writes what the map
 * would now show to the Android log (tag JQBMapSDK). A map file holds one POI a line:
 * uid,name,longitude,latitude[,icon]
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PICK_PX 20.0
#define START_PX_PER_DEGREE 100000.0

typedef struct { int uid; char name[128]; double lon, lat; } Poi;
typedef struct { char name[128]; double lon, lat; } Person;
typedef struct { char tag[512]; jobject bitmap; } Image;
typedef struct { char map[256]; int uid; char name[128]; } Rename;

typedef struct Map {
    struct Map *next;
    jobject handler, view;
    char name[256];
    int open, npoi, nroute, noff, npersons, nimages, poiLayer, panorama, hasNorth, hasNav[2];
    Poi *pois;
    int *route, *off;
    Person *persons;
    Image *images;
    double w, h, clon, clat, ppd, rot, rot0, lastX, lastY, pivX, pivY, northX, northY, nav[2][2];
} Map;

static Map *maps;
static char mapPath[1024] = ".";
static int fontSize = 12;
static float pixScale = 1;
static Rename *renames;
static int nrenames;

#define MAP(handle) ((Map *) (intptr_t) (handle))
#define GROW(array, count) array = realloc(array, sizeof(*(array)) * ((count) + 1))

static void logLine(JNIEnv *env, const char *format, ...) {
    char line[4096];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "JQBMapSDK"), text = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
}

/* Calls a void method of obj that takes a string, then an int or a float as sig says. */
static void callBack(JNIEnv *env, jobject obj, const char *method, const char *sig, const char *text, double number) {
    if (obj == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = (*env)->GetMethodID(env, cls, method, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (text == NULL) { (*env)->CallVoidMethod(env, obj, id, (jint) number); return; }
    jstring string = (*env)->NewStringUTF(env, text);
    if (strstr(sig, "F)")) (*env)->CallVoidMethod(env, obj, id, string, (jfloat) number);
    else if (strstr(sig, "I)")) (*env)->CallVoidMethod(env, obj, id, string, (jint) number);
    else (*env)->CallVoidMethod(env, obj, id, string);
    (*env)->DeleteLocalRef(env, string);
}

static void updateCB(JNIEnv *env, Map *m, int code) { callBack(env, m->view, "updateCB", "(I)V", NULL, code); }

static void genText(JNIEnv *env, Map *m, const char *text) {
    callBack(env, m->handler, "genText", "(Ljava/lang/String;I)V", text, fontSize);
}

static void toScreen(Map *m, double lon, double lat, double *x, double *y) {
    double dx = (lon - m->clon) * m->ppd, dy = (m->clat - lat) * m->ppd, c = cos(m->rot), s = sin(m->rot);
    *x = m->w / 2 + dx * c - dy * s;
    *y = m->h / 2 + dx * s + dy * c;
}

static void toLonlat(Map *m, double x, double y, double *lon, double *lat) {
    double ux = x - m->w / 2, uy = y - m->h / 2, c = cos(m->rot), s = sin(m->rot);
    *lon = m->clon + (ux * c + uy * s) / m->ppd;
    *lat = m->clat - (uy * c - ux * s) / m->ppd;
}

/* Moves the centre so that lon,lat lands on the screen point x,y. */
static void pin(Map *m, double lon, double lat, double x, double y) {
    double sx, sy;
    toScreen(m, lon, lat, &sx, &sy);
    toLonlat(m, m->w / 2 + sx - x, m->h / 2 + sy - y, &m->clon, &m->clat);
}

/* The POI nearest to the screen point x,y within PICK_PX, or NULL. */
static Poi *pick(Map *m, double x, double y) {
    Poi *best = NULL;
    double bestDistance = PICK_PX, px, py;
    for (int i = 0; i < m->npoi; i++) {
        toScreen(m, m->pois[i].lon, m->pois[i].lat, &px, &py);
        double distance = hypot(px - x, py - y);
        if (distance <= bestDistance) { best = &m->pois[i]; bestDistance = distance; }
    }
    return best;
}

static int findInt(int *array, int count, int value) {
    for (int i = 0; i < count; i++) if (array[i] == value) return i;
    return -1;
}

static void setLonlat(JNIEnv *env, jobject lonlat, double lon, double lat) {
    jclass cls = (*env)->GetObjectClass(env, lonlat);
    (*env)->SetDoubleField(env, lonlat, (*env)->GetFieldID(env, cls, "longitude", "D"), lon);
    (*env)->SetDoubleField(env, lonlat, (*env)->GetFieldID(env, cls, "latitude", "D"), lat);
}

static void copyString(JNIEnv *env, jstring string, char *out, size_t size) {
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
}

#define API(ret, cls, name) JNIEXPORT ret JNICALL Java_com_qualalia_mapsdk_##cls##_##name
#define ENGINE(ret, name) API(ret, MapEngine, name)

ENGINE(void, setMapPath)(JNIEnv *env, jclass c, jstring path) {
    copyString(env, path, mapPath, sizeof mapPath);
    logLine(env, "map folder %s", mapPath);
}

ENGINE(void, setMapFontSize)(JNIEnv *env, jclass c, jint size) {
    fontSize = size;
    logLine(env, "label font size %d px", size);
}

ENGINE(void, setMapScale)(JNIEnv *env, jclass c, jfloat scale) {
    pixScale = scale;
    logLine(env, "icon pixel scale %g", scale);
}

ENGINE(jlong, newMap)(JNIEnv *env, jclass c) {
    Map *m = calloc(1, sizeof(Map));
    m->ppd = START_PX_PER_DEGREE;
    m->next = maps;
    maps = m;
    return (jlong) (intptr_t) m;
}

static void dropContents(Map *m) {
    free(m->pois); free(m->route); free(m->off); free(m->persons);
    m->pois = NULL; m->route = m->off = NULL; m->persons = NULL;
    m->npoi = m->nroute = m->noff = m->npersons = m->hasNav[0] = m->hasNav[1] = m->open = 0;
}

ENGINE(void, deleteMap)(JNIEnv *env, jclass c, jlong handle) {
    Map *m = MAP(handle);
    for (Map **p = &maps; *p; p = &(*p)->next) if (*p == m) { *p = m->next; break; }
    dropContents(m);
    for (int i = 0; i < m->nimages; i++) (*env)->DeleteGlobalRef(env, m->images[i].bitmap);
    if (m->handler) (*env)->DeleteGlobalRef(env, m->handler);
    if (m->view) (*env)->DeleteGlobalRef(env, m->view);
    free(m->images);
    free(m);
    logLine(env, "map deleted");
}

API(void, MapHandler, initImageWrap)(JNIEnv *env, jobject handler, jlong handle) {
    Map *m = MAP(handle);
    if (m->handler) (*env)->DeleteGlobalRef(env, m->handler);
    m->handler = (*env)->NewGlobalRef(env, handler);
}

API(void, MapView, setNativeMapListener)(JNIEnv *env, jobject view, jlong handle) {
    Map *m = MAP(handle);
    if (m->view) (*env)->DeleteGlobalRef(env, m->view);
    m->view = (*env)->NewGlobalRef(env, view);
}

/* Applies the names kept from index from on; an open map asks for the new labels. */
static void applyRenames(JNIEnv *env, Map *m, int from) {
    for (int r = from; r < nrenames; r++) {
        if (strcmp(renames[r].map, m->name) != 0) continue;
        for (int i = 0; i < m->npoi; i++) {
            if (m->pois[i].uid != renames[r].uid) continue;
            snprintf(m->pois[i].name, sizeof m->pois[i].name, "%s", renames[r].name);
            if (m->open) genText(env, m, m->pois[i].name);
        }
    }
}

ENGINE(jboolean, openMap)(JNIEnv *env, jclass c, jlong handle, jstring fileName) {
    Map *m = MAP(handle);
    char path[2048], line[1024], icon[512], iconPath[2048];
    dropContents(m);
    copyString(env, fileName, m->name, sizeof m->name);
    snprintf(path, sizeof path, "%s/%s", mapPath, m->name);
    FILE *file = fopen(path, "r");
    if (file == NULL) { logLine(env, "no map file %s", path); return JNI_FALSE; }
    double lonSum = 0, latSum = 0;
    while (fgets(line, sizeof line, file)) {
        Poi poi;
        icon[0] = 0;
        if (sscanf(line, "%d,%127[^,],%lf,%lf,%511[^\r\n]", &poi.uid, poi.name, &poi.lon, &poi.lat, icon) < 4) continue;
        GROW(m->pois, m->npoi);
        m->pois[m->npoi++] = poi;
        lonSum += poi.lon;
        latSum += poi.lat;
        if (icon[0]) {
            snprintf(iconPath, sizeof iconPath, "%s/%s", mapPath, icon);
            callBack(env, m->handler, "genImage", "(Ljava/lang/String;F)V", iconPath, pixScale);
        }
    }
    fclose(file);
    if (m->npoi == 0) { logLine(env, "no POI in map file %s", path); return JNI_FALSE; }
    applyRenames(env, m, 0);
    m->open = 1;
    m->clon = lonSum / m->npoi;
    m->clat = latSum / m->npoi;
    m->rot = 0;
    m->ppd = START_PX_PER_DEGREE;
    for (int i = 0; i < m->npoi; i++) genText(env, m, m->pois[i].name);
    logLine(env, "map %s open: %d POIs, centre %.6f,%.6f", m->name, m->npoi, m->clon, m->clat);
    return JNI_TRUE;
}

ENGINE(void, closeMap)(JNIEnv *env, jclass c, jlong handle) {
    dropContents(MAP(handle));
    logLine(env, "map %s closed", MAP(handle)->name);
}

ENGINE(void, render)(JNIEnv *env, jclass c, jlong handle) {
}

ENGINE(void, setMapFrame)(JNIEnv *env, jclass c, jlong handle, jfloat w, jfloat h) {
    MAP(handle)->w = w;
    MAP(handle)->h = h;
    logLine(env, "frame %gx%g", w, h);
}

ENGINE(void, showPoiLayer)(JNIEnv *env, jclass c, jlong handle, jint order) {
    MAP(handle)->poiLayer = order;
    logLine(env, "POI layer %d shown", order);
}

ENGINE(jstring, addPerson)(JNIEnv *env, jclass c, jlong handle, jstring name, jfloat lon, jfloat lat) {
    Map *m = MAP(handle);
    Person person = {.lon = lon, .lat = lat};
    char uid[16] = "";
    double x, y;
    copyString(env, name, person.name, sizeof person.name);
    GROW(m->persons, m->npersons);
    m->persons[m->npersons++] = person;
    toScreen(m, lon, lat, &x, &y);
    Poi *near = pick(m, x, y);
    if (near) snprintf(uid, sizeof uid, "%d", near->uid);
    logLine(env, "person %s at %.5f,%.5f by POI %s; %d persons", person.name, person.lon, person.lat, uid, m->npersons);
    return (*env)->NewStringUTF(env, uid);
}

ENGINE(void, removePerson)(JNIEnv *env, jclass c, jlong handle, jstring name) {
    Map *m = MAP(handle);
    char wanted[128];
    copyString(env, name, wanted, sizeof wanted);
    for (int i = 0; i < m->npersons; i++) {
        if (strcmp(m->persons[i].name, wanted) == 0) { m->persons[i--] = m->persons[--m->npersons]; }
    }
    logLine(env, "person %s removed; %d persons", wanted, m->npersons);
}

ENGINE(void, setNorthFlagPosition)(JNIEnv *env, jclass c, jlong handle, jfloat x, jfloat y) {
    Map *m = MAP(handle);
    m->northX = x;
    m->northY = y;
    m->hasNorth = 1;
    logLine(env, "north flag at %g,%g", x, y);
}

ENGINE(void, setMapCenter)(JNIEnv *env, jclass c, jlong handle, jfloat lon, jfloat lat) {
    Map *m = MAP(handle);
    m->clon = lon;
    m->clat = lat;
    logLine(env, "centre %.6f,%.6f", m->clon, m->clat);
    updateCB(env, m, 0);
}

ENGINE(jboolean, inside)(JNIEnv *env, jclass c, jlong handle, jfloat lon, jfloat lat) {
    Map *m = MAP(handle);
    double x, y;
    toScreen(m, lon, lat, &x, &y);
    return x >= 0 && y >= 0 && x < m->w && y < m->h;
}

ENGINE(void, clearRoute)(JNIEnv *env, jclass c, jlong handle) {
    Map *m = MAP(handle);
    m->nroute = m->noff = 0;
    logLine(env, "route cleared");
}

ENGINE(void, addRoute)(JNIEnv *env, jclass c, jlong handle, jint uid) {
    Map *m = MAP(handle);
    if (findInt(m->route, m->nroute, uid) >= 0) return;
    GROW(m->route, m->nroute);
    m->route[m->nroute++] = uid;
}

ENGINE(void, showRoute)(JNIEnv *env, jclass c, jlong handle) {
    Map *m = MAP(handle);
    char text[4000] = "";
    for (int i = 0, n = 0; i < m->nroute && n < (int) sizeof text - 32; i++) {
        n += sprintf(text + n, " %d%s", m->route[i], findInt(m->off, m->noff, m->route[i]) >= 0 ? "(unable)" : "");
    }
    logLine(env, "route shown:%s", text);
}

ENGINE(void, unableRouteID)(JNIEnv *env, jclass c, jlong handle, jint uid, jboolean unable) {
    Map *m = MAP(handle);
    int at = findInt(m->off, m->noff, uid);
    if (unable && at < 0) { GROW(m->off, m->noff); m->off[m->noff++] = uid; }
    if (!unable && at >= 0) m->off[at] = m->off[--m->noff];
    logLine(env, "route uid %d unable %d", uid, unable ? 1 : 0);
}

ENGINE(void, stopNav)(JNIEnv *env, jclass c, jlong handle) {
    MAP(handle)->hasNav[0] = MAP(handle)->hasNav[1] = 0;
    logLine(env, "navigation stopped");
}

ENGINE(void, setNav)(JNIEnv *env, jclass c, jlong handle, jfloat lon, jfloat lat, jboolean start, jboolean hasImg) {
    Map *m = MAP(handle);
    int end = start ? 0 : 1;
    m->hasNav[end] = 1;
    m->nav[end][0] = lon;
    m->nav[end][1] = lat;
    logLine(env, "navigation %s at %.5f,%.5f, image %d", start ? "start" : "end", m->nav[end][0], m->nav[end][1], hasImg ? 1 : 0);
}

ENGINE(void, setImage)(JNIEnv *env, jclass c, jlong handle, jstring tagName, jobject image) {
    Map *m = MAP(handle);
    char tag[512];
    int i = 0;
    copyString(env, tagName, tag, sizeof tag);
    while (i < m->nimages && strcmp(m->images[i].tag, tag) != 0) i++;
    if (i == m->nimages) { GROW(m->images, m->nimages); m->nimages++; }
    else (*env)->DeleteGlobalRef(env, m->images[i].bitmap);
    snprintf(m->images[i].tag, sizeof m->images[i].tag, "%s", tag);
    m->images[i].bitmap = (*env)->NewGlobalRef(env, image);
    jclass cls = (*env)->GetObjectClass(env, image);
    int w = (*env)->CallIntMethod(env, image, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, image, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    logLine(env, "image %s %dx%d", tag, w, h);
}

ENGINE(jfloat, getNorthAngle)(JNIEnv *env, jclass c, jlong handle) {
    return (jfloat) (MAP(handle)->rot * 180 / M_PI);
}

ENGINE(void, setPanorama)(JNIEnv *env, jclass c, jlong handle) {
    MAP(handle)->panorama = 1;
    logLine(env, "panorama on");
}

ENGINE(void, touchBegin)(JNIEnv *env, jclass c, jlong handle, jfloat x, jfloat y) {
    MAP(handle)->lastX = x;
    MAP(handle)->lastY = y;
}

ENGINE(void, singleTap)(JNIEnv *env, jclass c, jlong handle, jfloat x, jfloat y) {
    Map *m = MAP(handle);
    if (m->hasNorth && hypot(x - m->northX, y - m->northY) <= PICK_PX) { updateCB(env, m, 4); return; }
    Poi *poi = pick(m, x, y);
    if (poi == NULL) return;
    char uid[16];
    snprintf(uid, sizeof uid, "%d", poi->uid);
    callBack(env, m->view, "pickCB", "(Ljava/lang/String;)V", uid, 0);
}

ENGINE(void, moveTo)(JNIEnv *env, jclass c, jlong handle, jfloat x, jfloat y) {
    Map *m = MAP(handle);
    double lon, lat;
    toLonlat(m, m->lastX, m->lastY, &lon, &lat);
    pin(m, lon, lat, x, y);
    m->lastX = x;
    m->lastY = y;
    logLine(env, "centre %.6f,%.6f", m->clon, m->clat);
    updateCB(env, m, 1);
}

ENGINE(void, scale)(JNIEnv *env, jclass c, jlong handle, jfloat ratio) {
    Map *m = MAP(handle);
    double lon, lat;
    toLonlat(m, m->pivX, m->pivY, &lon, &lat);
    m->ppd *= ratio;
    pin(m, lon, lat, m->pivX, m->pivY);
    logLine(env, "zoom %.1f px a degree", m->ppd);
    updateCB(env, m, 2);
}

ENGINE(void, rotate)(JNIEnv *env, jclass c, jlong handle, jfloat angle) {
    Map *m = MAP(handle);
    double lon, lat;
    toLonlat(m, m->pivX, m->pivY, &lon, &lat);
    m->rot = m->rot0 + angle;
    pin(m, lon, lat, m->pivX, m->pivY);
    logLine(env, "rotation %.2f degrees", m->rot * 180 / M_PI);
    updateCB(env, m, 3);
}

ENGINE(void, setTouchCenter)(JNIEnv *env, jclass c, jlong handle, jfloat x, jfloat y) {
    Map *m = MAP(handle);
    m->pivX = x;
    m->pivY = y;
    m->rot0 = m->rot;
}

ENGINE(void, getLonlatWithUID)(JNIEnv *env, jclass c, jlong handle, jstring rasterName, jobject ret) {
    Map *m = MAP(handle);
    char name[32];
    copyString(env, rasterName, name, sizeof name);
    int uid = atoi(name);
    for (int i = 0; i < m->npoi; i++) if (m->pois[i].uid == uid) setLonlat(env, ret, m->pois[i].lon, m->pois[i].lat);
}

ENGINE(jint, getUidWithLonlat)(JNIEnv *env, jclass c, jlong handle, jfloat lon, jfloat lat, jfloat radius) {
    Map *m = MAP(handle);
    int uid = -1;
    double best = radius;
    for (int i = 0; i < m->npoi; i++) {
        double metres = 111195 * hypot((m->pois[i].lon - lon) * cos(lat * M_PI / 180), m->pois[i].lat - lat);
        if (metres <= best) { best = metres; uid = m->pois[i].uid; }
    }
    return uid;
}

ENGINE(void, screen2Lonlat)(JNIEnv *env, jclass c, jlong handle, jfloat x, jfloat y, jobject ret) {
    double lon, lat;
    toLonlat(MAP(handle), x, y, &lon, &lat);
    setLonlat(env, ret, lon, lat);
}

ENGINE(void, lonlat2Screen)(JNIEnv *env, jclass c, jlong handle, jfloat lon, jfloat lat, jobject ret) {
    double x, y;
    toScreen(MAP(handle), lon, lat, &x, &y);
    jclass cls = (*env)->GetObjectClass(env, ret);
    (*env)->SetIntField(env, ret, (*env)->GetFieldID(env, cls, "x", "I"), (jint) lround(x));
    (*env)->SetIntField(env, ret, (*env)->GetFieldID(env, cls, "y", "I"), (jint) lround(y));
}

/* The published GCJ-02 offset at x = longitude - 105, y = latitude - 35, in metres of the ellipsoid. */
static double offsetLat(double x, double y) {
    double r = -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(fabs(x));
    r += (20 * sin(6 * x * M_PI) + 20 * sin(2 * x * M_PI)) * 2 / 3;
    r += (20 * sin(y * M_PI) + 40 * sin(y / 3 * M_PI)) * 2 / 3;
    return r + (160 * sin(y / 12 * M_PI) + 320 * sin(y * M_PI / 30)) * 2 / 3;
}

static double offsetLon(double x, double y) {
    double r = 300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(fabs(x));
    r += (20 * sin(6 * x * M_PI) + 20 * sin(2 * x * M_PI)) * 2 / 3;
    r += (20 * sin(x * M_PI) + 40 * sin(x / 3 * M_PI)) * 2 / 3;
    return r + (150 * sin(x / 12 * M_PI) + 300 * sin(x / 30 * M_PI)) * 2 / 3;
}

ENGINE(void, gdGPS2Wgs84)(JNIEnv *env, jclass c, jobject ret, jfloat gdLon, jfloat gdLat) {
    double lon = gdLon, lat = gdLat;
    if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) { setLonlat(env, ret, lon, lat); return; }
    const double a = 6378245.0, ee = 0.00669342162296594323;
    double radLat = lat / 180 * M_PI, magic = 1 - ee * sin(radLat) * sin(radLat), sqrtMagic = sqrt(magic);
    double dLat = offsetLat(lon - 105, lat - 35) * 180 / ((a * (1 - ee)) / (magic * sqrtMagic) * M_PI);
    double dLon = offsetLon(lon - 105, lat - 35) * 180 / (a / sqrtMagic * cos(radLat) * M_PI);
    setLonlat(env, ret, lon - dLon, lat - dLat);
}

ENGINE(void, updateNames)(JNIEnv *env, jclass c, jobject uids, jobject names, jstring mapName) {
    jclass listClass = (*env)->GetObjectClass(env, uids);
    jmethodID size = (*env)->GetMethodID(env, listClass, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, listClass, "get", "(I)Ljava/lang/Object;");
    jclass integerClass = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID intValue = (*env)->GetMethodID(env, integerClass, "intValue", "()I");
    char map[256];
    int from = nrenames, count;
    copyString(env, mapName, map, sizeof map);
    count = (*env)->CallIntMethod(env, uids, size);
    for (int i = 0; i < count; i++) {
        jobject uid = (*env)->CallObjectMethod(env, uids, get, i);
        jobject name = (*env)->CallObjectMethod(env, names, get, i);
        Rename rename = {.uid = (*env)->CallIntMethod(env, uid, intValue)};
        snprintf(rename.map, sizeof rename.map, "%s", map);
        copyString(env, name, rename.name, sizeof rename.name);
        GROW(renames, nrenames);
        renames[nrenames++] = rename;
        (*env)->DeleteLocalRef(env, uid);
        (*env)->DeleteLocalRef(env, name);
    }
    for (Map *m = maps; m; m = m->next) if (m->open && strcmp(m->name, map) == 0) applyRenames(env, m, from);
    logLine(env, "%d POI names kept for map %s", count, map);
}
