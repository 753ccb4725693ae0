/*
 * Distinct bit flags for media kinds, meant to be combined.
 */
package com.obtazo.nmh.streamingapp.common;

public class DisplayType {

    public final static int Music = 0x0001;

    /**
     * Each constant uses its own bit, so flags can be ORed, for example Music | Image = 5.
     */
    public final static int Video = 0x0001 << 1;

    public final static int Image = 0x0001 << 2;
}
