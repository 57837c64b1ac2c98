/*
 * Result record filled by Http.connServer. isSuccess needs status 200 and an empty errorMsg, so a
 * 200 whose body failed to read counts as a failure. reset leaves url untouched.
 */
package com.sohu.t.dante.http;

import android.text.TextUtils;

import org.apache.http.HttpStatus;

public class HttpResponseData {
    public int statusCode = -1; //状态码
    public String statusMsg = ""; //状态信息
    public Object data; //返回数据
    public String errorMsg = ""; //错误信息
    public String url = ""; //请求链接
    public String debugMsg = ""; //调试信息

    //请求是否成功
    public boolean isSuccess() {
        return statusCode == HttpStatus.SC_OK && TextUtils.isEmpty(errorMsg);
    }

    public void reset() {
        this.statusCode = -1;
        this.statusMsg = "";
        this.data = null;
        this.errorMsg = "";
        this.debugMsg = "";
    }

}
