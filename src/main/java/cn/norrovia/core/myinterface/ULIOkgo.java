/*
 * The two outcomes of a network request, each given the okhttp Call and Response.
 */
package cn.norrovia.core.myinterface;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 网络请求的回调：onSuccess收到响应体字符串，onError收到失败或非2xx的响应
 */
public interface ULIOkgo {

    void onSuccess(Object body, Call call, Response response);

    void onError(Call call, Response response, Exception e);
}
