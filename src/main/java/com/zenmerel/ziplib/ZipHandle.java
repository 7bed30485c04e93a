package com.zenmerel.ziplib;

import android.content.Context;

import com.zenmerel.ziplib.common.Progress;
import com.zenmerel.ziplib.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Handles one asset zip: copies it to a temp file in the output directory, unpacks it there, and
 * puts 1 then 2 on progressQueue, or 0 when copying or unpacking fails.
 */
public class ZipHandle implements Runnable{
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    BlockingQueue<Integer> progressQueue;

    private String fileName;
    private Context context;
    Progress progress=null;
    public ZipHandle(String fileName, Context context, BlockingQueue<Integer> processQueue, Progress p){
        this.fileName=fileName;
        this.context=context;
        this.progressQueue=processQueue;
        this.progress=p;
    }

    @Override
    public void run() {
        try {
            FileUtil fu=new FileUtil();
            // A UUID name keeps handlers running at the same time from writing the same temp file.
            String tempFileName=FileUtil.getU3dPath(context,MainClz.FILE_NAME_BEFORE)+"/"+ UUID.randomUUID().toString()+".zip";
            //从assets中获得zip文件， 输入流
            File tempFile=new File(tempFileName);
            fu.assetInputstreamToFile(context.getAssets().open(fileName),tempFile);

            //1 复制完成
            progressQueue.put(1);

            //在缓存路径上解压
            fu.unZip(tempFileName,FileUtil.getU3dPath(context,MainClz.FILE_NAME_BEFORE));
            //2 解压完成
            progressQueue.put(2);

        } catch (IOException e) {
            e.printStackTrace();
            // The failure goes to progress.error, and 0 tells the monitor that this file failed.
            progress.error(e);
            progressQueue.offer(0);
        } catch (InterruptedException e) {
            e.printStackTrace();
            progress.error(e);
        }
    }
}
