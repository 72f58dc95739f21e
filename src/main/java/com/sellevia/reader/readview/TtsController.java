/*
 * Builds the reading-aloud control panel from the tts_controller layout and keeps its controls in
 * step with ReaderSettings: two grids pick an offline and an online voice, a seek bar sets speech
 * speed, and a button exits. Each change is saved to ReaderSettings first and then passed to the
 * ReadControllerListener, if one is set, so the listener always sees values that are already
 * stored. The panel is opened with showController and closed through handleBackPress, and the
 * state field records which of the two it is in. VoiceAdapter is an inner class so it can use the
 * outer context for its text colours.
 */
package com.sellevia.reader.readview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sellevia.reader.R;
import com.sellevia.reader.app.ApplicationQReader;
import com.sellevia.reader.ui.GridViewVoiceItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ReadControllerListener;
import unnamed.ReaderSettings;
import unnamed.ReaderVisibilityListener;
import unnamed.SlideAnimation;
import unnamed.SlideValueAnimation;
import unnamed.ViewHolder;

/**
 * TTS控制器组件，负责离线/在线发音人的选择、语速调节以及退出朗读。
 */
public class TtsController extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    // 0 表示菜单已关闭，1 表示菜单处于弹出状态
    private int state = 0;
    /**
     * Both animations act on the same panel layout; slideAnimation runs in showController and
     * valueAnimation in closeController.
     */
    private SlideAnimation slideAnimation;
    private SlideValueAnimation valueAnimation;
    private ReaderVisibilityListener visibilityListener;
    /**
     * Receives voice, speed and exit events and may be null, so every use is checked. It can only
     * be set after construction, so it never sees the onProgressChanged fired from initViews.
     */
    private ReadControllerListener settingsListener;

    /**
     * Each adapter keeps its own selected index, so the two grids highlight their rows
     * independently.
     */
    private VoiceAdapter onlineAdapter, offlineAdapter;
    private GridViewVoiceItems onlineGrid, offlineGrid;
    private List<String> onlineVoices;
    private List<String> offlineVoices;
    private SeekBar speedBar;
    private LinearLayout layout;
    private Handler handler = new Handler();
    private Context context;

    public TtsController(Context context) {
        this(context, null);
    }

    public TtsController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflation has to come before initViews, because initViews looks up every view inside the
     * inflated layout.
     */
    public TtsController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        inflateLayout();
        initViews();
        state = 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(handler != null){
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 加载控件布局
     */
    private void inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.tts_controller, this);
    }

    /**
     * 初始化各个控件对象
     */
    private void initViews() {
        layout = (LinearLayout) findViewById(R.id.tts_controller_layout);
        slideAnimation = new SlideAnimation(layout);
        valueAnimation = new SlideValueAnimation(layout);
        speedBar = (SeekBar) findViewById(R.id.tts_speed_bar);

        // The grid position a user taps is stored as the voice index, so a name's position in its
        // string array is the index saved in ReaderSettings.
        offlineVoices = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.offline_voices)));
        onlineVoices = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.online_voices)));

        offlineGrid = (GridViewVoiceItems) findViewById(R.id.tts_offline_voice_grid);
        onlineGrid = (GridViewVoiceItems) findViewById(R.id.tts_online_voice_grid);

        // The saved indexes preselect the highlighted rows; an index outside an array highlights
        // nothing, since getView only compares positions for equality.
        int offlineVoiceIndex = ReaderSettings.getInstance().getOfflineVoice();
        int onlineVoiceIndex = ReaderSettings.getInstance().getOnlineVoice();

        offlineAdapter = new VoiceAdapter(offlineVoices, offlineVoiceIndex);
        onlineAdapter = new VoiceAdapter(onlineVoices, onlineVoiceIndex);

        offlineGrid.setAdapter(offlineAdapter);
        onlineGrid.setAdapter(onlineAdapter);

        offlineGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                v.setPressed(true);
                // Update the adapter's selection, redraw so only the new row is highlighted,
                // persist the index, then report it through onOfflineVoiceChanged.
                if (offlineAdapter != null) {
                    offlineAdapter.setSelectedIndex(position);
                    offlineAdapter.notifyDataSetChanged();
                    ReaderSettings.getInstance().setOfflineVoice(position);
                    if(settingsListener != null){
                        settingsListener.onOfflineVoiceChanged(position);
                    }
                }
            }
        });

        onlineGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                v.setPressed(true);
                // Same order as the offline grid, but the index is reported through
                // onOnlineVoiceChanged.
                if (onlineAdapter != null) {
                    onlineAdapter.setSelectedIndex(position);
                    onlineAdapter.notifyDataSetChanged();
                    ReaderSettings.getInstance().setOnlineVoice(position);
                    if(settingsListener != null){
                        settingsListener.onOnlineVoiceChanged(position);
                    }
                }
            }
        });

        speedBar.setEnabled(true);
        // Progress runs from 0 to 9, ten steps. A stored speed outside that range falls back to 5,
        // so a stored 12 shows as 5.
        speedBar.setMax(9);
        speedBar.setOnSeekBarChangeListener(this);
        int currentSpeed = ReaderSettings.getInstance().getTtsSpeed();
        currentSpeed = currentSpeed < 0 || currentSpeed > 9 ? 5 : currentSpeed;
        // The listener is already attached, so if this moves the progress away from 0 the bar
        // calls onProgressChanged, which writes the clamped value back to ReaderSettings.
        // settingsListener is still null at this point, so no one else is told.
        speedBar.setProgress(currentSpeed);
        findViewById(R.id.tts_exit).setOnClickListener(this);
    }

    public void setOnControllerStatusChangeListener(ReaderVisibilityListener listener){
        visibilityListener = listener;
    }

    public void setOnTtsSettingsChangedListener(ReadControllerListener listener){
        settingsListener = listener;
    }

    /**
     * Sets state to 0 and tells the visibility listener the panel is hidden; unlike showController
     * it does not change the layout's visibility itself.
     */
    private void closeController(){
        valueAnimation.start();
        state = 0;
        if(visibilityListener != null){
            visibilityListener.onVisibilityChanged(false);
        }
    }

    /**
     * The layout is made visible before the slide animation starts. The visibility listener is
     * only told when the panel closes, not here.
     */
    public void showController(){
        if(layout != null){
            layout.setVisibility(VISIBLE);
        }
        slideAnimation.start();
        state = 1;
    }

    public boolean isActive(){
        return state != 0;
    }

    /**
     * The divider is looked up inside the inner layout and the exit button in the whole view. Both
     * are null-checked because either may be absent from the layout.
     */
    public void hideDividerAndExit(){
        View divider = layout.findViewById(R.id.divider);
        if(divider != null){
            divider.setVisibility(View.GONE);
        }
        View exit = findViewById(R.id.tts_exit);
        if(exit != null){
            exit.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when the back press was used to close an open panel, and false when the panel
     * is already closed, so the caller can handle back itself.
     */
    public boolean handleBackPress(){
        if(state == 1){
            closeController();
            return true;
        }
        return false;
    }

    public void onClick(View v) {
        // The exit button only notifies onExit; the controller itself is not closed here.
        if(v.getId() == R.id.tts_exit){
            if(settingsListener != null){
                settingsListener.onExit();
            }
        }
    }

    /**
     * fromUser is not checked, so both drags and calls to setProgress save and forward the speed.
     * Each step is passed on at once rather than when tracking stops.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(seekBar.getId() == R.id.tts_speed_bar){
            ReaderSettings.getInstance().setTtsSpeed(progress);
            if(settingsListener != null){
                settingsListener.onSpeedChanged(progress);
            }
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Lists the voice names of one grid and colours the selected position with the primary colour,
     * and every other row with the normal text colour.
     */
    public class VoiceAdapter extends BaseAdapter {
        private List<String> voices;
        private int selected;

        public VoiceAdapter(List<String> voices, int selected) {
            this.voices = voices;
            this.selected = selected;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selected = selectedIndex;
        }

        public int getCount() {
            return voices == null ? 0 : voices.size();
        }

        public Object getItem(int position) {
            return voices == null ? null : voices.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // ViewHolder.obtain is handed convertView so a row can be reused. The colour is set on
            // every bind because a reused row would otherwise keep its old colour.
            ViewHolder holder = ViewHolder.obtain(ApplicationQReader.instance, R.layout.voice_item, convertView, parent);
            TextView voice = (TextView) holder.findView(R.id.voice_item);
            voice.setText(voices.get(position));
            if (position == selected) {
                voice.setTextColor(context.getResources().getColor(R.color.sellevia_primary_color));
            } else {
                voice.setTextColor(context.getResources().getColor(R.color.sellevia_color_text_primary));
            }
            return holder.getRootView();
        }
    }
}
