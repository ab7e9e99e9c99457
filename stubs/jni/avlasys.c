/* Stand-in for the AVL engine's JNI library libavlasys.so, which cannot be had. AvlScanner only
 * loads it; the engine itself is the Java stand-in com.cyroza.engine.security.AVLA, so the library
 * is empty. */
