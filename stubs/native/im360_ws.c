/*
 * Stand-in for the im360 engine's native library, continued: the web-service entities (values kept
 * by name on the native side), the im360 web service, which can't be reached here and answers
 * every query with nothing, and the catalog of installed media, whose installs are told to its
 * listeners when the event queue is dispatched.
 */
#include "im360.h"

#include <stdio.h>
#include <string.h>

#define ENT(cls, name) Java_com_im360_ws_entities_##cls##_##name
#define GET_STR(cls, field, key) \
    JNIEXPORT jstring JNICALL ENT(cls, jniGet##field)(JNIEnv *env, jobject self, jlong h) { return prop_jstr(env, h, key); }
#define SET_STR(cls, field, key) \
    JNIEXPORT void JNICALL ENT(cls, jniSet##field)(JNIEnv *env, jobject self, jlong h, jstring v) { prop_set_jstr(env, h, key, v); }
#define GET_NUM(cls, field, key, type) \
    JNIEXPORT type JNICALL ENT(cls, jniGet##field)(JNIEnv *env, jobject self, jlong h) { return (type) prop_num(h, key); }
#define SET_NUM(cls, field, key, type) \
    JNIEXPORT void JNICALL ENT(cls, jniSet##field)(JNIEnv *env, jobject self, jlong h, type v) { prop_set_num(h, key, v); }
#define LIFE(cls) \
    JNIEXPORT void JNICALL ENT(cls, jniInit)(JNIEnv *env, jobject self, jlong h) {} \
    JNIEXPORT void JNICALL ENT(cls, jniClear)(JNIEnv *env, jobject self, jlong h) { prop_set_str(h, "json", NULL); } \
    JNIEXPORT jstring JNICALL ENT(cls, jniGetJson)(JNIEnv *env, jobject self, jlong h) { return prop_jstr(env, h, "json"); } \
    JNIEXPORT void JNICALL ENT(cls, jniParseJson)(JNIEnv *env, jobject self, jlong h, jstring json) { parse_json(env, h, json); }

/* Keeps an entity's JSON, and each of its top-level string, number and boolean members by name. */
static void parse_json(JNIEnv *env, jlong h, jstring json) {
    prop_set_jstr(env, h, "json", json);
    const char *s = json ? (*env)->GetStringUTFChars(env, json, NULL) : NULL;
    if (!s) return;
    const char *p = strchr(s, '{');
    int depth = 0;
    while (p && *p) {
        if (*p == '{' || *p == '[') { depth++; p++; continue; }
        if (*p == '}' || *p == ']') { depth--; p++; continue; }
        if (*p != '"') { p++; continue; }
        /* a string: a key when a ':' follows at depth 1 */
        char key[128], val[1024];
        int n = 0;
        for (p++; *p && *p != '"' && n < 127; p++) key[n++] = (*p == '\\' && p[1]) ? *++p : *p;
        key[n] = 0;
        if (*p == '"') p++;
        while (*p == ' ') p++;
        if (*p != ':' || depth != 1) continue;
        for (p++; *p == ' '; p++);
        n = 0;
        if (*p == '"') {
            for (p++; *p && *p != '"' && n < 1023; p++) val[n++] = (*p == '\\' && p[1]) ? *++p : *p;
            if (*p == '"') p++;
        } else if (*p != '{' && *p != '[') {
            while (*p && *p != ',' && *p != '}' && *p != ' ' && n < 1023) val[n++] = *p++;
        } else continue;
        val[n] = 0;
        if (!strcmp(val, "true")) strcpy(val, "1");
        if (!strcmp(val, "false")) strcpy(val, "0");
        prop_set_str(h, key, val);
    }
    (*env)->ReleaseStringUTFChars(env, json, s);
}
#define NONE(cls, name) \
    JNIEXPORT jlongArray JNICALL ENT(cls, name)(JNIEnv *env, jobject self, jlong h) { return (*env)->NewLongArray(env, 0); }

/* The base of the video, package and channel entities */
LIFE(BaseEntity)
JNIEXPORT void JNICALL ENT(BaseEntity, jniDestroy)(JNIEnv *env, jobject self, jlong h) { obj_free(env, h); }

/* Video entities */
JNIEXPORT jlong JNICALL ENT(VideoEntity, jniCreate)(JNIEnv *env, jclass c) { return obj_new(K_ENTITY); }
GET_NUM(VideoEntity, VideoId, "videoId", jlong)
GET_STR(VideoEntity, VideoName, "videoName")
GET_STR(VideoEntity, VideoDateUpdated, "videoDateUpdated")
GET_NUM(VideoEntity, VideoWidth, "videoWidth", jint)
GET_NUM(VideoEntity, VideoHeight, "videoHeight", jint)
GET_STR(VideoEntity, VideoCodec, "videoCodec")
GET_NUM(VideoEntity, VideoDuration, "videoDuration", jfloat)
GET_STR(VideoEntity, VideoUrl, "videoUrl")
GET_STR(VideoEntity, VideoExternalUrl, "videoExternalUrl")
GET_STR(VideoEntity, VideoFile, "videoFile")
GET_STR(VideoEntity, VideoPath, "videoPath")
GET_STR(VideoEntity, VideoThumbUrl, "videoThumbUrl")
GET_STR(VideoEntity, VideoThumb, "videoThumb")
GET_STR(VideoEntity, VideoMetaComment, "videoMetaComment")

/* Package entities */
JNIEXPORT jlong JNICALL ENT(PackageEntity, jniCreate)(JNIEnv *env, jclass c) { return obj_new(K_ENTITY); }
GET_NUM(PackageEntity, PackageId, "packageId", jlong)
GET_STR(PackageEntity, PackageName, "packageName")
GET_STR(PackageEntity, PackageDateUpdated, "packageDateUpdated")
GET_STR(PackageEntity, PackageUrl, "packageUrl")
GET_STR(PackageEntity, PackageFile, "packageFile")
GET_STR(PackageEntity, PackageThumbUrl, "packageThumbUrl")

/* Channel entities */
GET_NUM(ChannelEntity, ChannelId, "channelId", jlong)
GET_STR(ChannelEntity, ChannelName, "channelName")
GET_STR(ChannelEntity, ChannelDateUpdated, "channelDateUpdated")
GET_STR(ChannelEntity, ChannelThumbUrl, "channelThumbUrl")
NONE(ChannelEntity, jniGetChannels)
NONE(ChannelEntity, jniGetSources)

/* Source entities */
LIFE(SourceEntity)
JNIEXPORT jlong JNICALL ENT(SourceEntity, jniCreate)(JNIEnv *env, jobject self) { return obj_new(K_ENTITY); }
JNIEXPORT jlong JNICALL ENT(SourceEntity, jniDestroy)(JNIEnv *env, jobject self, jlong h) { obj_free(env, h); return 0; }
GET_NUM(SourceEntity, SourceId, "sourceId", jlong)
SET_NUM(SourceEntity, SourceId, "sourceId", jlong)
GET_STR(SourceEntity, SourceName, "sourceName")
SET_STR(SourceEntity, SourceName, "sourceName")
GET_STR(SourceEntity, SourceDescription, "sourceDescription")
SET_STR(SourceEntity, SourceDescription, "sourceDescription")
GET_STR(SourceEntity, SourceKeywords, "sourceKeywords")
SET_STR(SourceEntity, SourceKeywords, "sourceKeywords")
GET_STR(SourceEntity, SourceAddress, "sourceAddress")
SET_STR(SourceEntity, SourceAddress, "sourceAddress")
GET_STR(SourceEntity, SourceCity, "sourceCity")
SET_STR(SourceEntity, SourceCity, "sourceCity")
GET_STR(SourceEntity, SourceState, "sourceState")
SET_STR(SourceEntity, SourceState, "sourceState")
GET_STR(SourceEntity, SourceZip, "sourceZip")
SET_STR(SourceEntity, SourceZip, "sourceZip")
GET_STR(SourceEntity, SourceCountry, "sourceCountry")
SET_STR(SourceEntity, SourceCountry, "sourceCountry")
GET_STR(SourceEntity, SourceDateAdded, "sourceDateAdded")
SET_STR(SourceEntity, SourceDateAdded, "sourceDateAdded")
GET_STR(SourceEntity, SourceDateUpdated, "sourceDateUpdated")
SET_STR(SourceEntity, SourceDateUpdated, "sourceDateUpdated")
GET_NUM(SourceEntity, SourceLatitude, "sourceLatitude", jdouble)
SET_NUM(SourceEntity, SourceLatitude, "sourceLatitude", jdouble)
GET_NUM(SourceEntity, SourceLongitude, "sourceLongitude", jdouble)
SET_NUM(SourceEntity, SourceLongitude, "sourceLongitude", jdouble)
GET_NUM(SourceEntity, SourceFramesFps, "sourceFramesFps", jfloat)
SET_NUM(SourceEntity, SourceFramesFps, "sourceFramesFps", jfloat)
GET_NUM(SourceEntity, SourceCameraOffsetHeading, "sourceCameraOffsetHeading", jfloat)
SET_NUM(SourceEntity, SourceCameraOffsetHeading, "sourceCameraOffsetHeading", jfloat)
NONE(SourceEntity, jniGetPackages)
NONE(SourceEntity, jniGetVideos)

/* The im360 web service: not reachable here, so every query answers nothing. */
JNIEXPORT jlong JNICALL Java_com_im360_ws_Ws360_jniLoadSource(JNIEnv *env, jclass c, jstring query) { return 0; }
JNIEXPORT jlong JNICALL Java_com_im360_ws_Ws360_jniLoadChannel(JNIEnv *env, jclass c, jstring query) { return 0; }
JNIEXPORT jlongArray JNICALL Java_com_im360_ws_Ws360_jniLoadChannels(JNIEnv *env, jclass c, jstring query) {
    return (*env)->NewLongArray(env, 0);
}

/* The catalog: counts what was installed; queries for installed channels and packages find none. */
#define CATALOG(name) Java_com_im360_catalog_Catalog_##name
enum result { SUCCESS, ERROR_FAILED, ERROR_PACKAGE_NOT_FOUND, ERROR_INVALID_PACKAGE, ERROR_INVALID_ENTITY, ERROR_SOURCE_NOT_FOUND };

static jlong queued_events[64], queued_senders[64];
static int nqueued;

JNIEXPORT jlong JNICALL CATALOG(jniCreate)(JNIEnv *env, jobject self) { return obj_new(K_DISPATCHER); }
JNIEXPORT void JNICALL CATALOG(jniAddEventListener)(JNIEnv *env, jobject self, jlong h, jlong l) {
    link_add(h, l);
}
JNIEXPORT jlong JNICALL CATALOG(jniGetInstalledPackageCount)(JNIEnv *env, jobject self, jlong h) { return (jlong) prop_num(h, "packages"); }
JNIEXPORT jlong JNICALL CATALOG(jniGetInstalledVideoCount)(JNIEnv *env, jobject self, jlong h) { return (jlong) prop_num(h, "videos"); }
JNIEXPORT jlong JNICALL CATALOG(jniGetChannel)(JNIEnv *env, jobject self, jlong h, jlong id, jint c, jint p, jint v) { return 0; }
JNIEXPORT jlong JNICALL CATALOG(jniGetPackage)(JNIEnv *env, jobject self, jlong h, jlong id) { return 0; }
JNIEXPORT jboolean JNICALL CATALOG(jniIsVideoInstalled)(JNIEnv *env, jobject self, jlong h, jlong id) {
    char key[64];
    snprintf(key, sizeof key, "video.%lld", (long long) id);
    return prop_num(h, key) != 0;
}
JNIEXPORT void JNICALL CATALOG(jniInstallChannel)(JNIEnv *env, jobject self, jlong h, jlong channel) {}

/* Installs a downloaded file: counted, and a CatalogEvent (INSTALL_STATUS) queued for dispatch. */
static jint install(JNIEnv *env, jlong h, jstring file, jlong entity, int type, const char *idKey, const char *count) {
    const char *f = (*env)->GetStringUTFChars(env, file, NULL);
    FILE *fp = fopen(f, "r");
    if (fp) fclose(fp);
    jint result = fp ? SUCCESS : (type ? ERROR_FAILED : ERROR_PACKAGE_NOT_FOUND);
    jlong ev = obj_new(K_CATALOG_EVENT);
    prop_set_num(ev, "statusCode", fp ? 0 : 1);
    prop_set_num(ev, "installType", type);
    prop_set_num(ev, "entityId", prop_num(entity, idKey));
    prop_set_str(ev, "sourceFile", f);
    (*env)->ReleaseStringUTFChars(env, file, f);
    if (fp) {
        prop_set_num(h, count, prop_num(h, count) + 1);
        if (type) {
            char key[64];
            snprintf(key, sizeof key, "video.%lld", (long long) prop_num(entity, idKey));
            prop_set_num(h, key, 1);
        }
    }
    if (nqueued < 64) queued_senders[nqueued] = h, queued_events[nqueued++] = ev;
    return result;
}
JNIEXPORT jint JNICALL CATALOG(jniInstallPackage)(JNIEnv *env, jobject self, jlong h, jstring file, jlong pkg) {
    return install(env, h, file, pkg, 0, "packageId", "packages");
}
JNIEXPORT jint JNICALL CATALOG(jniInstallVideo)(JNIEnv *env, jobject self, jlong h, jstring file, jlong video) {
    return install(env, h, file, video, 1, "videoId", "videos");
}
JNIEXPORT void JNICALL CATALOG(jniDeletePackage)(JNIEnv *env, jobject self, jlong h, jlong id) {}
JNIEXPORT void JNICALL CATALOG(jniDeleteVideo)(JNIEnv *env, jobject self, jlong h, jlong id) {
    char key[64];
    snprintf(key, sizeof key, "video.%lld", (long long) id);
    prop_set_num(h, key, 0);
}
JNIEXPORT void JNICALL CATALOG(jniDeletePackagesInChannel)(JNIEnv *env, jobject self, jlong h, jlong channel) {}
JNIEXPORT void JNICALL CATALOG(jniDeleteVideosInChannel)(JNIEnv *env, jobject self, jlong h, jlong channel) {}

/* Sends the queued catalog events to their catalogs' listeners. */
JNIEXPORT void JNICALL Java_com_im360_event_EventManager_jniDispatchEvents(JNIEnv *env, jobject self) {
    while (nqueued > 0) {
        jlong ev = queued_events[0], sender = queued_senders[0];
        memmove(queued_events, queued_events + 1, --nqueued * sizeof *queued_events);
        memmove(queued_senders, queued_senders + 1, nqueued * sizeof *queued_senders);
        deliver(env, sender, ev);
    }
}
