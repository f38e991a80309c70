/*
 * Collects game analytics events, turns each into one flat JSON record and sends it to the Aliyun
 * log service through a queue backed by a local database. Events arrive either as JSON arrays on
 * the /c/megadataServer call or as string arrays on eventJinkeAliyunTask. megadataAccount converts
 * the JSON arrays to strings, and assembleJsonData together with getLogData builds each record.
 * saveLogToDB hands the record to the write thread, which stores it and wakes the read thread; the
 * read thread drains the table and posts each entry, putting it back when a post fails. Startup
 * and online-time events wait in cacheList until the login callback event replays them.
 */
package cn.norrovia.module.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import cn.norrovia.core.ULConfig;
import cn.norrovia.core.ULLog;
import cn.norrovia.core.ULModuleBase;
import cn.norrovia.core.NorroViaManager;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULGetDeviceId;
import cn.norrovia.utils.ULTool;

import com.aliyun.sls.android.sdk.ClientConfiguration;
import com.aliyun.sls.android.sdk.LOGClient;
import com.aliyun.sls.android.sdk.LogEntity;
import com.aliyun.sls.android.sdk.LogException;
import com.aliyun.sls.android.sdk.SLSDatabaseManager;
import com.aliyun.sls.android.sdk.SLSLog;
import com.aliyun.sls.android.sdk.core.auth.PlainTextAKSKCredentialProvider;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.model.Log;
import com.aliyun.sls.android.sdk.model.LogGroup;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostLogResult;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class ULJinkeAliyun extends ULModuleBase {
	
	private static final String TAG = "ULJinkeAliyun";
	
	private HandlerThread readHandlerThread;  //离线缓存读取线程
	private Handler readHandler;
	
	private HandlerThread writeHandlerThread; //实时缓存写入存储器线程
	private Handler writeHandler;
	
	/**
	 * Wall-clock millis of the last gameLevelStart, and 0 until one arrives; gameLevelComplete
	 * subtracts it to get pass_time.
	 */
	private long gameLevelStartTime = 0;
	
	/**
	 * Set for each record in assembleJsonData, and for commonEventMultiField overridden again in
	 * getLogData, together with topic.
	 */
	private int eventId = 0;
	private String topic = "";
	
	/**
	 * Created in onInitModule, and postData relies on it, so posting needs init to have run first.
	 */
	private LOGClient logClient;
	
	/**
	 * Holds gameStart and gameOnlineTime arrays received before login has called back; they are
	 * replayed once on the isJinkeLoginCallback event.
	 */
	private ArrayList<String[]> cacheList = new ArrayList<String[]>();

	/**
	 * Listeners are registered here rather than in onInitModule, so they exist as soon as the
	 * module object does.
	 */
	public ULJinkeAliyun() {
		//添加监听
		addListener();
	}

	/**
	 * Starts both worker threads before building the client, then reads the endpoint and key pair
	 * from config, falling back to the Hangzhou endpoint and empty keys.
	 */
	@Override
	public void onInitModule() {
		ULLog.i(TAG, "onInitModule");
		
		//创建任务线程
		createTaskThread();
		
		//阿里云配置信息
		String endpoint = ULTool.getCopOrConfigString("s_sdk_account_jinke_aliyun_endpoint","cn-hangzhou.sls.aliyuncs.com");
		String akId = ULTool.getCopOrConfigString("s_sdk_account_jinke_aliyun_accesskeyid","");
		String akKey = ULTool.getCopOrConfigString("s_sdk_account_jinke_aliyun_accesskeysecret","");
		@SuppressWarnings("unused")
		String securityToken = ULTool.getCopOrConfigString("s_sdk_account_jinke_aliyun_securitytoken","");
		
		//创建 ClientConfiguration 配置超时、网络类型等
		ClientConfiguration conf = new ClientConfiguration();

		conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
		conf.setSocketTimeout(15 * 1000); // socket超时15秒
		conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
		conf.setMaxErrorRetry(2); // 失败后最大重试次数2次
		conf.setCachable(false);   // 关闭缓存
		
		//ONLY_WIFI:执行NetType为WIFI的网络策略
		//ONLY_3G:执行NetType为2G、3G、4G的网络策略
		//WWAN_OR_WIFI:执行网络状态下的网络策略
		conf.setConnectType(ClientConfiguration.NetworkPolicy.WWAN_OR_WIFI); // 设置网络环境
		SLSLog.enableLog(); // log打印在控制台
		PlainTextAKSKCredentialProvider credentialProvider = new PlainTextAKSKCredentialProvider(akId, akKey);
		// 初始化阿里云LogClient
		logClient = new LOGClient(NorroViaManager.getGameActivity().getApplicationContext(), endpoint, credentialProvider, conf);
	}

	/**
	 * Registered once from the constructor (a relaunch of the game inits the module again). The
	 * handlers run on the dispatcher's thread, while database work is handed off to writeHandler.
	 */
	private void addListener() {
		//监听游戏数据上报请求
		ULEventDispatcher.getInstance().addEventListener("/c/megadataServer", -1, new ULEvent.EventCallBack() {
			@Override
			public void callEvent(ULEvent event) {
				try {
					// The payload is expected to be a JsonValue holding an array; any exception,
					// including a failed cast, is printed and the event is dropped.
					megadataAccount((JsonValue) event.data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		//子线程事件监听
        ULEventDispatcher.getInstance().addEventListener("eventJinkeAliyunTask", -1, new ULEvent.EventCallBack() {
			@Override
			public void callEvent(ULEvent event) {
				// The payload here is already a String[] whose first element is the action name,
				// so it goes straight to record building.
				saveLogToDB(assembleJsonData((String[])event.data));
			}
		});
        
        //登录回调通知
        ULEventDispatcher.getInstance().addEventListener("isJinkeLoginCallback", -1, new ULEvent.EventCallBack() {
			@Override
			public void callEvent(ULEvent event) {
				// Replays the cached arrays once. If isLoginCallback is still false when this
				// runs, they are cached again for the next callback.
				if (cacheList.size() > 0) {
					// Copy and clear before replaying, because assembleJsonData may add the same
					// arrays back to cacheList during the loop; iterating cacheList itself would
					// then throw ConcurrentModificationException.
					ArrayList<String[]> cached = new ArrayList<String[]>(cacheList);
					cacheList.clear();
					for(String[] strArray : cached) {
						saveLogToDB(assembleJsonData(strArray));
					}
				}
			}
		});
	}

	/**
	 * Two single-threaded loopers keep database inserts and the drain-and-post pass off the
	 * caller's thread, and each handles its messages in the order they were sent.
	 */
	private void createTaskThread() {
		//创建离线缓存读取子线程
		readHandlerThread = new HandlerThread("aliyun-read-handler-thread");
        readHandlerThread.start();
        readHandler = new Handler(readHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                switch (msg.what)
                {
                    case 0:
                        try {
                        	// Pulls every pending record and deletes each before posting it;
                        	// postData re-inserts it on a failed post, so it waits in the table
                        	// for a later pass.
                        	List<LogEntity> list = SLSDatabaseManager.getInstance().queryRecordFromDB();
                        	if (list != null && list.size() > 0) {
                        		ULLog.i(TAG, "数据条数:" + list.size());
                        		for(LogEntity entity : list) {
                        			//先删除数据
                        			SLSDatabaseManager.getInstance().deleteRecordFromDB(entity);
                        			//再上报数据
                        			postData(entity);
                        		}
                        	}
                        } catch (Exception e) {
                        	ULLog.e(TAG, "数据读取异常:" + e.getMessage());
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        
        //创建实时缓存存储子线程
        writeHandlerThread = new HandlerThread("aliyun-write-handler-thread");
        writeHandlerThread.start();
        writeHandler = new Handler(writeHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                // The bundle key has to match the one saveLogToDB writes.
                String upDataJsonStr = msg.getData().getString("upDataStr");
                switch (msg.what)
                {
                    case 0:
                        try {
                        	// Config values are read again for each record, so endpoint, project
                        	// and store are saved with every entity.
                        	String endpoint = ULTool.getCopOrConfigString("s_sdk_account_jinke_aliyun_endpoint","cn-hangzhou.sls.aliyuncs.com");
                    		String projectName = ULTool.getCopOrConfigString("s_sdk_account_jinke_aliyun_projectname","project_name");
                    		String logStoreName = ULTool.getCopOrConfigString("s_sdk_account_jinke_aliyun_logstorename","logstore_name");
                   
                    		LogEntity entity = new LogEntity();
							entity.setEndPoint(endpoint);
							entity.setJsonString(upDataJsonStr);
							entity.setStore(logStoreName);
							entity.setProject(projectName);
							Date date = new Date();
							// The timestamp is the insert time in epoch milliseconds, not the
							// event time carried inside the JSON.
							entity.setTimestamp(new Long(date.getTime()));
                            SLSDatabaseManager.getInstance().insertRecordIntoDB(entity);
                            // Each insert triggers one read pass, so several quick inserts queue
                            // several passes, and the later passes may find the table already
                            // empty.
                            sendMsgToReadThread();
						} catch (Exception e) {
							ULLog.e(TAG, "数据插入异常:" + e.getMessage());
						}
                        break;
                    default:
                        break;
                }
            }
        };
	}

	/**
	 * 数据接收
	 */
	private void megadataAccount(JsonValue data) {
		// Replies to the caller first with code 1 or 0, then builds the record; an empty array
		// produces only the failure reply.
		JsonArray jsonArray = data.asArray();
		if (jsonArray == null || jsonArray.size() == 0) {
			JsonObject result = new JsonObject();
			result.add("code", 0);
			result.add("message", "failed");
			NorroViaManager.JsonRpcCall("/c/megadataServer",result);
		} else {
			JsonObject result = new JsonObject();
			result.add("code", 1);
			result.add("message", "success");
			NorroViaManager.JsonRpcCall("/c/megadataServer",result);
			// toString of a JSON string keeps its quotes, so cutting the first and last characters
			// gives the bare action name: "gameLevelStart" with quotes becomes gameLevelStart.
			String actionTypeStr = jsonArray.get(0).toString().substring(1,jsonArray.get(0).toString().length() - 1);
			
			//赋值关卡开始时间
			if(actionTypeStr.equals(actionType.gameLevelStart.name())) {
				gameLevelStartTime = System.currentTimeMillis();
			}
			//关卡结束时追加关卡用时
			String[] paramArr;
			if(actionTypeStr.equals(actionType.gameLevelComplete.name())) {
				// Whole seconds since the last gameLevelStart, using integer division: 95400 ms
				// elapsed gives 95.
				long pass_time = (System.currentTimeMillis() - gameLevelStartTime) / 1000;
				// One extra slot, the last, holds pass_time.
				paramArr = new String[jsonArray.size() + 1];
				for(int i = 0; i < jsonArray.size(); i++) {
					// A string loses its quotes; a number or boolean keeps its text.
					paramArr[i] = jsonArray.get(i).isString() ? jsonArray.get(i).asString() : jsonArray.get(i).toString();
				}
				paramArr[paramArr.length - 1] = String.valueOf(pass_time);
				saveLogToDB(assembleJsonData(paramArr));
			} else {
				// For every other action the array keeps its original length.
				paramArr = new String[jsonArray.size()];
				for(int i = 0; i < jsonArray.size(); i++) {
					paramArr[i] = jsonArray.get(i).isString() ? jsonArray.get(i).asString() : jsonArray.get(i).toString();
				}
				saveLogToDB(assembleJsonData(paramArr));
			}
		}
	}
	
	/*
	 * 通知读取插入数据库完成
	 */
	private void sendMsgToReadThread() {
		// what = 0 is the only code the read handler acts on.
		Message msg = Message.obtain();
		msg.what = 0;
		readHandler.sendMessage(msg);
	}

	/**
     * 保存数据到数据库
     */
    private void saveLogToDB(JsonObject upDataJson) {
        // A null record means getLogData parked the array in cacheList for the login callback, so
        // nothing is queued.
        if (upDataJson != null) {
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("upDataStr", upDataJson.toString());
            msg.setData(bundle);
            msg.what = 0;
            writeHandler.sendMessage(msg);
        }
    }

    /**
     * topic and source become the log group's fields, while every top-level member, including
     * topic and source themselves, also becomes a content field of the single log.
     */
    private void postData(final LogEntity entity) {
    	//从日志中读取固定配置信息
    	String postJsonStr = entity.getJsonString();
    	JsonObject upDataJson = JsonObject.readFrom(postJsonStr);
    	String fixedTopic = ULTool.GetJsonVal(upDataJson, "topic", "");
    	String fixedSource = ULTool.GetJsonVal(upDataJson, "source", "");

		LogGroup logGroup = new LogGroup(fixedTopic, fixedSource);
		Log log = new Log();
		// 添加日志内容
		JsonObject upDataJsonLog = JsonObject.readFrom(entity.getJsonString());
		Iterator<JsonObject.Member> iterator = upDataJsonLog.iterator();
		while (iterator.hasNext()) {
			JsonObject.Member member = iterator.next();
			// Strings are stored without quotes and other values as JSON text; log_data is a
			// string member, so it goes in as its raw JSON text.
			log.PutContent(member.getName(), member.getValue().isString() ? member.getValue().asString() : member.getValue().toString());
		}
		// 添加日志组
		logGroup.PutLog(log);
		try {
			// project和logstore的名称
        	String projectName = ULTool.getCopOrConfigString("s_sdk_account_jinke_aliyun_projectname","project_name");
    		String logStoreName = ULTool.getCopOrConfigString("s_sdk_account_jinke_aliyun_logstorename","logstore_name");
    		
			// Project and store names are read from config at post time, not from the values saved
			// on the entity.
			PostLogRequest pullLogRequest = new PostLogRequest(projectName, logStoreName, logGroup);
			logClient.asyncPostLog(pullLogRequest,
					new CompletedCallback<PostLogRequest, PostLogResult>() {
						@Override
						public void onSuccess(PostLogRequest request,
								PostLogResult result) {
							ULLog.i(TAG, "数据上报成功");
						}
						@Override
						public void onFailure(PostLogRequest request,
								LogException exception) {
							ULLog.e(TAG, "数据上报失败:errorCode = " + exception.getErrorCode() + "; errorMsg = " + exception.getErrorMessage());
							//失败时重新存入数据库, 以待下一次发送
							SLSDatabaseManager.getInstance().insertRecordIntoDB(entity);
						}
					});
		} catch (LogException e) {
			// 输出上报异常信息
			ULLog.e(TAG, "数据上报异常:errorCode = " + e.getErrorCode() + " errorMsg = " + e.getErrorMessage()); 
			// The same recovery applies when the request fails while being sent, before any
			// callback.
			SLSDatabaseManager.getInstance().insertRecordIntoDB(entity);
		}
    }
    
    //枚举类
    private static enum actionType {
    	gameLevelStart,		//关卡开始
    	gameLevelComplete,	//关卡结束
    	gameCoinAdd,	//货币变化(增加)
    	gameCoinLost,	//货币变化(减少)
    	buyAction,	//购买操作
    	itemBuy,	//物品购买
    	commonEvent,	//通用打点
    	gameOnlineTime,	//游戏在线时长
    	gameStart, //游戏启动
    	commonEventMultiField, //通用数据上报多字段
    }
    
    //组装数据
    private JsonObject assembleJsonData(String[] strArray) {
    	// 1 is the event_id kept for a name that matches no constant.
    	eventId = 1;
    	if (strArray != null && strArray.length > 0) {
    		String accountType = strArray[0];
    		topic = accountType;
    		int index = 0;
    		actionType[] actionTypeArr = actionType.values();
    		for(actionType action : actionTypeArr) {
				index++;
    			if (action.name().equals(accountType)) {
    				// Example: gameCoinAdd is the third constant, so eventId = 3 + 1000 = 1003.
    				eventId = index + 1000;
    				break;
    			}
    		}
		}
    	
    	// This has to run after the lookup above, because for commonEventMultiField getLogData
    	// overwrites topic and eventId.
    	JsonObject logDataJson = getLogData(strArray);
    	if (logDataJson == null) {
    		return null;
    	}
    	
    	String appId = "1";  //appId
    	String distributorId = "1";  //推广渠道ID
    	String platformId = "2";  //分发渠道ID
    	String channelId = "1";  //渠道ID
    	
    	// Values from the TrackSdkConfig.properties asset override the defaults one by one; a
    	// missing file keeps all four defaults, and a missing key keeps that key's default.
    	Properties pro = null;
		try {
			InputStream is = NorroViaManager.getGameActivity().getResources().getAssets().open("TrackSdkConfig.properties");
			pro =new Properties();
			pro.load(is);
		} catch (IOException e) {
			ULLog.e(TAG, "properties文件读取异常:" + e.getMessage());
			pro = null;
		}
		if (pro != null) {
			appId = pro.getProperty("app_id");  //appId
	    	appId = (appId == null) ? "1" : appId;
	    	distributorId = pro.getProperty("distributor_id");  //推广渠道ID
	    	distributorId = (distributorId == null) ? "1" : distributorId;
	    	platformId = pro.getProperty("platform_id");  //分发渠道ID
	    	platformId = (platformId == null) ? "2" : platformId; 
	    	channelId = pro.getProperty("channel_id");  //渠道ID
	    	channelId = (channelId == null) ? "1" : channelId;
		}
		String source = "ajlahz-" + platformId;
    	
    	JsonObject upDataJson = new JsonObject();
    	upDataJson.add("topic", topic);  
    	upDataJson.add("source", source);  
    	// Each id must be decimal integer text, otherwise Integer.valueOf throws
    	// NumberFormatException.
    	upDataJson.add("app_id", Integer.valueOf(appId).intValue());  
    	upDataJson.add("distributor_id", Integer.valueOf(distributorId).intValue());  
    	upDataJson.add("platform_id", Integer.valueOf(platformId).intValue());  
    	upDataJson.add("channel_id", Integer.valueOf(channelId).intValue());  
    	upDataJson.add("event_id", eventId);  
    	Date nowDate = new Date(System.currentTimeMillis());
    	// Both formats use the device's default time zone and locale.
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    	String event_data = formatter.format(nowDate);
    	upDataJson.add("event_data", event_data);  
    	SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	String event_time = timeFormatter.format(nowDate);
    	upDataJson.add("event_time", event_time);  
    	upDataJson.add("open_id", ULJinkeAccount.mOpenId);  
    	upDataJson.add("server_id", 1);  //区服ID
    	// The role id joins the device user id and the platform id with an underscore, so with the
    	// default platform 2 it ends in _2.
    	upDataJson.add("role_id", ULGetDeviceId.getUserId(NorroViaManager.getGameActivity()) + "_" + platformId);  //角色ID
    	upDataJson.add("role_name", "");  //角色昵称
    	upDataJson.add("role_level", 99);  //账号等级
    	// log_data is nested as a JSON string, not as an object.
    	upDataJson.add("log_data", logDataJson.toString());  
    	upDataJson.add("is_test", 0);  //是否为测试数据
    	ULLog.i(TAG, "阿里云上报数据:" + upDataJson.toString());
    	return upDataJson;
    }
    
    //生成log_data
    private JsonObject getLogData(String[] strArray) {
    	// Each action reads fixed positions after the name, so the array must be at least that
    	// long or ArrayIndexOutOfBoundsException is thrown: gameLevelStart needs 3 elements,
    	// gameCoinAdd 4.
    	JsonObject logDataJson = new JsonObject();
    	if (strArray != null && strArray.length > 0) {
    		String accountType = strArray[0];
    		logDataJson.add("account_type", accountType);  //事件类型
    		if ("gameLevelStart".equals(accountType)) {
    			logDataJson.add("stage_id", strArray[1]);  //关卡id
    			logDataJson.add("reason", strArray[2]);  //场景id
			}
    		// From megadataAccount a seven-element array arrives here, with indices 1 to 5 from
    		// the caller and pass_time at index 6.
    		if ("gameLevelComplete".equals(accountType)) {
    			logDataJson.add("stage_id", strArray[1]);  //关卡id
    			logDataJson.add("result", strArray[2]);  //完成情况(1:成功;2:失败;3:放弃)
    			logDataJson.add("reason", strArray[3]);  //未通关时场景id
 
    			logDataJson.add("star_amount", strArray[4]);  //完成关卡获取星星数
    			logDataJson.add("gradle", strArray[5]);  //多模式关卡难度(0:鬼步;1:噩梦)
    			// The last element is the value appended by megadataAccount.
    			logDataJson.add("pass_time", strArray[strArray.length - 1]);  //关卡用时
			}
    		if ("gameCoinAdd".equals(accountType)) {
    			logDataJson.add("coin_type", strArray[1]);  //货币添加类型
    			logDataJson.add("add_amount", strArray[2]);  //货币本次添加数量
    			logDataJson.add("reason", strArray[3]);  //金币获取途径(商店id)
			}
    		if ("gameCoinLost".equals(accountType)) {
    			logDataJson.add("coin_type", strArray[1]);  //货币消耗类型
    			logDataJson.add("lost_amount", strArray[2]);  //货币本次消耗数量
    			logDataJson.add("reason", strArray[3]);  //消耗途径(商店id)
			}
    		if ("buyAction".equals(accountType)) {
    			logDataJson.add("pop_reason", strArray[1]);  //弹出原因(0:核心引导弹窗出;1:心动引导弹窗;2:金币不足)
    			logDataJson.add("goods_name", strArray[2]);  //商品名字
    			logDataJson.add("result", strArray[3]);  //购买结果(0:放弃;1:购买成功;2:购买失败)
			}
    		if ("itemBuy".equals(accountType)) {
    			logDataJson.add("goods_name", strArray[1]);  //商品名字
    			logDataJson.add("amount", strArray[2]);  //消耗货币数量
    			logDataJson.add("reason", strArray[3]);  //购买来源(0:商店购买;1:奖励获取)
			}
    		if ("commonEvent".equals(accountType)) {
    			logDataJson.add("content_data", strArray[1]);  //内容数据
			}
    		if ("commonEventMultiField".equals(accountType)) {
    			// Example: with event_type_index "1" and input commonEventMultiField, shop_open,
    			// 3, the sample whose eventName is shop_open and eventId 2001 sets topic to
    			// shop_open and eventId to 2001.
    			JsonObject configJson = ULConfig.getConfigJsonObject();
    			JsonObject sampleJson = null;
    			JsonObject commonEventArr = ULTool.GetJsonValObject(configJson, "common_event_data_table", null);
    			if (commonEventArr != null) {
    				String event_type_index = ULTool.GetJsonVal(commonEventArr, "event_type_index", "");  //获取事件类型在数据数组中的索引
    				if (!"".equals(event_type_index)) {
    					int index = Integer.valueOf(event_type_index);  //将索引key转换成int类型
    					// The index must point inside strArray; index 0 would always yield
    					// commonEventMultiField itself.
    					String event_type = strArray[index];  //获取事件类型
    					JsonValue value = commonEventArr.get("tables");
        				if (value != null) {
        					JsonArray valueArr = value.asArray();
        					if (valueArr.size() > 0) {
        						for (JsonValue sample : valueArr) {
        							//sample为每一个数据样本
        							String sampleEventName = ULTool.GetJsonVal(sample.asObject(), "eventName", "commonEventMultiField");
        							if (sampleEventName.equals(event_type)) {
        								topic = sampleEventName;
        								// A copy of the matching sample; only its table member is
        								// used below.
        								sampleJson = JsonObject.readFrom(sample.asObject().toString());
        								String _eventId = ULTool.GetJsonVal(sample.asObject(), "eventId", "1000");
        								eventId = Integer.valueOf(_eventId);
        								break;
        							}
        						}
        						JsonObject table = ULTool.GetJsonValObject(sampleJson, "table", null);
        						if (table != null) {
        							// param1 maps strArray[1], param2 strArray[2] and so on, so
        							// table {param1: name, param2: count} adds name = shop_open
        							// and count = 3; positions without a paramN key are skipped.
        							for(int i = 1; i < strArray.length; i++) {
        								String sampleKey = ULTool.GetJsonVal(table, "param" + i, "undefined");
        								if (!"undefined".equals(sampleKey)) {
        									logDataJson.add(sampleKey, strArray[i]);
        								}
    								}
        						}
        					}
        				} 
    				}
    			}
			}
    		
    		if ("gameOnlineTime".equals(accountType)) {
    			// Before the login callback, the array is parked and null is returned, which makes
    			// assembleJsonData return null and saveLogToDB skip it.
    			if (!ULJinkeAccount.isLoginCallback) {
    				cacheList.add(strArray);
    				return null;
    			}
    			logDataJson.add("game_start_time", strArray[1]);  //游戏启动时间戳
    			logDataJson.add("game_split_time", strArray[2]);  //时间跨度(单位:秒)
			}
    		
    		if ("gameStart".equals(accountType)) {
    			if (!ULJinkeAccount.isLoginCallback) {
    				cacheList.add(strArray);
    				return null;
    			}
    			logDataJson.add("game_start_time", strArray[1]);  //游戏启动时间戳
			}
    	}
    	return logDataJson;
    }
	
	@Override
	public void onDisposeModule() {
		// Quitting the loopers drops messages still queued; rows already inserted stay in the
		// database, and onInitModule creates fresh threads.
		if (readHandlerThread != null) {
			readHandlerThread.getLooper().quit();
			readHandlerThread.quit();
			readHandlerThread = null;
		}
		if (readHandler != null) {
			readHandler = null;
		}
		if (writeHandler != null) {
			writeHandler = null;
		}
		if (writeHandlerThread != null) {
			writeHandlerThread.getLooper().quit();
			writeHandlerThread.quit();
			writeHandlerThread = null;
		}
	}

	/**
	 * This module takes no JSON API or RPC calls and adds no channel info; each of these returns
	 * null.
	 */
	@Override
	public String onJsonAPI(String paramInJson) {
		return null;
	}
	
	@Override
	public JsonObject onResultChannelInfo(JsonObject baseChannelInfo) {
		return null;
	}

	@Override
	public String onJsonRpcCall(String jsonRpcCallStr) {
		return null;
	}

	
}
