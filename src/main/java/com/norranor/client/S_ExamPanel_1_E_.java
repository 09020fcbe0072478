/*
 * Subclass of S_ExamPanel_1_E that inflates the s_exam_panel_1_e layout, binds the parent's view
 * fields and click handlers, and then starts the parent's setup. The calls follow the fragment
 * lifecycle: onCreate registers this object with its own notifier, onCreateView inflates and keeps
 * the root, and onViewCreated fires the notifier. That leads to onViewChanged, which looks up
 * views through internalFindViewById, wires the four option rows and finally calls afterVies.
 * builder creates instances of this subclass carrying an argument Bundle.
 */
package com.norranor.client;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Instances must be of this class, not the parent, for the view fields and clicks to be bound.
 */
public final class S_ExamPanel_1_E_
    extends S_ExamPanel_1_E
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view. It is null before onCreateView and after onDestroyView, and while null every
     * lookup returns null.
     */
    private View contentView_;
    /**
     * Notifier owned by this fragment. onViewChanged is registered on it in onCreate and fired in
     * onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps this instance's notifier into the static slot so that init_ registers on it. The
        // previous notifier is restored afterwards so other fragments are not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent does not override onCreateView, so Fragment's default result is used. When
        // that is null, the layout is inflated here. attachToRoot is false because the fragment
        // manager attaches the view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.s_exam_panel_1_e, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared so lookups after the view is destroyed return null instead of stale views.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The super call comes first, then the notification, which triggers onViewChanged while
        // the new root is set.
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static S_ExamPanel_1_E_.FragmentBuilder_ builder() {
        return new S_ExamPanel_1_E_.FragmentBuilder_();
    }

    /**
     * A view id not present in the layout leaves its field null. Listeners are attached only to
     * rows that are found. afterVies runs last so init sees every bound field.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        t_4 = ((TextView) hasViews.internalFindViewById(R.id.t_4));
        t_5 = ((TextView) hasViews.internalFindViewById(R.id.t_5));
        i_4 = ((ImageView) hasViews.internalFindViewById(R.id.i_4));
        i_3_t = ((TextView) hasViews.internalFindViewById(R.id.i_3_t));
        p_3 = ((LinearLayout) hasViews.internalFindViewById(R.id.p_3));
        i_2_t = ((TextView) hasViews.internalFindViewById(R.id.i_2_t));
        i_3 = ((ImageView) hasViews.internalFindViewById(R.id.i_3));
        e_2 = ((TextView) hasViews.internalFindViewById(R.id.e_2));
        i_4_t = ((TextView) hasViews.internalFindViewById(R.id.i_4_t));
        i_5_t = ((TextView) hasViews.internalFindViewById(R.id.i_5_t));
        e_1 = ((TextView) hasViews.internalFindViewById(R.id.e_1));
        i_2 = ((ImageView) hasViews.internalFindViewById(R.id.i_2));
        t_3 = ((TextView) hasViews.internalFindViewById(R.id.t_3));
        t_2 = ((TextView) hasViews.internalFindViewById(R.id.t_2));
        e_3 = ((TextView) hasViews.internalFindViewById(R.id.e_3));
        i_5 = ((ImageView) hasViews.internalFindViewById(R.id.i_5));
        p_4 = ((LinearLayout) hasViews.internalFindViewById(R.id.p_4));
        p_5 = ((LinearLayout) hasViews.internalFindViewById(R.id.p_5));
        e_4 = ((TextView) hasViews.internalFindViewById(R.id.e_4));
        t_1 = ((TextView) hasViews.internalFindViewById(R.id.t_1));
        e_5 = ((TextView) hasViews.internalFindViewById(R.id.e_5));
        p_2 = ((LinearLayout) hasViews.internalFindViewById(R.id.p_2));
        {
            // Row p_3 calls p_3, which is choice 2 (answer B).
            View view = hasViews.internalFindViewById(R.id.p_3);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        p_3();
                    }

                }
                );
            }
        }
        {
            // Row p_2 calls p_2, which is choice 1 (answer A).
            View view = hasViews.internalFindViewById(R.id.p_2);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        p_2();
                    }

                }
                );
            }
        }
        {
            // Row p_5 calls p_5, which is choice 4 (answer D).
            View view = hasViews.internalFindViewById(R.id.p_5);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        p_5();
                    }

                }
                );
            }
        }
        {
            // Row p_4 calls p_4, which is choice 3 (answer C).
            View view = hasViews.internalFindViewById(R.id.p_4);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        p_4();
                    }

                }
                );
            }
        }
        afterVies();
    }

    /**
     * Fills an argument Bundle through the inherited FragmentBuilder methods. build returns it
     * typed as the parent class.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<S_ExamPanel_1_E_.FragmentBuilder_, S_ExamPanel_1_E>
    {


        @Override
        public S_ExamPanel_1_E build() {
            // Creates the subclass so that view binding happens.
            S_ExamPanel_1_E_ fragment_ = new S_ExamPanel_1_E_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
