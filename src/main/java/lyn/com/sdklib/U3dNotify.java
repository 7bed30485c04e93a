/*
 * Sends a numbered command from the game to the channel that the SDK core loaded. The JSON data is
 * parsed into a field map before the switch runs. Commands 7 and 8 get both the map and the raw
 * text. Payment merges the channel's meta-data with the fields, and command 9 is the only one that
 * returns the extra call's result.
 */
package lyn.com.sdklib;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns the game's commands into calls of the channel. Each field of the command's JSON data is
 * stored first, so the channel can read it back with SDCard.getString.
 */
public class U3dNotify implements NotifyInterface {

    @Override
    public Object U3dToSdk(int cmd, String data) {
        Map<String, String> fields = new HashMap<>();
        // Null or empty data skips parsing and leaves the map empty.
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject json = new JSONObject(data);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString turns other JSON values into text, so 12 becomes "12". A later
                    // command with the same key overwrites the stored value.
                    String value = json.getString(key);
                    fields.put(key, value);
                    SDCard.putString(key, value);
                }
            } catch (JSONException e) {
                // Bad data ends the command before any channel hook runs. Fields read before the
                // failing one are already stored.
                throw new IllegalArgumentException(e);
            }
        }
        SdkManager sm = (SdkManager) DexUtil.getSdkManagerInstance();
        SdkInterface sif = sm.getSdkInterface();
        switch (cmd) {
            case 1:
                sif.loginBefore();
                break;
            case 2:
                sif.loginSuccess(data);
                break;
            case 3:
                sif.loginFail(data);
                break;
            case 4:
                sif.callPay(data);
                // putAll runs last, so command fields override meta-data of the same name. The
                // order id is taken from the OrderId field and is null if that field is absent.
                Map<String, String> payMap = sm.metaData(sif.callPayBefore());
                payMap.putAll(fields);
                sif.callPayAfter(payMap, fields.get("OrderId"));
                break;
            case 5:
                sif.logout();
                break;
            case 6:
                sif.exitApp();
                break;
            case 7:
                sif.levelAfter(fields, data);
                break;
            case 8:
                sif.enterGameAfter(fields, data);
                break;
            case 9:
                // Unknown numbers and every other command fall through to null.
                return sm.getExtInterface().execute(data, sm.getThreadPool());
        }
        return null;
    }
}
