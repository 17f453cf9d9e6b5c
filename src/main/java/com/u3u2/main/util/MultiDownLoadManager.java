/*
 * Downloads one URL into a local file by splitting it into byte ranges that are fetched in
 * parallel. downFile resets the shared state, clears the target's parent folder and recreates the
 * file, then reads the content length from a first connection and checks free external storage. It
 * then presizes a RandomAccessFile and starts one DownFileThread per range. Each thread writes its
 * bytes at their own offsets in that shared file and adds to completeLength, which a once-a-second
 * CountDownTimer turns into speed and progress reports. The latch counts finished parts, and the
 * last part stops the timer, reports success and closes the file.
 */
package com.u3u2.main.util;

import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * 关于优化下载:
 * 1.多线程下载, 
 *
 */
public class MultiDownLoadManager {
    
    public static final int ERROR_INVALID = 0;
    public static final int ERROR_SDCARD_NO_SPACE = 1;
    public static final int ERROR_INTERNET = 2;
    public static final int ERROR_IO = 3;
    
    public static final int DOWN_LOAD_ERROR = 0;
    public static final int DOWN_LOAD_SUCCESS = 1;
    
    public static final String LOG_TAG = "MultiDownLoadManager";
    
    /**
     * Default number of parts for the three-argument downFile; it is not final, so changing it
     * affects later calls.
     */
    public static int THREAD_MAX_DEF = 5;
    
    /**
     * Bytes written so far across all parts; the threads add to it under the file lock, and the
     * speed timer reads it on each tick.
     */
    private long completeLength;
    /**
     * Length from the server's first response; it is 0 until then, and progress is only computed
     * while it is positive.
     */
    private int totalLength;
    
    ProgressCallBack callBack;
    
    /**
     * Created in downFile with one count per part; each part that finishes its range counts it
     * down once.
     */
    private CountDownLatch latch;
    
    /**
     * Value of completeLength at the previous tick, so the difference is the bytes read in the
     * last second.
     */
    private long oldReadCount;
    
    /**
     * Ticks every 1000 ms for up to 9999999 ms; downFile starts it, and it is cancelled on each
     * early return, on any part's error, and by the last finished part.
     */
    CountDownTimer speedTimer = new CountDownTimer(9999999, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            long readSize = completeLength - oldReadCount;
            if (readSize >= 0) {
                float speedRead = readSize / 1024f;//KB
                // Truncates to two decimals: 1000 bytes give 0.9765625 KB, times 100 is 97.65,
                // cast to 97, so 0.97 is reported.
                speedRead = (long) (speedRead*100)/100.0f;
                oldReadCount = completeLength;
                callBack.updateSpeed(speedRead);
                //update the progress
                if (totalLength>0 && completeLength>0) {
                    // Scaling by 1000 and then dividing by 10 keeps one decimal: 333 of 1000 bytes
                    // gives 333, reported as 33.3; completeLength is a long, so the product cannot
                    // overflow for int lengths.
                    int nProgress = (int)(completeLength*1000/totalLength);
                    callBack.updateProgress(nProgress/10f);
                }
            }
        }

        @Override
        public void onFinish() {
            
        }
    };
    /**
     * download the file by the multi thread
     * @param update_url
     * @param path
     * @param call
     * @return 0 when the download threads were started or the url is malformed,
     *         1 is space not enough, 2 is invalid content length, 3 is IO error
     */
    public int downFile(String update_url, String path, ProgressCallBack call) {
    	return downFile(update_url, path, call, THREAD_MAX_DEF);
    }
    
    /**
     * The threads reach latch, completeLength and speedTimer through this instance, so the resets
     * below also apply to any threads from an earlier call that are still running.
     */
    public int downFile(String update_url, String path, ProgressCallBack call, int threadCount) {
        completeLength = 0;
        totalLength = 0;
        latch = new CountDownLatch(threadCount);
        oldReadCount = 0;
        taskList.clear();
        speedTimer.cancel();
        speedTimer.start();
        this.callBack = call;
        Log.d(LOG_TAG, "MultiDownLoadManager downFile update_url="+update_url + ";path="+path);
        try {

            File zipFile = new File(path);
            // The whole parent folder is removed first, so in the usual case the else branch
            // recreates the folder and an empty file.
            deleteSDCardFolder(zipFile.getParentFile());
            if (zipFile.exists()) {
                zipFile.delete();
                zipFile.createNewFile();
                Log.d(LOG_TAG, update_url + "  exists");
            } else {
                File pFile = zipFile.getParentFile();
                if (!pFile.exists()) {
                    pFile.mkdirs();
                }
                zipFile.createNewFile();
                Log.d(LOG_TAG, update_url + "not  exists");
            }
            
            //设置长度
            URL url = new URL(update_url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            
            // This connection is only used to learn the length, which is -1 when the server gives
            // none.
            totalLength = conn.getContentLength();
            Log.d(LOG_TAG, "totalLength is "+ totalLength);
            // Space is checked before the length is validated, so a length of -1 only needs 1023
            // free bytes and then ends with 2 below.
            if (!checkEnoughSpace(totalLength)) {
                speedTimer.cancel();
                return 1;
            }
            RandomAccessFile randomFile = new RandomAccessFile(zipFile, "rw");
            Log.d(LOG_TAG, "RandomAccessFile create success");
            if (totalLength <=0 ) {
                Log.d(LOG_TAG, "the connect totallength is "
                        + totalLength + " is invalid");
                randomFile.close();
                conn.disconnect();
                speedTimer.cancel();
                return 2;
            }
            // Presizing lets each part seek to its own offset and write in any order.
            randomFile.setLength(totalLength);
            conn.disconnect();
            
            // Example: 10 bytes over 3 parts give the ranges 0-2, 3-5 and 6-9, with the last part
            // taking the remainder; with fewer bytes than parts, the earlier parts get ranges
            // whose end lies below their start.
            int packageLength = totalLength / threadCount;
            int leftLength = totalLength % threadCount;
            for (int i=0; i<threadCount; i++) {
                int startPos = packageLength * i;
                int endPos = (i+1)*packageLength - 1;
                if (i == threadCount - 1) {
                    endPos += leftLength;
                }
                Log.d(LOG_TAG, "startPos is "+startPos);
                Log.d(LOG_TAG, "endPos is "+endPos);
                Thread thread = new DownFileThread(update_url, path, startPos, endPos,
                		randomFile, callBack);
                thread.start();
                taskList.add(thread);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace(); 
            speedTimer.cancel();
        } catch (IOException e) {
            e.printStackTrace();
            speedTimer.cancel();
            return 3;   //IO error
        }
        return 0;
    }
    
    private ArrayList<Thread> taskList = new ArrayList<Thread>();
    /**
     * check the sdcard capacity is enough or not
     * 
     * @param length
     * @return
     */
    public static final boolean checkEnoughSpace(int length) {
        boolean enough = true;
        if (Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState())) {
            Log.d(LOG_TAG, "checkEnoughSpace no sdcard");
            return false;
        } else {
            File path = Environment.getExternalStorageDirectory();
            StatFs statfs = new StatFs(path.getPath());
            long blockSize = statfs.getBlockSize();
            long availableBlocks = statfs.getAvailableBlocks();
            long availableSpace = blockSize * availableBlocks;
            int neededSpace = length + 1024;

            if (availableSpace < neededSpace) {
                enough = false;
                Log.d(LOG_TAG, "checkEnoughSpace has no enough space");
            } else {
                enough = true;
                Log.d(LOG_TAG, "checkEnoughSpace has enough space");
            }
        }
        return enough;
    }
    
    /**
     * delete the file on the sdcard exsit
     */
    public void deleteSDCardFolder(File folder) {
        // Renaming first frees the original path. If the rename fails, renamed does not exist and
        // nothing is deleted.
        File renamed = new File(folder.getAbsolutePath() + System.currentTimeMillis());
        folder.renameTo(renamed);
        if (renamed.isDirectory()) {
            String[] children = renamed.list();
            for (int i = 0; i < children.length; i++) {
                File child = new File(renamed, children[i]);
                if (child.isDirectory()) {
                    // Subfolders go through this same method, so each is renamed with the current
                    // milliseconds appended before its contents are removed.
                    deleteSDCardFolder(child);
                } else {
                    boolean deleted = child.delete();
                    if (deleted == false) {
                        Log.d(LOG_TAG, "deleteSDCardFolder DELETE FAIL");
                    }
                }
            }
            renamed.delete();
        }
    }
    
    /**
     * One part of the download: it fetches the inclusive byte range startPos..endPos with an HTTP
     * Range request and writes it into the shared file at those offsets.
     */
    class DownFileThread extends Thread {

        String update_url;
        String file_path;
        int startPos;
        int endPos;
        ProgressCallBack callBack;
        RandomAccessFile outFile;
        
        public DownFileThread(String url, String path, int startPos, int endPos,
        		RandomAccessFile file, ProgressCallBack callBack) {
            update_url = url;
            file_path = path;
            this.startPos = startPos;
            this.endPos = endPos;
            this.outFile = file;
            this.callBack = callBack;
        }

        @Override
        public void run() {
        	Log.d("ResourceIdManager", getName()+" start");
            InputStream is = null;
            BufferedInputStream bis = null;
            try {
                URL url = new URL(update_url); 
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both bounds are inclusive, which matches the endPos computed in downFile.
                conn.setRequestProperty("Range", "bytes=" + startPos + "-"
                        + endPos);
                conn.connect();
                
                // This is set after connect, so it governs the reads below: a read that waits over
                // 60 seconds raises an IOException and ends the part with an error.
                conn.setReadTimeout(60 * 1000);
                is = conn.getInputStream();

                bis = new BufferedInputStream(is);
                byte buffer[] = new byte[2048];
                int readNum = -1;
                int pos = startPos;
                // Each read is capped by the bytes left in the range, so even if the server sends
                // more than asked, nothing is written past endPos and the loop stops once pos
                // passes it.
                while (pos <= endPos
                        && (readNum = bis.read(buffer, 0,
                                Math.min(buffer.length, endPos - pos + 1)))!=-1) {
                    // All parts share one RandomAccessFile, so the seek and the write must happen
                    // under the same lock or another part could move the pointer in between. The
                    // shared count is added under it too, so no part's bytes are lost from it.
                    synchronized (outFile) {
                        outFile.seek(pos);
                        outFile.write(buffer, 0, readNum);
                        pos += readNum;
                        completeLength += readNum;
                    }
                }

                conn.disconnect();
                // Counting down and reading the count under one lock, so only one part sees 0.
                synchronized (latch) {
                    latch.countDown();
                    Log.d(LOG_TAG, "latch count ="+ latch.getCount());
                    // the last finished part reports the whole download as done
                    if (latch.getCount() <=0 ) {
                        // Without a callback, the last part neither stops the timer nor closes the
                        // file.
                        if (callBack != null) {
                            speedTimer.cancel();
                        
                            callBack.downFinished(DOWN_LOAD_SUCCESS);
                            outFile.close();
                        }
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // A failing part reports DOWN_LOAD_ERROR on its own and never counts down the
                // latch, so success is then never reported and several errors may arrive. It stops
                // the speed timer, as no part will report the end.
                speedTimer.cancel();
                callBack.downFinished(DOWN_LOAD_ERROR);
                Log.e(LOG_TAG, update_url + " is error");
            } catch (IOException e) {
                e.printStackTrace();
                speedTimer.cancel();
                callBack.downFinished(DOWN_LOAD_ERROR);
                Log.e(LOG_TAG, update_url + "download error");
            } finally {
                // The streams are closed in every case, and a failure to close is only logged.
                try {
                    if (bis != null) {
                        bis.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(LOG_TAG, "close inputstream error");
                }
            }
            
        }
    }
}
