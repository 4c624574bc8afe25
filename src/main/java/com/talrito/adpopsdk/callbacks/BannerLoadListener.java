/*
 * Banner WebView events: page loaded, link tapped, main-frame load failed.
 */
package com.talrito.adpopsdk.callbacks;

public interface BannerLoadListener {
    void onLoad();
    void onClick();
    void onErrorLoad();
}
