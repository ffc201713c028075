package f8;

import android.app.Activity;

import java.util.List;

/**
 * The rows of the colour picker (ColorPickerActivity): OptionsListAdapter for one setting, the colour stored as a
 * number, which is how its readers take it.
 */
public class OptionsAdapter extends OptionsListAdapter {
    /** The options' values, in the rows' order. */
    public final List<String> values;

    public OptionsAdapter(Activity activity, String key, String currentValue, String[] optionValues, String[] optionTexts) {
        super(activity, key, null, currentValue, optionValues, optionTexts, true, false, false);
        this.values = this.optionValues;
    }
}
