/*
 * Empty fragment whose only content is the s_live_top_panel_no layout.
 */
package com.norranor.client;

import android.support.v4.app.Fragment;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.s_live_top_panel_no)
public class S_LiveTopPanel_NO extends Fragment {
}
