/*
 * Records created, paused and started events, as string markers in arrival order, for every
 * activity of the application it is registered with; destroyed, resumed, save-state and stopped
 * events are only logged. Instances come from create and are attached and detached through the
 * static register and unregister methods, which need the same instance. isNewActivityStarted then
 * reports whether any activity was created since registration.
 */
package com.ixtenix.talkingfriends;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ixtenix.funnetworks.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {

   public static final String TAG = Logger.createTag(ActivityCallbacks.class);

   public static final String ON_ACTIVITY_CREATED = "onActivityCreated";
   public static final String ON_ACTIVITY_PAUSED = "onActivityPaused";
   public static final String ON_ACTIVITY_STARTED = "onActivityStarted";

   /**
    * Grows with every recorded event and is never cleared, so markers from earlier activities stay
    * for the life of the instance.
    */
   List<String> mCallbacksList = new ArrayList<String>();


   public static ActivityCallbacks create() {
      return new ActivityCallbacks();
   }

   public static void register(Activity activity, ActivityCallbacks callbacks) {
      // Registering on the Application rather than on the activity means events from all of the
      // app's activities arrive here.
      activity.getApplication().registerActivityLifecycleCallbacks(callbacks);
   }

   public static void unregister(Activity activity, ActivityCallbacks callbacks) {
      activity.getApplication().unregisterActivityLifecycleCallbacks(callbacks);
   }

   private ActivityCallbacks() {
   }

   public boolean isNewActivityStarted() {
      // True for the rest of the instance's life once a single creation has been seen; pause and
      // start markers do not affect it.
      return mCallbacksList.contains(ON_ACTIVITY_CREATED);
   }

   @Override
   public void onActivityCreated(Activity activity, Bundle bundle) {
      // The guard skips building the class name when debug logging is off.
      if(Logger.isDebugEnabled()) {
         Logger.debug(TAG, "onActivityCreated: %s", activity.getLocalClassName());
      }
      mCallbacksList.add(ON_ACTIVITY_CREATED);
   }

   @Override
   public void onActivityDestroyed(Activity activity) {
      if(Logger.isDebugEnabled()) {
         Logger.debug(TAG, "onActivityDestroyed: %s", activity.getLocalClassName());
      }
   }

   @Override
   public void onActivityPaused(Activity activity) {
      if(Logger.isDebugEnabled()) {
         Logger.debug(TAG, "onActivityPaused: %s", activity.getLocalClassName());
      }
      mCallbacksList.add(ON_ACTIVITY_PAUSED);
   }

   @Override
   public void onActivityResumed(Activity activity) {
      if(Logger.isDebugEnabled()) {
         Logger.debug(TAG, "onActivityResumed: %s", activity.getLocalClassName());
      }
   }

   @Override
   public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
      if(Logger.isDebugEnabled()) {
         Logger.debug(TAG, "onActivitySaveInstanceState: %s", activity.getLocalClassName());
      }
   }

   @Override
   public void onActivityStarted(Activity activity) {
      if(Logger.isDebugEnabled()) {
         Logger.debug(TAG, "onActivityStarted: %s", activity.getLocalClassName());
      }
      mCallbacksList.add(ON_ACTIVITY_STARTED);
   }

   @Override
   public void onActivityStopped(Activity activity) {
      if(Logger.isDebugEnabled()) {
         Logger.debug(TAG, "onActivityStopped: %s", activity.getLocalClassName());
      }
   }
}
