/*
 * Unpacks the game's bundled asset zips into a writable directory, reporting through a Progress
 * callback. The constructor decides whether work is needed and collects the sorted zip names.
 * start then either finishes at once, or runs a monitor task plus ZipHandle workers on one shared
 * cached pool. Workers report on a bounded queue, and the monitor starts each next batch of four
 * files once the earlier batch has fully reported. After every file reports, leftover zips are
 * deleted, a preferences flag is set, and finish receives the version code.
 */
package com.zenmerel.ziplib;

import android.content.Context;
import android.util.Log;

import com.zenmerel.ziplib.common.Info;
import com.zenmerel.ziplib.common.Progress;
import com.zenmerel.ziplib.utils.FileNameSort;
import com.zenmerel.ziplib.utils.FileUtil;
import com.zenmerel.ziplib.utils.SDCard;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainClz {
    private final String TAG = "MainClz";
    /**
     * Preference key set to true only after a full run finishes; the constructor reads it to
     * decide whether to skip.
     */
    private final String FLAG_KEY="FLAG_IS_UNZIP";
    private Progress progress=null;
    private Context context=null;
    public static final String FILE_NAME_BEFORE = "assetbundles_android";
    /**
     * Stays false if the constructor returns early, finds no matching zips, or catches an
     * IOException, so start then only calls finish.
     */
    private boolean NEED_UNZIP=false;

    /**
     * Read from the bundled version file; stays 0 if that read throws, and the catch then also
     * skips the zip scan.
     */
    int versionCode =0;

    private List<FileNameSort> zipList = new ArrayList<>();

    public MainClz(Progress progress, Context context) {
        this.progress = progress;
        this.context = context;
        try {
            versionCode= FileUtil.getVersionCode(context);
            boolean unZip=SDCard.getBoolean(FLAG_KEY,context);
            //如果已经解压过并且版本没有变 则不需要解压了。
            if (unZip&&versionCode<=progress.versionCode()){
                NEED_UNZIP=false; return;
            }
            String[] fileList = context.getAssets().list("gameData");
            if (null != fileList && fileList.length >= 1) {
                for (String str : fileList) {
                    // Only assetbundles_android*.zip names inside the gameData asset folder are
                    // kept, stored with their asset path prefix.
                    if (str.startsWith(FILE_NAME_BEFORE) && str.endsWith(".zip")) {
                        zipList.add(new FileNameSort(String.format("gameData/%s", str)));
                    }
                }

                if (zipList.size() < 1) {
                    NEED_UNZIP = false;
                } else {
                    // Batches are started in FileNameSort's ordering.
                    Collections.sort(zipList);
                    NEED_UNZIP = true;
                }
            } else {
                Log.e(TAG, "*****not found zip files*****");
                NEED_UNZIP = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动
     */
    public void start() {
        if (!NEED_UNZIP) {
            progress.finish(versionCode);
        } else {
            final int totalSize = zipList.size();
            final ExecutorService executorService = Executors.newCachedThreadPool();
            // Each file posts two reports, so the capacity of 100 covers a batch of four with room
            // to spare.
            final BlockingQueue<Integer> progressQueue = new ArrayBlockingQueue<>(100);

            executorService.execute(new Runnable() {
                // Adds half a step per report, so each fully handled file adds 1, and the loop
                // ends when current equals the zip count.
                float current = 0;

                @Override
                public void run() {
                    try {
                        while (totalSize != current) {
                            int rs = progressQueue.take();
                            // 0: a file failed and reported its error; later batches, the flag
                            // and finish are skipped.
                            if (rs == 0) return;

                            current += 0.5;
                            if (rs == 1) {
                                progress.doing(new Info(totalSize, current, "正在复制文件"));
                            } else if (rs == 2) {
                                progress.doing(new Info(totalSize, current, "正在解压文件"));
                            }

                            // Every eight reports (current 4, 8, 12...) the batch started last has
                            // fully reported, so the next batch starts at index current. For
                            // example, with 10 zips the batches start at 0, 4 and 8.
                            if (current % 4 == 0) {
                                int index= Math.round(current);
                                Log.i(TAG,"index="+index);
                                exec(index, zipList, executorService, progressQueue, totalSize);
                            }
                        }

                        // Removes any .zip still left in the output directory, such as temp
                        // copies, before success is recorded.
                        clearFiles(FileUtil.getU3dPath(context,FILE_NAME_BEFORE));
                        SDCard.putBoolean(FLAG_KEY,true,context);
                        progress.finish(versionCode);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        progress.error(e);
                    }
                }
            });

            // The first batch is submitted after the monitor, and both run on the same pool.
            exec(0, zipList, executorService, progressQueue, totalSize);
        }
    }


    /**
     * 启动线程池
     *
     * @param index
     * @param fnsList
     * @param executorService
     * @param progressQueue
     * @param totalSize
     */
    private void exec(int index, List<FileNameSort> fnsList, ExecutorService executorService, BlockingQueue<Integer> progressQueue, int totalSize) {
        // Submits up to four ZipHandle tasks starting at index, clipped at totalSize; index 8 with
        // totalSize 10 submits files 8 and 9.
        int max=index + 4;
        for (int i = index; (i < max)&&(i<totalSize); i++) {
            executorService.execute(new ZipHandle(fnsList.get(i).getFileName(),context,progressQueue,progress));
        }
    }

    /**
     * 删除 zip 文件
     *
     * @param targetPath
     */
    private void clearFiles(String targetPath) {

        // Not recursive: only regular files directly in targetPath whose names end in .zip (any
        // case) are removed, each reported as one progress step. Exceptions go to progress.error,
        // yet the caller still sets the flag and calls finish.
        try{
            File targetFile = new File(targetPath);
            File[] files = targetFile.listFiles();
            Set<File> zipFiles=new HashSet<File>();

            if(files!=null) {
                for(File f:files){
                    if(f.isFile()&&f.getName().toLowerCase().endsWith(".zip"))zipFiles.add(f);
                }
            }

            if(zipFiles.size()>0){
                float current=0f;
                float totalSize=zipFiles.size();
                for(File zipFile:zipFiles){
                    FileUtil.delFile(zipFile);
                    current+=1f;
                    progress.doing(new Info(totalSize,current,"正在清除冗余文件"));
                }
            }

        }catch (Exception ie){
            progress.error(ie);
        }
    }
}
