/*
 * Callback for a seek bar change, with the new progress and whether the user moved it.
 */
package unnamed;

import android.widget.SeekBar;

public interface ReadProgressListener {

	void onReadProgressChanged(SeekBar seekBar, int progress, boolean fromUser);
}
