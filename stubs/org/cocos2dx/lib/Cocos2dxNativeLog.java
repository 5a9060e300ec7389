// Part of the stand-in for the game's native library (stubs/cocos2dcpp.c): gives the calls that
// the library got from Java, one a line, and forgets them.
package org.cocos2dx.lib;

public final class Cocos2dxNativeLog {
    private Cocos2dxNativeLog() {
    }

    public static native String take();
}
