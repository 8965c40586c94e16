/*
 * Runs one HTTP request off the UI thread and reports its body to callbacks. Callers chain the
 * with, from and on setters, then execute the task. onPreExecute shows an optional progress
 * dialog, calls the start handler and builds _request from _method, _url, _object or the form
 * parameters plus fixed device and app headers. doInBackground sends it with this helper's
 * DefaultHttpClient and yields the response body or null. onPostExecute routes a non-null body to
 * the success handler and null to the error handler, after which the finish handler is told the
 * outcome.
 */
package com.alleren.base.helpers.http;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.crittercism.app.Crittercism;
import com.alleren.base.AllerenApp;
import com.alleren.base.models.server.Account;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.holoeverywhere.app.ProgressDialog;

public class AsyncRestHelper extends AsyncTask<Void, Integer, String> {

    private static final String TAG = AsyncRestHelper.class.getName();
    HttpResponse _clientResponse;
    private String _url;
    private Object _object;
    private Method _method;
    private FinishHandler _finishHandler;
    private StartHandler _startHandler;
    private SuccessHandler _successHandler = new DefaultSuccessHandler();
    private ErrorHandler _errorHandler = new DefaultErrorHandler();
    private Dialog _dialog = null;
    private boolean _hasDialog = false;
    private String _title;
    private String _message;

    /**
     * Filled by an instance initialiser as the helper is created, before the constructor body, so
     * AllerenApp must already hold a context. The account name is read at that moment, and a later
     * sign-in does not change this list.
     */
    private final List<KeyValue> headers = new ArrayList<KeyValue>() {{
        TelephonyManager tManager = (TelephonyManager) AllerenApp.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        Account a = AllerenApp.getAccount();
        add(new KeyValue("dev.uuid", tManager.getDeviceId()));
        add(new KeyValue("app.branch", "android"));
        add(new KeyValue("app.brand", "alleren"));
        add(new KeyValue("app.username", (a == null ? "anonymous" : a.getUsername())));
        add(new KeyValue("app.versionCode", AllerenApp.getVersionCode()));
        add(new KeyValue("app.versionName", AllerenApp.getVersionName()));
        add(new KeyValue("app.partnerId", AllerenApp.getPartnerId()));
        add(new KeyValue("android.os.version", String.valueOf(Build.VERSION.SDK_INT)));
        add(new KeyValue("android.dev.model", Build.MODEL));
        add(new KeyValue("android.dev.manufacturer", Build.MANUFACTURER));
        add(new KeyValue("android.dev.brand", Build.BRAND));
    }};
    /**
     * Form fields from withParam; they are sent URL-encoded only when no object is set and the
     * method has a body.
     */
    private final List<KeyValue> parameters = new ArrayList<KeyValue>() {
    };
    private HttpUriRequest _request = null;
    private final Context _context;
    DefaultHttpClient _defaultHttpClient;

    public AsyncRestHelper(Context appContext) {
        _context = appContext;

        final HttpParams httpParameters = new BasicHttpParams();
        // Connecting may take up to 45 s and each read may wait up to 30 s before the request
        // fails and the error path runs.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 45000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);

        int socketBufferSize = 8192;
        HttpConnectionParams.setSocketBufferSize(httpParameters, socketBufferSize);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        // https uses the library's browser-compatible hostname check on port 443; plain http goes
        // to port 80.
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

        ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);
        _defaultHttpClient = new DefaultHttpClient(manager, httpParameters);
    }

    public AsyncRestHelper onFinish(FinishHandler _handler) {
        this._finishHandler = _handler;
        return this;
    }

    public AsyncRestHelper onStart(StartHandler _handler) {
        this._startHandler = _handler;
        return this;
    }

    /**
     * Reads the signed-in account at call time and answers any auth challenge with it; with no
     * account, an empty username and password are sent.
     */
    public AsyncRestHelper withCredentials() {
        Account a = AllerenApp.getAccount();
        if (a == null) {
            _defaultHttpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials("", ""));
        } else {
            _defaultHttpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(a.getUsername(), a.getPassword()));
        }
        return this;
    }

    /**
     * Only records that a dialog is wanted; it is shown in onPreExecute and dismissed when the
     * task ends or is cancelled.
     */
    public AsyncRestHelper withDialog(String title, String message) {
        this._hasDialog = true;
        this._title = title;
        this._message = message;
        return this;
    }

    private void showDialog() {
        if (_hasDialog) {
            try {
                // The dialog is indeterminate and not cancelable by the user; a failure to show it
                // is only logged, and the request still runs.
                _dialog = ProgressDialog.show(getContext(), this._title, this._message, true, false);
            } catch (Exception ex) {
                Log.w(TAG, ex.getMessage(), ex);
            }
        }
    }

    private void hideDialog() {
        if (_hasDialog) {
            try {
                // Runs whether or not showDialog succeeded, so _dialog may still be null here.
                AllerenApp.dismissDialog(_dialog);
            } catch (Exception ex) {
                Log.w(TAG, ex.getMessage(), ex);
            }
        }
    }

    public AsyncRestHelper onSuccess(SuccessHandler _successHandler) {
        this._successHandler = _successHandler;
        return this;
    }

    public AsyncRestHelper onError(ErrorHandler _errorHandler) {
        this._errorHandler = _errorHandler;
        return this;
    }

    public AsyncRestHelper withMethod(Method method) {
        this._method = method;
        return this;
    }

    /**
     * Also sets the dialog title when called before the task executes.
     */
    public AsyncRestHelper setTitle(String title) {
        _title = title;
        return this;
    }

    public String getTitle() {
        return _title;
    }

    /**
     * Parameters accumulate in call order, and duplicate keys are all sent.
     */
    public AsyncRestHelper withParam(String key, String value) {
        parameters.add(new KeyValue(key, value));
        return this;
    }

    /**
     * A set object takes the place of the form parameters: fastjson serialises it into a JSON body
     * for POST, PUT and DELETE.
     */
    public AsyncRestHelper withObject(Object object) {
        _object = object;
        return this;
    }

    public AsyncRestHelper from(String url) {
        _url = url;
        return this;
    }

    protected Context getContext() {
        return this._context;
    }

    @Override
    protected void onPreExecute() {
        try {
            showDialog();
            if (_startHandler != null) {
                _startHandler.onTaskStart(this);
            }
            // The request is built after the start handler returns, so that handler can still
            // change the method, URL, body or parameters.
            onExecute();
        } catch (Throwable e) {
            // Only showDialog and the start handler can throw to here, since onExecute catches its
            // own errors.
            Crittercism.logHandledException(e);
            Log.e(TAG, "Could not build request.", e);
        }
    }

    protected void onExecute() {
        try {
            // A null _method makes this switch throw and leaves _request null; doInBackground then
            // fails on it, and the task ends on the error path.
            switch (_method) {
                case DELETE:
                    // DELETE uses a request type that accepts an entity, so it can carry the same
                    // JSON or form body as POST and PUT.
                    HttpDeleteWithBody http_delete = new HttpDeleteWithBody();

                    http_delete.setURI(new URI(_url));

                    if (_object == null) {
                        if (this.parameters.size() > 0) {
                            // The form entity is URL-encoded in UTF-8; the capacity of 1 only
                            // sizes the list's initial array.
                            http_delete.setEntity(new UrlEncodedFormEntity(new ArrayList<NameValuePair>(1) {{
                                for (KeyValue kv : parameters) {
                                    add(new BasicNameValuePair(kv.getKey(), kv.getValue()));
                                }
                            }}, HTTP.UTF_8));
                        }
                    } else {
                        StringEntity _httpEntity = new StringEntity(JSON.toJSONString(_object), HTTP.UTF_8);
                        _httpEntity.setContentType("application/json");
                        http_delete.setEntity(_httpEntity);
                    }

                    _request = http_delete;

                    break;
                // GET sends neither the object nor the parameters, so any query must already be in
                // the URL.
                case GET:
                    HttpGet get = new HttpGet();
                    get.setURI(new URI(_url));
                    _request = get;

                    break;
                case POST:
                    HttpPost post = new HttpPost();
                    post.setURI(new URI(_url));

                    if (_object == null) {
                        if (this.parameters.size() > 0) {
                            post.setEntity(new UrlEncodedFormEntity(new ArrayList<NameValuePair>(1) {{
                                for (KeyValue kv : parameters) {
                                    add(new BasicNameValuePair(kv.getKey(), kv.getValue()));
                                }
                            }}, HTTP.UTF_8));
                        }
                    } else {
                        StringEntity _httpEntity = new StringEntity(JSON.toJSONString(_object), HTTP.UTF_8);
                        _httpEntity.setContentType("application/json");
                        post.setEntity(_httpEntity);
                    }

                    _request = post;
                    break;
                case PUT:
                    HttpPut httpPut = new HttpPut();
                    httpPut.setURI(new URI(_url));
                    //Add PARAMETERS
                    if (_object == null) {
                        if (this.parameters.size() > 0) {
                            httpPut.setEntity(new UrlEncodedFormEntity(new ArrayList<NameValuePair>(1) {{
                                for (KeyValue kv : parameters) {
                                    add(new BasicNameValuePair(kv.getKey(), kv.getValue()));
                                }
                            }}, HTTP.UTF_8));
                        }
                    } else {
                        StringEntity _httpEntity = new StringEntity(JSON.toJSONString(_object), HTTP.UTF_8);
                        _httpEntity.setContentType("application/json");
                        httpPut.setEntity(_httpEntity);
                    }

                    _request = httpPut;
                    break;
            }
            //Add Headers
            for (KeyValue kv : headers) {
                // setHeader replaces an existing header of the same name, so each key is sent
                // once.
                _request.setHeader(kv.getKey(), kv.getValue());
            }
        } catch (Throwable e) {
            Crittercism.logHandledException(e);
            Log.e(TAG, "Could not build request.", e);
        }
    }

    @Override
    protected String doInBackground(Void... values) {
        String result = null;
        try {
            // BasicResponseHandler returns the body as a string for status below 300 and throws
            // HttpResponseException otherwise; a success with no body returns null and is reported
            // as an error.
            result = _defaultHttpClient.execute(_request, new BasicResponseHandler());
        } catch (Throwable e) {
            // A 401 signs the user out, which must happen on the UI thread. It is posted to the
            // context when that is an Activity, else to the app's current activity, and skipped
            // when there is none. The application context must be a AllerenApp for the cast.
            if (e instanceof HttpResponseException && ((HttpResponseException) e).getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                if (_context instanceof Activity){
                    final Activity a = (Activity)_context;
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AllerenApp.signoutUnauthorized(_context);
                        }
                    });
                }
                else {
                    final Activity a = ((AllerenApp)_context.getApplicationContext()).getCurrentActivity();
                    if (a != null){
                        a.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AllerenApp.signoutUnauthorized(a);
                            }
                        });
                    }
                }
            }

            // Every failure, including the 401 case, is logged and turned into a null result.
            Crittercism.logHandledException(e);
            Log.e(TAG, "Could not execute request.", e);
            result = null;
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(String result) {
        hideDialog();
        // A null result covers every failure, so the error handler receives null rather than a
        // status or exception.
        if (result == null) {
            onError(result);
        } else {
            onSuccess(result);
        }
    }

    @Override
    protected void onCancelled(String result) {
        hideDialog();
        // A cancelled task is reported as a failure, with whatever result the framework passes.
        onError(result);
    }

    /**
     * An exception from the success handler is logged and passed to onError with the same result,
     * which then tells the finish handler instead.
     */
    protected void onSuccess(String result) {
        try {
            if (_successHandler != null) {
                _successHandler.onSuccess(result);
            }
        } catch (Throwable t) {
            Crittercism.logHandledException(t);
            onError(result);
            return;
        }

        if (_finishHandler != null) {
            _finishHandler.onTaskFinish(true, result, this);
        }
    }

    protected void onError(String result) {
        // The finish handler is told after the error handler; if the error handler throws, the
        // exception is logged and the finish handler is skipped.
        try {
            if (_errorHandler != null) {
                _errorHandler.onError(result);
            }
            if (_finishHandler != null) {
                _finishHandler.onTaskFinish(false, result, this);
            }
        } catch (Throwable ex) {
            Crittercism.logHandledException(ex);
        }
    }

    /**
     * Selects which request onExecute builds; only PUT, POST and DELETE carry a body.
     */
    public static enum Method {
        GET, PUT, POST, DELETE
    }

    /**
     * Called last on both paths with the success flag, the body or null, and this task.
     */
    public interface FinishHandler {
        void onTaskFinish(boolean success, String result, AsyncRestHelper task);
    }

    public interface StartHandler {
        void onTaskStart(AsyncRestHelper task);
    }

    /**
     * Default until onSuccess installs another; it ignores the body.
     */
    public static class DefaultSuccessHandler extends SuccessHandler {

        @Override
        public void onSuccess(String result) {
        }

    }

    public static abstract class SuccessHandler {

        public abstract void onSuccess(String result);

    }

    /**
     * Default error handler; it logs a fixed line without the result.
     */
    public static class DefaultErrorHandler extends ErrorHandler {

        @Override
        public void onError(String result) {
            Log.e(TAG, "Error handling request.");
        }

    }

    public static abstract class ErrorHandler {

        public abstract void onError(String result);

    }

    /**
     * Inner class holding one header or form pair; its private setters are called only by its
     * constructor.
     */
    private class KeyValue {

        /**
         * @return the _key
         */
        public String getKey() {
            return _key;
        }

        /**
         * @param _key the _key to set
         */
        private void setKey(String _key) {
            this._key = _key;
        }

        /**
         * @return the _value
         */
        public String getValue() {
            return _value;
        }

        /**
         * @param _value the _value to set
         */
        private void setValue(String _value) {
            this._value = _value;
        }
        String _key;
        String _value;

        public KeyValue(String _key, String _value) {
            this.setKey(_key);
            this.setValue(_value);
        }
    }
}
