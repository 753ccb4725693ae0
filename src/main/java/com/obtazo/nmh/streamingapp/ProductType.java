/*
 * Holds one app-wide mutable flag, isPro, which starts as true.
 */
package com.obtazo.nmh.streamingapp;

public class ProductType {
    public static Boolean isPro = true;
}
