/*
 * Keeps one static queue per task type, each with a cap on how many of its tasks may run at once,
 * and starts a task only while fewer than that cap are running. init must run first: it creates
 * the queues (cap 1 for maintain uploads, 10 for every other type), restores saved maintain tasks
 * and launches a check for leftover files. The post methods add a task to its queue and start it
 * if a slot is free, while removeTask and runNextTask pass a freed slot to the next idle task.
 * Maintain uploads also keep an order: the active upload sits at index 0, and new waiting uploads
 * go ahead of trailing examine-state tasks.
 */
package com.sohu.t.dante.async;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sohu.t.dante.Config;
import com.sohu.t.dante.data.DB;
import com.sohu.t.dante.http.MaintainStatusData;
import com.sohu.t.dante.http.MaintainStatusData.FileType;
import com.sohu.t.dante.http.MaintainStatusData.UploadState;
import com.sohu.t.dante.tools.Util;
import com.sohu.t.dante.xj.DanteGifActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.apache.http.client.methods.HttpRequestBase;

/** 
 * 
 * @description Task的管理类，当你需要提交异步任务时，可以使用该管理类的post...Task()方法提交任务。
 *
 */
public class TaskManager {

    /**
     * One queue per TaskType, created by init; every lookup in this class assumes init has already
     * run.
     */
    private static HashMap<TaskType, Vector<Task>> allTask;
    
    /**
     * Per-type limit on running tasks, read only by isExcutable.
     */
    private static Map<TaskType, Integer> maxTaskCount;

    /** 数字与字符串的散列表,用于生成task的名称，从而区分task */
    public final static String STR_NORMAL_WORDS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * task的类型
     * */
    public enum TaskType {
        /** 普通的http任务 */
        TYPE_HTTP_SIMPLE,
        /** 后台推送 */
        TYPE_HTTP_MAINTAIN,
        /** 获取缩略图类型的任务 */
        TYPE_THUMBNAIL,
        /** 其他任务 */
        TYPE_OTHER,
    }

    // / for maintain task
    public static boolean stopAllMaintainTask = false;

    /**
     * 初始化任务管理器,获取已提交但还为完成的任务
     * */
    @SuppressWarnings("unchecked")
    public static void init(){
        System.out.println("----------->TaskManager init");
        // 与targetSdkVersion<=12的应用在系统中一样，任务并行执行（ExamineVideoTask不会结束）
        AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        allTask = new HashMap<TaskType, Vector<Task>>();
        maxTaskCount = new HashMap<TaskType, Integer>();
        // Every type gets an empty queue; maintain uploads are capped at 1, so at most one upload
        // can pass isExcutable at a time, and the other types at 10.
        for (TaskType type : TaskType.values()) {
            allTask.put(type, new Vector<Task>());
            if (type == TaskType.TYPE_HTTP_MAINTAIN)
                maxTaskCount.put(type, 1);
            else 
                maxTaskCount.put(type, 10);
        }
        // 如果已经登录则允许后台上传任务
        if (Config.isLogin()) {
            // If no user is logged in, stopAllMaintainTask keeps whatever value it already had.
            setStopTask(false);
        }
        // 执行准备工作
        DB.recoverMaintainTask();
        // Created after the queues exist, because getExclusiveRandom8String scans every queue to
        // keep the name unique.
        ExamineVideoTask t = new ExamineVideoTask(TaskType.TYPE_OTHER,
                getExclusiveRandom8String()); // 最后的检查是否有残留文件的任务
        t.execute();
    }

    /**
     * 将已有的后台推送任务数据加入队列,不立即执行
     * 
     * @param statusData 任务的状态数据
     * */
    public static synchronized void postMaintainTask(MaintainStatusData statusData) {
        // Queued without executing; it starts later from tryResumeMaintainTask,
        // resumeMaintainTaskByName or runNextTask. The upload URL is chosen from the upload type.
        MaintainUploadTask task = new MaintainUploadTask(Config.getMaintainUrlByType(statusData.uploadType), statusData);

        Vector<Task> vector = allTask.get(TaskType.TYPE_HTTP_MAINTAIN);
        vector.add(task);
    }
    
    /**
     * 提交http任务
     * */
    public static synchronized Task postSimpleHttpTask(HttpRequestBase request, SimpleTaskCallback callback, boolean responseBinary) {
        String taskName = getExclusiveRandom8String();
        
        SingleHttpTask task = new SingleHttpTask(taskName, request, responseBinary);
        task.addCallback(callback);
        
        Vector<Task> vector = allTask.get(TaskType.TYPE_HTTP_SIMPLE);
        vector.add(task);
        // The task is added before this check, and isExcutable counts only running tasks, so the
        // new one does not take a slot; if the cap is reached it waits for runNextTask.
        if (isExcutable(TaskType.TYPE_HTTP_SIMPLE)) {
            task.execute();
        }
        return task;
    }

    /**
     * 提交后台推送的任务
     * 
     * @param url 发送的url地址
     * @param filePath 文件的路径
     * @param sendText 发送的文本
     * @param uploadType 上传的文件类型
     * @param isShare 是否分享
     * @param isAddLocation 是否添加地理位置
     * @param apps 要发送的app的id
     * @param isDelete 是否删除
     * @return 返回创建的Task
     * */
    @SuppressWarnings("unchecked")
    // / FIXME this method is too long!
    public static synchronized Task postMaintainTask(String url, String filePath, String sendText,
            FileType uploadType, boolean isShare, boolean isAddLocation, Vector<String> apps,
            boolean isDelete) {
        MaintainStatusData statusData = new MaintainStatusData();
        // A random name plus the current time in milliseconds, joined by an underscore.
        statusData.taskName = getExclusiveRandom8String() + "_"
                + System.currentTimeMillis();
        statusData.filePath = filePath;
        statusData.sendText = sendText;
        statusData.uploadType = uploadType;
        statusData.isShare = isShare;
        statusData.appIds = "";
        // Apps {"1","2"} build "1,2," and the trim below turns it into "1,2"; an empty vector
        // leaves "".
        for (String app : apps) {
            statusData.appIds += app + ",";
        }
        // 去掉最后的逗号
        if (statusData.appIds.length() > 0) {
            statusData.appIds = statusData.appIds.substring(0,
                    statusData.appIds.length() - 1);
        }
        statusData.isDelete = isDelete ? "1" : "0";
        // Size of the file at the path taken from the URI; File.length returns 0 when no such file
        // exists.
        long size = (new File(Util.pathFromUri(Uri.parse(statusData.filePath)))).length();
        statusData.totalSize = size;
        if (isAddLocation) {
            statusData.longitude = Config.longitudeString; // 是否需要转为string?
            statusData.latitude = Config.latitudeString;
        }

        MaintainUploadTask task = new MaintainUploadTask(url, statusData);
        Vector<Task> vector = allTask.get(TaskType.TYPE_HTTP_MAINTAIN);
        synchronized (vector) { // / FIXME bad solution
            // The task waits when the single upload slot is busy, or when Wi-Fi-only mode is on
            // and Wi-Fi is not connected.
            if (!isExcutable(TaskType.TYPE_HTTP_MAINTAIN)
                    || (Config.onlyUploadInWifi&&!Config.isWifiConnected)) {// 不满足执行条件，放到waiting的最后
                int index = 0;
                // Scans from the end for the last task not in an examine state and inserts just
                // after it. Example: states [UPLOADING, WAITING, EXAMINE] give index 2, so the new
                // task sits before the EXAMINE task; an empty queue or one holding only examine
                // tasks leaves index at 0.
                for (int i = vector.size() - 1; i >= 0; --i) {
                    MaintainUploadTask mTask = (MaintainUploadTask) vector.elementAt(i);
                    if (mTask.getStatusData().state != UploadState.STATE_EXAMINE
                            && mTask.getStatusData().state != UploadState.STATE_EXAMINE_FAILED) {
                        index = i + 1;
                        break;
                    }
                }
                vector.insertElementAt(task, index);
            } else {
                // Runnable now, so it is marked uploading and put at index 0, the position
                // tryResumeMaintainTask and resumeMaintainTaskByName treat as the active upload.
                statusData.state = UploadState.STATE_UPLOADING_NORMAL;
                vector.insertElementAt(task, 0);
                task.execute();
            }
            // The queue is saved with the new task in it, whether the task runs now or waits.
            DB.saveMaintainTask(); // maybe we can call saveMaintainTask in a new thread?
            return task;
        }
    }

    /**
     * 提交获取缩略图的任务,需要在回调时在接受方执行setImageBitmap方法
     * 
     * @param fileName 文件的路径
     * @param fileType 可以填null 当文件类别而定
     * @param w 获取缩略图的长
     * @param h 获取缩略图的宽
     * @param cache 获得缩略图后是否做本地缓存
     * @return 返回创建的Task
     * */
    public static ThumbnailTask postThumbnailTask(String fileName,FileType fileType, int w, int h, boolean cache) {
        // Deduplicates by URI path: if a task for the same file is already queued, that task is
        // returned and no new one is made.
        Vector<Task> vector = allTask.get(TaskType.TYPE_THUMBNAIL);
        for (Task task : vector) { // 如果已存在其他的task则返回
            ThumbnailTask thumbNailTask = (ThumbnailTask) task;
            if (thumbNailTask.fileUriPath.equals(fileName)) {
                return thumbNailTask;
            }
        }
        // 如果没有则创建新的任务
        String taskName = getExclusiveRandom8String();
        // This queue is capped at 10 running tasks; if all slots are busy the task waits for
        // runNextTask.
        ThumbnailTask task = new ThumbnailTask(taskName, fileName, fileType, w, h,cache);
        vector.add(task);
        if (isExcutable(TaskType.TYPE_THUMBNAIL)) {
            task.execute();
        }
        return task;
    }

    
    /**
     * Queues a GifTask for the given URI and activity under TYPE_OTHER and starts it if fewer than
     * 10 tasks of that type are running.
     */
    public static GifTask postOtherTask(Uri gifUri,DanteGifActivity activity){
        Vector<Task> vector = allTask.get(TaskType.TYPE_OTHER);
        
        String taskName = getExclusiveRandom8String();
        GifTask task = new GifTask(taskName, gifUri,activity);
        vector.add(task);
        if (isExcutable(TaskType.TYPE_OTHER)) {
            task.execute();
        }
        return task;
    }
    
    /**
     * 判断是否有该url的http任务
     * @param url 要判断的url
     * @return 存在该任务则返回true 否则返回false
     * */
    public static boolean isContainSimpleHttpUrl(String url){
        // Linear scan with exact string comparison against each queued task's URL.
        Vector<Task> vector = allTask.get(TaskType.TYPE_HTTP_SIMPLE);
        for (Task task : vector) { // 如果已存在其他的task则返回
            SingleHttpTask httpTask = (SingleHttpTask) task;
            if (httpTask.getUrl().equals(url)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 判断是否有该路径的ThumbNail任务
     * @param path 要判断的路径
     * @return 存在该任务则返回true 否则返回false
     * */
    public static boolean isContainThumbnail(String path){
        Vector<Task> vector = allTask.get(TaskType.TYPE_THUMBNAIL);
        for (Task task : vector) { // 如果已存在其他的task则返回
            ThumbnailTask thumbnailTask = (ThumbnailTask) task;
            if (thumbnailTask.fileUriPath.equals(path)) {
                return true;
            }
        }
        return false;
    }

    // 判断某类型的task是否可以执行
    private static boolean isExcutable(TaskType type) {
        // Only tasks reporting isRunning use a slot. Example: with cap 10 and 10 running tasks
        // this returns false; with 9 running it returns true.
        Vector<Task> vector = allTask.get(type);
        int taskCount = 0;
        for (Task task : vector) {
            if (task.isRunning())
                ++taskCount;
        }
        return taskCount < maxTaskCount.get(type);
    }

    /* for maintain task only */
    public static int getRunningMaintanTaskCount() {
        // Counts running tasks plus tasks in STATE_EXAMINE, so tasks being examined are counted
        // here even though isExcutable ignores them.
        Vector<Task> vector = allTask.get(TaskType.TYPE_HTTP_MAINTAIN);
        int taskCount = 0;
        for (Task task : vector) {
            if (task.isRunning() || ((MaintainUploadTask) task).getStatusData().state == UploadState.STATE_EXAMINE)
                ++taskCount;
        }
        return taskCount;
    }

    /**
     * Pauses the named task, notifies its callbacks with a null result and saves the queue; the
     * task stays in the queue so the resume methods can restart it. Returns false if no task has
     * that name.
     */
    public static synchronized boolean pauseMaintainTaskByName(String taskName) {
        Vector<Task> vector = allTask.get(TaskType.TYPE_HTTP_MAINTAIN);
        for (Task task : vector) {
            if (task.getTaskName().equals(taskName)) {
                MaintainUploadTask t = (MaintainUploadTask) task;
                t.pauseTask();
                /** TODO call here or call in pauseTask? */
                t.feedback(null);
                DB.saveMaintainTask();
                return true;
            }
        }
        return false;
    }

    /**
     * Restarts the head upload only if a slot is free and the head is in the crash-error or
     * waiting state; any other head state leaves the queue unchanged.
     */
    public static void tryResumeMaintainTask() {
        Vector<Task> vector = allTask.get(TaskType.TYPE_HTTP_MAINTAIN);
        if (!isExcutable(TaskType.TYPE_HTTP_MAINTAIN) || vector.size() <= 0) {
            return;
        }

        MaintainUploadTask mTask = (MaintainUploadTask) vector.elementAt(0);
        if (mTask.getStatusData().state != UploadState.STATE_CRASH_ERROR && mTask.getStatusData().state != UploadState.STATE_WAITING) {
            return;
        }
        synchronized(vector){
            vector.remove(mTask);
            // An AsyncTask instance can be executed only once, so the clone takes index 0 and has
            // its state set to uploading before it starts.
            mTask = mTask.cloneTask(); /** clone a new task so that we can re-execute it */
            vector.insertElementAt(mTask, 0);
            mTask.getStatusData().state = UploadState.STATE_UPLOADING_NORMAL;
            mTask.execute();
            DB.saveMaintainTask();
            mTask.feedback(null); /** notify */
        }
    }

    /**
     * Moves the named task to index 0 and starts it, pausing a running head task first so the
     * single upload slot is free. Returns the task that was started, which may be a clone, or null
     * if no name matches.
     */
    public static synchronized MaintainUploadTask resumeMaintainTaskByName(String taskName) {
        MaintainUploadTask result = null;
        Vector<Task> vector = allTask.get(TaskType.TYPE_HTTP_MAINTAIN);
        for (Task task : vector) {
            if (task.getTaskName().equals(taskName)) {
                synchronized (vector) { // putting the task to the head of the queue
                    result = (MaintainUploadTask) task;
                    MaintainUploadTask mFirstTask = (MaintainUploadTask) vector.elementAt(0);
                    if (mFirstTask.isRunning())
                        mFirstTask.pauseTask();

                    /**
                     * the procedure below is executed when resuming a task 1 immediately after "start uploading
                     * maintain task", which means the task status has not been changed to STATE_UPLOADING_NORMAL yet
                     * and it's still STATE_WAITING
                     */
                    vector.remove(task);
                    if (result.getStatusData().state != UploadState.STATE_WAITING) {
                        result = ((MaintainUploadTask) task).cloneTask(); /** clone a new task so that we can re-execute it */
                    }
                    vector.insertElementAt(result, 0);
                    result.getStatusData().state = UploadState.STATE_UPLOADING_NORMAL;
                    result.execute();
                    result.feedback(null);
                    DB.saveMaintainTask();
                }
                // The vector was changed during the for-each loop, so the loop must end here;
                // continuing would make Vector's fail-fast iterator throw
                // ConcurrentModificationException.
                break;
            }
        }
        return result;
    }

    /**
     * Only tasks queued at this moment get the callback; tasks posted later do not.
     */
    public static void addCallbackToAllTask(SimpleTaskCallback callback,TaskType taskType) {
        Vector<Task> vector = allTask.get(taskType);
        for (Task task : vector) {
            task.addCallback(callback);
        }
    }

    public static void removeCallbackToAllTask(SimpleTaskCallback callback,TaskType taskType) {
        Vector<Task> vector = allTask.get(taskType);
        for (Task task : vector) {
            task.removeCallback(callback);
        }
    }

    /**
     * Only sets the flag; no task is paused or cancelled here.
     */
    public static void setStopTask(boolean b) {
        stopAllMaintainTask = b;
    }

    /**
     * Sets the stop flag, detaches every callback and empties the maintain queue; this method
     * calls neither cancelTask nor DB.saveMaintainTask.
     */
    public static void removeAllMaintainTask() {
        setStopTask(true);
        Vector<Task> vector = allTask.get(TaskType.TYPE_HTTP_MAINTAIN);
        for (Task task : vector) {
            task.removeAllCallback();
        }
        allTask.get(TaskType.TYPE_HTTP_MAINTAIN).removeAllElements();
    }

    /**
     * 删除指定类型的指定task,注意删除m时必须提供m所在的类型
     * 
     * @param m 要删除的task
     * */
    public static synchronized void removeTask(TaskType type, Task m, boolean startNextTask) {
        // Removes m and can fill the freed slot, then cancels m if it is still running.
        // ThumbnailTask calls this from onPostExecute with startNextTask true.
        Vector<Task> vectorTask = allTask.get(type);
        if (vectorTask.contains(m)) {
            synchronized (vectorTask) {
                vectorTask.removeElement(m);
                // The Wi-Fi rule applies only to maintain uploads: other types always move on, and
                // uploads start the next task only when Wi-Fi-only mode is off or Wi-Fi is
                // connected.
                if (startNextTask
                        && (type != TaskType.TYPE_HTTP_MAINTAIN || !Config.onlyUploadInWifi || Config.isWifiConnected))
                    runNextTask(null, type);
            }
            // Cancelling happens after removal, so a running task removed by a caller is stopped
            // and its callbacks are dropped.
            if (m.isRunning()) {
                m.cancelTask();
                m.removeAllCallback();
            }
        }
    }
    
    /**
     * If a slot is free, starts the first idle task in queue order, skipping exceptTask.
     */
    public static void runNextTask(Task exceptTask, TaskType type) {
        if (isExcutable(type)) {
            Vector<Task> vectorTask = allTask.get(type);
            synchronized (vectorTask) {
                for (Task task : vectorTask) {
                    if (!task.isRunning() && task != exceptTask) {
                        // Tasks of other types are executed in place; a maintain task is moved to
                        // index 0 as the active upload.
                        if (task.getTaskType() != TaskType.TYPE_HTTP_MAINTAIN) {
                            task.execute();
                            break;
                        }
                        MaintainUploadTask mTask = (MaintainUploadTask) task;
                        // Examine-state tasks are skipped and keep their position.
                        if (mTask.getStatusData().state == UploadState.STATE_EXAMINE) {
                            continue;
                        }
                        // The vector is changed during iteration, so the loop must break right
                        // after, as it does below.
                        vectorTask.remove(task);
                        if (mTask.getStatusData().state != UploadState.STATE_WAITING)
                            mTask = ((MaintainUploadTask) task).cloneTask(); /** clone a new task so that we can re-execute it */
                        vectorTask.insertElementAt(mTask, 0);
                        mTask.getStatusData().state = UploadState.STATE_UPLOADING_NORMAL;
                        mTask.execute();
                        break;
                    }
                }
            }
        }          
    }
    
    public static HashMap<TaskType, Vector<Task>> getAllTask() {
        return allTask;
    }
    
    /**
     * Appends 8 random characters from STR_NORMAL_WORDS on each attempt and repeats while the
     * result matches the name of any queued task.
     */
    public static String getExclusiveRandom8String() {
        StringBuffer sb = new StringBuffer();
        int len = STR_NORMAL_WORDS.length();
        Random ran = new Random();
        String result = "";
        while (TextUtils.isEmpty(result)) {
            for (int i = 0; i < 8; i++) {
                sb.append(STR_NORMAL_WORDS.charAt(ran.nextInt(len)));
            }
            result = sb.toString();
            boolean isFind = false;
            // 检测生成的string是否与已有的task中的名称相同
            for (TaskType type : TaskType.values()) {
                Vector<Task> vector = allTask.get(type);
                for (Task task : vector) {
                    // A clash clears result, which keeps the while loop going.
                    if (task.getTaskName().equals(result)) {
                        isFind = true;
                        result = "";
                        break;
                    }
                }
                if (isFind)
                    break;
            }
        }
        return result;
    }
}
