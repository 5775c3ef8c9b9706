/*
 * Drives the three launch web-service calls against the stub server and checks the static model
 * they fill: the app parameters, the menu and one kiosk's catalogue. Each call goes through
 * WebserviceProxy with its own task code. The shared callback hands the JSON to the matching
 * parser and then records a "code:status" answer, and call() waits for that answer, so the calls
 * run strictly one after another. The test then marks the saved catalogue file and fetches it
 * again to show the cached copy is used. Last, it feeds the catalogue parser a hand-built payload
 * to check that an unknown category is skipped.
 */
package com.melvarex.JSONParsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melvarex.TestSupport;
import com.melvarex.los.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.model.MenuEntry;
import com.melvarex.stubserver.StubServer;
import com.melvarex.utils.FileProxy;
import com.melvarex.utils.WebserviceProxy;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The splash's three calls against the stub server, parsed into the model as the splash does. */
@RunWith(RobolectricTestRunner.class)
public class LaunchDataTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /**
     * Holds one entry per finished call, in completion order. Its size is what call() waits on, so
     * every callback path must add exactly one entry.
     */
    private final List<String> answers = new ArrayList<>();
    /**
     * Both the success path and the error path add an answer, so a failed call still ends the wait
     * in call() instead of timing out.
     */
    private final WebserviceProxy.WebserviceProxyCallback callback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(int taskCode, JSONObject jsonObject) {
            // Task codes 1, 2 and 3 are the ones the test passes for parameters, menu and
            // catalogue. Parsing runs before the answer is recorded, so the model is already
            // filled when call() returns.
            if (taskCode == 1) AppParametersJSONParser.parseJson(jsonObject);
            if (taskCode == 2) MenuJSONParser.parseJson(jsonObject);
            if (taskCode == 3) FetchContentJSONParser.parseJson(jsonObject);
            // cachedCopy is the marker the test writes into the saved file. When the response
            // carries it, the answer reads "3:0 cached" and shows the body came from that file.
            answers.add(taskCode + ":" + jsonObject.optInt("status") + (jsonObject.has("cachedCopy") ? " cached" : ""));
        }

        @Override
        public void onError(JSONObject errorJsonObject, int taskCode, int errorCode) {
            answers.add(taskCode + ":error " + errorCode);
        }
    };

    /**
     * The optional kiosk argument is sent as the KIOSQUE_ID parameter. Responses are saved
     * locally, which gives the later cache check a file to read and edit.
     */
    private void call(String url, int taskCode, String... kiosk) {
        List<NameValuePair> parameters = new ArrayList<>();
        if (kiosk.length > 0) parameters.add(new BasicNameValuePair(GenericConst.KIOSQUE_ID, kiosk[0]));
        new WebserviceProxy.WebserviceProxyBuilder(GenericMagDataHolder.getSharedInstance(), url)
                .withParameters(parameters).responseIsToBeSavedLocally(true)
                .responseCallback(callback).withTaskCode(taskCode).build().callWebservice();
        // The expected count is taken after the call is queued, because the response only arrives
        // while runUntil runs the host. One more answer than before means this call has finished.
        final int expected = answers.size() + 1;
        TestSupport.runUntil(() -> answers.size() == expected, 10000);
    }

    @Test
    public void parametersMenuAndCatalogueFillTheModelThenComeFromTheCacheWhenUnchanged() throws Exception {
        TestSupport.holdBillingManager();
        call(GenericConst.APP_PARAMS_URL, 1);
        call(GenericConst.MAIN_MENU_URL, 2);
        call(GenericConst.FETCH_CONTENTS_URL, 3, "0");
        // All three calls return status 0 with no marker, so each body came from the server.
        assertEquals(List.of("1:0", "2:0", "3:0"), answers);

        assertFalse(AppParameters.IS_FREE_DEVICE);
        assertTrue(AppParameters.HAS_PRIVATE_KIOSQUE);
        assertNotNull(AppParameters.FCAD_ID_INTERSTITIEL);
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        MenuEntry first = holder.menuEntries.get(0);
        assertTrue(first.isACategory);
        List<Issue> issues = first.getIssuesArrayList();
        assertFalse(issues.isEmpty());
        // Together the flags require the first category to hold at least one free issue and one
        // paid issue.
        boolean free = false, paid = false;
        for (Issue issue : issues) {
            free |= issue.isFree;
            paid |= !issue.isFree;
        }
        assertTrue(free && paid);
        assertEquals(2, holder.subscriptionsList.size());

        // The second time the client's cache is newer than the data: the server says so and the cached copy is used.
        JSONObject cached = new JSONObject(FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH, "fetchContent_0"));
        // The marker goes into the saved copy itself. If the next answer carries it, the parser
        // was given this file rather than a fresh body from the server.
        FileProxy.saveEncyptedDataInLocalFile(AppParameters.JSON_FILES_PATH, "fetchContent_0", cached.put("cachedCopy", 1).toString());
        int before = issues.size();
        // Clearing the live list first means only the cached copy can bring its size back to the
        // earlier count.
        issues.clear();
        call(GenericConst.FETCH_CONTENTS_URL, 3, "0");
        // Index 3 is the fourth answer, which belongs to this refetch.
        assertEquals("3:0 cached", answers.get(3));
        assertEquals(before, first.getIssuesArrayList().size());

        // A category the menu lacks is skipped; the categories and subscriptions after it are still read.
        FetchContentJSONParser.parseJson(new JSONObject().put("Categories", new JSONArray()
                .put(new JSONObject().put("categoryName", "noSuchCategory").put("categoryContents", new JSONArray()))
                .put(new JSONObject().put("categoryName", first.entryAction).put("categoryContents", new JSONArray().put(issues.get(0).parseToJSON()))))
                .put("Subscription", new JSONArray()));
        // The single issue sent for the first entry replaces that entry's list; earlier issues are
        // not kept alongside it.
        assertEquals(1, first.getIssuesArrayList().size());
        // The empty Subscription array also empties the subscriptions. This shows the parser still
        // reads past the skipped category.
        assertTrue(holder.subscriptionsList.isEmpty());
    }
}
