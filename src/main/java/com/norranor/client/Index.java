/*
 * Splash screen: once its views are bound it makes the status bar transparent, then on a
 * background thread waits delaySeconds seconds and opens Main_ before closing itself.
 */
package com.norranor.client;

import android.app.Activity;
import android.content.Intent;

import com.norranor.client.plug.StatusBar.StatusBar;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.index)
public class Index extends Activity
{
    private Activity activity;
    private int delaySeconds = 3;//延时时间：秒
    @AfterViews
    void afterview()
    {
        activity=this;
        /*透明状态栏*/
        new StatusBar(this);
        SystemBarTintManager mTintManager = new SystemBarTintManager(this);
        mTintManager.setStatusBarTintEnabled(true);// 激活状态栏设置
        mTintManager.setStatusBarTintResource(0);// 把状态栏设置为透明
        /*透明状态栏*/
        doInBack();
    }

    @Background
    void doInBack()
    {
        // One pass per second; an interrupted sleep still counts down, so the loop always ends
        // after delaySeconds passes, 3 by default.
        while(delaySeconds>0){
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            delaySeconds--;
        }
        startActivity(new Intent(getApplicationContext(),Main_.class));
        // activity is set in afterview before doInBack is started there, so it is not null here.
        activity.finish();
    }
}
