/*
 * Shows a two-row settings list for push notifications: row 0 is a checkbox that turns push
 * messages on or off in the shared Prefs, and row 1 opens QRCodeActivity to subscribe to a topic.
 * Turning messages off unsubscribes every stored topic from Firebase Cloud Messaging and clears
 * the stored list. The adapter reads Prefs each time it builds a row, so notifyDataSetChanged
 * after a Prefs change, or on resume, is what brings the checkbox in line with the stored flag.
 */
package com.meldenex.carwrapper.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.messaging.FirebaseMessaging;
import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.utils.Prefs;

public class PushMessagesSettingsActivity extends AppCompatActivity {

    private Prefs prefs;
    private ListViewAdapter listViewAdapter = new ListViewAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_messages_settings);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Must be assigned before the adapter is attached below, since getView reads prefs for the
        // checkbox state.
        prefs = App.get(this).getPrefs();

        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(listViewAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    // Flips the stored flag; the new value is read back to decide whether to tear
                    // down subscriptions.
                    prefs.setPushMessages(!prefs.getPushMessages());
                    if (!prefs.getPushMessages()) {
                        // Each stored topic is unsubscribed before the list is cleared, because
                        // once it is cleared the topic names are no longer available here.
                        for (String topic : prefs.getPushTopics()) {
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                        }
                        prefs.setPushTopics(null);
                    }
                    listViewAdapter.notifyDataSetChanged();
                } else {
                    Intent intent = new Intent(PushMessagesSettingsActivity.this, QRCodeActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on return from QRCodeActivity, whose subscribeTopic sets the push flag to true,
        // so the checkbox shows the new state.
        listViewAdapter.notifyDataSetChanged();
    }

    private class ListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Fixed count: row 0 is the checkbox row and row 1 the subscribe row; getView and the
            // click listener both rely on these positions.
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call and convertView is ignored, so a recycled view of
            // the other layout is never reused for the wrong row.
            View view = null;
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            if (position == 0) {
                view = layoutInflater.inflate(R.layout.settings_list_item_with_checkbox, parent, false);
                TextView textView = view.findViewById(R.id.name_text);
                textView.setText(getString(R.string.pushMessages_messages));
                CheckBox checkBox = view.findViewById(R.id.value_check_box);
                checkBox.setChecked(prefs.getPushMessages());
            } else {
                view = layoutInflater.inflate(R.layout.settings_list_item, parent, false);
                TextView textView = view.findViewById(R.id.name_text);
                textView.setText(getString(R.string.pushMessages_subscribe));
                TextView valueText = view.findViewById(R.id.value_text);
                valueText.setText(null);
            }

            return view;
        }
    }
}
