/*
 * Builds and sends one blocking HTTP request on the calling thread with the Apache HttpClient. The
 * caller sets the method, URL, credentials, form parameters or a JSON object, and handlers through
 * chained setters, then calls execute. Every request carries a fixed set of device and app
 * headers, gathered when the instance is built. execute turns the settings into a concrete request
 * and sends it. It passes the response body to the success handler, or calls the error handler on
 * any failure, and it calls the finish handler in every case.
 */
package com.alleren.base.helpers.http;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.crittercism.app.Crittercism;
import com.alleren.base.AllerenApp;
import com.alleren.base.models.server.Account;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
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

public class SyncRestHelper {
    private final static String TAG = SyncRestHelper.class.getName();

    public enum Method {
        GET, PUT, POST, DELETE
    }

    /**
     * Subclasses get a back-reference to the helper in _restHelper, set by
     * onSuccess(SuccessHandler), so the callback can reach the request that produced the body.
     */
    public static abstract class SuccessHandler {
        protected SyncRestHelper _restHelper;

        public abstract void onSuccess(String response);
    }

    /**
     * Subclasses get a back-reference to the helper through _restHelper, set by
     * onError(ErrorHandler).
     */
    public static abstract class ErrorHandler {
        protected SyncRestHelper _restHelper;

        public abstract void onError(String response);
    }

    public interface FinishHandler {
        void onTaskFinish(boolean canceled, String response, SyncRestHelper task);
    }
    
    /**
     * Optional; when set, it is called last from execute's finally block, after the success or
     * error handler.
     */
    private FinishHandler _finishHandler;

    private class KeyValue {
        String _key;
        String _value;

        public KeyValue(String key, String value) {
            setKey(key);
            setValue(value);
        }

        public String getKey() {
            return _key;
        }

        private void setKey(String key) {
            _key = key;
        }

        public String getValue() {
            return _value;
        }

        private void setValue(String value) {
            _value = value;
        }

    }

    private final Context _context;

    /**
     * Both handlers start as no-op defaults, so execute needs no handler to be set. The null
     * checks there matter only if a caller passes null explicitly.
     */
    private SuccessHandler _successHandler = new DefaultSuccessHandler();
    private ErrorHandler _errorHandler = new DefaultErrorHandler();

    private Method _method;
    private String _url;
    /**
     * When set, a PUT sends this object as a JSON body instead of form parameters; other methods
     * ignore it.
     */
    private Object _object;

    /**
     * Filled once per instance by the initializer block, so every request sent by this helper
     * repeats the same values. The username is read at construction, so a sign-in made later is
     * not reflected here.
     */
    private final List<KeyValue> headers = new ArrayList<KeyValue>() {
        {
            TelephonyManager tManager = (TelephonyManager) AllerenApp.getContext().getSystemService(
                    Context.TELEPHONY_SERVICE);
            Account account = AllerenApp.getAccount();

            add(new KeyValue("app.uuid", tManager.getDeviceId()));
            add(new KeyValue("app.branch", "android"));
            // With no stored account, the header reads "anonymous" rather than being left out.
            add(new KeyValue("app.username", account == null ? "anonymous" : account.getUsername()));
            add(new KeyValue("app.versionCode", AllerenApp.getVersionCode()));
            add(new KeyValue("app.versionName", AllerenApp.getVersionName()));
            add(new KeyValue("app.partnerId", AllerenApp.getPartnerId()));
            add(new KeyValue("os.version", String.valueOf(android.os.Build.VERSION.SDK_INT)));
            add(new KeyValue("dev.model", android.os.Build.MODEL));
            add(new KeyValue("dev.manufacturer", android.os.Build.MANUFACTURER));
            add(new KeyValue("dev.brand", android.os.Build.BRAND));
        }
    };
    /**
     * Only POST, and PUT without an object, encode these as a UTF-8 form body; GET and DELETE
     * ignore them.
     */
    private final List<KeyValue> parameters = new ArrayList<KeyValue>() {};

    DefaultHttpClient _defaultHttpClient;
    private HttpUriRequest _request = null;

    public static class DefaultSuccessHandler extends SuccessHandler {
        @Override
        public void onSuccess(String response) {
        }
    }

    public class DefaultErrorHandler extends ErrorHandler {
        @Override
        public void onError(String response) {
        }
    }

    /**
     * The connection timeout is 45000 ms and the socket read timeout is 30000 ms, so a stalled
     * server can block execute for up to 30 s per read after connecting.
     */
    public SyncRestHelper(Context context) {
        _context = context;

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 45000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
        HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        // The browser-compatible verifier accepts a wildcard certificate such as *.example.com for
        // any depth of subdomain, not just one level.
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

        // The thread-safe manager lets this one client serve requests from more than one thread.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);

        _defaultHttpClient = new DefaultHttpClient(cm, httpParameters);
    }
    
    public SyncRestHelper onFinish(FinishHandler handler)
    {
    	_finishHandler = handler;
    	return this;
    }

    /**
     * Credentials apply to AuthScope.ANY, so they are offered to whatever host or realm
     * challenges. Without an account, an empty username and password are set instead of none.
     */
    public SyncRestHelper withCredentials() {
        Account account = AllerenApp.getAccount();

        if (account == null) {
            _defaultHttpClient.getCredentialsProvider().setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials("",""));
        } else {
            _defaultHttpClient.getCredentialsProvider().setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(account.getUsername(), account.getPassword()));
        }
        
        return this;
    }

    /** Credentials given explicitly, for checking an account that is not stored yet (sign-in). */
    public SyncRestHelper withCredentials(String username, String password) {
        _defaultHttpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
        return this;
    }

    public SyncRestHelper withObject(Object object) {
        _object = object;
        return this;
    }

    /**
     * Also points the handler back at this helper, so a handler object reused across helpers ends
     * up referring to the last one.
     */
    public SyncRestHelper onSuccess(SuccessHandler successHandler) {
        _successHandler = successHandler;
        _successHandler._restHelper = this;

        return this;
    }

    public SyncRestHelper onError(ErrorHandler errorHandler) {
        _errorHandler = errorHandler;
        _errorHandler._restHelper = this;

        return this;
    }

    public SyncRestHelper withMethod(Method method) {
        _method = method;

        return this;
    }

    public SyncRestHelper withParam(String param, String value) {
        parameters.add(new KeyValue(param, value));
        return this;
    }

    public SyncRestHelper from(final String url) {
        _url = url;

        return this;
    }

    /**
     * A null or unset _method makes the switch throw, which the first catch turns into a null
     * _request.
     */
    public void execute() {

        try {
            switch (_method) {
                case GET:
                    HttpGet get = new HttpGet();
                    get.setURI(new URI(_url));
                    _request = get;
                    break;
                case POST:
                    HttpPost post = new HttpPost();
                    post.setURI(new URI(_url));
                    
                    // With no parameters, the POST carries no entity at all rather than an empty
                    // form.
                    if(parameters.size() > 0)
                    {
	                    post.setEntity(new UrlEncodedFormEntity(
	                            new ArrayList<NameValuePair>(1) {
	                                {
	                                    for (KeyValue kv : parameters) {
	                                        add(new BasicNameValuePair(kv.getKey(), kv.getValue()));
	                                    }
	                                }
	                            }, HTTP.UTF_8));
                    }
                    
                    _request = post;
                    break;
                case DELETE:
                    HttpDelete delete = new HttpDelete();
                    delete.setURI(new URI(_url));
                    _request = delete;
                    break;
                case PUT:
                    HttpPut put = new HttpPut();
                    put.setURI(new URI(_url));

                    // An object takes precedence, and any parameters are then dropped from the
                    // PUT.
                    if (_object == null) {
                    	if(parameters.size() > 0)
                    	{
	                        put.setEntity(new UrlEncodedFormEntity(
	                                new ArrayList<NameValuePair>(1) {
	                                    {
	                                        for (KeyValue kv : parameters) {
	                                            add(new BasicNameValuePair(kv.getKey(), kv.getValue()));
	                                        }
	                                    }
	                                }, HTTP.UTF_8));
                    	}
                    } else {
                        StringEntity stringEntity = new StringEntity(JSON.toJSONString(_object), HTTP.UTF_8);
                        stringEntity.setContentType("application/json");
                        put.setEntity(stringEntity);
                    }

                    _request = put;
                    break;
            }
            
            // Headers are applied after the method-specific setup, so they are set on every
            // request type, and setHeader replaces rather than appends.
            for(KeyValue kv : headers)
            {
            	_request.setHeader(kv.getKey(), kv.getValue());
            }
            
        } catch (Exception e) {
        	e.printStackTrace();
        	// a request that could not be built is not sent: the execute below fails to the error handler
        	_request = null;
        }


    	String result = null;
        try {
            // BasicResponseHandler returns the body as a string for status codes below 300 and
            // throws HttpResponseException for 300 and above. Non-2xx replies therefore reach the
            // catch below with the status code available.
            result = _defaultHttpClient.execute(_request, new BasicResponseHandler());

            // An exception thrown by onSuccess is caught below too, so the error handler can run
            // after the success handler.
            if (_successHandler != null) {
                _successHandler.onSuccess(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception when executing request.", e);

            // Only a 401 triggers sign-out. Other statuses and network errors just go to the error
            // handler.
            if ((e instanceof HttpResponseException)
                    && (((HttpResponseException) e).getStatusCode() == HttpStatus.SC_UNAUTHORIZED)) {
                // Sign-out must run on the UI thread. When the helper was built with an Activity,
                // that activity is used for both the thread and the sign-out call.
                if (_context instanceof Activity) {
                    final Activity currentActivity = (Activity) _context;
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AllerenApp.signoutUnauthorized(_context);
                        }
                    });
                } else {
                    // The application context must be a AllerenApp for this cast to hold.
                    final Activity currentActivity = ((AllerenApp) _context.getApplicationContext())
                            .getCurrentActivity();

                    // If no activity is current, the 401 is only logged and passed to the error
                    // handler.
                    if (currentActivity != null) {
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AllerenApp.signoutUnauthorized(currentActivity);
                            }
                        });
                    }
                }
            }

            Crittercism.logHandledException(e);

            if (_errorHandler != null) {
                // result is still null here unless the request succeeded and the success handler
                // itself threw, so the error handler normally receives null rather than the
                // server's error body.
                _errorHandler.onError(result);
            }
        }
        finally
        {
        	if(_finishHandler != null)
        	{
        		// canceled is always false from this blocking path, and result is the body on
        		// success or null on failure.
        		_finishHandler.onTaskFinish(false, result, this);
        	}
        }
    }

}
