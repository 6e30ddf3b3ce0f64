/*
 * Stand-in for the im360 engine's native library (libim360.so), which can't be had. It keeps the
 * engine's objects behind handles with the values set on them (property bags, paused, time,
 * duration, loop, view mode, camera), drives a scene's media from the Java engine it is handed
 * (AndroidNativeVideo) and sends media events back through the scene's listeners as the engine
 * would. The renderer is not rebuilt: it draws nothing.
 */
#include "im360.h"

#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct prop { char *key; double num; char *str; struct prop *next; };
struct obj { int kind; struct prop *props; jobject ref; jlong links[32]; int nlinks; };

static struct obj *objs;
static jlong nobjs, capobjs;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct obj *get(jlong h) {
    return h > 0 && h <= nobjs && objs[h - 1].kind != K_FREE ? &objs[h - 1] : NULL;
}

jlong obj_new(int kind) {
    pthread_mutex_lock(&lock);
    if (nobjs == capobjs) {
        capobjs = capobjs ? capobjs * 2 : 256;
        objs = realloc(objs, capobjs * sizeof *objs);
    }
    memset(&objs[nobjs], 0, sizeof *objs);
    objs[nobjs].kind = kind;
    jlong h = ++nobjs;
    pthread_mutex_unlock(&lock);
    return h;
}

void obj_free(JNIEnv *env, jlong h) {
    pthread_mutex_lock(&lock);
    struct obj *o = get(h);
    if (o) {
        for (struct prop *p = o->props, *n; p; p = n) { n = p->next; free(p->key); free(p->str); free(p); }
        if (o->ref) (*env)->DeleteGlobalRef(env, o->ref);
        memset(o, 0, sizeof *o);
    }
    pthread_mutex_unlock(&lock);
}

int obj_kind(jlong h) {
    pthread_mutex_lock(&lock);
    struct obj *o = get(h);
    int k = o ? o->kind : K_FREE;
    pthread_mutex_unlock(&lock);
    return k;
}

static struct prop *find(struct obj *o, const char *key, int create) {
    for (struct prop *p = o->props; p; p = p->next) if (!strcmp(p->key, key)) return p;
    if (!create) return NULL;
    struct prop *p = calloc(1, sizeof *p);
    p->key = strdup(key);
    p->next = o->props;
    o->props = p;
    return p;
}

void prop_set_num(jlong h, const char *key, double value) {
    pthread_mutex_lock(&lock);
    struct obj *o = get(h);
    if (o) find(o, key, 1)->num = value;
    pthread_mutex_unlock(&lock);
}

double prop_num(jlong h, const char *key) {
    pthread_mutex_lock(&lock);
    struct obj *o = get(h);
    struct prop *p = o ? find(o, key, 0) : NULL;
    double v = p ? (p->str ? atof(p->str) : p->num) : 0;
    pthread_mutex_unlock(&lock);
    return v;
}

int prop_has(jlong h, const char *key) {
    pthread_mutex_lock(&lock);
    struct obj *o = get(h);
    int has = o && find(o, key, 0);
    pthread_mutex_unlock(&lock);
    return has;
}

void prop_set_str(jlong h, const char *key, const char *value) {
    pthread_mutex_lock(&lock);
    struct obj *o = get(h);
    if (o) {
        struct prop *p = find(o, key, 1);
        free(p->str);
        p->str = value ? strdup(value) : NULL;
        p->num = value ? atof(value) : 0;
    }
    pthread_mutex_unlock(&lock);
}

const char *prop_str(jlong h, const char *key) {
    pthread_mutex_lock(&lock);
    struct obj *o = get(h);
    struct prop *p = o ? find(o, key, 0) : NULL;
    const char *s = p ? p->str : NULL;
    pthread_mutex_unlock(&lock);
    return s;
}

void prop_set_jstr(JNIEnv *env, jlong h, const char *key, jstring value) {
    const char *s = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    prop_set_str(h, key, s);
    if (s) (*env)->ReleaseStringUTFChars(env, value, s);
}

jstring prop_jstr(JNIEnv *env, jlong h, const char *key) {
    const char *s = prop_str(h, key);
    if (s) return (*env)->NewStringUTF(env, s);
    if (prop_has(h, key)) {
        char buf[64];
        snprintf(buf, sizeof buf, "%g", prop_num(h, key));
        return (*env)->NewStringUTF(env, buf);
    }
    return (*env)->NewStringUTF(env, "");
}

void obj_set_ref(JNIEnv *env, jlong h, jobject ref) {
    jobject global = ref ? (*env)->NewGlobalRef(env, ref) : NULL, old = NULL;
    pthread_mutex_lock(&lock);
    struct obj *o = get(h);
    if (o) { old = o->ref; o->ref = global; } else old = global;
    pthread_mutex_unlock(&lock);
    if (old) (*env)->DeleteGlobalRef(env, old);
}

jobject obj_ref(jlong h) {
    pthread_mutex_lock(&lock);
    struct obj *o = get(h);
    jobject r = o ? o->ref : NULL;
    pthread_mutex_unlock(&lock);
    return r;
}

/* Links (listeners of a scene or dispatcher, the camera of a scene, ...) */
void link_add(jlong h, jlong other) {
    pthread_mutex_lock(&lock);
    struct obj *o = get(h);
    if (o && o->nlinks < 32) {
        int i;
        for (i = 0; i < o->nlinks && o->links[i] != other; i++);
        if (i == o->nlinks) o->links[o->nlinks++] = other;
    }
    pthread_mutex_unlock(&lock);
}

void link_remove(jlong h, jlong other) {
    pthread_mutex_lock(&lock);
    struct obj *o = get(h);
    for (int i = 0; o && i < o->nlinks; i++) {
        if (o->links[i] == other) { o->links[i] = o->links[--o->nlinks]; break; }
    }
    pthread_mutex_unlock(&lock);
}

static int links(jlong h, jlong *out) {
    pthread_mutex_lock(&lock);
    struct obj *o = get(h);
    int n = o ? o->nlinks : 0;
    if (n) memcpy(out, o->links, n * sizeof *out);
    pthread_mutex_unlock(&lock);
    return n;
}

/* ---------------------------------------------------------------- property bags (Config) */

#define BAG(name) Java_com_im360_util_PropertyBag_##name

JNIEXPORT void JNICALL BAG(jniSetString)(JNIEnv *env, jobject self, jlong h, jstring key, jstring value) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    prop_set_jstr(env, h, k, value);
    (*env)->ReleaseStringUTFChars(env, key, k);
}

JNIEXPORT jstring JNICALL BAG(jniGetString)(JNIEnv *env, jobject self, jlong h, jstring key) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    jstring s = prop_jstr(env, h, k);
    (*env)->ReleaseStringUTFChars(env, key, k);
    return s;
}

JNIEXPORT void JNICALL BAG(jniSetInt)(JNIEnv *env, jobject self, jlong h, jstring key, jint value) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    prop_set_num(h, k, value);
    (*env)->ReleaseStringUTFChars(env, key, k);
}

JNIEXPORT jint JNICALL BAG(jniGetInt)(JNIEnv *env, jobject self, jlong h, jstring key) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    jint v = (jint) prop_num(h, k);
    (*env)->ReleaseStringUTFChars(env, key, k);
    return v;
}

JNIEXPORT jboolean JNICALL BAG(jniHas)(JNIEnv *env, jobject self, jlong h, jstring key) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    jboolean v = prop_has(h, k);
    (*env)->ReleaseStringUTFChars(env, key, k);
    return v;
}

/* key=value lines; '#' starts a comment. */
JNIEXPORT jboolean JNICALL BAG(jniFromFile)(JNIEnv *env, jobject self, jlong h, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "r");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return JNI_FALSE;
    char line[1024];
    while (fgets(line, sizeof line, f)) {
        char *eq = strchr(line, '=');
        if (line[0] == '#' || !eq) continue;
        *eq = 0;
        line[strcspn(line, " \t")] = 0;
        char *v = eq + 1;
        v[strcspn(v, "\r\n")] = 0;
        prop_set_str(h, line, v);
    }
    fclose(f);
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_com_im360_Config_jniGetHandle(JNIEnv *env, jobject self) { return obj_new(K_BAG); }
JNIEXPORT void JNICALL Java_com_im360_Config_jniInit(JNIEnv *env, jobject self, jlong h) {}
JNIEXPORT void JNICALL Java_com_im360_Config_jniDestroy(JNIEnv *env, jobject self, jlong h) { obj_free(env, h); }

static char shader_root[1024];
JNIEXPORT void JNICALL Java_com_im360_render_ShaderProgramPool_jniSetRootPath(JNIEnv *env, jobject self, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(shader_root, sizeof shader_root, "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
}
JNIEXPORT void JNICALL Java_com_im360_render_ShaderProgramPool_jniClearAll(JNIEnv *env, jobject self) {}

/* ---------------------------------------------------------------- events */

enum media_event { MEDIA_LOAD_INITIATED, MEDIA_LOADED, MEDIA_PLAYING, MEDIA_PAUSED, MEDIA_STALLED,
                   MEDIA_STALL_RECOVERED, MEDIA_ENDED, MEDIA_UNLOADED, MEDIA_ERROR };

/* Sends a new event to every listener of the sender. */
void send_event(JNIEnv *env, jlong sender, int kind, int id, const char *message) {
    jlong ev = obj_new(kind);
    prop_set_num(ev, "eventId", id);
    prop_set_str(ev, "message", message ? message : "");
    deliver(env, sender, ev);
}

/* Hands an event to every listener of the sender, through EventListener.javaOnEvent. */
void deliver(JNIEnv *env, jlong sender, jlong ev) {
    prop_set_num(ev, "sender", sender);
    jlong ls[32];
    int n = links(sender, ls);
    for (int i = 0; i < n; i++) {
        jobject listener = obj_kind(ls[i]) == K_LISTENER ? obj_ref(ls[i]) : NULL;
        if (!listener || prop_num(ev, "stopped")) continue;
        jclass cls = (*env)->GetObjectClass(env, listener);
        jmethodID m = (*env)->GetMethodID(env, cls, "javaOnEvent", "(J)V");
        (*env)->CallVoidMethod(env, listener, m, ev);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env), (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, cls);
    }
}

#define EVENT(name) Java_com_im360_event_Event_##name
JNIEXPORT void JNICALL EVENT(jniInit)(JNIEnv *env, jobject self, jlong h) {}
JNIEXPORT void JNICALL EVENT(jniDestroy)(JNIEnv *env, jobject self, jlong h) { obj_free(env, h); }
JNIEXPORT jlong JNICALL EVENT(jniCreate)(JNIEnv *env, jobject self, jint id) {
    jlong h = obj_new(K_EVENT);
    prop_set_num(h, "eventId", id);
    return h;
}
JNIEXPORT void JNICALL EVENT(jniStopPropagation)(JNIEnv *env, jobject self, jlong h) { prop_set_num(h, "stopped", 1); }
JNIEXPORT jint JNICALL EVENT(jniGetEventId)(JNIEnv *env, jobject self, jlong h) { return (jint) prop_num(h, "eventId"); }
JNIEXPORT jlong JNICALL EVENT(jniGetSender)(JNIEnv *env, jobject self, jlong h) { return (jlong) prop_num(h, "sender"); }
JNIEXPORT jstring JNICALL EVENT(jniGetMessage)(JNIEnv *env, jobject self, jlong h) { return prop_jstr(env, h, "message"); }
JNIEXPORT jboolean JNICALL Java_com_im360_event_MediaEvent_jniIsHandleValid(JNIEnv *env, jclass c, jlong h) {
    return obj_kind(h) == K_MEDIA_EVENT;
}

#define CATALOG_EVENT(name) Java_com_im360_event_CatalogEvent_##name
JNIEXPORT jboolean JNICALL CATALOG_EVENT(jniIsHandleValid)(JNIEnv *env, jclass c, jlong h) { return obj_kind(h) == K_CATALOG_EVENT; }
JNIEXPORT jlong JNICALL CATALOG_EVENT(jniCreate)(JNIEnv *env, jobject self, jint id) { return EVENT(jniCreate)(env, self, id); }
JNIEXPORT void JNICALL CATALOG_EVENT(jniDestroy)(JNIEnv *env, jobject self, jlong h) { obj_free(env, h); }
JNIEXPORT void JNICALL CATALOG_EVENT(jniInit)(JNIEnv *env, jobject self, jlong h) {}
JNIEXPORT jint JNICALL CATALOG_EVENT(jniGetStatusCode)(JNIEnv *env, jobject self, jlong h) { return (jint) prop_num(h, "statusCode"); }
JNIEXPORT jstring JNICALL CATALOG_EVENT(jniGetSourceFile)(JNIEnv *env, jobject self, jlong h) { return prop_jstr(env, h, "sourceFile"); }
JNIEXPORT jint JNICALL CATALOG_EVENT(jniGetInstallType)(JNIEnv *env, jobject self, jlong h) { return (jint) prop_num(h, "installType"); }
JNIEXPORT jlong JNICALL CATALOG_EVENT(jniGetEntityId)(JNIEnv *env, jobject self, jlong h) { return (jlong) prop_num(h, "entityId"); }

#define LISTENER(name) Java_com_im360_event_EventListener_##name
JNIEXPORT jlong JNICALL LISTENER(jniCreate)(JNIEnv *env, jobject self) { return obj_new(K_LISTENER); }
JNIEXPORT void JNICALL LISTENER(jniInit)(JNIEnv *env, jobject self, jlong h) { obj_set_ref(env, h, self); }
JNIEXPORT void JNICALL LISTENER(jniDestroy)(JNIEnv *env, jobject self, jlong h) { obj_free(env, h); }

#define DISPATCHER(name) Java_com_im360_event_EventDispatcher_##name
JNIEXPORT jlong JNICALL DISPATCHER(jniCreate)(JNIEnv *env, jobject self) { return obj_new(K_DISPATCHER); }
JNIEXPORT void JNICALL DISPATCHER(jniInit)(JNIEnv *env, jobject self, jlong h) {}
JNIEXPORT void JNICALL DISPATCHER(jniDestroy)(JNIEnv *env, jobject self, jlong h) { obj_free(env, h); }
JNIEXPORT void JNICALL DISPATCHER(jniAddEventListener)(JNIEnv *env, jobject self, jlong h, jlong l) { link_add(h, l); }
JNIEXPORT void JNICALL DISPATCHER(jniRemoveEventListener)(JNIEnv *env, jobject self, jlong h, jlong l) { link_remove(h, l); }

/* ---------------------------------------------------------------- cameras */

/* The camera's view as yaw and pitch (radians) and field of view; its matrix is built from them. */
static void camera_matrix(jlong cam, float m[16]) {
    float yaw = prop_num(cam, "yaw"), pitch = prop_num(cam, "pitch");
    float cy = cosf(yaw), sy = sinf(yaw), cp = cosf(pitch), sp = sinf(pitch);
    /* column-major rotation: yaw about Y, then pitch about X */
    float r[16] = { cy, 0, -sy, 0,  sy * sp, cp, cy * sp, 0,  sy * cp, -sp, cy * cp, 0,  0, 0, 0, 1 };
    memcpy(m, r, sizeof r);
}

JNIEXPORT jfloatArray JNICALL Java_com_im360_scene_Camera_jniGetMatrix(JNIEnv *env, jobject self, jlong h) {
    float m[16];
    camera_matrix(h, m);
    jfloatArray a = (*env)->NewFloatArray(env, 16);
    (*env)->SetFloatArrayRegion(env, a, 0, 16, m);
    return a;
}

/* ---------------------------------------------------------------- scenes */

static jlong scene_camera(jlong scene) {
    if (!prop_has(scene, "camera")) prop_set_num(scene, "camera", obj_new(K_CAMERA));
    return (jlong) prop_num(scene, "camera");
}

/* Calls a method of the scene's AndroidNativeVideo; returns 0 when the scene has none. */
static int video_call(JNIEnv *env, jlong scene, const char *name, const char *sig, jvalue *args, jvalue *result) {
    jobject video = obj_ref(scene);
    if (!video) return 0;
    jclass cls = (*env)->GetObjectClass(env, video);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    char ret = strchr(sig, ')')[1];
    jvalue r = {0};
    switch (ret) {
        case 'Z': r.z = (*env)->CallBooleanMethodA(env, video, m, args); break;
        case 'F': r.f = (*env)->CallFloatMethodA(env, video, m, args); break;
        default: (*env)->CallVoidMethodA(env, video, m, args);
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env), (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, cls);
    if (result) *result = r;
    return 1;
}

#define SCENE(name) Java_com_im360_scene_Scene_##name
JNIEXPORT void JNICALL SCENE(jniDestroy)(JNIEnv *env, jobject self, jlong h) { obj_free(env, h); }
JNIEXPORT jlong JNICALL SCENE(jniGetCamera)(JNIEnv *env, jobject self, jlong h) { return scene_camera(h); }
JNIEXPORT void JNICALL SCENE(jniSetCamera)(JNIEnv *env, jobject self, jlong h, jlong cam) { prop_set_num(h, "camera", cam); }
JNIEXPORT void JNICALL SCENE(jniSetIsActive)(JNIEnv *env, jobject self, jlong h, jboolean a) { prop_set_num(h, "active", a); }
JNIEXPORT jboolean JNICALL SCENE(jniGetIsActive)(JNIEnv *env, jobject self, jlong h) { return prop_num(h, "active") != 0; }
JNIEXPORT jboolean JNICALL SCENE(jniFromFile)(JNIEnv *env, jobject self, jlong h, jstring path) {
    return BAG(jniFromFile)(env, self, h, path);
}

#define BASIC(name) Java_com_im360_scene_BasicScene_##name
JNIEXPORT jlong JNICALL BASIC(jniCreate)(JNIEnv *env, jobject self) { return obj_new(K_SCENE); }
JNIEXPORT void JNICALL BASIC(jniInit)(JNIEnv *env, jobject self, jlong h) { scene_camera(h); }
JNIEXPORT jboolean JNICALL BASIC(jniIsHandleValid)(JNIEnv *env, jclass c, jlong h) { return obj_kind(h) == K_SCENE; }
JNIEXPORT jboolean JNICALL BASIC(jniLoadVideo)(JNIEnv *env, jobject self, jlong h, jstring l, jstring r) {
    prop_set_jstr(env, h, "media", l);
    return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL BASIC(jniLoadImage)(JNIEnv *env, jobject self, jlong h, jstring path) {
    prop_set_jstr(env, h, "media", path);
    return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL BASIC(jniGetPaused)(JNIEnv *env, jobject self, jlong h) {
    jvalue r;
    return video_call(env, h, "getPaused", "()Z", NULL, &r) ? r.z : prop_num(h, "paused") != 0;
}
JNIEXPORT void JNICALL BASIC(jniSetPaused)(JNIEnv *env, jobject self, jlong h, jboolean p) {
    jvalue a = { .z = p };
    prop_set_num(h, "paused", p);
    video_call(env, h, "setPaused", "(Z)V", &a, NULL);
}
JNIEXPORT void JNICALL BASIC(jniSetLoopEnabled)(JNIEnv *env, jobject self, jlong h, jboolean loop) {
    jvalue a = { .z = loop };
    prop_set_num(h, "loop", loop);
    video_call(env, h, "setLoopEnabled", "(Z)V", &a, NULL);
}
JNIEXPORT jboolean JNICALL BASIC(jniGetLoopEnabled)(JNIEnv *env, jobject self, jlong h) { return prop_num(h, "loop") != 0; }
JNIEXPORT jfloat JNICALL BASIC(jniGetTime)(JNIEnv *env, jobject self, jlong h) {
    jvalue r;
    return video_call(env, h, "getTime", "()F", NULL, &r) ? r.f : prop_num(h, "time");
}
JNIEXPORT void JNICALL BASIC(jniSetTime)(JNIEnv *env, jobject self, jlong h, jfloat t) {
    jvalue a = { .f = t };
    prop_set_num(h, "time", t);
    video_call(env, h, "setTime", "(F)V", &a, NULL);
}
JNIEXPORT jfloat JNICALL BASIC(jniGetDuration)(JNIEnv *env, jobject self, jlong h) {
    jvalue r;
    return video_call(env, h, "getDuration", "()F", NULL, &r) ? r.f : prop_num(h, "duration");
}
JNIEXPORT void JNICALL BASIC(jniSetLogoPosition)(JNIEnv *env, jobject self, jlong h, jint p) { prop_set_num(h, "logo", p); }
JNIEXPORT jint JNICALL BASIC(jniGetLogoPosition)(JNIEnv *env, jobject self, jlong h) { return (jint) prop_num(h, "logo"); }
JNIEXPORT jboolean JNICALL BASIC(jniSetMediaTexture)(JNIEnv *env, jobject self, jlong h, jlong tex) {
    prop_set_num(h, "texture", tex);
    return JNI_TRUE;
}
JNIEXPORT void JNICALL BASIC(jniSetScreenTextureTransform)(JNIEnv *env, jobject self, jlong h, jfloatArray m) {}
JNIEXPORT void JNICALL BASIC(jniSetMotionData)(JNIEnv *env, jobject self, jlong h, jfloat a, jfloat b, jfloat c, jfloat d, jfloat e, jfloat f) {}
JNIEXPORT void JNICALL BASIC(jniSetMotionDataQuat)(JNIEnv *env, jobject self, jlong h, jfloat a, jfloat b, jfloat c, jfloat d, jfloat e, jfloat f, jfloat g) {}
/* The device's rotation turns the camera when user motion is on. */
JNIEXPORT void JNICALL BASIC(jniSetMotionDataMatrix)(JNIEnv *env, jobject self, jlong h, jint orientation, jfloatArray m, jfloat gx, jfloat gy, jfloat gz) {
    if (!prop_num(h, "userMotion")) return;
    float r[9];
    (*env)->GetFloatArrayRegion(env, m, 0, 9, r);
    jlong cam = scene_camera(h);
    prop_set_num(cam, "yaw", atan2f(r[1], r[4]));
    prop_set_num(cam, "pitch", asinf(fmaxf(-1, fminf(1, -r[7]))));
}
JNIEXPORT void JNICALL BASIC(jniSetUserMotionEnabled)(JNIEnv *env, jobject self, jlong h, jboolean e) { prop_set_num(h, "userMotion", e); }
JNIEXPORT jboolean JNICALL BASIC(jniGetUserMotionEnabled)(JNIEnv *env, jobject self, jlong h) { return prop_num(h, "userMotion") != 0; }
JNIEXPORT void JNICALL BASIC(jniBuildScreenFromMeta)(JNIEnv *env, jobject self, jlong h, jstring meta) { prop_set_jstr(env, h, "meta", meta); }
JNIEXPORT void JNICALL BASIC(jniCenterVideo)(JNIEnv *env, jobject self, jlong h) {
    jlong cam = scene_camera(h);
    prop_set_num(cam, "yaw", 0);
    prop_set_num(cam, "pitch", 0);
}
JNIEXPORT void JNICALL BASIC(jniAddEventListener)(JNIEnv *env, jobject self, jlong h, jlong l) { link_add(h, l); }
JNIEXPORT void JNICALL BASIC(jniRemoveEventListener)(JNIEnv *env, jobject self, jlong h, jlong l) { link_remove(h, l); }
JNIEXPORT void JNICALL BASIC(jniSetScreenRotationZ)(JNIEnv *env, jobject self, jlong h, jfloat d) { prop_set_num(h, "screenRotationZ", d); }
JNIEXPORT void JNICALL BASIC(jniSetScreenScale)(JNIEnv *env, jobject self, jlong h, jfloat x, jfloat y) {
    prop_set_num(h, "screenScaleX", x);
    prop_set_num(h, "screenScaleY", y);
}
/* The scene's media is now played by this AndroidNativeVideo; NULL unloads it. */
JNIEXPORT void JNICALL BASIC(jniSetNativeVideo)(JNIEnv *env, jobject self, jlong h, jobject video) {
    obj_set_ref(env, h, video);
    prop_set_num(h, "time", 0);
    prop_set_num(h, "duration", 0);
    send_event(env, h, K_MEDIA_EVENT, video ? MEDIA_LOAD_INITIATED : MEDIA_UNLOADED, NULL);
}

/* ---------------------------------------------------------------- the media's reports (AndroidNativeVideo, handle = its scene) */

#define VIDEO(name) Java_com_im360_video_AndroidNativeVideo_##name
JNIEXPORT void JNICALL VIDEO(jniDestroy)(JNIEnv *env, jobject self, jlong h) {}
JNIEXPORT jint JNICALL VIDEO(jniGetTextureGLHandle)(JNIEnv *env, jobject self, jlong h) { return 0; }
JNIEXPORT void JNICALL VIDEO(jniOnMediaLoaded)(JNIEnv *env, jobject self, jlong h, jstring url) {
    prop_set_jstr(env, h, "media", url);
    send_event(env, h, K_MEDIA_EVENT, MEDIA_LOADED, NULL);
}
JNIEXPORT void JNICALL VIDEO(jniOnMediaError)(JNIEnv *env, jobject self, jlong h, jint error, jstring which) {
    const char *s = which ? (*env)->GetStringUTFChars(env, which, NULL) : NULL;
    send_event(env, h, K_MEDIA_EVENT, MEDIA_ERROR, s);
    if (s) (*env)->ReleaseStringUTFChars(env, which, s);
}
JNIEXPORT void JNICALL VIDEO(jniOnMediaFormatChange)(JNIEnv *env, jobject self, jlong h, jint source) {}
JNIEXPORT void JNICALL VIDEO(jniOnMediaDurationChange)(JNIEnv *env, jobject self, jlong h, jfloat d) { prop_set_num(h, "duration", d); }
JNIEXPORT void JNICALL VIDEO(jniOnMediaPlayStateChange)(JNIEnv *env, jobject self, jlong h, jint state) {
    /* IMediaListener.PlayState: PAUSED, PLAYING, STALLED, STALL_RECOVERED, ENDED */
    static const int events[] = { MEDIA_PAUSED, MEDIA_PLAYING, MEDIA_STALLED, MEDIA_STALL_RECOVERED, MEDIA_ENDED };
    prop_set_num(h, "paused", state != 1);
    if (state >= 0 && state < 5) send_event(env, h, K_MEDIA_EVENT, events[state], NULL);
}
JNIEXPORT void JNICALL VIDEO(jniOnMediaFrame)(JNIEnv *env, jobject self, jlong h) {}
JNIEXPORT void JNICALL VIDEO(jniOnMediaTimeChange)(JNIEnv *env, jobject self, jlong h, jfloat t) { prop_set_num(h, "time", t); }
JNIEXPORT void JNICALL VIDEO(jniOnMediaMetaData)(JNIEnv *env, jobject self, jlong h, jstring key, jstring value) {}
JNIEXPORT void JNICALL VIDEO(jniOnMediaLoadedTimesChange)(JNIEnv *env, jobject self, jlong h, jfloat start, jfloat end) {
    prop_set_num(h, "loadedEnd", end);
}

/* ---------------------------------------------------------------- textures and nodes */

JNIEXPORT jlong JNICALL Java_com_im360_texture_GLTexture_jniCreate(JNIEnv *env, jobject self, jint format) {
    jlong h = obj_new(K_TEXTURE);
    prop_set_num(h, "format", format);
    return h;
}
JNIEXPORT jint JNICALL Java_com_im360_texture_GLTexture_jniGetGlHandle(JNIEnv *env, jobject self, jlong h) { return 0; }
JNIEXPORT void JNICALL Java_com_im360_texture_GLTexture_jniSetWidth(JNIEnv *env, jobject self, jlong h, jint w) { prop_set_num(h, "width", w); }
JNIEXPORT void JNICALL Java_com_im360_texture_GLTexture_jniSetHeight(JNIEnv *env, jobject self, jlong h, jint v) { prop_set_num(h, "height", v); }

JNIEXPORT jlong JNICALL Java_com_im360_scene_Node_jniCreate(JNIEnv *env, jobject self) { return obj_new(K_NODE); }
JNIEXPORT jlong JNICALL Java_com_im360_scene_Node_jniDestroy(JNIEnv *env, jobject self, jlong h) { obj_free(env, h); return 0; }
JNIEXPORT void JNICALL Java_com_im360_scene_Node_jniInit(JNIEnv *env, jobject self, jlong h) {}
JNIEXPORT jlong JNICALL Java_com_im360_scene_Node_jniGetTransform(JNIEnv *env, jobject self, jlong h) { return h; }

/* ---------------------------------------------------------------- players */

#define PLAYER(name) Java_com_im360_player_Player_##name
JNIEXPORT jlong JNICALL PLAYER(jniCreate)(JNIEnv *env, jobject self) {
    jlong h = obj_new(K_PLAYER);
    jlong scene = obj_new(K_SCENE);
    scene_camera(scene);
    prop_set_num(h, "scene", scene);
    return h;
}
JNIEXPORT jlong JNICALL PLAYER(jniInit)(JNIEnv *env, jobject self, jlong h) { return h; }
JNIEXPORT jlong JNICALL PLAYER(jniDestroy)(JNIEnv *env, jobject self, jlong h) { obj_free(env, h); return 0; }
/* One frame: the scene's media reports its state; nothing is drawn. */
JNIEXPORT void JNICALL PLAYER(jniRender)(JNIEnv *env, jobject self, jlong h) {
    prop_set_num(h, "frames", prop_num(h, "frames") + 1);
    video_call(env, (jlong) prop_num(h, "scene"), "update", "()V", NULL, NULL);
}
JNIEXPORT void JNICALL PLAYER(jniResize)(JNIEnv *env, jobject self, jlong h, jint w, jint ht) {
    prop_set_num(h, "width", w);
    prop_set_num(h, "height", ht);
}
JNIEXPORT void JNICALL PLAYER(jniSetActive)(JNIEnv *env, jobject self, jlong h, jboolean a) { prop_set_num(h, "active", a); }
JNIEXPORT void JNICALL PLAYER(jniRestoreResources)(JNIEnv *env, jobject self, jlong h) {}
JNIEXPORT jlong JNICALL PLAYER(jniGetScene)(JNIEnv *env, jobject self, jlong h) { return (jlong) prop_num(h, "scene"); }
JNIEXPORT void JNICALL PLAYER(jniSetScene)(JNIEnv *env, jobject self, jlong h, jlong scene) { prop_set_num(h, "scene", scene); }
JNIEXPORT jboolean JNICALL PLAYER(jniLoadMedia)(JNIEnv *env, jobject self, jlong h, jstring media) {
    FILE *f;
    const char *s = (*env)->GetStringUTFChars(env, media, NULL);
    int ok = (f = fopen(s, "r")) != NULL;
    if (f) fclose(f);
    (*env)->ReleaseStringUTFChars(env, media, s);
    if (ok) prop_set_jstr(env, (jlong) prop_num(h, "scene"), "media", media);
    return ok;
}
JNIEXPORT jboolean JNICALL PLAYER(jniLoadVideo)(JNIEnv *env, jobject self, jlong h, jlong video) {
    prop_set_str((jlong) prop_num(h, "scene"), "media", prop_str(video, "videoPath"));
    return prop_str(video, "videoPath") != NULL;
}
JNIEXPORT jboolean JNICALL PLAYER(jniLoadPackage)(JNIEnv *env, jobject self, jlong h, jlong pkg) {
    prop_set_str((jlong) prop_num(h, "scene"), "media", prop_str(pkg, "packageFile"));
    return prop_str(pkg, "packageFile") != NULL;
}
JNIEXPORT void JNICALL PLAYER(jniSetViewMode)(JNIEnv *env, jobject self, jlong h, jint mode) { prop_set_num(h, "viewMode", mode); }
JNIEXPORT jint JNICALL PLAYER(jniGetViewMode)(JNIEnv *env, jobject self, jlong h) { return (jint) prop_num(h, "viewMode"); }
JNIEXPORT jboolean JNICALL PLAYER(jniHandleKeyEvent)(JNIEnv *env, jobject self, jlong h, jint dev, jint action, jint flags, jint code, jint mods, jint meta) {
    return JNI_FALSE;
}
/* A drag turns the scene's camera: a pixel is 1/200 radian, pitch stays within the poles. */
JNIEXPORT void JNICALL PLAYER(jniPan)(JNIEnv *env, jobject self, jlong h, jint type, jfloat mx, jfloat my, jfloat lx, jfloat ly) {
    if (type != 1) return; /* HumanInput.CHANGED */
    jlong cam = scene_camera((jlong) prop_num(h, "scene"));
    prop_set_num(cam, "yaw", prop_num(cam, "yaw") - (mx - lx) / 200.0);
    prop_set_num(cam, "pitch", fmax(-1.5, fmin(1.5, prop_num(cam, "pitch") + (my - ly) / 200.0)));
}
JNIEXPORT void JNICALL PLAYER(jniPinch)(JNIEnv *env, jobject self, jlong h, jint type, jfloat magnitude) {
    if (type == 1) prop_set_num(h, "zoom", magnitude);
}
JNIEXPORT void JNICALL PLAYER(jniTap)(JNIEnv *env, jobject self, jlong h, jint count, jfloat x, jfloat y) {
    prop_set_num(h, "taps", prop_num(h, "taps") + count);
}
JNIEXPORT jboolean JNICALL PLAYER(jniToFile)(JNIEnv *env, jobject self, jlong h, jstring file) { return JNI_FALSE; }
