package com.ixvodex.media.setting.model;

/**
 * Row access for EqualizerPreset. getPresets treats a null or empty getAll result alike.
 */
public interface EqSettingDao {
    EqualizerPreset[] getAll();

    EqualizerPreset getById(long id);

    void update(EqualizerPreset category);

    void delete(EqualizerPreset category);

    long insert(EqualizerPreset category);
}
