/*
 * Lists the locally stored interviews through a SimpleCursorAdapter that shows title and
 * description, under a label naming the current mode. The mode changes only that label: both modes
 * run the same DataProvider.Interviews.findAll query. A tap reads the row from the adapter's
 * cursor and opens its details, and onDestroy swaps the cursor out.
 */
package com.alleren.base.activities.interviews;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.alleren.base.GoTo;
import com.alleren.base.R;
import com.alleren.base.layouts.BaseActivity;
import com.alleren.base.providers.DataProvider;

import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

/**
 * The interviews stored for the account (the sync keeps the subscriptions). GoTo passes the mode
 * as the ordinal of InterviewModes in XTRAS_ACTION; without it the screen opens in ALL. A tap
 * goes on to GoTo.interviewDetails.
 */
public class InterviewsOverview extends BaseActivity {

    public enum InterviewModes {
        ALL,
        USERSUBSCRIBED
    }

    private InterviewModes _mode;
    private TextView _tvMode;
    private ListView _lvInterviews;
    private SimpleCursorAdapter _adapter;

    private void bindControls() {
        _tvMode = (TextView) findViewById(R.id.interviewsOverview_tvMode);
        _lvInterviews = (ListView) findViewById(R.id.interviewsOverview_lvInterviews);
    }

    private void bindData() {
        // The extra is an index into InterviewModes.values(), so 1 gives USERSUBSCRIBED; a value
        // outside 0..1 throws ArrayIndexOutOfBoundsException.
        _mode = InterviewModes.values()[getIntent().getIntExtra("XTRAS_ACTION", InterviewModes.ALL.ordinal())];
        _tvMode.setText(_mode == InterviewModes.USERSUBSCRIBED ? R.string.interviewsOverview_userSubscribed
                : R.string.interviewsOverview_all);

        // The columns map in order, title to text1 and description to text2; flags 0 registers no
        // auto-requery observer.
        _adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2,
                DataProvider.Interviews.findAll(this),
                new String[]{DataProvider.INTERVIEWS_TITLE, DataProvider.INTERVIEWS_DESCRIPTION},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        _lvInterviews.setAdapter(_adapter);
    }

    private void bindListeners() {
        _lvInterviews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor c = _adapter.getCursor();
                // The cursor must be moved to the tapped row before parseInterview reads it; a
                // position the cursor can't reach does nothing.
                if (c.moveToPosition(position)) {
                    GoTo.interviewDetails(DataProvider.parseInterview(c));
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interviews_overview);
        bindControls();
        bindData();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        // Releases the list's cursor by replacing it with null.
        _adapter.changeCursor(null);
        super.onDestroy();
    }
}
