/*
 * Equalizer preset entity with seven band gains, plus a process-wide cache of presets loaded
 * through EqSettingDao. getPresets fills the cache on its first call: with no stored rows it
 * inserts 16 built-in presets, otherwise it rewrites stored ids 1 to 16 from the built-ins and
 * keeps other rows. findById fetches one row into the cache once it exists. save and setName queue
 * an update on TaskRunner, which uses the dao field set by those loaders.
 */
package com.ixvodex.media.setting.model;

import app.concurrent.TaskRunner;
import java.util.ArrayList;

public class EqualizerPreset {
    /**
     * Null until the first getPresets call, so findById returns null before then.
     */
    private static ArrayList<EqualizerPreset> presetCache;
    /**
     * Refilled on each first cache fill; its entries are the same objects placed in the cache and
     * written to the database.
     */
    private static ArrayList<EqualizerPreset> defaultPresets = new ArrayList<>();
    public long id = 0;
    public String name = "";
    public float eq60 = 0f;
    public float eq150 = 0f;
    public float eq400 = 0f;
    public float eq1k = 0f;
    public float eq3k = 0f;
    public float eq8k = 0f;
    public float eq16k = 0f;

    /**
     * Must be set before save or setName runs, since the queued update calls it. getPresets and
     * findById set it.
     */
    public EqSettingDao dao;

    public EqualizerPreset(){ }

    /**
     * Synchronized on the class like getPresets, so a lookup cannot interleave with the first
     * cache fill; the fetched row gets dao set so its save works.
     */
    public static synchronized EqualizerPreset findById(EqSettingDao dao, long id){
        if (presetCache == null) return null;
        EqualizerPreset eqSetting = dao.getById(id);
        eqSetting.dao = dao;
        presetCache.add(eqSetting);
        return eqSetting;
    }

    public static synchronized ArrayList<EqualizerPreset> getPresets(EqSettingDao dao){
        if (presetCache == null) {
            presetCache = new ArrayList<>();

            // Stored rows are read before the defaults are built; only their count chooses the
            // branch below.
            EqualizerPreset[] presetList = dao.getAll();
            defaultPresets.clear();

            // Fixed ids 1 to 16 let the update branch match stored rows to these entries. Band
            // values run 60 Hz to 16 kHz, so Bass is +3 at 60 Hz and -2 at 400 Hz.
            defaultPresets.add(new EqualizerPreset(1, "Normal", 0f, 0f, 0f, 0f, 0f, 0f, 0f));
            defaultPresets.add(new EqualizerPreset(2, "Bass", 3f, 2f, -2f, -2f, 0f, 0f, 0f));
            defaultPresets.add(new EqualizerPreset(3, "Bass Extreme", 8f, 4f, -2f, -2f, 0f, 0f, 0f));
            defaultPresets.add(new EqualizerPreset(4, "Bass & Treble", 3f, 2f, -2f, -2f, 1f, 3f, 3f));
            defaultPresets.add(new EqualizerPreset(5, "Treble", -2f, -2f, -1f, -1f, 3f, 6f, 8f));
            defaultPresets.add(new EqualizerPreset(6, "Classical", 0f, 0f, 0f, 0f, -2f, -2f, -3f));
            defaultPresets.add(new EqualizerPreset(7, "Dance", 2f, 1f, 0f, -2f, -1f, -1f, 0f));
            defaultPresets.add(new EqualizerPreset(8, "Rock", 2f, 1f, -2f, 1f, 2f, 3f, 3f));
            defaultPresets.add(new EqualizerPreset(9, "Techno", 3f, 0f, -2f, 0f, 3f, 4f, 4f));
            defaultPresets.add(new EqualizerPreset(10, "Speaker(Loud)", -2f, 2f, 2f, 2f, 2f, 2f, 2f));
            defaultPresets.add(new EqualizerPreset(11, "Live", -2f, 1f, 1f, 1f, 1f, 1f, 1f));
            defaultPresets.add(new EqualizerPreset(12, "Middle", -3f, -1f, 2f, 2f, 1f, -2f, -3f));
            defaultPresets.add(new EqualizerPreset(13, "Pop", 2f, 3f, 1f, 0f, 0f, 1f, 2f));
            defaultPresets.add(new EqualizerPreset(14, "Soft", 1f, 0f, -3f, -7f, -8f, -6f, -5f));
            defaultPresets.add(new EqualizerPreset(15, "Soft Bass", 1f, 1f, -1f, -2f, 0f, 0f, 0f));
            defaultPresets.add(new EqualizerPreset(16, "Soft Treble", 0f, -2f, -2f, -2f, 0f, 2f, 2f));

            // An empty table gets all 16 defaults inserted in list order, each with its fixed id.
            if (presetList == null || presetList.length == 0){
                presetCache.addAll(defaultPresets);

                if (dao != null){
                    for (EqualizerPreset eq : presetCache){
                        eq.dao = dao;
                        dao.insert(eq);
                    }
                }
            } else {
                if (dao != null){
                    for(EqualizerPreset eq : presetList){
                        // built-in presets (ids 1..16) are reset to their default values
                        if (eq.getId() >= 1 && eq.getId() <= 16){
                            for (EqualizerPreset eq1 : defaultPresets){
                                // A stored id 2 whose eq60 was changed to 5 is written back as
                                // Bass with eq60 3, and the default object replaces it in the
                                // cache.
                                if (eq1.getId() == eq.getId()){
                                    dao.update(eq1);
                                    eq = eq1;
                                    break;
                                }
                            }
                        }
                        // Rows outside 1..16 keep their stored values and join the cache in getAll
                        // order.
                        eq.dao = dao;
                        presetCache.add(eq);
                    }
                }
            }
        }

        // Returns the shared list itself, so every caller sees the same cache.
        return presetCache;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The field is set before save, so the queued update carries the new name.
     */
    public void setName(String name) {
        this.name = name;

        save();
    }

    public void save(){
        // The update runs later on TaskRunner and reads the fields only then, so changes made
        // before it runs are written as well.
        TaskRunner.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                dao.update(EqualizerPreset.this);
            }
        });
    }

    public EqualizerPreset(String name, float band60, float band150, float band400, float band1k, float band3k, float band8k, float band16k) {
        this.name = name;
        this.eq60 = band60;
        this.eq150 = band150;
        this.eq400 = band400;
        this.eq1k = band1k;
        this.eq3k = band3k;
        this.eq8k = band8k;
        this.eq16k = band16k;
    }

    /**
     * Used for the built-in presets; band arguments follow the field order from 60 Hz to 16 kHz.
     */
    public EqualizerPreset(long id, String name, float band60, float band150, float band400, float band1k, float band3k, float band8k, float band16k) {
        this.id = id;
        this.name = name;
        this.eq60 = band60;
        this.eq150 = band150;
        this.eq400 = band400;
        this.eq1k = band1k;
        this.eq3k = band3k;
        this.eq8k = band8k;
        this.eq16k = band16k;
    }
}
