/*
 * Authenticates a user against the account portal and passes back a token and its expiry.
 * authenticate builds a request object, writes it as JSON with a Gson that formats dates as UTC.
 * It then encrypts the JSON with CryptoLib and posts it through a static AsyncHttpClient. The
 * instance is its own response handler: onSuccess parses the token and expiry into an
 * AuthenticationResponse. onFailure reduces every error to a status code and passes it to the
 * listener. Unexpected errors are reported to BugSense first. The listener is set once in the
 * constructor.
 */
package nz.co.sydedex.mymeter.service.impl;

import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.StringWriter;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.auth.AuthenticationListener;
import nz.co.sydedex.mymeter.auth.AuthenticationService;
import nz.co.sydedex.mymeter.auth.CryptoLib;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

/** My Account authentication service. Authenticates the user against the My Account portal */
public class MyAccountAuthenticationService extends AsyncHttpResponseHandler implements AuthenticationService {

    private final String TAG = "mymeter-MyAccountAuthenticationService";

    /**
     * Formatted with two digits when sent, so 1 becomes "01".
     */
    private static final int CHANNEL_MYMETER_ANDROID = 1;
    private final AuthenticationListener eventListener;

    /**
     * This is static, so all instances share it. Each constructor call replaces it with a new
     * client.
     */
    private static AsyncHttpClient client;

    // constructor
    public MyAccountAuthenticationService(AuthenticationListener listener) {
        this.eventListener = listener;
        client = new AsyncHttpClient();
        // 40 * 1000 ms gives a 40-second timeout.
        client.setTimeout(40 * 1000);
        client.setUserAgent("MyMeter Android");
    }

    // v1 auth call request & response objects
    private final class MyMeterAuthenticateV1Request {
        /**
         * Gson uses the field names as JSON keys, so these names, including GUID, set the
         * request's keys.
         */
        public String application;
        public String channel;
        public String GUID;
        public String username;
        public String password;
    }
    private class MyMeterAuthenticateV1Response {
        /**
         * If a key is absent from the reply, Gson leaves that field null and the null is passed
         * on.
         */
        public String token;
        public Date expiry;
    }

    /**
     * The adapter is registered only for Date, so raw types are enough and the casts are safe.
     */
    @SuppressWarnings("rawtypes")
    private static final class GmtDateTypeAdapter implements JsonSerializer, JsonDeserializer {

        private final DateFormat dateFormat;

        GmtDateTypeAdapter() {
            // The Z is a quoted literal, not a zone pattern; the next line makes the times UTC
            // instead of local.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public Object deserialize(JsonElement json, Type typeOfT, com.google.gson.JsonDeserializationContext context) throws JsonParseException {
            return deserializeDate(json);
        }

        @Override
        public JsonElement serialize(Object obj, Type type, com.google.gson.JsonSerializationContext jsonSerializationContext) {
            return serializeDate((Date) obj);
        }

        private synchronized JsonElement serializeDate(Date date) {
            // SimpleDateFormat holds mutable state, so each format and parse holds its lock.
            synchronized (dateFormat) {
                String dateFormatAsString = dateFormat.format(date);
                return new JsonPrimitive(dateFormatAsString);
            }
        }

        private synchronized Date deserializeDate(JsonElement jsonElement) {
            try {
                synchronized (dateFormat) {
                    return dateFormat.parse(jsonElement.getAsString());
                }
            } catch (ParseException e) {
                // In onSuccess this exception is caught and becomes a 500 failure.
                throw new JsonSyntaxException(jsonElement.getAsString(), e);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see nz.co.sydedex.mymeter.auth.AuthenticationService#authenticate
     * (nz.co.sydedex.mymeter.auth.AuthenticationService.
     * AuthenticationRequest)
     */
    @Override
    public final void authenticate(final AuthenticationRequest request) throws AuthenticationService.AuthenticationException {

        String baseUrl = MyMeter.getConfig().getMyAccountServicePrefix() + "myaccount-portlet/authenticate";
        MyMeterAuthenticateV1Request req = new MyMeterAuthenticateV1Request();
        req.application = "MyMeter";
        // Gives "01" for the Android channel.
        req.channel = String.format("%02d", CHANNEL_MYMETER_ANDROID);
        req.GUID = request.getDeviceId();
        req.username = request.getUsername();
        req.password = request.getPassword();

        RequestParams postParams = new RequestParams();
        StringWriter w = new StringWriter();
        // The request becomes JSON, CryptoLib encrypts it to Base64, and it goes out as the single
        // form parameter t in the POST body, not in the URL. The credentials appear only inside t.
        gson.toJson(req, MyMeterAuthenticateV1Request.class, w);
        // CryptoLib.encryptToBase64String returns the encrypted JSON as Base64 text.
        String t = CryptoLib.encryptToBase64String(w.toString());
        postParams.put("t", t);

        Log.d(TAG, "sending " + baseUrl);
        // Passing this routes the reply to onSuccess and onFailure below.
        client.post(baseUrl, postParams, this);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.loopj.android.http.AsyncHttpResponseHandler#onSuccess(java.lang.
     * String)
     */

    @Override
    public final void onSuccess(String response) {
        try {
            MyMeterAuthenticateV1Response obj = gson.fromJson(response, MyMeterAuthenticateV1Response.class);
            AuthenticationResponse authResponse = new AuthenticationResponse(obj.token, obj.expiry);
            eventListener.authenticationSucceeded(authResponse);
        } catch (Exception e) {
            // Any exception here, including a bad date, becomes a 500 failure.
            onFailure(e, e.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.loopj.android.http.AsyncHttpResponseHandler#onFailure(java.lang.Throwable
     * , java.lang.String)
     */
    @Override
    public final void onFailure(Throwable e, final String response) {

        Log.e(MyAccountAuthenticationService.class.getName(), "Authentication failed. " + e.getMessage() + " - " + response);

        // Errors without an HTTP status, such as timeouts or parse errors, default to 500.
        int statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
        if (e instanceof HttpResponseException) {
            statusCode = ((HttpResponseException) e).getStatusCode();
        }

        // report unexpected failures
        if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
            // Only 500s are reported, whether sent by the server or defaulted above; 4xx answers
            // such as bad credentials are not.
            BugSenseHandler.sendException(new IllegalStateException(e));
        }

        // Every failure path ends here, so the listener always receives a status code.
        eventListener.authenticationFailed(statusCode);
    }

    /*
     * JSON config
     */
    private static Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GmtDateTypeAdapter()).create();

}
