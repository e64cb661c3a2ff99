package com.velvozo.ad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * The library's own art: each getter decodes a small image kept beside this class in the jar.
 */
public class AdImage {

    /**
     * Each call decodes the resource again, so every caller gets its own Bitmap. An IOException
     * while reading or closing the stream gives null instead of being thrown.
     */
    private static Bitmap load(String name) {
        try (InputStream in = AdImage.class.getResourceAsStream(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** The sound-off button. */
    public static Bitmap mute() {
        return load("mute.png");
    }

    /** The sound-on button. */
    public static Bitmap Unmute() {
        return load("unmute.png");
    }

    public static Bitmap replay() {
        return load("replay.png");
    }

    /** The ad network's logo shown in a corner of each ad. */
    public static Bitmap mfLogo() {
        return load("mflogo.png");
    }

    public static Bitmap dialogClose() {
        return load("dialog_close.png");
    }

    /** The handle that raises the maglev ad. */
    public static Bitmap up() {
        return load("up.png");
    }
}
