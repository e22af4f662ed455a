/*
 * Builds the equalizer screen: seven vertical band bars, two rotary knobs, a horizontal preset
 * list, a preset icon and an enable switch, all tied to the shared AppSettings and the playback
 * service. Choosing a preset in the adapter animates the bars to its gains and, when enabled,
 * sends those gains to the service. Dragging a bar sends the live gains, then either selects a
 * stored preset with identical values or writes them into a custom preset. settings.lastPosition
 * records the selected list index and drives scrolling and the icon. playerService is filled in by
 * a background poll, and service calls made before it arrives fail inside their try blocks and are
 * ignored.
 */
package com.ixvodex.media.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.concurrent.TaskRunner;
import app.util.Logger;
import app.adapter.EqualizerAdapter;
import app.adapter.EqualizerListener;
import com.alnolor.base.view.TextViewExt;
import com.ixvodex.media.app.App;
import com.ixvodex.media.ext.CrollerNew;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.model.AppSettings;
import com.ixvodex.media.setting.model.EqualizerPreset;
import com.redplayer.redmusicplayer.musicplayer.R;

public class EqualizerSettingsView extends RelativeLayout {
  private View rootView;

  /**
   * Bars hold gain in tenths offset by 10, so gain = progress / 10 - 10: progress 100 is 0 and
   * progress 150 is +5.
   */
  private VerticalSeekBarNew band60Bar, band150Bar, band400Bar, band1kBar, band3kBar, band8kBar,
      band16kBar;

  /**
   * One animator per band. animateBand cancels the previous one and returns its replacement, so
   * each result must be assigned back to its field.
   */
  private ValueAnimator animBand60, animBand150, animBand400, animBand1k, animBand3k, animBand8k,
      animBand16k;

  private RecyclerView presetList;
  private ImageView presetIcon;
  private EqualizerAdapter presetAdapter;
  private EqualizerSettingsListener equalizerListener;
  private App app;
  private AppSettings settings = null;
  /**
   * Stays null until the poll started in init gets a service from PlayerManager.
   */
  private MediaPlaybackService playerService = null;
  private CrollerNew bassGainKnob, trebleGainKnob;
  private TextViewExt disableText;

  public EqualizerSettingsView(Context context) {
    super(context);
    init();
  }

  private void init() {
    LayoutInflater inflater =
        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // With attachToRoot true, inflate returns this view itself, so rootView.findViewById and plain
    // findViewById search the same tree.
    rootView =
        inflater.inflate(R.layout.equalizer_settings, this, true);
    disableText = rootView.findViewById(R.id.eq_setting_disable_tv);
    bassGainKnob = rootView.findViewById(R.id.bassGain);
    trebleGainKnob = rootView.findViewById(R.id.trebleGain);
    // The application object must be an App, because the settings and preset DAOs come from its
    // database.
    app = (App) getContext().getApplicationContext();
    presetIcon = rootView.findViewById(R.id.equalizer_settings_ivIcon);

    presetList = findViewById(R.id.equalizer_settings_rcView);
    presetList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));

    // Poll until the playback service is available
    TaskRunner.INSTANCE.execute(new Runnable() {
      @Override
      public void run() {
        // The loop has no limit and ignores every exception, including an interrupted sleep, so it
        // keeps polling until getService returns non-null.
        while (playerService == null) {
          try {
            playerService = PlayerManager.ServiceHolder.getService();
            Thread.sleep(200);
          } catch (Exception e) {
          }
        }
      }
    });

    band60Bar = rootView.findViewById(R.id.eq60);
    band150Bar = rootView.findViewById(R.id.eq150);
    band400Bar = rootView.findViewById(R.id.eq400);
    band1kBar = rootView.findViewById(R.id.eq1k);
    band3kBar = rootView.findViewById(R.id.eq3k);
    band8kBar = rootView.findViewById(R.id.eq8k);
    band16kBar = rootView.findViewById(R.id.eq16k);
    band60Bar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ext_seekbar_style_v2));
    band150Bar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ext_seekbar_style_v2));
    band400Bar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ext_seekbar_style_v2));
    band1kBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ext_seekbar_style_v2));
    band3kBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ext_seekbar_style_v2));
    band8kBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ext_seekbar_style_v2));
    band16kBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ext_seekbar_style_v2));
    presetIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
    // All seven bars share one listener, which reads every bar's progress, not only the bar that
    // moved.
    band60Bar.setOnSeekBarChangeListener(bandChangeListener);
    band150Bar.setOnSeekBarChangeListener(bandChangeListener);
    band400Bar.setOnSeekBarChangeListener(bandChangeListener);
    band1kBar.setOnSeekBarChangeListener(bandChangeListener);
    band3kBar.setOnSeekBarChangeListener(bandChangeListener);
    band8kBar.setOnSeekBarChangeListener(bandChangeListener);
    band16kBar.setOnSeekBarChangeListener(bandChangeListener);

    // settings must be loaded here, before the knobs and switch below read from it.
    settings = AppSettings.getInstance(app.database.getSettingDao());
    // The presets are loaded here with the DAO; every later call in this class passes null
    // instead.
    EqualizerPreset.getPresets(app.database.getEqPresetDao());
    trebleGainKnob.setEnabled(true);
    bassGainKnob.setEnabled(true);

    // Knobs store their value offset by 10: the stored value is progress - 10. A stored 0 shows as
    // position 10, and a stored -3 shows as 7.
    trebleGainKnob.setProgress(settings.fadeDuration + 10);
    bassGainKnob.setProgress(settings.volume + 10);

    bassGainKnob.setOnProgressChangedListener(new CrollerNew.ProgressListener() {
      @Override
      public void onProgressChanged(int progress) {
        try {
          settings.setVolume(progress - 10);
          // The value reaches the service only when settings.gridColumns is 1; otherwise it is
          // only stored. Failures, such as a service that has not arrived yet, are logged.
          if(settings.gridColumns==1){
            playerService.setVolumeLevel(120.0, progress - 10);
          }
        } catch (Exception e) {
          Logger.debug("bassGain " + e.getMessage());
        }
      }

      @Override
      public void onDisabledTouch() {

      }
    });

    trebleGainKnob.setOnProgressChangedListener(new CrollerNew.ProgressListener() {
      @Override
      public void onProgressChanged(int progress) {
        try {
          // Uses the same offset and gridColumns check as the bass knob, but stores through
          // setFadeDuration and sends through setFadeLevel.
          settings.setFadeDuration(progress - 10);
          if(settings.gridColumns==1){
            playerService.setFadeLevel(120.0, progress - 10);
          }
        } catch (Exception e) {
          Logger.debug("trebleGain " + e.getMessage());
        }
      }

      @Override
      public void onDisabledTouch() {

      }
    });

    // A selection change in the adapter re-runs updateBands; choosing the custom entry forwards
    // the adapter's current preset to the listener.
    presetAdapter = new EqualizerAdapter(getContext(), new EqualizerListener() {

      @Override
      public void onPresetChanged() {
        updateBands();
      }

      @Override
      public void onCustomSelected() {
        if (equalizerListener != null){
          equalizerListener.onCustomPresetClicked(EqualizerSettingsView.this, presetAdapter.getCurrentPreset());
        }
      }
    });
    presetList.setAdapter(presetAdapter);
    // lastPosition is cast to int here and everywhere else it is used as a list index.
    presetList.smoothScrollToPosition((int) settings.lastPosition);

    presetIcon.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View arg0) {
        EqualizerPreset currentPreset = presetAdapter.getCurrentPreset();
        // Clicks act only for presets with an id below 1 or above 16; ids 1 to 16 do nothing. For
        // the rest, the localized custom name selects onCustomPresetClicked and any other name
        // selects onPresetClicked.
        if (currentPreset.getId() < 1 || currentPreset.getId() > 16) {
          if (!currentPreset.getName().equals(getContext().getString(R.string.eq_settings_custom))) {
            if (equalizerListener != null)
              equalizerListener.onPresetClicked(EqualizerSettingsView.this, currentPreset);
          } else {
            if (equalizerListener != null)
              equalizerListener.onCustomPresetClicked(EqualizerSettingsView.this, currentPreset);
          }
        }
      }
    });

    // The switch stores settings.shuffle (the eq_enable column); off sends flat bands, as App does.
    CompoundButton enableSwitch = rootView.findViewById(R.id.eq_setting_switch);
    enableSwitch.setChecked(settings.shuffle);
    enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        settings.shuffle = isChecked;
        // The setting is saved before the service is touched, so the stored state holds even if
        // the service call fails.
        settings.saveSettings();
        try {
          // Turning the switch on reapplies the current preset through updateBands, which sends
          // bands only because settings.shuffle is now true.
          if (isChecked) updateBands();
          else playerService.setEqualizerBands(0, 0, 0, 0, 0, 0, 0);
        } catch (Exception e) {
        }
      }
    });

    // Animates the bars to the selected preset at startup. The service call inside fails quietly
    // if the poll has not found a service yet.
    updateBands();
    hideDisableText();
  }

  /**
   * Acts on every progress step while the user drags, not only on release, because the start and
   * stop callbacks are empty.
   */
  private SeekBar.OnSeekBarChangeListener bandChangeListener = new SeekBar.OnSeekBarChangeListener() {

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Progress set in code, such as by animateBand, arrives with fromUser false, so preset
      // animations never run this matching logic.
      if (fromUser) {
        // Band gain is progress / 10 - 10
        try {

          if (settings != null) {
            if (settings.shuffle) {
              playerService.setEqualizerBands(
                  band60Bar.getProgress() / 10f - 10f,
                  band150Bar.getProgress() / 10f - 10f,
                  band400Bar.getProgress() / 10f - 10f,
                  band1kBar.getProgress() / 10f - 10f,
                  band3kBar.getProgress() / 10f - 10f,
                  band8kBar.getProgress() / 10f - 10f,
                  band16kBar.getProgress() / 10f - 10f);
            }
          }
        } catch (Exception e) {
        }
        // Matching uses exact float equality, so a stored gain matches only if it equals progress
        // / 10 - 10 exactly; for example, 3.0 matches progress 130. The custom preset is excluded
        // by its localized name.
        for (EqualizerPreset preset : EqualizerPreset.getPresets(null)) {
          if (!preset.getName().equals(getContext().getString(R.string.eq_settings_custom))
              && preset.eq60 == band60Bar.getProgress() / 10f - 10f
              && preset.eq150 == band150Bar.getProgress() / 10f - 10f
              && preset.eq400 == band400Bar.getProgress() / 10f - 10f
              && preset.eq1k == band1kBar.getProgress() / 10f - 10f
              && preset.eq3k == band3kBar.getProgress() / 10f - 10f
              && preset.eq8k == band8kBar.getProgress() / 10f - 10f
              && preset.eq16k == band16kBar.getProgress() / 10f - 10f) {
            // On a match, a trailing custom preset is removed from the DAO and from the list
            // before the index is taken, so the index points into the shortened list.
            EqualizerPreset lastPreset = EqualizerPreset.getPresets(null).get(EqualizerPreset.getPresets(null).size() - 1);
            if (lastPreset.getName().equals(getContext().getString(R.string.eq_settings_custom))) {
              lastPreset.dao.delete(lastPreset);
              EqualizerPreset.getPresets(null).remove(lastPreset);
            }
            // updateIcon later maps this index to an icon.
            settings.setLastPosition(EqualizerPreset.getPresets(null).indexOf(preset));
            presetAdapter.refresh();
            presetList.smoothScrollToPosition((int) settings.lastPosition);

            updateIcon();
            // Returning here skips the custom-preset branch below.
            return;
          }
        }
        // No stored preset matched. The last entry is reused if it is the custom preset; otherwise
        // a new custom preset is inserted and read back by the id that insert returns.
        EqualizerPreset preset = EqualizerPreset.getPresets(null).get(EqualizerPreset.getPresets(null).size() - 1);
        if (preset.getName().equals(getContext().getString(R.string.eq_settings_custom))) {
          preset.eq60 = band60Bar.getProgress() / 10f - 10f;
          preset.eq150 = band150Bar.getProgress() / 10f - 10f;
          preset.eq400 = band400Bar.getProgress() / 10f - 10f;
          preset.eq1k = band1kBar.getProgress() / 10f - 10f;
          preset.eq3k = band3kBar.getProgress() / 10f - 10f;
          preset.eq8k = band8kBar.getProgress() / 10f - 10f;
          preset.eq16k = band16kBar.getProgress() / 10f - 10f;
        } else {
          preset =
              EqualizerPreset.findById(app.database.getEqPresetDao(),
                  app.database.getEqPresetDao().insert(
                      new EqualizerPreset(getContext().getString(R.string.eq_settings_custom),
                          band60Bar.getProgress() / 10f - 10f,
                          band150Bar.getProgress() / 10f - 10f,
                          band400Bar.getProgress() / 10f - 10f,
                          band1kBar.getProgress() / 10f - 10f,
                          band3kBar.getProgress() / 10f - 10f,
                          band8kBar.getProgress() / 10f - 10f,
                          band16kBar.getProgress() / 10f - 10f)));
        }
        // Only this custom path calls save(). The matched-preset path above only changes the
        // selection.
        if (preset != null)
          preset.save();
        // The index comes from the static preset list; the icon is set to the save icon directly
        // rather than through updateIcon.
        settings.setLastPosition(EqualizerPreset.getPresets(null).indexOf(preset));
        presetAdapter.refresh();
        presetList.smoothScrollToPosition((int) settings.lastPosition);
        presetIcon.setImageResource(R.drawable.ext_ic_eq_settings_save);
      }
    }
  };

  /**
   * Cancels a running animator after removing its listeners, so it stops writing to the bar. It
   * then animates from the bar's current progress to the target over 680 ms and returns the new
   * animator for the caller to keep.
   */
  private ValueAnimator animateBand(ValueAnimator anim, final VerticalSeekBarNew band, int to) {
    if (anim != null && anim.isRunning()) {
      anim.removeAllUpdateListeners();
      anim.removeAllListeners();
      anim.cancel();
    }
    // Starting from the current progress lets an interrupted animation continue from where the bar
    // stopped.
    anim = ValueAnimator.ofInt(band.getProgress(), to);
    anim.setDuration(680);
    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        int animProgress = (Integer) animation.getAnimatedValue();
        band.setProgress(animProgress);
      }
    });
    anim.start();
    return anim;
  }

  /**
   * Reads the adapter's current preset, animates each bar, refreshes the icon and sends the gains
   * when enabled. Any exception silently skips the steps after it.
   */
  private void updateBands() {
    try {
      EqualizerPreset currentPreset = presetAdapter.getCurrentPreset();
      // The gain is scaled before rounding. Gain 2.5 gives round(12.5 * 10) = 125, which
      // shows as 2.5.
      animBand60 = animateBand(animBand60, band60Bar, Math.round((currentPreset.eq60 + 10f) * 10f));
      animBand150 = animateBand(animBand150, band150Bar, Math.round((currentPreset.eq150 + 10f) * 10f));
      animBand400 = animateBand(animBand400, band400Bar, Math.round((currentPreset.eq400 + 10f) * 10f));
      animBand1k = animateBand(animBand1k, band1kBar, Math.round((currentPreset.eq1k + 10f) * 10f));
      animBand3k = animateBand(animBand3k, band3kBar, Math.round((currentPreset.eq3k + 10f) * 10f));
      animBand8k = animateBand(animBand8k, band8kBar, Math.round((currentPreset.eq8k + 10f) * 10f));
      animBand16k = animateBand(animBand16k, band16kBar, Math.round((currentPreset.eq16k + 10f) * 10f));
      // The icon updates before the service call, so it still changes when the send fails.
      updateIcon();
      if (settings != null) {
        if (settings.shuffle) {
          // Sends the preset's own gains, not the rounded bar values, and only when
          // settings.shuffle is set.
          playerService.setEqualizerBands(currentPreset.eq60,
              currentPreset.eq150, currentPreset.eq400,
              currentPreset.eq1k,
              currentPreset.eq3k,
              currentPreset.eq8k,
              currentPreset.eq16k);
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * The custom preset always shows the save icon. Any other preset gets its icon from
   * settings.lastPosition, not from the preset itself, so the icon follows the list position.
   */
  private void updateIcon() {
    if (presetAdapter.getCurrentPreset().getName().equals(
        getContext().getString(R.string.eq_settings_custom))) {
      presetIcon.setImageResource(R.drawable.ext_ic_eq_settings_save);
    } else {
      // Indices 2 to 4 share the bass icon and 14 to 16 the rock icon; 0, negative values and
      // anything above 16 fall to the delete icon.
      switch ((int) settings.lastPosition) {
      case 1:
        presetIcon.setImageResource(R.drawable.ext_ic_preset_acoustic);
        break;
      case 2:
      case 3:
      case 4:
        presetIcon.setImageResource(R.drawable.ext_ic_preset_bass);
        break;
      case 5:
        presetIcon.setImageResource(R.drawable.ext_ic_preset_deep);
        break;
      case 6:
        presetIcon.setImageResource(R.drawable.ext_ic_preset_classical);
        break;
      case 7:
        presetIcon.setImageResource(R.drawable.ext_ic_preset_classroom);
        break;
      case 8:
        presetIcon.setImageResource(R.drawable.ext_ic_preset_flat);
        break;
      case 9:
        presetIcon.setImageResource(R.drawable.ext_ic_preset_dance);
        break;
      case 10:
        presetIcon.setImageResource(R.drawable.ext_ic_preset_dubstep);
        break;
      case 11:
        presetIcon.setImageResource(R.drawable.ext_ic_preset_hiphop);
        break;
      case 12:
        presetIcon.setImageResource(R.drawable.ext_ic_preset_latino);
        break;
      case 13:
        presetIcon.setImageResource(R.drawable.ext_ic_preset_power);
        break;
      case 14:
      case 15:
      case 16:
        presetIcon.setImageResource(R.drawable.ext_ic_preset_rock);
        break;
      default:
        presetIcon.setImageResource(R.drawable.ext_ic_eq_settings_delete);
        break;
      }
    }
  }

  /**
   * Deletes the adapter's current preset from the DAO and the list, then moves lastPosition back
   * one; deleting at index 5 selects index 4. The current preset is read three times, so it must
   * not change in between.
   */
  public void deletePreset() {
    presetAdapter.getCurrentPreset().dao.delete(presetAdapter.getCurrentPreset());
    // The preset leaves the list before refresh runs, so the adapter sees the shortened list.
    EqualizerPreset.getPresets(null).remove(presetAdapter.getCurrentPreset());
    settings.setLastPosition(settings.lastPosition - 1);
    presetAdapter.refresh();
    presetList.smoothScrollToPosition((int) settings.lastPosition);
    // Applies the preset that is selected after the refresh.
    updateBands();
  }

  /**
   * Only one listener is held: each call replaces the previous one, and null stops the callbacks.
   */
  public void setEqualizerSettingsListener(EqualizerSettingsListener l) {
    this.equalizerListener = l;
  }

  /**
   * Only the adapter is refreshed; the bars, the icon and lastPosition are left as they are.
   */
  public void refreshPresets() {
    presetAdapter.refresh();
  }

  /**
   * Hides the notice and drops its click handler; does nothing when the notice is already hidden
   * or invisible.
   */
  public void hideDisableText(){
    if(disableText.getVisibility()==VISIBLE){
      disableText.setVisibility(GONE);
      disableText.setOnClickListener(null);
    }
  }

  /**
   * The icon is not recomputed, so updateIcon's custom-name check sees the new name only on its
   * next call.
   */
  public void renamePreset(String name) {
    presetAdapter.getCurrentPreset().setName(name);
    presetAdapter.refresh();
  }
}
