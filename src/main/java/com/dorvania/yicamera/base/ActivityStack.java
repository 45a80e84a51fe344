/*
 * Tracks live BaseActivity instances in a process-wide list of weak references, so screens can be
 * finished one at a time, by exact class, or all together before the process exits. push adds at
 * the front, so lookups from the head meet the most recently pushed activity first. An entry whose
 * activity was collected stays in the list and returns null until finishAll clears it.
 */
package com.dorvania.yicamera.base;

import android.app.ActivityManager;
import android.content.Context;

import com.dorvania.yicamera.activity.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public class ActivityStack {
    private static ActivityStack instance = null;
    private static LinkedList<WeakReference<BaseActivity>> activities = null;

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    /**
     * 添加activity
     */
    public synchronized void push(BaseActivity activity) {
        if (activities == null) {
            activities = new LinkedList<>();
        }
        activities.addFirst(new WeakReference(activity));
    }

    /**
     * 将指定的activity从Stack里删除，再将其finish
     */
    public void finish(BaseActivity activity) {
        if (activity != null) {
            remove(activity);
            activity.finish();
        }
    }

    /**
     * 删除指定的activity
     */
    public synchronized void remove(BaseActivity activity) {
        if (activity == null) {
            return;
        }
        Iterator<WeakReference<BaseActivity>> it = activities.iterator();
        while (it.hasNext()) {
            WeakReference<BaseActivity> r = it.next();
            // Compares identity, so only this exact instance is dropped; collected entries yield
            // null and never match.
            if (activity == r.get()) {
                it.remove();
                return;
            }
        }
    }

    /**
     * 关闭指定class的Activity
     */
    public synchronized void finishByClass(Class<?> cls) {
        for (WeakReference<BaseActivity> wr : activities) {
            BaseActivity activity = wr.get();
            if (activity != null && activity.getClass().equals(cls)) {
                finish(activity);
                // finish removes the entry through another iterator, so this loop must stop before
                // its own iterator advances again.
                break;
            }
        }
    }

    // 将所有的Activity finish掉
    public synchronized void finishAll() {
        for (int i = 0; i < activities.size(); i++) {
            WeakReference r = activities.get(i);
            if (r != null) {
                BaseActivity obj = (BaseActivity) r.get();
                // Finishes directly instead of through finish(BaseActivity), so no entry is
                // removed mid-loop; the list is emptied once at the end.
                if (obj != null)
                    obj.finish();
            }
        }
        activities.clear();
    }

    public void exit(Context context) {
        try {
            finishAll();
            ActivityManager activityMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityMgr.killBackgroundProcesses(context.getPackageName());
            System.exit(0);
        } catch (Exception e) {
        }
    }
}
