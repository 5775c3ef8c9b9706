/*
 * Drives WebserviceProxy through its builder, with one callback recording every outcome in call
 * order. A success is recorded as "taskCode:kiosk" and a failure as "taskCode:error code", so a
 * whole sequence is compared in one assertion. The tests cover three cases: the offline fallback
 * to a locally saved answer, a reply that is not JSON, and the parameters the proxy adds when the
 * default locale is Arabic.
 */
package com.melvarex.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.melvarex.TestSupport;
import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WebserviceProxyTest {

    @Rule
    public final ExternalResource device = TestSupport.newDeviceWithServer();

    private final List<String> answers = new ArrayList<>();
    private final WebserviceProxy.WebserviceProxyCallback callback = new WebserviceProxy.WebserviceProxyCallback() {
        // optInt gives 0 when the answer has no kiosk field, so such an answer is recorded as
        // "taskCode:0".
        @Override public void onJSONObjectReturned(int taskCode, JSONObject jsonObject) { answers.add(taskCode + ":" + jsonObject.optInt("kiosk")); }
        @Override public void onError(JSONObject errorJsonObject, int taskCode, int errorCode) { answers.add(taskCode + ":error " + errorCode); }
    };

    @Test
    public void offlineTheCachedAnswerOfTheSameKioskIsReturned() throws Exception {
        TestSupport.holdBillingManager();
        // Only kiosk 7 has a saved answer. The expected error for kiosk 8 shows that one kiosk's
        // saved answer is not served for another, although both calls use the same URL.
        FileProxy.saveEncyptedDataInLocalFile(AppParameters.JSON_FILES_PATH, "fetchContent_7", "{\"status\":0,\"kiosk\":7}");
        ConnectivityManager connectivity = (ConnectivityManager) GenericMagDataHolder.getSharedInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the calls are expected to fall back to saved answers.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // The task code equals the kiosk number, so each recorded answer shows which call it came
        // from.
        for (String kiosk : new String[] {"7", "8"}) {
            List<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair(GenericConst.KIOSQUE_ID, kiosk));
            new WebserviceProxy.WebserviceProxyBuilder(GenericMagDataHolder.getSharedInstance(), "http://api.kiosk.example/v1.1/fetchContent")
                    .withParameters(parameters).withTaskCode(Integer.parseInt(kiosk))
                    .responseIsToBeSavedLocally(true).responseCallback(callback).build().callWebservice();
        }
        // Both answers are expected once the main looper is idle, with no real-time wait like the
        // one the next test needs for its network call.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("7:7", "8:error " + WebserviceProxy.SYSTEM_ERROR), answers);
    }

    @Test
    public void anAnswerThatIsNotJsonEndsInAnError() {
        TestSupport.holdBillingManager();
        // The audience counter answers "OK" in plain text.
        new WebserviceProxy.WebserviceProxyBuilder(GenericMagDataHolder.getSharedInstance(), "http://api.kiosk.example/ojd")
                .withTaskCode(5).responseCallback(callback).build().callWebservice();
        // Waits up to 10 s of real time, since this call goes to the stub server.
        TestSupport.runUntil(() -> !answers.isEmpty(), 10000);

        assertEquals(List.of("5:error " + WebserviceProxy.SYSTEM_ERROR), answers);
    }

    @Test
    public void withArabicDigitsByDefaultTheTimestampAndTokenUseAsciiDigits() throws Exception {
        TestSupport.holdBillingManager();
        Locale before = Locale.getDefault();
        // The default locale is global to the JVM, hence the restore in finally; otherwise later
        // tests would run in Arabic.
        Locale.setDefault(new Locale("ar"));
        try {
            String url = "http://api.kiosk.example/v1.1/fetchContent";
            List<NameValuePair> parameters = new ArrayList<>();
            // The proxy adds its parameters to this same list, which the test reads back below.
            new WebserviceProxy.WebserviceProxyBuilder(GenericMagDataHolder.getSharedInstance(), url)
                    .withParameters(parameters).responseIsToBeSavedLocally(true).responseCallback(callback).build().callWebservice();
            JSONObject sent = new JSONObject();
            for (NameValuePair parameter : parameters) sent.put(parameter.getName(), parameter.getValue());

            // The expected timestamp is the ASCII digit 0. The token is recomputed from the values
            // actually sent, so a locale-formatted digit in any of them would break the equality.
            assertEquals("0", sent.getString(GenericConst.TIMESTAMP));
            assertEquals(Utils.md5(url + "|" + sent.getString(GenericConst.CURRENT_TIMESTAMP) + "|" + AppParameters.APP_ID + "|" + sent.getString(GenericConst.RANDOM)),
                    sent.getString(GenericConst.TOKEN));
        } finally {
            Locale.setDefault(before);
        }
    }
}
