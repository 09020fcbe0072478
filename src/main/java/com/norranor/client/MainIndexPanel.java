/*
 * Hosts the home-page fragment MainIndex_ in the child container R.id.panel and replaces it with a
 * new instance whenever updataHandler receives a message. aftervoid shows the first instance and
 * only then creates the handler, so updataHandler is null until the views exist.
 */
package com.norranor.client;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.main_index_panel)
public class MainIndexPanel extends Fragment {

    private MainIndex_ mainIndex_ = null;
    public Handler updataHandler;

    @AfterViews
    void aftervoid(){
        init();
        handler();
    }

    private void init() {
        mainIndex_ = new MainIndex_();
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.panel, mainIndex_);
        ft.addToBackStack(null);
        ft.commit();
    }

    private void handler() {
        //收到消息后重新加载首页
        updataHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                mainIndex_   = new MainIndex_();
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.panel, mainIndex_);
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
            }
        };
    }

}
