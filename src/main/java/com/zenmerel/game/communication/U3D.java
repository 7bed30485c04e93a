/*
 * Bridges JSON commands from the game engine side to an SDK callback. U3dToSdk parses a JSON
 * string with an int "cmd" and a string "data", forwards them to ni, and wraps the result back
 * into JSON under the same cmd. Command 24 instead posts a message to the handler given to
 * setHandler, so setHandler must run before that command arrives. Failures come back as fixed
 * plain-text strings, not JSON.
 */
package com.zenmerel.game.communication;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import lyn.com.sdklib.DexUtil;
import lyn.com.sdklib.NotifyInterface;

import org.json.JSONObject;

public class U3D {
    static String TAG="U3dToSdk";
    /**
     * Must be set by outside code before any command other than 24 can get a JSON reply.
     */
    public static NotifyInterface ni = null;
    private static  Handler handler=null;

    public static void setHandler(Handler h){
        handler=h;
    }

    /**
     * For example, {"cmd":3,"data":"x"} returns {"cmd":3,"data":<ni result>}. Bad JSON, a missing
     * key, or any exception from ni returns "exception".
     */
    public static String U3dToSdk(String jsonStr) {
        String s;

        try {
            JSONObject json = new JSONObject(jsonStr);
            int cmd = json.getInt("cmd");

            // Command 24 is answered before the ni check, so it works while ni is unset. It only
            // posts an empty message to handler.
            if (cmd == 24) {
                Message msg= Message.obtain(handler);
                msg.sendToTarget();
                s = "init ing!";
                return s;
            }


            if (ni == null) {
                s = "NotifyInterface is null";
                return s;
            }


            if (DexUtil.getSdkManagerInstance().isDebug()){
                Log.d(TAG,jsonStr);
            }

            String data = json.getString("data");

            Object obj = ni.U3dToSdk(cmd, data);

            JSONObject jObj=new JSONObject();
            jObj.put("cmd",cmd);
            jObj.put("data",obj);
            s = jObj.toString();
        } catch (Exception e) {
            e.printStackTrace();

            s = "exception";
        }
        return s;
    }
}
