/*
 * Receives an ad view's exposure and whether something covers it.
 */
package com.ixtavio.overseas.ad.api;

/** Hears what the view monitor sees of an ad's view. */
public interface IViewMonitorListener {
    void onExpose();

    void isViewCover(boolean isCover);
}
