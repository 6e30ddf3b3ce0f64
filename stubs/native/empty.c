/* Stand-in for a native support library of the im360 engine (zlib, unzip, devIL, json, sqlite,
 * openal, webm, vpx, bullet): LibraryUtil.loadLibs loads each by name; the Java code calls nothing
 * in them directly, so the stand-in only has to load. */
int im360_support_library_stand_in;
