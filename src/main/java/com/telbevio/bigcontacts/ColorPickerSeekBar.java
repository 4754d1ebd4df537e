package com.telbevio.bigcontacts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * SeekBar that picks a colour: the progress runs from black (0) through blue, cyan, green,
 * yellow, red and magenta to white (MAXPROGRESS), 256 steps between two colours. Contacts store
 * the progress; getColorFromProgress turns it back into the colour. A value outside the scale
 * is already a colour (e.g. -1 white, 0xFF000000 black) and is returned as it is.
 */
public class ColorPickerSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface OnColorSeekBarChangeListener {
        void onStartTrackingTouch(SeekBar seekBar);
        void onStopTrackingTouch(SeekBar seekBar);
        void onColorChanged(SeekBar seekBar, int color_index, int color_value, boolean is_auto);
    }

    private static final int[] COLORS = { Color.BLACK, Color.BLUE, Color.CYAN, Color.GREEN,
                                          Color.YELLOW, Color.RED, Color.MAGENTA, Color.WHITE };
    private static final int STEPS = 256;
    public static final int MAXPROGRESS = (COLORS.length - 1) * STEPS - 1;

    private OnColorSeekBarChangeListener listener;

    public ColorPickerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(MAXPROGRESS);
        setProgressDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, COLORS));
        setOnSeekBarChangeListener(this);
    }

    public static int getColorFromProgress(int progress) {
        if (progress < 0 || progress > MAXPROGRESS) return progress;
        int index = progress / STEPS;
        float f = (progress % STEPS) / (float) (STEPS - 1);
        int from = COLORS[index], to = COLORS[index + 1];
        return Color.rgb(Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * f),
                         Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * f),
                         Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f));
    }

    public void setOnColorSeekbarChangeListener(OnColorSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setProgressValue(int progress) {
        setProgress(progress);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (listener != null) listener.onColorChanged(seekBar, progress / STEPS, progress, !fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (listener != null) listener.onStartTrackingTouch(seekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) listener.onStopTrackingTouch(seekBar);
    }
}
