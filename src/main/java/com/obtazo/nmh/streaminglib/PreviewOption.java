/*
 * Holds display settings for previewing an item: a display rectangle, zoom, rotation and a scale
 * flag, and reports whether any of them differ from the neutral defaults. A static helper decides
 * whether an image's size differs from the selected output resolution.
 */
package com.obtazo.nmh.streaminglib;

import android.graphics.RectF;

import com.obtazo.nmh.streamingapp.common.RenderSettings;

public class PreviewOption {
    public int resIndex = -1;

    /**
     * Defaults to the rectangle from 0,0 to 1,1, which isOptionChanged treats as unchanged.
     */
    public RectF rectDisplay = new RectF(0, 0, 1, 1);

    /**use width as  standard or use height as standard**/
    public boolean isFullOfWidth = true;

    public float zoom = 1.0f;
    public float rotateAngle = 0.0f;
    public boolean isNeedScaleImage = false;

    /**
     * Returns true when scaling is requested or when any value differs from its default by 1E-4 or
     * more. For example, zoom 1.00005 still counts as unchanged.
     */
    public boolean isOptionChanged() {
        return isNeedScaleImage
                || isNotEqual(zoom, 1.0f)
                || isNotEqual(rotateAngle, 0.0f)
                || isNotEqual(rectDisplay.left, 0.0f)
                || isNotEqual(rectDisplay.right, 1.0f)
                || isNotEqual(rectDisplay.top, 0.0f)
                || isNotEqual(rectDisplay.bottom, 1);
    }

    private boolean isEqual(float f, float v) {
        return Math.abs(f - v) < 1E-4;
    }

    private boolean isNotEqual(float f, float v) {
        return !isEqual(f, v);
    }

    /**
     * Returns false only when width and height exactly match the chosen resolution, or when
     * resolution.Value is outside 0 to 3. For example, 1920x1080 at Value 1 gives false, and
     * 1280x720 at Value 1 gives true.
     */
    public static boolean isNeedScaleImage(int width, int height, RenderSettings.Resolution resolution) {
        boolean scale = true;
        switch (resolution.Value) {
            case 0/* "4K" */:
                if (width == 3840 && height == 2160)
                    scale = false;
                break;
            case 1/* "1080P" */:
                if (width == 1920 && height == 1080)
                    scale = false;
                break;
            case 2/* "720P" */:
                if (width == 1280 && height == 720)
                    scale = false;
                break;

            case 3/* "480P" */:
                if (width == 640 && height == 480)
                    scale = false;
                break;
            default:
                scale = false;
                break;
        }
        return scale;
    }
}
