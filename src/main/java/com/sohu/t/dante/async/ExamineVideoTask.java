/*
 * Runs a background polling loop that, about once a minute, collects the video ids of maintained
 * upload tasks still in review, posts them as one JSON array and applies each returned result to
 * the matching task. Approved tasks leave the maintain list for the completed store, and rejected
 * ones are marked failed; both are persisted and announced with a toast. After each sleep the loop
 * also restarts the head task of the maintain list if it stopped with a crash error and the Wi-Fi
 * setting allows uploading. The loop ends once the app's exit flag is set, and onProgressUpdate
 * hands each touched task to its feedback.
 */
package com.sohu.t.dante.async;

import android.text.TextUtils;

import com.sohu.t.dante.App;
import com.sohu.t.dante.BaseActivity;
import com.sohu.t.dante.Config;
import com.sohu.t.dante.data.DB;
import com.sohu.t.dante.http.Http;
import com.sohu.t.dante.http.HttpResponseData;
import com.sohu.t.dante.http.MaintainStatusData;
import com.sohu.t.dante.http.RequestData;
import com.sohu.t.dante.tools.JsonHandler;

import java.util.HashMap;
import java.util.Vector;

import org.apache.http.client.methods.HttpRequestBase;

public class ExamineVideoTask extends Task {

    /**
     * Set on each doInBackground entry to the thread running the loop, so interruptWorkThread can
     * cut that thread's one-minute sleep short.
     */
    private static Thread workThread;


    public ExamineVideoTask(TaskManager.TaskType type, String name) {
        super(type, name);
    }

    @Override
	protected Object doInBackground(Object... params) {
        // The maintain list is shared with other tasks, so the request is built, and tasks are
        // removed or swapped, while holding its monitor.
        Vector<Task> taskVector  = TaskManager.getAllTask().get(TaskManager.TaskType.TYPE_HTTP_MAINTAIN);
        workThread = Thread.currentThread();

        StringBuffer sendTxt = new StringBuffer();
        // Each pass builds the request from tasks in review, queries and applies results, sleeps,
        // clears the buffer, then checks for a crashed head task.
        while (true) {
            if(App.getInstance().isExit) break;
            synchronized (taskVector) {
                for(Task task : taskVector) {
                    MaintainUploadTask updateStatusTask = (MaintainUploadTask) task;
                    MaintainStatusData statusData = updateStatusTask.getStatusData();
                    if(statusData.state == MaintainStatusData.UploadState.STATE_EXAMINE) {
                        // Every entry ends with a comma. For ids a and b this builds
                        // {"videoId":"a"},{"videoId":"b"}, which the code below wraps into a JSON
                        // array.
                        sendTxt.append("{\"videoId\":\""+ statusData.videoId+ "\"},");
                    }
                }
			}

            if(sendTxt.length() > 0) {
                // The bracket is prepended and the trailing comma becomes the closing bracket, so
                // {"videoId":"a"}, turns into [{"videoId":"a"}].
                sendTxt.insert(0,"[");

                sendTxt.replace(sendTxt.length()-1,sendTxt.length(),"]");
                System.out.println("sendTxt----------->" + sendTxt);

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("videoArray",sendTxt.toString());
                HttpRequestBase httpRequest = RequestData.getMBlogPostRequest("http://inner.mtc.example/paike/checkTwitterStatus.json", null, map);
                // 查询视频审核状态
                HttpResponseData data = new HttpResponseData();
                Http.connServer(httpRequest, data, false);

                if (data.isSuccess()) {
                    Vector<HashMap<String, String>> m_twitterList = JsonHandler
                            .getExamineResult(data.data.toString());
                    if (m_twitterList.size() > 0) {
                        System.out.println("反馈----------->" + data.data.toString());

                        for (int i = 0; i < m_twitterList.size(); i++) {
                            HashMap<String, String> m_hashmap = m_twitterList.get(i);
                            // Entries with no resultId are skipped, as is "2", which leaves the
                            // task in review so it is queried again on the next pass.
                            String resultId = m_hashmap.get("resultId");//判断是否服务器有返回数值
                            if(TextUtils.isEmpty(resultId))continue;
                            if(resultId.equals("2")){continue;}
                            String videoId = m_hashmap.get("videoId");
                            // Walking backwards means removing a matched task cannot shift entries
                            // not yet visited.
                            for(int j=taskVector.size()-1;j>=0;j--){
                                MaintainUploadTask uploadTask = (MaintainUploadTask) taskVector.elementAt(j);
                                MaintainStatusData statusData = uploadTask.getStatusData();
                                if(statusData.state==MaintainStatusData.UploadState.STATE_EXAMINE && statusData.videoId.equals(videoId)){
                                    String tit = "";
                                    if(!TextUtils.isEmpty(statusData.sendText)){
                                        tit ="-\""+statusData.sendText+"\"";
                                    }
                                    if(resultId.equals("1")) {
                                        synchronized (taskVector) {
                                            // The task is removed before the maintain list is
                                            // saved, so the saved list no longer holds it; its
                                            // status then goes to the completed store.
                                            taskVector.remove(uploadTask);
                                            DB.saveMaintainTask();
                                        }
                                        DB.saveCompleteTask(statusData);

                                        BaseActivity.setToast("视频审核通过"+tit, true);
                                    }else if(resultId.equals("0")){
                                        statusData.state = MaintainStatusData.UploadState.STATE_EXAMINE_FAILED;
                                        DB.saveMaintainTask();
                                        BaseActivity.setToast("视频审核未通过"+tit, true);
                                    }
                                    // Every matched task is published, whatever its resultId, so
                                    // onProgressUpdate can call its feedback.
                                    publishProgress(uploadTask);
                                }
                            }
                        }
                    }else{
                        System.out.println("视频审核解析错误----------->" + data.data.toString());
                    }
                }else{
                    System.out.println("视频审核----------->" + data.errorMsg);
                }



            }

            //每分钟查询一次
            try {
                // The InterruptedException is only printed, so interruptWorkThread shortens the
                // wait; the loop then continues and checks the exit flag.
                Thread.sleep(1 * 1000 * 60);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Cleared after each pass; without this, ids from earlier passes would be sent again.
            sendTxt.delete(0,sendTxt.length());

            if(App.getInstance().isExit) break;


            //检查是否有异常中断的视频上传
            synchronized (taskVector) {
            // Only the first task is checked, and only when uploading is allowed: either the
            // Wi-Fi-only setting is off or Wi-Fi is connected.
            if(taskVector.size()>0  && (!Config.onlyUploadInWifi || Config.isWifiConnected)){
                MaintainUploadTask uploadTask = (MaintainUploadTask) taskVector.elementAt(0);
                if(uploadTask.statusData.state== MaintainStatusData.UploadState.STATE_CRASH_ERROR){
                    System.out.println("----------->网络监听失败的情况下试探网络");
                    synchronized (taskVector) {
                        taskVector.remove(uploadTask);
                        // A clone takes the crashed task's place at index 0 and is started in
                        // normal uploading state, rather than executing the crashed task again.
                        MaintainUploadTask cloneTask = uploadTask.cloneTask();
                        taskVector.insertElementAt(cloneTask,0);
                        cloneTask.getStatusData().state = MaintainStatusData.UploadState.STATE_UPLOADING_NORMAL;
                        cloneTask.execute();
                        publishProgress(cloneTask);
                    }
                }
            }
            }
        }

		return null;
	}
    /**
     * Wakes the polling thread from its sleep without stopping the loop.
     */
    public static void interruptWorkThread(){
        workThread.interrupt();
    }
    @Override
    protected void onProgressUpdate(Object... values) {
        if(values!=null){
            // Only the first value is used; the loop publishes only MaintainUploadTask instances.
            MaintainUploadTask task = (MaintainUploadTask) values[0];
            task.feedback(null);
        }
    }
}
