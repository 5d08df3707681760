/*
 * Builds a twelve-key dial pad from an inflated layout, colours its keys, labels and dividers from
 * XML attributes, and turns touches into key callbacks with a short tone. The constructor reads
 * the attributes first. It then inflates and styles the views, makes itself the touch listener of
 * every key, and creates a SoundPool on the ring stream. On a press, onTouch plays one of three
 * loaded tones through play, which records the stream so the matching ACTION_UP can stop it, and
 * passes the key character to the listener. setStreamType rebuilds the pool on another stream, and
 * release frees it.
 */
package com.baidu.hi.voice.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 拨号面板布局,包含拨号数字按键
 */
public class DialKeyboardLayout extends LinearLayout implements View.OnTouchListener{

    /**
     * Text colour for every key label, taken from XML or from the dial_num_color resource, and
     * applied once in initView.
     */
    private final int numColor;

    /**
     * Drawable resource ID set as each key's background; it is read with getResourceId so that a
     * selector drawable can be used.
     */
    private final int keyBackground;

    private final int dividerColor;

    /**
     * While this is null, onTouch neither plays tones nor reports keys.
     */
    private KeyPressedListener pressListener;

    /**
     * When false, touches are ignored exactly as when no listener is set; setKeyEnabled toggles
     * it.
     */
    private boolean keyEnabled = true;

    private SoundPool soundPool;

    /**
     * ID returned by the last SoundPool.play call; zero means nothing has played or the play
     * failed, and ACTION_UP then skips the stop.
     */
    private int streamId;

    /**
     * Maps a tone character to the sample ID returned by SoundPool.load; only '1', '2' and '3' are
     * loaded, and every key plays one of these three.
     */
    private final Map<Character,Integer> dtmfSoundIds = new HashMap<Character,Integer>();

    /**
     * The next three lists are filled in initView in layout order (0 to 9, then star, then pound
     * for keys and labels) and are used only for styling.
     */
    private final List<TextView> numberTextViews = new ArrayList<>();

    private final List<LinearLayout> keyLayouts = new ArrayList<>();

    private final List<View> dividers = new ArrayList<>();

    /**
     * Set by play and cleared only when ACTION_UP stops the stream, not when a tone ends by
     * itself.
     */
    private boolean playing;

    public DialKeyboardLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The indices 0, 1 and 2 below are positions in this styleable array; the resource
        // fallbacks apply when the XML gives no value.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialKeyboardLayout);
        numColor = a.getColor(2, getResources().getColor(R.color.dial_num_color));
        keyBackground = a.getResourceId(0, R.drawable.voice_dial_num_selector);
        dividerColor = a.getColor(1, getResources().getColor(R.color.dial_num_divider_color));
        a.recycle();

        // Order matters: initView uses the colours read above, and initAction needs keyLayouts
        // already filled by initView.
        initView(context);
        initAction();
        initSoundPool(context, AudioManager.STREAM_RING);
    }

    public DialKeyboardLayout(Context context) {
        this(context, null);
    }

    public DialKeyboardLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Any earlier pool is released before a new one is built, so repeated calls don't keep old
     * native players; reloading writes fresh sample IDs over the old entries in the same map.
     */
    private void initSoundPool(Context context, int streamType){
        if (soundPool != null) {
            soundPool.release();
        }
        // SoundPool.Builder and AudioAttributes exist only from Lollipop; the legacy stream type
        // keeps the same routing as the older constructor below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            SoundPool.Builder builder = new SoundPool.Builder();
            // With a single stream, a new tone takes over from one that is still playing.
            builder.setMaxStreams(1);
            builder.setAudioAttributes(new AudioAttributes.Builder()
                    .setLegacyStreamType(streamType).build());
            soundPool = builder.build();
        }else{
            soundPool = new SoundPool(1, streamType, 1);
        }
        // load is asynchronous, so a key pressed before its sample has finished loading may play
        // no sound.
        dtmfSoundIds.put('1', soundPool.load(context, R.raw.dtmf_1, 1));
        dtmfSoundIds.put('2', soundPool.load(context, R.raw.dtmf_2, 1));
        dtmfSoundIds.put('3', soundPool.load(context, R.raw.dtmf_3, 1));

    }

    @SuppressLint("ClickableViewAccessibility")
    private void initAction(){
        // Every key shares this view as its listener, and onTouch tells the keys apart by view ID.
        for (LinearLayout keyLayout: keyLayouts){
            keyLayout.setOnTouchListener(this);
        }
    }

    private void initView(Context context){
        // With attachToRoot set to true, the inflated children go directly under this
        // LinearLayout, so the findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.voice_dial_keyboard, this, true);
        //拨号数字按键布局
        keyLayouts.add((LinearLayout) findViewById(R.id.dial_num_0));
        keyLayouts.add((LinearLayout) findViewById(R.id.dial_num_1));
        keyLayouts.add((LinearLayout) findViewById(R.id.dial_num_2));
        keyLayouts.add((LinearLayout) findViewById(R.id.dial_num_3));
        keyLayouts.add((LinearLayout) findViewById(R.id.dial_num_4));
        keyLayouts.add((LinearLayout) findViewById(R.id.dial_num_5));
        keyLayouts.add((LinearLayout) findViewById(R.id.dial_num_6));
        keyLayouts.add((LinearLayout) findViewById(R.id.dial_num_7));
        keyLayouts.add((LinearLayout) findViewById(R.id.dial_num_8));
        keyLayouts.add((LinearLayout) findViewById(R.id.dial_num_9));
        keyLayouts.add((LinearLayout) findViewById(R.id.dial_num_star));
        keyLayouts.add((LinearLayout) findViewById(R.id.dial_num_pound));

        //拨号数字文字显示文本控件
        numberTextViews.add((TextView) findViewById(R.id.tv_dial_num_0));
        numberTextViews.add((TextView) findViewById(R.id.tv_dial_num_1));
        numberTextViews.add((TextView) findViewById(R.id.tv_dial_num_2));
        numberTextViews.add((TextView) findViewById(R.id.tv_dial_num_3));
        numberTextViews.add((TextView) findViewById(R.id.tv_dial_num_4));
        numberTextViews.add((TextView) findViewById(R.id.tv_dial_num_5));
        numberTextViews.add((TextView) findViewById(R.id.tv_dial_num_6));
        numberTextViews.add((TextView) findViewById(R.id.tv_dial_num_7));
        numberTextViews.add((TextView) findViewById(R.id.tv_dial_num_8));
        numberTextViews.add((TextView) findViewById(R.id.tv_dial_num_9));
        numberTextViews.add((TextView) findViewById(R.id.tv_dial_num_star));
        numberTextViews.add((TextView) findViewById(R.id.tv_dial_num_pound));

        //拨号盘数字之间的分割线
        dividers.add(findViewById(R.id.divider_0));
        dividers.add(findViewById(R.id.divider_1));
        dividers.add(findViewById(R.id.divider_2));
        dividers.add(findViewById(R.id.divider_3));
        dividers.add(findViewById(R.id.divider_4));
        dividers.add(findViewById(R.id.divider_5));
        dividers.add(findViewById(R.id.divider_6));
        dividers.add(findViewById(R.id.divider_7));
        dividers.add(findViewById(R.id.divider_8));
        dividers.add(findViewById(R.id.divider_9));
        dividers.add(findViewById(R.id.divider_10));
        dividers.add(findViewById(R.id.divider_11));
        dividers.add(findViewById(R.id.divider_12));

        // Styling runs only after all lookups; an ID missing from the layout would leave a null in
        // a list and fail here.
        for(TextView textView : numberTextViews){
            textView.setTextColor(numColor);
        }

        for(LinearLayout keyLayout : keyLayouts){
            keyLayout.setBackgroundResource(keyBackground);
        }

        for(View divider : dividers){
            divider.setBackgroundColor(dividerColor);
        }
    }


    /**
     * Does nothing without a listener or while keys are disabled. ACTION_DOWN plays a tone and
     * then reports the key; ACTION_UP stops the tone. For example, pressing key 5 plays the sample
     * stored under '2' and calls onKeyPressed('5').
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(pressListener != null && keyEnabled){
            // Only down and up are handled; move, cancel and other actions fall through.
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    // Unknown view IDs do nothing, so no tone is played and no key is reported.
                    switch (v.getId()){
                        case R.id.dial_num_0:
                            play(dtmfSoundIds.get('2'));
                            pressListener.onKeyPressed('0');
                            break;
                        case R.id.dial_num_1:
                            play(dtmfSoundIds.get('1'));
                            pressListener.onKeyPressed('1');
                            break;
                        case R.id.dial_num_2:
                            play(dtmfSoundIds.get('2'));
                            pressListener.onKeyPressed('2');
                            break;
                        case R.id.dial_num_3:
                            play(dtmfSoundIds.get('3'));
                            pressListener.onKeyPressed('3');
                            break;
                        case R.id.dial_num_4:
                            play(dtmfSoundIds.get('1'));
                            pressListener.onKeyPressed('4');
                            break;
                        case R.id.dial_num_5:
                            play(dtmfSoundIds.get('2'));
                            pressListener.onKeyPressed('5');
                            break;
                        case R.id.dial_num_6:
                            play(dtmfSoundIds.get('3'));
                            pressListener.onKeyPressed('6');
                            break;
                        case R.id.dial_num_7:
                            play(dtmfSoundIds.get('1'));
                            pressListener.onKeyPressed('7');
                            break;
                        case R.id.dial_num_8:
                            play(dtmfSoundIds.get('2'));
                            pressListener.onKeyPressed('8');
                            break;
                        case R.id.dial_num_9:
                            play(dtmfSoundIds.get('3'));
                            pressListener.onKeyPressed('9');
                            break;
                        case R.id.dial_num_pound:
                            play(dtmfSoundIds.get('3'));
                            pressListener.onKeyPressed('#');
                            break;
                        case R.id.dial_num_star:
                            play(dtmfSoundIds.get('1'));
                            pressListener.onKeyPressed('*');
                            break;
                        default:
                            break;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    switch (v.getId()){
                        case R.id.dial_num_0:
                        case R.id.dial_num_1:
                        case R.id.dial_num_2:
                        case R.id.dial_num_3:
                        case R.id.dial_num_4:
                        case R.id.dial_num_5:
                        case R.id.dial_num_6:
                        case R.id.dial_num_7:
                        case R.id.dial_num_8:
                        case R.id.dial_num_9:
                        case R.id.dial_num_pound:
                        case R.id.dial_num_star:
                            // This stops only a stream that play actually started; SoundPool.play
                            // returns zero when it fails, and stop is skipped in that case.
                            if (playing && streamId != 0) {
                                soundPool.stop(streamId);
                                playing = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        // Returning false does not consume the event, so the key view's own touch handling still
        // runs after this.
        return false;
    }


    /**
     * Pass null to stop both the callbacks and the key tones.
     */
    public void setKeyPressedListener(KeyPressedListener listener){
        pressListener = listener;
    }


    public void setKeyEnabled(boolean enable){
        keyEnabled = enable;
    }

    /**
     * Plays at volume 0.6 on both channels with priority 1, loop 0 (play once) and rate 1.0; the
     * Integer from the map is unboxed here.
     */
    private void play(int soundId){
        playing = true;
        streamId = soundPool.play(soundId, 0.6f, 0.6f, 1, 0, 1.0f);
    }

    /**
     * Frees the pool's native resources; call it when the pad is no longer used. A later
     * setStreamType builds a new pool.
     */
    public void release(){
        soundPool.release();
    }

    /**
     * Takes an AudioManager stream constant, builds a new pool on that stream and reloads the
     * three tones; a tone still playing on the old pool ends when that pool is released.
     */
    public void setStreamType(int streamType){
        initSoundPool(getContext(), streamType);
    }

    /** 拨号键盘按键事件监听接口 */
    public  interface KeyPressedListener{
        /**
         * Called on ACTION_DOWN with '0' to '9', '*' or '#', after the tone for that key has been
         * started.
         */
        void onKeyPressed(char key);
    }
}
