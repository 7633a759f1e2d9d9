// Stand-in for SimonVT's TimePicker (not served by any registry), built on SimonVT's real
// NumberPicker: an hour (1-12), a minute and an AM/PM spinner side by side.
package net.simonvt.timepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import net.simonvt.numberpicker.NumberPicker;

public class TimePicker extends LinearLayout {

    private final NumberPicker hourSpinner;
    private final NumberPicker minuteSpinner;
    private final NumberPicker amPmSpinner;

    /**
     * Always a 12-hour face with an AM/PM spinner, whereas the library's TimePicker, like
     * Android's, also has a 24-hour mode.
     */
    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        hourSpinner = add(context, 1, 12);
        minuteSpinner = add(context, 0, 59);
        minuteSpinner.setFormatter(NumberPicker.getTwoDigitFormatter());
        amPmSpinner = add(context, 0, 1);
        amPmSpinner.setDisplayedValues(new String[] {"AM", "PM"});
    }

    private NumberPicker add(Context context, int min, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        addView(picker);
        return picker;
    }

    /** The hour of the day, 0 to 23. */
    public Integer getCurrentHour() {
        return hourSpinner.getValue() % 12 + (amPmSpinner.getValue() == 1 ? 12 : 0);
    }

    public void setCurrentHour(Integer hour) {
        amPmSpinner.setValue(hour >= 12 ? 1 : 0);
        hourSpinner.setValue(hour % 12 == 0 ? 12 : hour % 12);
    }

    public Integer getCurrentMinute() {
        return minuteSpinner.getValue();
    }

    public void setCurrentMinute(Integer minute) {
        minuteSpinner.setValue(minute);
    }

    public NumberPicker getHourSpinner() {
        return hourSpinner;
    }

    public NumberPicker getAmPmSpinner() {
        return amPmSpinner;
    }
}
