// Stand-in for the MultiSelectionSpinner library (not served here): a text field that, on click,
// opens a multi-choice dialog listing the items' toString() in the order the caller gave, reports
// each check/uncheck to its listener with the item's position, and shows the chosen names.
package com.zeeshan.material.multiselectionspinner;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A clickable text field keeps the items and a parallel checked array. Each click builds an
 * AlertDialog from each item's String.valueOf, and every tick updates the array, redraws the
 * comma-separated chosen names and tells the listener. setItems and clear reset all ticks without
 * calling the listener.
 */
public class MultiSelectionSpinner extends TextView {

    public interface OnItemSelectedListener {
        void onItemSelected(View view, boolean isSelected, int position);

        void onSelectionCleared();
    }

    private final List<Object> items = new ArrayList<>();
    private boolean[] checked = new boolean[0];
    private OnItemSelectedListener listener;

    public MultiSelectionSpinner(Context context) {
        this(context, null);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        setOnClickListener(v -> showChoices());
    }

    public void setItems(List<?> newItems) {
        items.clear();
        items.addAll(newItems);
        checked = new boolean[items.size()];
        showSelection();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void clear() {
        items.clear();
        checked = new boolean[0];
        showSelection();
    }

    private void showChoices() {
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = String.valueOf(items.get(i));

        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> {
                    checked[which] = isChecked;
                    showSelection();
                    if (listener != null)
                        listener.onItemSelected(this, isChecked, which);
                })
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton("Clear", (dialog, which) -> {
                    checked = new boolean[items.size()];
                    showSelection();
                    if (listener != null)
                        listener.onSelectionCleared();
                })
                .show();
    }

    private void showSelection() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                if (text.length() > 0)
                    text.append(", ");
                text.append(items.get(i));
            }
        }
        setText(text);
    }
}
