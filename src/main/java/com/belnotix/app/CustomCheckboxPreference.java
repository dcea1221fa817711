/*
 * Makes the title of a checkbox preference wrap onto several lines: after the standard binding it
 * finds the title view and turns single-line mode off, while the four constructors simply forward
 * to the matching superclass constructors.
 */
package com.belnotix.app;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A CheckBoxPreference whose title is not limited to a single line.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder viewHolder) {
        super.onBindViewHolder(viewHolder);
        // The title is looked up by the framework id android.R.id.title; a layout without that
        // view is left as it is, which the null check allows.
        TextView title = (TextView)viewHolder.findViewById(android.R.id.title);
        if (title != null)
            title.setSingleLine(false);
    }
}
