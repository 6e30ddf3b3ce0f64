/* Stand-in for the im360 engine's native side: shared declarations. See im360.c. */
#ifndef IM360_STAND_IN_H
#define IM360_STAND_IN_H
#include <jni.h>

enum kind { K_FREE, K_BAG, K_EVENT, K_MEDIA_EVENT, K_CATALOG_EVENT, K_LISTENER, K_DISPATCHER, K_SCENE, K_CAMERA,
            K_PLAYER, K_TEXTURE, K_NODE, K_ENTITY };

/* Creates an object of the kind and returns its handle (never reused, never 0). */
jlong obj_new(int kind);
void obj_free(JNIEnv *env, jlong h);
int obj_kind(jlong h);

/* Named values of an object; a missing name reads as 0 or NULL. */
void prop_set_num(jlong h, const char *key, double value);
double prop_num(jlong h, const char *key);
int prop_has(jlong h, const char *key);
void prop_set_str(jlong h, const char *key, const char *value);
const char *prop_str(jlong h, const char *key);
void prop_set_jstr(JNIEnv *env, jlong h, const char *key, jstring value);
jstring prop_jstr(JNIEnv *env, jlong h, const char *key);

/* The Java object bound to a handle (a global reference), or NULL. */
void obj_set_ref(JNIEnv *env, jlong h, jobject ref);
jobject obj_ref(jlong h);
/* Listeners and other objects linked to an object. */
void link_add(jlong h, jlong other);
void link_remove(jlong h, jlong other);

/* Events: send_event makes one and hands it to the sender's listeners; deliver hands one made before. */
void send_event(JNIEnv *env, jlong sender, int kind, int id, const char *message);
void deliver(JNIEnv *env, jlong sender, jlong ev);
#endif
