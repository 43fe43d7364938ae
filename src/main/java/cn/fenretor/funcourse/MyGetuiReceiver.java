/*
 * Handles push-service broadcasts and acts on two action codes. A pass-through payload is decoded
 * to text and posted to MainActivity's static handler. A new client id is saved to preferences and
 * then submitted to the server. Submission runs on a ThreadUtils worker, and only when
 * MyApplication reports a login, a non-empty session id exists and the id is non-empty. A success
 * status can then trigger a welcome request, and only a successful welcome reply clears the
 * need-welcome preference.
 */
package cn.fenretor.funcourse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import cn.fenretor.funcourse.util.CommonUtils;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.HttpUtils;
import cn.fenretor.funcourse.util.PreferenceUtils;
import cn.fenretor.funcourse.util.ThreadUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URL;

import org.apache.http.util.TextUtils;

public class MyGetuiReceiver extends BroadcastReceiver{

  private static final String TAG = "MyGetuiReceiver";
  
  @Override
  public void onReceive(Context ctx, Intent intent) {
    DD.d(TAG, "onReceiver()");
    
    Bundle bundle = intent.getExtras();
    DD.d(TAG, "CMD_ACTION: " + bundle.getInt("action"));

    // Action 10001 carries a "payload" byte array and 10002 a "clientid" string; any other action
    // is only logged.
    switch (bundle.getInt("action")) {
      case 10001: // 透传消息数据
        DD.d(TAG, "PushConstants.GET_MSG_DATA");
        byte[] payload = bundle.getByteArray("payload");
        if (payload != null) {
          // The bytes are decoded with the platform default charset.
          String data = new String(payload);
          DD.d(TAG, "onReceiver() -> case PushConsts.GET_MSG_DATA -> data: " + data);

          // The text goes through MainActivity's static handler, so it is processed on that
          // handler's thread and not inside the receiver.
          Message msg = MainActivity.handler.obtainMessage();
          msg.what = Constant.PUSH_MSG_TYPE_UPDATE;
          msg.obj = data;
          MainActivity.handler.sendMessage(msg);

        }
        break;
      case 10002:
        // 获取ClientID(CID)
        // 第三方应用需要将CID上传到第三方服务器，并且将当前用户帐号和CID进行关联，以便日后通过用户帐号查找CID进行消息推送
        DD.d(TAG, "PushConstants.GET_CLIENTID");
        String cid = bundle.getString("clientid");
        DD.d(TAG, "cid: " + cid);
        //保存cid至app本地，以便它在没登录时，可以在登录后第一时间被获取到，从而提交到服务器上，完成绑定
        PreferenceUtils.setCid(cid);
        submitCidToServer(cid);
        break;
      default:
        DD.d(TAG, "default");
        break;
    }
  }
  
  /**
   * 提交cid至服务端，服务端将维护着它们之间的映射关系
   * @param cid
   */
  public static void submitCidToServer(final String cid) {
    DD.d(TAG, "submitCidToServer()");
    DD.d(TAG, "cid: " + cid);
    
    // If any of the three conditions fails, nothing is sent and no retry is scheduled here.
    if (MyApplication.isLogined && !TextUtils.isEmpty(MyApplication.sessionId) && !TextUtils.isEmpty(cid)) {
      ThreadUtils.execute(new Runnable(){
        @Override
        public void run() {
          // Connectivity is checked when the worker runs, not when the task is queued.
          if (CommonUtils.isNetWorkConnected(MyApplication.context)) {
            DD.d(TAG, "is network connected");
            
            ObjectNode params = HttpUtils.generateObjectNode();
            params.put("sessionid", MyApplication.sessionId);
            params.put("client_id", cid);
            
            URL url = HttpUtils.generateUrl(Constant.SCHEMA_HTTPS, Constant.HOST, Constant.PORT, Constant.PATH_SUBMIT_CID);
            String method = "POST";
            
            ObjectNode result = HttpUtils.sendHttpRequest(url, null, params, method);
            DD.d(TAG, "result: " + result);
            
            int status = Constant.STATE_NONE;
            if (result != null) {
              JsonNode statusNode = result.path("status");
              // asInt() gives 0 for a node with no numeric value, and 0 equals
              // RESULT_CODE_SUCCESS, so the node's text is checked before it is read.
              if(!TextUtils.isEmpty(statusNode.toString())) {
                status = statusNode.asInt();
              }
            }
            
            if(status == Constant.RESULT_CODE_SUCCESS) {//提交cid服务器端成功
              DD.d(TAG, "提交cid成功");
              // The welcome request goes out only while the stored flag asks for one, so later cid
              // submissions skip it once it is cleared.
              if(PreferenceUtils.getNeedWelcome()) {
                welcome();
              }
            } else {//失败
              DD.d(TAG, "提交cid失败");
            }
            
          } else {
            DD.d(TAG, "is not network connected");
          }
        }
      });
    }
  }

  /**
   * 欢迎：向服务器发送欢迎请求
   */
  private static void welcome() {
    DD.d(TAG, "welcome()");
    // welcome queues its own ThreadUtils task from inside the submit task, and it checks
    // connectivity again there.
    ThreadUtils.execute(new Runnable(){
      @Override
      public void run() {
        if(CommonUtils.isNetWorkConnected(MyApplication.context)) {
          DD.d(TAG, "is network connected");
          
          ObjectNode params = HttpUtils.generateObjectNode();
          params.put("sessionid", MyApplication.sessionId);
          
          // For this GET request the session id goes into the URL query through
          // generateUrlWithParams, and no body is sent.
          URL url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, Constant.HOST, Constant.PORT, Constant.PATH_WELCOME, params);
          String method = "GET";
          
          // The asInt call below uses STATE_NONE as its default, so a reply without a usable
          // status is not read as success.
          ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, method);
          DD.d(TAG, "result: " + result);
          
          // Welcomed once: the flag is cleared only when the server answers with success.
          if(result != null && result.path("status").asInt(Constant.STATE_NONE) == Constant.RESULT_CODE_SUCCESS) {
            PreferenceUtils.setNeedWelcome(false);
          }
          
        } else {
          DD.d(TAG, "is not network connected");
        }
      }
    });
  }
}
