/*
 * Binds CustomCheckboxPreference to a hand-built item, a LinearLayout holding one TextView with
 * the android.R.id.title id. The check is that binding turns off single-line mode on that view, so
 * a title holding a newline can wrap.
 */
package com.elroza.djremixfullbass2021;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void boundTitleWrapsOverSeveralLines() {
        final Context context = RuntimeEnvironment.getApplication();
        final TextView title = new TextView(context);
        title.setId(android.R.id.title);
        // Starts single-line, so the final assertion shows that the bind turned it off.
        title.setSingleLine(true);
        final LinearLayout item = new LinearLayout(context);
        item.addView(title);

        final CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Play downloads\nas soon as they are saved");
        // The holder is built around the hand-made item, so the bind finds the title by its id.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));

        assertFalse(title.isSingleLine());
    }
}
