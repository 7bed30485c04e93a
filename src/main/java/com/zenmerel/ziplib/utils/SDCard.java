/*
 * Typed wrappers over one private SharedPreferences file named from the package name plus a fixed
 * suffix. Every method opens that file by name on each call. Each put or remove writes with
 * commit, which is synchronous, so the call blocks until the write is done. Missing keys read as
 * an empty string, false, 0 or null depending on the getter.
 */
package com.zenmerel.ziplib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class SDCard {
    //存储文件名后缀
    private static final String DB_NAME = ".boan.do.resource";

    /**
     *存取 String 类型
     **/
    public static void putString(String key,String value,Context ctx){
        String dataName=ctx.getPackageName()+DB_NAME;
        SharedPreferences sp = ctx.getSharedPreferences(dataName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // The boolean that commit returns is discarded, so a failed write goes unnoticed by
        // callers.
        editor.commit();
    }

    public static String getString(String key,Context ctx){
        String dataName=ctx.getPackageName()+DB_NAME;

        SharedPreferences sp = ctx.getSharedPreferences(dataName, Context.MODE_PRIVATE);
        return sp.getString(key,"");
    }

    /**
     * 存取 boolean 类型
     **/
    public static void putBoolean(String key,boolean value,Context ctx){
        String dataName = ctx.getPackageName()+DB_NAME;

        SharedPreferences sp = ctx.getSharedPreferences(dataName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean getBoolean(String key,Context ctx){
        String dataName= ctx.getPackageName()+DB_NAME;
        SharedPreferences sp = ctx.getSharedPreferences(dataName, Context.MODE_PRIVATE);
        // The false default means an unset key, such as FLAG_IS_UNZIP on first launch, reads as
        // not yet done.
        return sp.getBoolean(key, false);
    }

    /**
     * 存储int数字
     **/
    public static void putInt(String key,int value,Context ctx){
        String dataName = ctx.getPackageName()+DB_NAME;
        SharedPreferences sp = ctx.getSharedPreferences(dataName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int getInt(String key,Context ctx){
        String dataName= ctx.getPackageName()+DB_NAME;
        SharedPreferences sp = ctx.getSharedPreferences(dataName, Context.MODE_PRIVATE);
        return sp.getInt(key, 0);
    }

    /**
     *存取StringSet
     **/
    public static Set<String> getStringSet(String key,Context ctx){
        String dataName=ctx.getPackageName()+DB_NAME;

        SharedPreferences sp = ctx.getSharedPreferences(dataName, Context.MODE_PRIVATE);
        // Returns null rather than an empty set when the key is absent, so callers must check
        // before using it.
        return sp.getStringSet(key,null);
    }

    public static void putStringSet(String key,Set<String> value,Context ctx){
        String dataName=ctx.getPackageName()+DB_NAME;
        SharedPreferences sp = ctx.getSharedPreferences(dataName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putStringSet(key, value);
        editor.commit();
    }

    /**
     * Removes only this one key; every other entry in the file stays.
     */
    public static void clear(String key,Context ctx){
        String dataName= ctx.getPackageName()+DB_NAME;
        SharedPreferences sp=ctx.getSharedPreferences(dataName,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.remove(key);
        editor.commit();
    }
}
