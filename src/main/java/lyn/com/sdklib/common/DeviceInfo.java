/*
 * Returns a stable device identifier that is kept in two places: the SDCard store under
 * KEY_DEVICE_ID, and a text file at the root of external storage. build checks the store first,
 * then the file, and copies a value found in the file back into the store. Only when both are
 * empty does it make a new id with createId and write it to both. Because of the file copy, the id
 * can still be recovered when the store is empty but the file remains.
 */
package lyn.com.sdklib.common;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

import lyn.com.sdklib.SDCard;

import org.apache.commons.codec.digest.DigestUtils;

public class DeviceInfo {
    /**
     * Key under which the id is kept in the SDCard store named by dbName.
     */
    private final String KEY_DEVICE_ID = "KEY_DEVICE_ID";
    /**
     * Starts with a slash because it is appended directly to the external storage directory path.
     */
    private final String FILE_NAME = "/boanDevInfo.lyn";
    private String dbName = null;
    private Context context;

    public DeviceInfo(Context context,String dbName) {
        this.context =  context;
        this.dbName = dbName;
    }

    public String build() {
        // First lookup; a non-empty stored value is returned as is, with no file access at all.
        String device_id = SDCard.getString(KEY_DEVICE_ID,context,dbName);
        if (TextUtils.isEmpty(device_id)) {
            // Passing "" makes every early or failed path in the reader return empty, which sends
            // control on to the create branch.
            device_id = getDevIdFromRootDir("");
            if (!TextUtils.isEmpty(device_id)) {
                SDCard.putString(KEY_DEVICE_ID, device_id, context, dbName);
            } else {
                // Reached when the file is absent, unreadable or empty, or storage is unavailable;
                // the new id is written to the store first and then to the file.
                device_id = createId();
                SDCard.putString(KEY_DEVICE_ID, device_id, context, dbName);
                saveDevIdToRootDir(device_id);
            }
        }

        return device_id;
    }

    /**
     * Hashes the product name, OS release and a random UUID, so two calls give different ids even
     * on one device; md5Hex yields 32 lowercase hex characters.
     */
    private String createId() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(Build.PRODUCT);
        stringBuffer.append(Build.VERSION.RELEASE);
        stringBuffer.append(UUID.randomUUID().toString());

        return DigestUtils.md5Hex(stringBuffer.toString());
    }

    private String getDevIdFromRootDir(String id) {
        FileReader fileReader = null;
        BufferedReader reader = null;
        StringBuffer stringBuffer = new StringBuffer();

        try {
            // Skips file access below Gingerbread, or when storage is not mounted and is
            // removable; the argument is then returned unchanged.
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
                    || (!"mounted".equals(Environment.getExternalStorageState())
                    && Environment.isExternalStorageRemovable())
                    || Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO )
                return id;

            File filePath = Environment.getExternalStorageDirectory();
            String path = filePath + FILE_NAME;
            File file = new File(path);
            if (!file.exists())
                return id;

            fileReader = new FileReader(file);
            reader = new BufferedReader(fileReader);

            String line;
            // Lines are trimmed and joined without separators, so a trailing newline or spaces
            // around the id don't change the result.
            while ((line = reader.readLine()) != null )
                stringBuffer.append(line.trim());
            Log.i("Device","getDevIdFromRootDir");
            // Assigned only after the whole file is read; an IOException midway leaves id as the
            // argument.
            id = stringBuffer.toString();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if ( reader != null ) reader.close();
                if ( fileReader != null ) fileReader.close();
            } catch (IOException e) {

            }
        }

        return id;
    }

    private void saveDevIdToRootDir(String id){
        FileWriter fileWriter = null;
        BufferedWriter writer = null;

        try {
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
                    || (!"mounted".equals(Environment.getExternalStorageState())
                    && Environment.isExternalStorageRemovable())
                    || Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO )
                return;

            File filePath = Environment.getExternalStorageDirectory();
            String path = filePath + FILE_NAME;
            File file = new File(path);
            Log.i("Device","saveDevIdToRootDir:"+file.getPath());
            if (!file.exists())
                file.createNewFile();

            // Opens without append, so any earlier file content is replaced by the id.
            fileWriter = new FileWriter(file,false);
            writer = new BufferedWriter(fileWriter);
            writer.write(id);
            writer.flush();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if ( writer != null ) writer.close();
                if ( fileWriter != null ) fileWriter.close();
            } catch (IOException e) {

            }
        }

        return;
    }

}
