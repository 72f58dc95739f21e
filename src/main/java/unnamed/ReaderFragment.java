/*
 * Base fragment that supplies the app's DAO session and switches immersive full-screen mode on the
 * host activity's window.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import com.sellevia.reader.app.ApplicationQReader;
import com.sellevia.reader.dao.DaoSession;

public abstract class ReaderFragment extends Fragment {
    /**
     * Does nothing when immersive mode is turned off in the config or the fragment has no
     * activity. Each call replaces every system UI flag, so passing false clears the hiding flags
     * that an earlier true call set.
     */
    public void setFullscreen(boolean enabled) {
        if(!AppConfig.immersiveEnabled) {
            return;
        }
        Activity activityReference = getActivity();
        if( activityReference == null ) {
            return;
        }
        // These layout flags are set in both states, so content keeps drawing behind the bars and
        // does not jump when they show or hide.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if( enabled ) {
            flags = flags | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            if( AppConfig.stickyImmersive ) {
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
        }
        activityReference.getWindow().getDecorView().setSystemUiVisibility(flags);
    }
    /**
     * Every subclass reads the same session from the application singleton.
     */
    protected DaoSession getDaoSession(){
        return ApplicationQReader.getInstance().getDaoSession();
    }

}
