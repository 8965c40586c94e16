/*
 * Shows one number's conversations, one row per other party, loaded from the local events table on
 * a background task. The number comes from the XTRAS_NUMBER extra or is already held by the base
 * activity. Without one, the screen goes home and finishes before it sets anything else up. The
 * list is reloaded whenever onEventsChanged fires, with the adapter created on the first result
 * and fed new cursors after that. Taps and buttons read getNumber() at click time rather than a
 * copy.
 */
package com.alleren.base.activities.numbers;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.alleren.base.AllerenApp;
import com.alleren.base.GoTo;
import com.alleren.base.R;
import com.alleren.base.adapters.ConversationsOverviewAdapter;
import com.alleren.base.layouts.BaseActivity;
import com.alleren.base.models.server.History;
import com.alleren.base.models.server.PhoneNumber;
import com.alleren.base.providers.DataProvider;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

/**
 * Home screen of one number: its conversations, one row per other number with the latest event.
 * A tap opens the conversation; one button starts a new one with the dialpad, the other opens
 * the number's settings.
 */
public class ConversationsOverview extends BaseActivity {
    private static final String TAG = ConversationsOverview.class.getName();

    private ListView _lvConversations;
    private TextView _tvNumber;
    private Button _btnNew;
    private ConversationsOverviewAdapter _adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversations_overview);

        _lvConversations = (ListView) findViewById(R.id.conversationsOverview_lvConversations);
        _lvConversations.setEmptyView(findViewById(R.id.conversationsOverview_tvEmpty));
        _tvNumber = (TextView) findViewById(R.id.conversationsOverview_tvNumber);
        _btnNew = (Button) findViewById(R.id.conversationsOverview_btnNew);

        Bundle bundle = getIntent().getExtras();
        // Only a PhoneNumber extra replaces the current number; a missing or differently typed
        // extra leaves getNumber() to decide whether a number is available.
        if (bundle != null && bundle.get("XTRAS_NUMBER") instanceof PhoneNumber) {
            setNumber((PhoneNumber) bundle.getSerializable("XTRAS_NUMBER"));
        }

        final PhoneNumber number = getNumber();
        // Without a number there is nothing to query, so the screen goes home and finishes. The
        // early return skips the listeners and the load, leaving _adapter null, which onDestroy
        // allows for.
        if (number == null) {
            Log.e(TAG, "Could not set the number.");
            GoTo.Home();
            finish();
            return;
        }

        // With name "Work" and number "111" the header reads "Work  111", with two spaces; with no
        // name it shows only the number.
        _tvNumber.setText(number.getName() != null ? number.getName() + "  " + number.getNumber() : number.getNumber());

        _lvConversations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                History h = _adapter.get(position);
                if (h != null) {
                    // Opens the conversation with the row's other party; the new-conversation
                    // button below passes null instead.
                    GoTo.Contact(getNumber(), h.getOtherNumber());
                }
            }
        });

        _btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoTo.Contact(getNumber(), null);
            }
        });

        findViewById(R.id.conversationsOverview_btnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoTo.NumberSettings(getNumber());
            }
        });

        // An XTRAS_ACTION of "sidemenu" opens the side menu as soon as the screen is set up.
        if (bundle != null && "sidemenu".equals(bundle.getString("XTRAS_ACTION"))) {
            showSideMenu();
        }

        // The first load runs in the background; the adapter is created only when it returns.
        AllerenApp.startTask(new LoadConversationsTask(number));
    }

    @Override
    protected void onEventsChanged() {
        super.onEventsChanged();
        // Reloads only once onCreate has found the list and a number is known.
        if (getNumber() != null && _lvConversations != null) {
            AllerenApp.startTask(new LoadConversationsTask(getNumber()));
        }
    }

    @Override
    protected void onDestroy() {
        // _adapter is still null if no load has returned yet or if onCreate returned early.
        if (_adapter != null) {
            _adapter.changeCursor(null);
        }
        super.onDestroy();
    }

    private class LoadConversationsTask extends AsyncTask<Void, Void, Cursor> {
        private final PhoneNumber _number;

        LoadConversationsTask(PhoneNumber number) {
            _number = number;
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            // Runs off the main thread and returns one row per distinct other number among this
            // number's events.
            return DataProvider.Events.findDistinctByOtherNumber(ConversationsOverview.this, _number.getNumber());
        }

        @Override
        protected void onPostExecute(Cursor result) {
            // A result that arrives after the screen began finishing is closed here, because no
            // adapter will take it.
            if (isFinishing()) {
                if (result != null) result.close();
                return;
            }
            // The first load creates the adapter; later loads from onEventsChanged swap the new
            // cursor in.
            if (_adapter == null) {
                _adapter = new ConversationsOverviewAdapter(ConversationsOverview.this, result);
                _lvConversations.setAdapter(_adapter);
            } else {
                _adapter.changeCursor(result);
            }
        }
    }
}
