/*
 * Prepares the log service's local database when the app starts, so that the sdk module's write
 * and read threads have a table to store pending records in and read them back from.
 */
package cn.norrovia.module.application;

import android.content.Context;
import android.content.res.Configuration;

import cn.norrovia.core.ULApplication;
import cn.norrovia.core.myinterface.ULIApplication;

import com.aliyun.sls.android.sdk.SLSDatabaseManager;

public class ApplicationULJinkeAliyun implements ULIApplication {

	/*
	 * 程序启动时候调用
	 */
	@Override
	public void onFakeCreate() {
		try {
			// The database is set up here so it exists before the module's threads insert or query
			// records; a failure is only printed.
			SLSDatabaseManager.getInstance().setupDB(ULApplication.getMApplication().getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void onFakeAttachBaseContext(Context base) {
		
	}
	

	@Override
	public void onFakeConfigurationChanged(Configuration newConfig) {
		
	}
	
	@Override
	public void onFakeLowMemory() {
		
	}

}
