/*
 * Stand-in for com.nokia.mid.ui.FullCanvas of the Nokia UI API, which Nokia phones hold and no
 * registry serves: only what GameCanvas uses of it, a Canvas that puts itself in full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub defines none of its key constants such as KEY_SOFTKEY1.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        this.setFullScreenMode(true);
    }
}
