/*
 * Callbacks reporting when an ad border loads, fails, or closes.
 */
package com.talrito.adpopsdk.callbacks;

public interface AdBorderListener {
    void onBorderLoad();
    void onBorderErrorLoad();
    void onBorderClose();
}
