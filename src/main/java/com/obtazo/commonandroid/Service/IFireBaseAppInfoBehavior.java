/*
 * Declares the resource ids a subclass supplies for notification icons and the fallback title.
 */
package com.obtazo.commonandroid.Service;

public interface IFireBaseAppInfoBehavior {
    int getSmallIconRes();
    int getLargeIconRes();
    int getTitleRes();
}
