/*
 * Writes the visible frames of the GIF activity into an animated GIF at the file behind the given
 * URI, on a background thread. It first counts the visible frames so that progress can be reported
 * as a percentage. It then feeds each visible bitmap to the encoder, using the activity's interval
 * as the frame delay and a repeat count of 0. stop() sets a flag that is checked after each frame;
 * when it is set, the partly written file is deleted through the activity and the task returns
 * false. Progress values and the final result (the URI, or false) reach feedback, and finishing
 * removes the task from the TaskManager.
 */
package com.sohu.t.dante.async;

import android.graphics.Bitmap;
import android.net.Uri;

import com.sohu.t.api.AnimatedGifEncoder;
import com.sohu.t.dante.tools.Util;
import com.sohu.t.dante.xj.DanteGifActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class GifTask extends Task {
    private DanteGifActivity context;
    private Uri uri;
    private boolean isStop;

    public GifTask(String name, Uri uri, DanteGifActivity context) {
        super(TaskManager.TaskType.TYPE_OTHER, name);
        this.context = context;
        this.uri = uri;
    }

    @Override
    protected Object doInBackground(Object... params) {
        super.doInBackground(params);
        //保存为GIF
        FileOutputStream bos = null;
        try {
            bos = new FileOutputStream(new File(Util.pathFromUri(uri)));
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return false;
        }
        int i_allGifNum = 0;
        for(int i = 0; i < context.resId_Length; i++){
            DanteGifActivity.ImageViewData imageViewData = DanteGifActivity.resVector.elementAt(i);
            if(imageViewData.isVisiable()){
                i_allGifNum++;
            }
        }
        AnimatedGifEncoder e = new AnimatedGifEncoder();
        e.start(bos);
        e.setDelay(context.iInterval);   //设置播放的延迟时间
        e.setRepeat(0);               //设置播放的次数
        e.setQuality(5);				//图像质量
        Bitmap bm;

        int i_loopGifNum=0;
        for(int i = 0; i < context.resId_Length; i++){
            DanteGifActivity.ImageViewData imageViewData = DanteGifActivity.resVector.elementAt(i);
            if(imageViewData.isVisiable()) {
                i_loopGifNum++;
                bm = imageViewData.getBitmap();
                e.addFrame(bm);//添加到帧中

                if(isStop){
                    context.deleteLocalGif(uri);
                    e.finish();
                    System.gc();
                    return false;
                }
                // For example, 3 visible frames report 33, 66 and 100. The divisor is never zero
                // here, because this line runs only after a visible frame has been counted.
                publishProgress(i_loopGifNum*100/i_allGifNum);
            }
        }
        System.gc();
        e.finish();
        return uri;
    }

    @Override
    protected void onProgressUpdate(Object... values) {   //回调主线程
        super.onProgressUpdate(values);
        feedback(values[0]);
    }



    @Override
    protected void onPostExecute(Object result) {     //回调主线程
        super.onPostExecute(result);
        feedback(result);
        TaskManager.removeTask(getTaskType(),this,false);
    }

    public void stop() {
        isStop = true;
    }
}
