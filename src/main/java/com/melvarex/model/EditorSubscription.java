/*
 * Adds editor login state and a list of deliverable content ids to Subscription, with a pair of
 * methods that write these fields to a JSONObject and read them back, plus a lookup by content id.
 */
package com.melvarex.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorSubscription extends Subscription{
    public String editorSubscriptionLogin = "";
    public String editorSubscriptionPassword = "";
    public boolean isConnectedToEditor;
    public List<String> contentIdsToDeliver = new ArrayList<>();


    /**
     * All four keys are required: a missing one makes the get call throw JSONException, and fields
     * read before it stay changed. Ids are appended to the current list without clearing it, so
     * reading the same object twice duplicates every id.
     */
    @Override
    void fillObjectPropertiesFromJSON(JSONObject jsonObject) throws JSONException {
        editorSubscriptionLogin = jsonObject.getString("editorSubscriptionLogin");
        editorSubscriptionPassword = jsonObject.getString("editorSubscriptionPassword");
        isConnectedToEditor = jsonObject.getBoolean("isConnectedToEditor");
        JSONArray contentIdsToDeliverJsonArray = jsonObject.getJSONArray("issues");
        for(int i= 0; i < contentIdsToDeliverJsonArray.length();i++){
            contentIdsToDeliver.add(contentIdsToDeliverJsonArray.getString(i));
        }
    }

    @Override
    void parsePropertiesToJSON(JSONObject jsonObject) throws JSONException {
        jsonObject.put("editorSubscriptionLogin",editorSubscriptionLogin);
        jsonObject.put("editorSubscriptionPassword",editorSubscriptionPassword);
        jsonObject.put("isConnectedToEditor",isConnectedToEditor);
        // When the list is null the "issues" key is left out, and reading that JSON back then
        // throws because "issues" is required.
        if(contentIdsToDeliver != null)
            jsonObject.put("issues",new JSONArray(contentIdsToDeliver));
    }

    public boolean isContentDelivredByContentId(String contentId){
        // Linear scan; TextUtils.equals also counts a null argument as matching a null entry.
        for(String currentContenId : contentIdsToDeliver){
            if(TextUtils.equals(currentContenId,contentId))
                return true;
        }
        return false;
    }
}
