/*
 * Declares a single no-argument refresh callback for implementers.
 */
package com.ixvodex.media.view;

public interface Refreshable {
    public void refresh();
}
