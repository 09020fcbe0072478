/*
 * Fragment built on the s_exam_panel_2 layout, whose after-views hook calls an init with an empty
 * body.
 */
package com.norranor.client;

import android.support.v4.app.Fragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.s_exam_panel_2)
public class S_ExamPanel_2 extends Fragment {
    @AfterViews
    void afterVies(){

        init();
    }

    private void init(){


    }
}
