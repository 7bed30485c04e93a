/*
 * File helpers for the unzip flow: choosing a writable output directory, copying an asset stream
 * to a file, extracting a zip into a directory, deleting files by renaming them first, and reading
 * the bundled version number. The instance methods copy data through buffers of the shared 5 KB
 * size; the directory, delete and version helpers are static.
 */
package com.zenmerel.ziplib.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtil {

    private String TAG=FileUtil.class.toString();
    private final int BUFFER_SIZE = 1024 * 5;

    /**
     * 获得可以写入的路径
     *
     * @return
     * @ctx   上下文
     * @defaultDir 默认路径
     */
    public static String getU3dPath(Context ctx, String defaultDir) {
        // Uses internal storage only when external storage is both unmounted and removable.
        // Otherwise it uses getExternalFilesDir, which creates the directory, and builds the same
        // app-specific path by hand only when that call returns null.
        File file;
        File f;

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.isExternalStorageRemovable()) {
            //如果外部储存不可用，并且可移除，就使用内部存储路径
            String path = ctx.getFilesDir() + "/" + defaultDir;

            file = new File(path);
            // When filesDir/defaultDir is missing, a path under the data directory is built,
            // created if absent, and returned in its place.
            if (!file.exists()) {
                StringBuilder sb = new StringBuilder();
                sb.append(Environment.getDataDirectory().getAbsolutePath());
                sb.append("/data/");
                sb.append(ctx.getPackageName());
                sb.append("/files/");
                sb.append(defaultDir);

                f = (new File(sb.toString()));
                // mkdir creates only the last directory level, so its parent must already exist.
                if (!f.exists()) f.mkdir();
                file = f;
            }
        } else {
            //外部储存可用， 路径
            File defaultPath = ctx.getExternalFilesDir(defaultDir);
            if (defaultPath != null) {
                //默认路径创建成功就使用默认路径
                file = defaultPath;
            } else {
                //默认路径创建失败就使用一个自己定义的路径
                StringBuilder sb = new StringBuilder();
                sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
                sb.append("/Android/data/");
                sb.append(ctx.getPackageName());
                sb.append("/files/");
                sb.append(defaultDir);

                f = (new File(sb.toString()));
                if (!f.exists()) { //判断是否存在
                    f.mkdir();  //创建新的目录
                }
                file = f;
            }
        }

        //返回文件的路径
        return file.getAbsolutePath();
    }

    /**
     * 流保存到文件中
     *
     * @param ins
     * @param file
     * @throws IOException
     * @throws InterruptedException
     */
    public void assetInputstreamToFile(InputStream ins, File file) throws IOException, InterruptedException {
        // A null file makes the call do nothing.
        if (null != file) {
            int len = 0;

            if (!file.exists()) {
                file.getParentFile().mkdirs();
            }

            byte[] buf = new byte[BUFFER_SIZE];
            OutputStream os = null;
            try {
                file.createNewFile();
                os = new FileOutputStream(file);
                while ((len = ins.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
            } finally {
                try {
                    if (os != null)
                        os.close();
                    if (ins != null)
                        ins.close();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * 解压文件
     *
     * @param srcPath 需要解压的文件
     * @param target 目标路径
     * @throws IOException
     * @throws InterruptedException
     */
    public void unZip(String srcPath, String target) throws IOException, InterruptedException {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        ZipFile zf = null;

        File srcFile = new File(srcPath);

        try {
            // The ZipFile charset constructor exists from API 24; there entry names are decoded as
            // GBK, while older versions use the default UTF-8.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                zf = new ZipFile(srcFile, Charset.forName("GBK"));
            } else {
                zf = new ZipFile(srcFile);
            }
            Enumeration<? extends ZipEntry> en = zf.entries();
            while (en.hasMoreElements()) {
                ZipEntry zn = en.nextElement();
                //不是文件夹，是文件
                if (!zn.isDirectory()) {
                    inputStream = zf.getInputStream(zn);

                    // Entry names are appended to target as they are, so entry a/b.txt is written
                    // to target/a/b.txt.
                    File f = new File(target + File.separator + zn.getName());
                    //判断文件的所有目录是否存在，不存在就创建目录
                    if (!f.exists()) {
                        f.getParentFile().mkdirs();
                    }
                    f.createNewFile();

                    outputStream = new FileOutputStream(f);
                    byte[] buf = new byte[BUFFER_SIZE];

                    int len;
                    while (-1 != (len = inputStream.read(buf))) {
                        outputStream.write(buf, 0, len);
                    }

                    // Closing after each entry keeps only one output file open at a time; the
                    // finally block closes the last ones again.
                    inputStream.close();
                    outputStream.close();
                }
            }

            zf.close();
            // After extraction, the source archive is renamed to a random name inside target and
            // then deleted; the delete result is only logged.
            String delFileName= UUID.randomUUID().toString().replace("-","")+".zip";
            File renamedFile=new File(target+"/"+delFileName);
            srcFile.renameTo(renamedFile);
            //del state
            boolean delState=renamedFile.delete();
            Log.w(TAG,delFileName+" del state="+delState);
        } finally {
            try {
                if (zf != null)
                    zf.close();
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * 删除文件
     *
     * @param file
     * @return
     */
    public static boolean delFile(File file) {
        // Returns true for a missing file. Otherwise the file is renamed to its path plus the
        // current milliseconds, and the result is whether that renamed path was deleted, so a
        // failed rename reports false.
        boolean state = true;

        if (!file.exists()) {//不存在
            state = true;
        } else {
            String path = file.getPath() + System.currentTimeMillis();
            File renamedFile = new File(path);
            file.renameTo(renamedFile);
            state = renamedFile.delete();
        }
        return state;
    }

    /**
     * 获得版本
     * @param context
     * @return
     * @throws IOException
     */
    public static int getVersionCode(Context context) throws IOException {
        // Reads gameData/assetversion.txt in 4-byte chunks, trims each chunk, and parses the
        // joined text as an int, so "12\n" gives 12. A missing asset throws IOException, and
        // non-numeric text throws NumberFormatException.
        InputStream is=null;
        try{
           is = context.getAssets().open("gameData/assetversion.txt");
            if(is==null) return 0;
            byte[] buf=new byte[4];
            StringBuffer sb=new StringBuffer();
            int len;
            while ((len = is.read(buf))!=-1){
                sb.append(new String(buf, 0, len).trim());
            }
            return Integer.parseInt(sb.toString().trim());
        }finally {
            if(is!=null){is.close();}
        }
    }
}
