package com.alleren.base.adapters;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alleren.base.AllerenApp;
import com.alleren.base.R;
import com.alleren.base.helpers.http.AsyncRestHelper;
import com.alleren.base.helpers.http.json.ListItemResponse;

import java.util.ArrayList;

import org.holoeverywhere.app.ProgressDialog;

/**
 * Base of the buying and free-credits adapters: a list of rows, loaded from the server (load) the
 * way CreditPackagesAdapter loads its packages, shown as a title and an optional subtitle (layout
 * list_view_two_lines).
 * The row tag is the item unless getTag says otherwise.
 */
public abstract class ServerListAdapter<T> extends BaseAdapter {

    private static final String TAG = ServerListAdapter.class.getName();
    protected final Context _context;
    protected final ArrayList<T> _items = new ArrayList<T>();
    private final LayoutInflater _layoutInflater;

    protected ServerListAdapter(Context context) {
        _context = context;
        _layoutInflater = LayoutInflater.from(context);
    }

    /**
     * GETs the url and appends the reply's rows. The dialog (a new loading dialog when null is
     * passed) is dismissed on success and on error; on error the list stays as it was.
     */
    protected void load(String url, final TypeReference<ListItemResponse<T>> type, Dialog dialog) {
        final Dialog progressDialog = dialog != null ? dialog
                : ProgressDialog.show(_context, "Loading", "Please wait while the list is loading.", true, false);

        AllerenApp.startTask(new AsyncRestHelper(_context)
                .from(url)
                .withMethod(AsyncRestHelper.Method.GET)
                .withCredentials()
                .onSuccess(new AsyncRestHelper.SuccessHandler() {
                    @Override
                    public void onSuccess(String result) {
                        ListItemResponse<T> response = JSON.parseObject(result, type);
                        _items.addAll(response.getData());
                        onLoaded();
                        notifyDataSetChanged();
                        AllerenApp.dismissDialog(progressDialog);
                    }
                })
                .onError(new AsyncRestHelper.ErrorHandler() {
                    @Override
                    public void onError(String result) {
                        Log.e(TAG, "Error downloading " + _context.getClass().getSimpleName() + " list.");
                        AllerenApp.dismissDialog(progressDialog);
                    }
                }));
    }

    /** Called after new rows were added, before the list is notified. */
    protected void onLoaded() {
    }

    protected abstract CharSequence getTitle(T item);

    protected CharSequence getSubtitle(T item) {
        return null;
    }

    protected Object getTag(T item) {
        return item;
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public Object getItem(int i) {
        return _items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        T item = _items.get(i);
        if (view == null) {
            view = _layoutInflater.inflate(R.layout.list_view_two_lines, viewGroup, false);
        }
        TextView tvTitle = (TextView) view.findViewById(R.id.twoLines_tvTitle);
        TextView tvSubtitle = (TextView) view.findViewById(R.id.twoLines_tvSubtitle);
        CharSequence subtitle = getSubtitle(item);
        tvTitle.setText(getTitle(item));
        tvSubtitle.setText(subtitle);
        tvSubtitle.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
        view.setTag(getTag(item));
        return view;
    }
}
