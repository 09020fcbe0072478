/*
 * Collapsed top-panel fragment: a fixed layout with no behavior.
 */
package com.norranor.client;

import android.support.v4.app.Fragment;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.s_live_top_panel_no)
public class MainClassListTopPanel_NO extends Fragment {

}
