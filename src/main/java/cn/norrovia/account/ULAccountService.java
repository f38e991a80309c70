/*
 * Batches analytics records on an Android service and uploads them to a server. Callers' field
 * arrays reach the write thread as message 1, where they are turned into JSON records and stored
 * in a local database. A repeating timer, or reaching the row threshold, sends message 0 to the
 * read thread. That thread pulls stored rows, posts them as one JSON array and deletes them;
 * failed posts go back to the write thread to be stored again. Session length is measured between
 * appOnline and appOffline, and onCreate must run first because it creates the static handlers
 * every other path posts to.
 */
package cn.norrovia.account;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import cn.norrovia.core.ULConfig;
import cn.norrovia.core.ULCop;
import cn.norrovia.core.ULLog;
import cn.norrovia.core.NorroViaManager;
import cn.norrovia.core.myinterface.ULIOkgo;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.module.sdk.ULAccountTask;
import cn.norrovia.utils.ULGetDeviceId;
import cn.norrovia.utils.ULGetSign;
import cn.norrovia.utils.ULOkgoUtils;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

public class ULAccountService extends Service{

    private static final String TAG = "ULAccountService";

    /**
     * Initial delay for the upload timer, so the first read runs as soon as the timer is
     * scheduled.
     */
    private static final int TIMER_DELAY_TIME = 0;

    /**
     * Millisecond timestamps set by appOffline and appOnline; appDestroy treats a positive
     * pause-minus-resume as "already paused and reported".
     */
    public static long onPauseTime = 0;
    public static long onResumeTime = 0;
    /**
     * Set by assembleJsonData when a record carries "gameStart"; used as the session key in
     * online-time reports and saved by saveOnLineTimeBySP.
     */
    public static String gameStartTime;

    public static boolean isAccountInit = false;

    /**
     * Static so the TimerTask and the network callbacks can reach them; recycleRes sets both to
     * null, which is why requestPost checks writeHandler before sending.
     */
    public static Handler readHandler;
    public static Handler writeHandler;
    public HandlerThread readHandlerThread;
    public HandlerThread writeHandlerThread;

    /**
     * Row count at or above which storing a record triggers an immediate upload instead of waiting
     * for the timer.
     */
    public static final int ACCOUNT_DATA_THRESHOLD = 100;

    private ULAccountDBManager ulAccountDBManager = null;

    private static boolean isOpenLog = false;

    /**
     * The batch most recently read on the read thread; the id of its last element is what gets
     * deleted after posting.
     */
    private ArrayList<ULAccountBean> upDataBeanList = null;

    /**
     * Upload period in milliseconds, replaced from ULCop each time the timer is first started.
     */
    private int TIMER_LOOP_TIME = 20000;
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    private JsonArray postJsonArray = null;

    /**
     * Default upload endpoint, replaced in onCreate by the configured address unless that setting
     * is "0".
     */
    private String accountAddr =  "http://203.0.113.246:6011/batchuploaddata";

    /**
     * Info logging happens only while isOpenLog is true.
     */
    private static void log(String msg){
        if(isOpenLog) {
            ULLog.i(TAG, msg);
        }
    }

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        log("onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log("onCreate");
        // Order matters: the handlers must exist before writeHandler is used below, and
        // isAccountInit becomes true only once they do.
        addListener();
        createTaskThread();
        isAccountInit = true;

        //在写线程中初始化数据库
        Message msg = Message.obtain();
        // Message 2 creates the database manager on the write thread; because that looper handles
        // messages in order, the manager exists before any later message 1 stores a record.
        msg.what = 2;
        writeHandler.sendMessage(msg);

        // The "0" default stands for "not configured" and keeps the built-in address.
        String account_addr = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(),"s_sdk_common_account_addr","0"); //数据统计
        if(!"0".equals(account_addr)) {
            accountAddr = account_addr;
        }
        postJsonArray = new JsonArray();
        // Queues a type 1 record tagged "gameStart" through ULAccountTask.
        ULAccountTask.postData(new String[]{String.valueOf(1),"gameStart"});  //发送gameStart

        // Picks up a duration saved by saveOnLineTimeBySP during the previous run's appDestroy; a
        // non-empty start time means a report is still pending.
        SharedPreferences saveOnLineTime = NorroViaManager.getGameActivity().getSharedPreferences("saveOnLineTime", MODE_PRIVATE);
        if (saveOnLineTime != null) {
            String gameStartTimeStr = saveOnLineTime.getString("gameStartTime", "");
            String onLineTime = saveOnLineTime.getString("onLineTime", "");
            if(!"".equals(gameStartTimeStr)) {
                ULAccountTask.postData(new String[]{String.valueOf(6), gameStartTimeStr, onLineTime});
                ULEventDispatcher.getInstance().dispatchEventWith("eventJinkeAliyunTask",new String[]{"gameOnlineTime", gameStartTimeStr, onLineTime});

                //清除记录的sp
                SharedPreferences.Editor editor = saveOnLineTime.edit();
                // Clearing after reporting makes each saved duration go out only once.
                editor.clear();
                editor.apply();
            }
        }
    }

    private void addListener(){
        //监听应用销毁
        ULEventDispatcher.getInstance().addEventListener("eventULAccountServiceDestroy", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                appDestroy();
            }
        });
    }

    /**
     * Creates two looper threads so uploads (read) and inserts (write) each run serially, off the
     * caller's thread and apart from each other.
     */
    public void createTaskThread()
    {
        readHandlerThread = new HandlerThread("read-handler-thread");
        readHandlerThread.start();
        readHandler = new Handler(readHandlerThread.getLooper()){
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                log("消息： " + msg.what + "  线程： " + Thread.currentThread().getName());
                msg.getData();
                switch (msg.what)
                {
                    // Message 0: collect stored rows via getCountUpData, post them, then delete
                    // them.
                    case 0:
                        try {
                            if (ulAccountDBManager == null) {
                                ulAccountDBManager = ULAccountDBManager.getInstance(NorroViaManager.getGameActivity());
                            }

                            upDataBeanList = ulAccountDBManager.getCountUpData();
                            if (upDataBeanList != null && upDataBeanList.size() > 0) {
                                // Rebuilds the array so each POST body holds only the current
                                // batch.
                                if(postJsonArray != null) {
                                    postJsonArray = null;
                                    postJsonArray = new JsonArray();
                                }
                                for (ULAccountBean b : upDataBeanList) {
                                    // Each stored row is a serialized JSON record and is parsed
                                    // back so the batch is sent as an array of objects.
                                    postJsonArray.add(JsonObject.readFrom(b.getUpData()));
                                }
                                requestPost(postJsonArray.toString());
                                // Deletion happens right after the request is issued, without
                                // waiting for the reply; a failed upload comes back as message 0
                                // on the write thread and is stored again as new rows.
                                ulAccountDBManager.deleteData(upDataBeanList.get(upDataBeanList.size() - 1).getId());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };

        writeHandlerThread = new HandlerThread("write-handler-thread");
        writeHandlerThread.start();
        writeHandler = new Handler(writeHandlerThread.getLooper()){
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                log("消息： " + msg.what + "  线程： " + Thread.currentThread().getName());
                Bundle bundle = msg.getData();
                switch (msg.what)
                {
                    // Message 0 here carries a whole failed batch as a JSON array string; each
                    // element is stored again as its own row.
                    case 0:
                        try {
                            String upDataStr = bundle.getString("upDataStr");
                            String postDataStr;
                            JsonArray jsonArray = JsonArray.readFrom(upDataStr);
                            for (JsonValue jv : jsonArray){
                                //数据添加到临时数据库
                                postDataStr = jv.toString();
                                ulAccountDBManager.addData(postDataStr);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Message 1: turn a raw field array into a JSON record and store it; a null or
                    // empty array is ignored.
                    case 1: {
                        try {
                            String[] postDataArrays = bundle.getStringArray("postDataArray");
                            if(postDataArrays == null || postDataArrays.length < 1) {break;}

                            //组装json数据
                            JsonObject postData = assembleJsonData(postDataArrays);
                            if (ulAccountDBManager == null) {
                                ulAccountDBManager = ULAccountDBManager.getInstance(NorroViaManager.getGameActivity());
                            }
                            //数据添加到临时数据库
                            long dataCount = ulAccountDBManager.addData(postData.toString());
                            log("数据库总条数:" + dataCount);
                            //开启定时器
                            startTimerTask();
                            //数据条数达到设置值：检索数据库中的记录信息
                            if (dataCount >= ACCOUNT_DATA_THRESHOLD) {
                                Message readMessage = Message.obtain();
                                readMessage.what = 0;
                                readHandler.sendMessage(readMessage);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    }
                    case 2:
                        ulAccountDBManager = ULAccountDBManager.getInstance(NorroViaManager.getGameActivity());
                        break;
                }
            }
        };
    }

    /**
     * Marks the start of a foreground period for appOffline and appDestroy.
     */
    public static void appOnline(){
        log("appOnline");
        onResumeTime = System.currentTimeMillis();
    }

    /**
     * Reports the length of the foreground period just ended. For example, resume at 10:00:00 and
     * pause at 10:05:30 give 330000 ms, sent as "330" seconds in a type 6 record under
     * gameStartTime. Durations of zero or below, and of a day or more, are not reported.
     */
    public static void appOffline(){
        log("appOffline");
        onPauseTime = System.currentTimeMillis();
        long onlineTime = onPauseTime-onResumeTime;
        String onResumeTimeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(onResumeTime));
        String onPauseTimeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(onPauseTime));
        ULLog.e(TAG, "onResumeTime: " + onResumeTimeStr
                +" \nonPauseTime: " + onPauseTimeStr
                + "\nonlineTime: " + onlineTime);
        if(onlineTime > 0 && onlineTime < 24*60*60*1000){
            ULAccountTask.postData(new String[]{String.valueOf(6),gameStartTime,String.valueOf(onlineTime/1000)});
            ULEventDispatcher.getInstance().dispatchEventWith("eventJinkeAliyunTask",new String[]{"gameOnlineTime", gameStartTime, String.valueOf(onlineTime/1000)});
        }
    }

    public void appDestroy(){
        log("appDestroy");
        // A pause later than the last resume means appOffline already reported this period.
        if(onPauseTime-onResumeTime > 0) {
            // appOffline has already reported this session's time at the pause
            long onlineTime = (onPauseTime-onResumeTime)/1000;
            log("应用正常退出在线时长:"+onlineTime+"s");
        } else {
            // No pause since the last resume: the app is closing while in the foreground, so the
            // time runs up to now. It is saved for the next onCreate rather than posted, since the
            // threads are about to stop.
            long endTime = System.currentTimeMillis();
            long onlineTime = (endTime-onResumeTime)/1000;
            log("应用正常退出在线时长:"+onlineTime+"s");
            // Same bound as appOffline, in seconds: more than zero and under 86400.
            if(onlineTime > 0 && onlineTime < 24*60*60){
                saveOnLineTimeBySP(String.valueOf(onlineTime));
            }
        }

        //释放资源
        recycleRes();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand");
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy");
    }

    /**
     * Stops the timer and quits both loopers, dropping any queued messages; nulling the static
     * handlers makes late network callbacks skip re-storing.
     */
    private void recycleRes(){
        postJsonArray = null;
        mTimerTask.cancel();
        mTimerTask = null;
        mTimer.cancel();
        mTimer = null;

        readHandlerThread.getLooper().quit();
        readHandlerThread.quit();
        readHandler = null;
        readHandlerThread = null;

        writeHandlerThread.getLooper().quit();
        writeHandlerThread.quit();
        writeHandler = null;
        writeHandlerThread = null;

        /**
         * 清除数据库相关
         */
        ULAccountDBManager.onClearDB();
        ulAccountDBManager = null;
    }
    /**
     * Builds {"typeid": "<accountId>-<type>", "updata": [...]}, with the numeric type in
     * strArray[0]. The list holds time, user id plus channel, and signature MD5, then device
     * fields for "gameStart" records, then the caller's fields, then version fields. A type that
     * is not a number throws here, and the write thread's catch drops the record.
     */
    private JsonObject assembleJsonData(String[] strArray){
        JsonObject jsonObject = new JsonObject();
        String copGameId = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(),"cop_game_id","-1");
        String accountId = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(),"s_sdk_common_account_id","0"); //数据统计
        String copChannelId = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(),"cop_channel_id","-1");
        JsonArray mJsonArray = new JsonArray();

        jsonObject.set("typeid",accountId+"-"+strArray[0]);

        // Type 3 (ad) records are also dispatched as an event, with the type replaced by
        // "gameAdvInfo".
        if(Integer.valueOf(strArray[0]) == 3){
            String[] advStrArray = new String[strArray.length+1];
            advStrArray[0] = "gameAdvInfo";
            for (int i = 1; i < strArray.length; i++) {
                advStrArray[i] = strArray[i];
            }
            ULEventDispatcher.getInstance().dispatchEventWith("eventJinkeAliyunTask",advStrArray);         //事件：广告事件
        }

        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String upDataTime = simpleDateFormat.format(date);
        mJsonArray.add(upDataTime);
        mJsonArray.add(ULGetDeviceId.getUserId(NorroViaManager.getGameActivity())+"_"+copChannelId);
        String signmd5 = "";
        // Uses the first MD5 entry of the signing info, or "" when there is none.
        if(ULGetSign.getSingInfo(NorroViaManager.getGameActivity(),"MD5").size()>0){
            //签名MD5
            signmd5 = (String) ULGetSign.getSingInfo(NorroViaManager.getGameActivity(),"MD5").get(0);
        }
        mJsonArray.add(signmd5);
        // "gameStart" may appear anywhere in the array, not only at index 1.
        boolean hasGameStart = Arrays.asList(strArray).contains("gameStart");
        if(hasGameStart){
            gameStartTime = simpleDateFormat.format(date);
            ULEventDispatcher.getInstance().dispatchEventWith("eventJinkeAliyunTask",new String[]{"gameStart", gameStartTime});

            mJsonArray.add(ULTool.getIMSI(NorroViaManager.getGameActivity()));
            mJsonArray.add(ULTool.getSimSerialNumber(NorroViaManager.getGameActivity()));
            mJsonArray.add(ULTool.getAppName(NorroViaManager.getGameActivity()));
            mJsonArray.add(copGameId);
            mJsonArray.add(ULTool.getProvidersName(NorroViaManager.getGameActivity()));
            mJsonArray.add(copChannelId);
            mJsonArray.add(ULTool.GetJsonVal(ULConfig.getConfigJsonObject(),"cop_version",""));    //包版本号
            mJsonArray.add(Build.VERSION.RELEASE);
        }

        // Type 4 holds back its last field and type 3 its last four, to append after the version
        // fields. For example, a type 3 array [3,a,b,c,d,e,f] adds a,b here and c,d,e,f at the
        // end; a type 4 array [4,x,y,z] adds x,y here and z at the end.
        if(strArray.length>1){
            if(Integer.valueOf(strArray[0])==4){
                for (int i = 1; i < strArray.length - 1; i++) {
                    mJsonArray.add(strArray[i]);
                }
            } else if(Integer.valueOf(strArray[0]) == 3){
                for (int i = 1; i < strArray.length - 4; i++) {
                    mJsonArray.add(strArray[i]);
                }
            }else{
                for (int i = 1; i < strArray.length; i++) {
                    mJsonArray.add(strArray[i]);
                }
            }
        }
        // "gameStart" records end with IMEI, SDK version and model; all others end with package
        // version and SDK version, plus channel name for type 5 and the held-back fields for types
        // 4 and 3.
        if(hasGameStart){
            mJsonArray.add(ULTool.getIMEI(NorroViaManager.getGameActivity()));
            mJsonArray.add(ULConfig.getSdkVersion());          //sdk版本号
            mJsonArray.add(Build.MODEL);
        } else {
            mJsonArray.add(ULTool.GetJsonVal(ULConfig.getConfigJsonObject(),"cop_version",""));    //包版本号
            mJsonArray.add(ULConfig.getSdkVersion());          //sdk版本号
            if(Integer.valueOf(strArray[0])==5) {
                mJsonArray.add(ULTool.GetJsonVal(ULConfig.getConfigJsonObject(),"channel_name",""));  //渠道名
            }

            if(Integer.valueOf(strArray[0])==4) {
                mJsonArray.add(strArray[strArray.length-1]);
            }

            if(Integer.valueOf(strArray[0])==3){  //攒数据，单个广告事件
                for (int i = strArray.length - 4; i < strArray.length; i++) {
                    mJsonArray.add(strArray[i]);
                }
            }
        }


        jsonObject.set("updata",mJsonArray);

        log("postData:"+jsonObject.toString());

        return jsonObject;
    }

    //向服务器发送POST请求
    private void requestPost(final String upDataStr) {
        log("requestPost--:"+upDataStr);

        if (!ULTool.isNetworkAvailable(NorroViaManager.getGameActivity())) {
            log("requestPost--当前网络不可用，无法上报数据");

            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("upDataStr", upDataStr);
            msg.setData(bundle);
            msg.what = 0;
            if(writeHandler!=null) {
                writeHandler.sendMessage(msg);
            }
        } else {
            if(!"1".equals(ULAccountTask.isCloseDoPost)){
                log("requestPost--上报开关关闭");
            } else{
                ULOkgoUtils.doPost(accountAddr, NorroViaManager.getGameActivity(),"updata",upDataStr,ULOkgoUtils.getStringCallback(new ULIOkgo() {
                    @Override
                    public void onSuccess(Object o, Call call, Response response) {
                        log("requestPost--请求成功");
                        // Only a response body of exactly "Successful" counts as accepted; a null
                        // or any other body re-stores the batch.
                        if (o == null) {
                            Message msg = Message.obtain();
                            Bundle bundle = new Bundle();
                            bundle.putString("upDataStr", upDataStr);
                            msg.setData(bundle);
                            msg.what = 0;
                            if(writeHandler!=null) {
                                writeHandler.sendMessage(msg);
                            }
                        } else {
                            String s = (String) o;
                            if (!"Successful".equals(s)) {
                                Message msg = Message.obtain();
                                Bundle bundle = new Bundle();
                                bundle.putString("upDataStr", upDataStr);
                                msg.setData(bundle);
                                msg.what = 0;
                                if(writeHandler!=null) {
                                    writeHandler.sendMessage(msg);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        log("requestPost--数据统计请求异常:"+e);
                        Message msg = Message.obtain();
                        Bundle bundle = new Bundle();
                        bundle.putString("upDataStr", upDataStr);
                        msg.setData(bundle);
                        msg.what = 0;
                        if(writeHandler!=null) {
                            writeHandler.sendMessage(msg);
                        }
                    }
                }));
            }
        }
    }

    /**
     * The Timer thread sends message 0 to the read thread once right away and then every
     * TIMER_LOOP_TIME ms.
     */
    private void startTimerTask() {
        log("startTimerTask");
        if (mTimer == null) {
            mTimer = new Timer();
            if (mTimerTask == null) {
                mTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // 定时执行代码
                        Message obtain = Message.obtain();
                        obtain.what = 0;
                        ULAccountService.readHandler.sendMessage(obtain);
                    }
                };
            }
            TIMER_LOOP_TIME = ULCop.getCopInt(ULCop.ACCOUNT_LOOP_TIMEOUT, 20000);   //定时 毫秒
            // Timer.schedule throws for a non-positive period, so such a configured value falls
            // back to 20000 ms.
            if(TIMER_LOOP_TIME <= 0) {
                TIMER_LOOP_TIME = 20000;
            }
            mTimer.schedule(mTimerTask,TIMER_DELAY_TIME, TIMER_LOOP_TIME);
        }
    }

    /**
     * Stores the current gameStartTime and a duration in seconds; the next onCreate posts them as
     * a type 6 record and then clears them.
     */
    private void saveOnLineTimeBySP(String onLineTime){
        SharedPreferences saveOnLineTime = NorroViaManager.getGameActivity().getSharedPreferences("saveOnLineTime", MODE_PRIVATE);
        SharedPreferences.Editor editor = saveOnLineTime.edit();
        editor.putString("gameStartTime", gameStartTime);
        editor.putString("onLineTime", onLineTime);
        editor.apply();
    }
}
