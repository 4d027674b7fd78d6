/*
 * Shows the four resolutions as radio buttons bound to one default-preferences key, and lets other
 * code read the choice back as width and height.
 */
package com.limelight.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/** Stream settings: the stream resolution. */
public class StreamSettings extends Activity {

    public static final String KEY_RESOLUTION = "list_resolution";
    private static final String[] RESOLUTIONS = {"1280x720", "1920x1080", "2560x1440", "3840x2160"};

    /** The chosen resolution as {width, height}; 1280x720 until one is chosen. */
    public static int[] getResolution(Context context) {
        // Splits the stored text at x, so "1920x1080" gives {1920, 1080}. A stored value without x
        // leaves wh[1] out of range.
        String[] wh = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_RESOLUTION, RESOLUTIONS[0]).split("x");
        return new int[]{Integer.parseInt(wh[0]), Integer.parseInt(wh[1])};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String current = prefs.getString(KEY_RESOLUTION, RESOLUTIONS[0]);
        RadioGroup group = new RadioGroup(this);
        for (int i = 0; i < RESOLUTIONS.length; i++) {
            RadioButton b = new RadioButton(this);
            // Each id is the array index + 1, and the listener maps id - 1 back to the index, so
            // id 3 gives 2560x1440.
            b.setId(i + 1);
            b.setText(RESOLUTIONS[i]);
            group.addView(b);
            // A stored value that is not in the list leaves every button unchecked.
            if (RESOLUTIONS[i].equals(current)) group.check(b.getId());
        }
        // The listener is attached after the initial check, so opening the screen writes nothing;
        // apply saves asynchronously.
        group.setOnCheckedChangeListener((g, id) ->
                prefs.edit().putString(KEY_RESOLUTION, RESOLUTIONS[id - 1]).apply());
        setTitle("ตั้งค่าการสตรีม");
        setContentView(group);
    }
}
