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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebserviceProxyTest {

    @Test
    public void offlineTheCachedAnswerOfTheSameKioskIsReturned() throws Exception {
        TestSupport.holdBillingManager();
        FileProxy.saveEncyptedDataInLocalFile(AppParameters.JSON_FILES_PATH, "fetchContent_7", "{\"status\":0,\"kiosk\":7}");
        ConnectivityManager connectivity = (ConnectivityManager) GenericMagDataHolder.getSharedInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        final List<String> answers = new ArrayList<>();
        WebserviceProxy.WebserviceProxyCallback callback = new WebserviceProxy.WebserviceProxyCallback() {
            @Override public void onJSONObjectReturned(int taskCode, JSONObject jsonObject) { answers.add(taskCode + ":" + jsonObject.optInt("kiosk")); }
            @Override public void onError(JSONObject errorJsonObject, int taskCode, int errorCode) { answers.add(taskCode + ":error " + errorCode); }
        };
        for (String kiosk : new String[] {"7", "8"}) {
            List<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair(GenericConst.KIOSQUE_ID, kiosk));
            new WebserviceProxy.WebserviceProxyBuilder(GenericMagDataHolder.getSharedInstance(), "http://api.kiosk.example/v1.1/fetchContent")
                    .withParameters(parameters).withTaskCode(Integer.parseInt(kiosk))
                    .responseIsToBeSavedLocally(true).responseCallback(callback).build().callWebservice();
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("7:7", "8:error " + WebserviceProxy.SYSTEM_ERROR), answers);
    }
}
