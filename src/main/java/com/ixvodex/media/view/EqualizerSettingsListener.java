/*
 * Callbacks raised by the equalizer settings view, one for ordinary preset clicks and one for the
 * custom preset.
 */
package com.ixvodex.media.view;

import com.ixvodex.media.setting.model.EqualizerPreset;

public interface EqualizerSettingsListener {

  public void onPresetClicked(EqualizerSettingsView view, EqualizerPreset clickedPreset);

  public void onCustomPresetClicked(EqualizerSettingsView view, EqualizerPreset clickedPreset);
}
