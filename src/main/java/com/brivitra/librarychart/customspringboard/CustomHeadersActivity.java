/*
 * Each Set tap passes the trimmed name and the value as typed to the library. The fields are
 * cleared only when the library accepts the header; otherwise a toast names the rejected header.
 * Either button then rereads the whole header map from the library and redraws the list. The list
 * is also drawn at creation, so headers set earlier show on opening.
 */
package com.brivitra.librarychart.customspringboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.librarychart.LibraryChartBaseActivity;
import com.brivitra.librarychart.R;

import epic.mychart.android.library.api.webview.WPAPIWebViewManager;

import java.util.Map;

/**
 * Sets and clears the extra HTTP headers the library sends with its web pages, and lists the ones
 * set.
 */
public class CustomHeadersActivity extends LibraryChartBaseActivity {

    private EditText _nameEntry;
    private EditText _valueEntry;
    private TextView _headersTextView;

    /**
     * Returns a viable Intent for this Activity
     * @param context The context from which you're launching this Activity
     * @return an Intent to launch this Activity
     */
    public static Intent makeIntent(Context context) {
        return new Intent(context, CustomHeadersActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_headers);
        setTitle(R.string.custom_headers_header);

        _nameEntry = (EditText) findViewById(R.id.custom_header_name);
        _valueEntry = (EditText) findViewById(R.id.custom_header_value);
        _headersTextView = (TextView) findViewById(R.id.custom_headers_list);

        ((Button) findViewById(R.id.custom_header_set)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the name is trimmed; leading or trailing spaces in the value are sent as
                // typed.
                String name = _nameEntry.getText().toString().trim();
                String value = _valueEntry.getText().toString();
                // Only header names the library allows are stored.
                if (WPAPIWebViewManager.setHttpHeaderField(name, value)) {
                    _nameEntry.setText(null);
                    _valueEntry.setText(null);
                } else {
                    // The entries are left in place on rejection so the user can correct them.
                    Toast.makeText(CustomHeadersActivity.this, getString(R.string.custom_header_not_allowed, name), Toast.LENGTH_SHORT).show();
                }
                // Redrawn on both outcomes because the list always shows the library's map, not
                // what was typed.
                showHeaders();
            }
        });

        ((Button) findViewById(R.id.custom_header_clear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After this the redraw shows whatever the library still holds.
                WPAPIWebViewManager.removeAllHttpHeaderFields();
                showHeaders();
            }
        });

        showHeaders();
    }

    private void showHeaders() {
        Map<String, String> headers = WPAPIWebViewManager.getAllHttpHeaderFields();
        // A null map is shown the same as an empty one.
        if (headers == null || headers.isEmpty()) {
            _headersTextView.setText(R.string.custom_headers_none);
            return;
        }
        StringBuilder text = new StringBuilder();
        // Entries are joined one per line in the map's iteration order, e.g. a map of A to 1 and B
        // to 2 shows as "A: 1", newline, "B: 2".
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(header.getKey()).append(": ").append(header.getValue());
        }
        _headersTextView.setText(text);
    }
}
