/*
 * Hosts MainMessage_ in the child container R.id.panel and swaps in a new instance carrying a
 * "type" argument. The value is "0" on first display, "1" when updataHandler receives any message,
 * and "0" again whenever the panel becomes visible with no user id stored. Each swap replaces the
 * current instance and adds a back-stack entry.
 */
package com.norranor.client;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.main_index_panel)
public class MainMessagePanel extends Fragment {

    public Handler updataHandler;
    private MainMessage_ mainMessage_ = null;

    @AfterViews
    void aftervoid(){
        init();
        handler();
    }

    private void handler() {
        //收到消息后以 type=1 重新加载消息页
        updataHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                mainMessage_ = new MainMessage_();
                Bundle bundle = new Bundle();
                bundle.putString("type","1");
                mainMessage_.setArguments(bundle);
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.panel, mainMessage_);
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
            }
        };
    }

    private void init() {
        mainMessage_ = new MainMessage_();
        Bundle bundle = new Bundle();
        bundle.putString("type","0");
        mainMessage_.setArguments(bundle);
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.panel, mainMessage_);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if(!hidden){
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
            String uid = sharedPreferences.getString("userid","");
            if(uid.equals("")){
                mainMessage_ = new MainMessage_();
                Bundle bundle = new Bundle();
                bundle.putString("type","0");
                mainMessage_.setArguments(bundle);
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.panel, mainMessage_);
                ft.addToBackStack(null);
                ft.commit();
            }
        }
    }
}
