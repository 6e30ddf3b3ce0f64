/*
 * Stand-in for the im360 engine's native library, continued: the web-service entities (values kept
 * by name on the native side, each child list made anew from the entity's JSON whenever it is
 * asked for, so that each child belongs to the wrapper it is handed to), the parse of the web
 * service's answers (Ws360 fetches them), and the catalog of installed media: a plain store of the
 * channels browsed and the videos and packages installed, whose installs are told to its listeners
 * when the event queue is dispatched.
 */
#include "im360.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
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
static void parse_text(jlong h, const char *s) {
    prop_set_str(h, "json", s);
    const char *p = s ? strchr(s, '{') : NULL;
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
}
static void parse_json(JNIEnv *env, jlong h, jstring json) {
    const char *s = json ? (*env)->GetStringUTFChars(env, json, NULL) : NULL;
    parse_text(h, s);
    if (s) (*env)->ReleaseStringUTFChars(env, json, s);
}

/* Walking JSON text: the end of the value at p, an object's own member, an array's objects. */
static const char *ws(const char *p) {
    while (*p == ' ' || *p == '\n' || *p == '\r' || *p == '\t') p++;
    return p;
}
static const char *skip(const char *p) {
    p = ws(p);
    if (*p == '"') {
        for (p++; *p && *p != '"'; p++) if (*p == '\\' && p[1]) p++;
        return *p ? p + 1 : p;
    }
    if (*p != '{' && *p != '[') {
        while (*p && *p != ',' && *p != '}' && *p != ']') p++;
        return p;
    }
    int depth = 0;
    do {
        if (*p == '"') { p = skip(p); continue; }
        if (*p == '{' || *p == '[') depth++;
        else if (*p == '}' || *p == ']') depth--;
        p++;
    } while (*p && depth > 0);
    return p;
}
static const char *member(const char *obj, const char *key) {
    const char *p = obj ? ws(obj) : "";
    if (*p != '{') return NULL;
    size_t n = strlen(key);
    for (p = ws(p + 1); *p == '"';) {
        int match = !strncmp(p + 1, key, n) && p[n + 1] == '"';
        p = ws(skip(p));
        if (*p != ':') return NULL;
        p = ws(p + 1);
        if (match) return p;
        p = ws(skip(p));
        if (*p == ',') p = ws(p + 1);
    }
    return NULL;
}
static const char *next(const char *p) {
    p = ws(skip(p));
    return *p == ',' ? ws(p + 1) : p;
}
#define EACH(item, array) for (const char *item = (array) && *(array) == '[' ? ws((array) + 1) : ""; *item == '{'; item = next(item))
static long long num(const char *obj, const char *key) {
    const char *v = member(obj, key);
    return v ? atoll(*v == '"' ? v + 1 : v) : 0;
}

/* A new entity parsed from the text, which it frees. */
static jlong entity_from(char *text) {
    jlong h = obj_new(K_ENTITY);
    parse_text(h, text);
    free(text);
    return h;
}

/* A new entity for each object of the named list in the entity's JSON; the caller owns them. */
static jlongArray children(JNIEnv *env, jlong h, const char *key) {
    jlong handles[256];
    int n = 0;
    char *json = prop_str(h, "json") ? strdup(prop_str(h, "json")) : NULL;
    EACH(item, member(json, key)) {
        if (n == 256) break;
        handles[n++] = entity_from(strndup(item, skip(item) - item));
    }
    free(json);
    jlongArray a = (*env)->NewLongArray(env, n);
    (*env)->SetLongArrayRegion(env, a, 0, n, handles);
    return a;
}
#define LIST(cls, name, key) \
    JNIEXPORT jlongArray JNICALL ENT(cls, name)(JNIEnv *env, jobject self, jlong h) { return children(env, h, key); }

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
LIST(ChannelEntity, jniGetChannels, "channels")
LIST(ChannelEntity, jniGetSources, "sources")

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
LIST(SourceEntity, jniGetPackages, "packages")
LIST(SourceEntity, jniGetVideos, "videos")

/* The im360 web service's answer (fetched by Ws360) as a new entity, which the caller owns. */
JNIEXPORT jlong JNICALL Java_com_im360_ws_Ws360_jniParse(JNIEnv *env, jclass c, jstring json) {
    jlong h = obj_new(K_ENTITY);
    parse_json(env, h, json);
    return h;
}

/*
 * The catalog: keeps the channels browsed (their JSON as the web service gave it) and the videos
 * and packages installed (their JSON and the file installed). A kept channel is answered with its
 * kept child channels that hold installed media and with its sources' installed videos and
 * packages; channel 0 stands for the root, whose children are the kept channels of parent 0.
 */
#define CATALOG(name) Java_com_im360_catalog_Catalog_##name
enum result { SUCCESS, ERROR_FAILED, ERROR_PACKAGE_NOT_FOUND, ERROR_INVALID_PACKAGE, ERROR_INVALID_ENTITY, ERROR_SOURCE_NOT_FOUND };

struct kept { long long id; char *json, *file; };
struct store { struct kept items[256]; int n; };
static struct store channels, videos, packages;
static pthread_mutex_t catalog_lock = PTHREAD_MUTEX_INITIALIZER;
static jlong queued_events[64], queued_senders[64];
static int nqueued;

static struct kept *lookup(struct store *s, long long id) {
    for (int i = 0; i < s->n; i++) if (s->items[i].id == id) return &s->items[i];
    return NULL;
}
static void keep(struct store *s, long long id, const char *json, const char *file) {
    struct kept *k = lookup(s, id);
    if (!k && s->n == 256) return;
    if (!k) k = &s->items[s->n++];
    else free(k->json), free(k->file);
    k->id = id;
    k->json = strdup(json && *json ? json : "{}");
    k->file = file ? strdup(file) : NULL;
}
/* Forgets an installed entity and removes its file. */
static void drop(struct store *s, long long id) {
    struct kept *k = lookup(s, id);
    if (!k) return;
    if (k->file) remove(k->file);
    free(k->json), free(k->file);
    *k = s->items[--s->n];
}

/* Whether the entity with this id lies in the channel's sources, or in its kept child channels'. */
static int in_channel(long long channel, const char *list, const char *key, long long id, int depth) {
    struct kept *c = lookup(&channels, channel);
    if (c) EACH(source, member(c->json, "sources")) EACH(item, member(source, list)) if (num(item, key) == id) return 1;
    for (int i = 0; i < channels.n && depth < 16; i++)
        if (num(channels.items[i].json, "channelParentId") == channel && channels.items[i].id != channel
                && in_channel(channels.items[i].id, list, key, id, depth + 1)) return 1;
    return 0;
}
static int holds_media(long long channel) {
    for (int i = 0; i < videos.n; i++) if (in_channel(channel, "videos", "videoId", videos.items[i].id, 0)) return 1;
    for (int i = 0; i < packages.n; i++) if (in_channel(channel, "packages", "packageId", packages.items[i].id, 0)) return 1;
    return 0;
}
/* An installed entity's JSON with the installed file under the given name. */
static void installed(FILE *f, struct kept *k, const char *fileKey) {
    int n = (int) (strrchr(k->json, '}') - k->json);
    fprintf(f, "%.*s%s\"%s\":\"%s\"}", n, k->json, n > 1 ? "," : "", fileKey, k->file);
}
static int installed_in(FILE *f, const char *source, const char *list, const char *key, struct store *s, const char *fileKey) {
    int n = 0;
    EACH(item, member(source, list)) {
        struct kept *k = lookup(s, num(item, key));
        if (!k) continue;
        if (f) fputs(n ? "," : "", f), installed(f, k, fileKey);
        n++;
    }
    return n;
}
static const char *const channel_values[] = { "channelName", "channelThumbUrl", "channelDateUpdated" };

JNIEXPORT jlong JNICALL CATALOG(jniCreate)(JNIEnv *env, jobject self) { return obj_new(K_DISPATCHER); }
JNIEXPORT void JNICALL CATALOG(jniAddEventListener)(JNIEnv *env, jobject self, jlong h, jlong l) {
    link_add(h, l);
}
JNIEXPORT void JNICALL CATALOG(jniRemoveEventListener)(JNIEnv *env, jobject self, jlong h, jlong l) {
    link_remove(h, l);
}
JNIEXPORT jlong JNICALL CATALOG(jniGetInstalledPackageCount)(JNIEnv *env, jobject self, jlong h) { return packages.n; }
JNIEXPORT jlong JNICALL CATALOG(jniGetInstalledVideoCount)(JNIEnv *env, jobject self, jlong h) { return videos.n; }
/* The kept channel with all that it holds, whatever the with-flags ask, or 0 when it was not kept. */
JNIEXPORT jlong JNICALL CATALOG(jniGetChannel)(JNIEnv *env, jobject self, jlong h, jlong id, jint c, jint p, jint v) {
    pthread_mutex_lock(&catalog_lock);
    struct kept *ch = lookup(&channels, id);
    if (!ch && id != 0) {
        pthread_mutex_unlock(&catalog_lock);
        return 0;
    }
    char *text;
    size_t size;
    FILE *f = open_memstream(&text, &size);
    fprintf(f, "{\"channelId\":%lld", (long long) id);
    for (int i = 0; ch && i < 3; i++) {
        const char *value = member(ch->json, channel_values[i]);
        if (value) fprintf(f, ",\"%s\":%.*s", channel_values[i], (int) (skip(value) - value), value);
    }
    fputs(",\"channels\":[", f);
    for (int i = 0, n = 0; i < channels.n; i++)
        if (num(channels.items[i].json, "channelParentId") == id && channels.items[i].id != id && holds_media(channels.items[i].id))
            fprintf(f, "%s%s", n++ ? "," : "", channels.items[i].json);
    fputs("],\"sources\":[", f);
    int n = 0;
    if (ch) EACH(source, member(ch->json, "sources")) {
        if (!installed_in(NULL, source, "videos", "videoId", &videos, NULL)
                && !installed_in(NULL, source, "packages", "packageId", &packages, NULL)) continue;
        fprintf(f, "%s{\"sourceId\":%lld", n++ ? "," : "", num(source, "sourceId"));
        const char *name = member(source, "sourceName");
        if (name) fprintf(f, ",\"sourceName\":%.*s", (int) (skip(name) - name), name);
        fputs(",\"videos\":[", f);
        installed_in(f, source, "videos", "videoId", &videos, "videoPath");
        fputs("],\"packages\":[", f);
        installed_in(f, source, "packages", "packageId", &packages, "packageFile");
        fputs("]}", f);
    }
    fputs("]}", f);
    fclose(f);
    pthread_mutex_unlock(&catalog_lock);
    return entity_from(text);
}
JNIEXPORT jlong JNICALL CATALOG(jniGetPackage)(JNIEnv *env, jobject self, jlong h, jlong id) {
    pthread_mutex_lock(&catalog_lock);
    struct kept *k = lookup(&packages, id);
    char *text = NULL;
    size_t size;
    if (k) {
        FILE *f = open_memstream(&text, &size);
        installed(f, k, "packageFile");
        fclose(f);
    }
    pthread_mutex_unlock(&catalog_lock);
    return text ? entity_from(text) : 0;
}
JNIEXPORT jboolean JNICALL CATALOG(jniIsVideoInstalled)(JNIEnv *env, jobject self, jlong h, jlong id) {
    pthread_mutex_lock(&catalog_lock);
    int found = lookup(&videos, id) != NULL;
    pthread_mutex_unlock(&catalog_lock);
    return found;
}
/* Keeps a browsed channel for use offline. */
JNIEXPORT void JNICALL CATALOG(jniInstallChannel)(JNIEnv *env, jobject self, jlong h, jlong channel) {
    pthread_mutex_lock(&catalog_lock);
    keep(&channels, (long long) prop_num(channel, "channelId"), prop_str(channel, "json"), NULL);
    pthread_mutex_unlock(&catalog_lock);
}

/* Installs a downloaded file: kept, and a CatalogEvent (INSTALL_STATUS) queued for dispatch. */
static jint install(JNIEnv *env, jlong h, jstring file, jlong entity, int type, const char *idKey, struct store *store) {
    const char *f = (*env)->GetStringUTFChars(env, file, NULL);
    FILE *fp = fopen(f, "r");
    if (fp) fclose(fp);
    jint result = fp ? SUCCESS : (type ? ERROR_FAILED : ERROR_PACKAGE_NOT_FOUND);
    jlong ev = obj_new(K_CATALOG_EVENT);
    prop_set_num(ev, "statusCode", fp ? 0 : 1);
    prop_set_num(ev, "installType", type);
    prop_set_num(ev, "entityId", prop_num(entity, idKey));
    prop_set_str(ev, "sourceFile", f);
    if (fp) {
        pthread_mutex_lock(&catalog_lock);
        keep(store, (long long) prop_num(entity, idKey), prop_str(entity, "json"), f);
        pthread_mutex_unlock(&catalog_lock);
    }
    (*env)->ReleaseStringUTFChars(env, file, f);
    if (nqueued < 64) queued_senders[nqueued] = h, queued_events[nqueued++] = ev;
    return result;
}
JNIEXPORT jint JNICALL CATALOG(jniInstallPackage)(JNIEnv *env, jobject self, jlong h, jstring file, jlong pkg) {
    return install(env, h, file, pkg, 0, "packageId", &packages);
}
JNIEXPORT jint JNICALL CATALOG(jniInstallVideo)(JNIEnv *env, jobject self, jlong h, jstring file, jlong video) {
    return install(env, h, file, video, 1, "videoId", &videos);
}
static void delete_in_channel(jlong channel, const char *list, const char *key, struct store *s) {
    pthread_mutex_lock(&catalog_lock);
    long long id = (long long) prop_num(channel, "channelId");
    for (int i = s->n - 1; i >= 0; i--)
        if (in_channel(id, list, key, s->items[i].id, 0)) drop(s, s->items[i].id);
    pthread_mutex_unlock(&catalog_lock);
}
static void delete_one(struct store *s, jlong id) {
    pthread_mutex_lock(&catalog_lock);
    drop(s, id);
    pthread_mutex_unlock(&catalog_lock);
}
JNIEXPORT void JNICALL CATALOG(jniDeletePackage)(JNIEnv *env, jobject self, jlong h, jlong id) { delete_one(&packages, id); }
JNIEXPORT void JNICALL CATALOG(jniDeleteVideo)(JNIEnv *env, jobject self, jlong h, jlong id) { delete_one(&videos, id); }
JNIEXPORT void JNICALL CATALOG(jniDeletePackagesInChannel)(JNIEnv *env, jobject self, jlong h, jlong channel) {
    delete_in_channel(channel, "packages", "packageId", &packages);
}
JNIEXPORT void JNICALL CATALOG(jniDeleteVideosInChannel)(JNIEnv *env, jobject self, jlong h, jlong channel) {
    delete_in_channel(channel, "videos", "videoId", &videos);
}

/* Sends the queued catalog events to their catalogs' listeners. */
JNIEXPORT void JNICALL Java_com_im360_event_EventManager_jniDispatchEvents(JNIEnv *env, jobject self) {
    while (nqueued > 0) {
        jlong ev = queued_events[0], sender = queued_senders[0];
        memmove(queued_events, queued_events + 1, --nqueued * sizeof *queued_events);
        memmove(queued_senders, queued_senders + 1, nqueued * sizeof *queued_senders);
        deliver(env, sender, ev);
    }
}
