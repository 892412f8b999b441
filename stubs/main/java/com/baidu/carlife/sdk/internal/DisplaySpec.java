/*
 * Stand-in for the CarLife receiver SDK (not served by any registry): the projection size and
 * frame rate that the receiver asks the phone for.
 */
package com.baidu.carlife.sdk.internal;

import android.content.Context;

public final class DisplaySpec {
    public final int width;
    public final int height;
    public final int frameRate;

    public DisplaySpec(Context context, int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }
}
