/*
 * One callback reports success and the other failure; neither carries data.
 */
package com.alnolor.base.model;

/**
 * Told by BaseConfig.loadNewConfig, on its own thread, whether the new config was loaded.
 */
public interface BaseConfigListener {
    void onSuccess();

    void onFailed();
}
