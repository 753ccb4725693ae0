/*
 * Plain data holder pairing a name string with a showCart flag.
 */
package com.obtazo.nmh.streamingapp.localrender;

public class DevicePopupMenuItem {
    public String name;
    public boolean showCart;
}
