/* Stand-in for the im360 engine's native library (libim360.so). The renderer is not rebuilt. */
#include <jni.h>
