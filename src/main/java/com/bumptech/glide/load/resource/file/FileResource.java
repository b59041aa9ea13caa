/*
 * Wraps one value as a Glide Resource whose class, size and recycling depend on classId. Kind 0
 * holds any object with a nominal size of 1, kind 1 a Bitmap, kind 2 a byte array, and any other
 * value an AnimatedImageDrawable. Each interface method switches on classId, so classId and the
 * stored value's type must agree or the casts throw.
 */
package com.bumptech.glide.load.resource.file;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Util;

public final class FileResource implements Resource {
    // Selects which merged resource kind this instance represents.
    public final int classId;
    public final Object data;

    @Override
    public final Class getResourceClass() {
        switch (classId) {
            case 0:
                return data.getClass();
            case 1:
                return Bitmap.class;
            case 2:
                return byte[].class;
            default:
                return Drawable.class;
        }
    }

    @Override
    public final Object get() {
        switch (classId) {
            case 0:
                return data;
            case 1:
                return (Bitmap) data;
            case 2:
                byte[] array = (byte[]) data;
                return array;
            default:
                return (AnimatedImageDrawable) data;
        }
    }

    @Override
    public final int getSize() {
        switch (classId) {
            case 0:
                return 1;
            case 1:
                return Util.getBitmapByteSize((Bitmap) data);
            case 2:
                return ((byte[]) data).length;
            default:
                // Size comes from the intrinsic dimensions: width × height × ARGB_8888 bytes per
                // pixel, doubled. For example, 100×50 at 4 bytes gives 100*50*4*2 = 40000.
                AnimatedImageDrawable animatedImageDrawable = (AnimatedImageDrawable) data;
                int intrinsicWidth = animatedImageDrawable.getIntrinsicWidth();
                int intrinsicHeight = animatedImageDrawable.getIntrinsicHeight();
                int bytesPerPixel = Util.getBytesPerPixel(Bitmap.Config.ARGB_8888);
                int i2 = intrinsicHeight * intrinsicWidth;
                return bytesPerPixel * i2 * 2;
        }
    }

    @Override
    public final void recycle() {
        switch (classId) {
            // Kinds 0 to 2 hold nothing to release, so recycling does nothing; the animated
            // drawable is stopped and has its callbacks cleared.
            case 0:
            case 1:
            case 2:
                return;
            default:
                AnimatedImageDrawable animatedImageDrawable = (AnimatedImageDrawable) data;
                animatedImageDrawable.stop();
                animatedImageDrawable.clearAnimationCallbacks();
                return;
        }
    }

    private void recycleBytesResource() {
    }

    private void recycleFileResource() {
    }

    private void recycleNonOwnedBitmapResource() {
    }

    public FileResource(Object data) {
        this.classId = 0;
        Util.checkNotNull(data, "Argument must not be null");
        this.data = data;
    }

    public FileResource(byte[] data) {
        this.classId = 2;
        Util.checkNotNull(data, "Argument must not be null");
        this.data = data;
    }

    /**
     * Takes classId as given and does no null check, so the caller must pass a value that matches
     * that kind.
     */
    public FileResource(int classId, Object data) {
        this.classId = classId;
        this.data = data;
    }
}
