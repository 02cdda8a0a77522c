/*
 * Lets the user edit the text passed in the launching intent's "description" extra and shows a
 * running character count against 5000. Leaving the screen by the back view or the system back
 * button returns the current text as the "description" result with RESULT_OK.
 */
package com.app.earneo.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.earneo.R;

public class AddDescription extends BaseActivity {

    EditText editDescription;
    TextView number;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_description);

        editDescription = findViewById(R.id.description);
        number = findViewById(R.id.count);

        // A missing extra gives null, which setText shows as empty text.
        editDescription.setText(getIntent().getStringExtra("description"));

        editDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The 5000 is display text only; the number is the EditText's current character
                // count.
                number.setText(editDescription.length() + "/5000");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Sets the counter once before any edit, since the watcher only updates it after a change.
        number.setText(editDescription.length() + "/5000");

    }

    public void onBackClick(View view) {
        finishWithData();
    }

    /**
     * Both exits end here, so leaving always reports RESULT_OK, even when the text is unchanged.
     */
    private void finishWithData() {
        Intent intent = new Intent();
        intent.putExtra("description", editDescription.getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithData();
    }
}
