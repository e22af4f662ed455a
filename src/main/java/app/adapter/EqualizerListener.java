/*
 * Callbacks that EqualizerAdapter fires when a preset row is clicked.
 */
package app.adapter;

public interface EqualizerListener {
	void onPresetChanged();

	void onCustomSelected();
}
