/*
 * Lists the blocked numbers. bindData wraps the rows from DataProvider in the adapter and shows
 * the empty label when there are none, and onDestroy releases the adapter's cursor.
 */
package com.alleren.base.activities.accounts;

import android.os.Bundle;
import android.view.View;

import com.alleren.base.R;
import com.alleren.base.adapters.BlockedNumbersAdapter;
import com.alleren.base.layouts.BaseActivity;
import com.alleren.base.providers.DataProvider;

import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

/**
 * The account's blocked numbers, each with the name ContactsIdx finds for it.
 */
public class BlockedNumbers extends BaseActivity {

    private ListView _lvNumbers;
    private TextView _tvEmpty;
    private BlockedNumbersAdapter _adapter;

    private void bindControls() {
        _lvNumbers = (ListView) findViewById(R.id.blockedNumbers_lvNumbers);
        _tvEmpty = (TextView) findViewById(R.id.blockedNumbers_tvEmpty);
    }

    private void bindData() {
        _adapter = new BlockedNumbersAdapter(this, DataProvider.BlockedNumbers.findAll(this));
        _lvNumbers.setAdapter(_adapter);
        // The label is shown only for zero rows, counted once when the screen is created.
        _tvEmpty.setVisibility(_adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_numbers);
        bindControls();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // The adapter is null if the screen ended before bindData ran.
        if (_adapter != null) {
            // Handing the adapter a null cursor detaches the rows as the screen goes; a
            // CursorAdapter closes the old cursor when it does so.
            _adapter.changeCursor(null);
        }
        super.onDestroy();
    }
}
