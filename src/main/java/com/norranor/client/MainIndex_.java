/*
 * Extends MainIndex with view binding and thread dispatch. onCreate registers this fragment with
 * its own OnViewChangedNotifier, and onCreateView keeps the root view in contentView_.
 * onViewCreated then fires that notifier, which calls onViewChanged to look up every view field
 * and run afterview(). Each return override reposts the inherited method to the main looper, and
 * each Http override runs the inherited request on BackgroundExecutor. Request code can therefore
 * call the callbacks from any thread. FragmentBuilder_ creates instances with their arguments
 * attached.
 */
package com.norranor.client;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MainIndex_
        extends MainIndex
        implements HasViews, OnViewChangedListener
{

    /**
     * Holds the root view between onCreateView and onDestroyView and is null outside that window,
     * which internalFindViewById checks.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bound to the main looper whatever thread builds the fragment, so every callback posted
     * through it runs on the UI thread.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped so that init_ registers this fragment on its own
        // notifier, and the previous one is restored afterwards; init_ runs before super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView. (AndroidAnnotations 4's
        // HasViews names the lookup internalFindViewById.)
        if (contentView_ == null) {
            return null;
        }
        // The cast to T is unchecked, so a view of the wrong type fails as a ClassCastException at
        // the caller's explicit cast in onViewChanged.
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent class may supply its own view. R.layout.main_index is inflated only when it
        // returns null, and it is not attached to container because the fragment manager does
        // that.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.main_index, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super, so lookups made during or after teardown get null instead of views
        // from the destroyed hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with whichever notifier is current, which onCreate has just set to
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires only after super.onViewCreated, when contentView_ already holds the root, so the
        // lookups in onViewChanged can find views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Returns a builder whose build() yields a MainIndex_ carrying the arguments collected on it.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id missing from the layout leaves its field null; afterview() runs only after every
        // field below has been assigned.
        p_2_p_5 = ((LinearLayout) hasViews.internalFindViewById(R.id.p_2_p_5));
        p_3 = ((LinearLayout) hasViews.internalFindViewById(R.id.p_3));
        anwser = ((LinearLayout) hasViews.internalFindViewById(R.id.anwser));
        p_2_p_1_t = ((TextView) hasViews.internalFindViewById(R.id.p_2_p_1_t));
        live = ((LinearLayout) hasViews.internalFindViewById(R.id.live));
        p_2_p_6 = ((LinearLayout) hasViews.internalFindViewById(R.id.p_2_p_6));
        viewpager = ((ViewPager) hasViews.internalFindViewById(R.id.viewpager));
        p_2_p_3 = ((LinearLayout) hasViews.internalFindViewById(R.id.p_2_p_3));
        p_2_p_2_t = ((TextView) hasViews.internalFindViewById(R.id.p_2_p_2_t));
        p_2_p_3_t = ((TextView) hasViews.internalFindViewById(R.id.p_2_p_3_t));
        loading_panel = ((LinearLayout) hasViews.internalFindViewById(R.id.loading_panel));
        p_2_p_5_i = ((ImageView) hasViews.internalFindViewById(R.id.p_2_p_5_i));
        p_2_p_4_i = ((ImageView) hasViews.internalFindViewById(R.id.p_2_p_4_i));
        p_2_p_1_p = ((LinearLayout) hasViews.internalFindViewById(R.id.p_2_p_1_p));
        p_2_p_3_i = ((ImageView) hasViews.internalFindViewById(R.id.p_2_p_3_i));
        p_2_p_6_t = ((TextView) hasViews.internalFindViewById(R.id.p_2_p_6_t));
        exam = ((LinearLayout) hasViews.internalFindViewById(R.id.exam));
        main_index_top_point = ((LinearLayout) hasViews.internalFindViewById(R.id.main_index_top_point));
        p_2_p_1 = ((LinearLayout) hasViews.internalFindViewById(R.id.p_2_p_1));
        p_4 = ((GridView) hasViews.internalFindViewById(R.id.p_4));
        p_2_p_5_t = ((TextView) hasViews.internalFindViewById(R.id.p_2_p_5_t));
        p_2_p_2 = ((LinearLayout) hasViews.internalFindViewById(R.id.p_2_p_2));
        p_2_p_1_i = ((ImageView) hasViews.internalFindViewById(R.id.p_2_p_1_i));
        p_2_p_6_i = ((ImageView) hasViews.internalFindViewById(R.id.p_2_p_6_i));
        smalllesson_more = ((LinearLayout) hasViews.internalFindViewById(R.id.smalllesson_more));
        p_2_p_4_p = ((LinearLayout) hasViews.internalFindViewById(R.id.p_2_p_4_p));
        p_2_p_4 = ((LinearLayout) hasViews.internalFindViewById(R.id.p_2_p_4));
        p_2_p_2_i = ((ImageView) hasViews.internalFindViewById(R.id.p_2_p_2_i));
        p_2_p_4_t = ((TextView) hasViews.internalFindViewById(R.id.p_2_p_4_t));
        afterview();
    }

    @Override
    public void returnTest_2_Success(final String msg, final String data) {
        // post queues the call even on the main thread, so the inherited method runs after the
        // current message finishes, not inline; the other return overrides follow the same
        // pattern.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                MainIndex_.super.returnTest_2_Success(msg, data);
            }
        });
    }

    @Override
    public void returnSLive_0_Success(final String msg) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                MainIndex_.super.returnSLive_0_Success(msg);
            }
        });
    }

    @Override
    public void returnSuccess(final String msg, final String data) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                MainIndex_.super.returnSuccess(msg, data);
            }
        });
    }

    @Override
    public void returnSuccess(final String msg) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                MainIndex_.super.returnSuccess(msg);
            }
        });
    }

    @Override
    public void returnAnwser_0_Success(final String msg) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                MainIndex_.super.returnAnwser_0_Success(msg);
            }
        });
    }

    @Override
    public void returnAnwser_1_Success(final String msg, final String data) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                MainIndex_.super.returnAnwser_1_Success(msg, data);
            }
        });
    }

    @Override
    public void returnAnwser_2_Success(final String msg, final String data) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                MainIndex_.super.returnAnwser_2_Success(msg, data);
            }
        });
    }

    @Override
    public void returnSLive_2_Success(final String msg, final String data) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                MainIndex_.super.returnSLive_2_Success(msg, data);
            }
        });
    }

    @Override
    public void returnTest_1_Success(final String msg, final String data) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                MainIndex_.super.returnTest_1_Success(msg, data);
            }
        });
    }

    @Override
    public void returnError(final String msg) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                MainIndex_.super.returnError(msg);
            }
        });
    }

    @Override
    public void returnSLive_1_Success(final String msg, final String data) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                MainIndex_.super.returnSLive_1_Success(msg, data);
            }
        });
    }

    @Override
    public void returnTest_0_Success(final String msg) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                MainIndex_.super.returnTest_0_Success(msg);
            }
        });
    }

    @Override
    public void HttpIndex() {
        // Runs the inherited request off the UI thread and passes any Throwable to the default
        // uncaught-exception handler so the executor does not drop it; the other Http overrides do
        // the same.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    MainIndex_.super.HttpIndex();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void HttpSLive() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    MainIndex_.super.HttpSLive();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void HttpTest() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    MainIndex_.super.HttpTest();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void HttpAnwser() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    MainIndex_.super.HttpAnwser();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * build() returns the MainIndex_ subclass, so fragments made this way get the view binding and
     * thread dispatch above.
     */
    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, MainIndex>
    {


        @Override
        public MainIndex build() {
            MainIndex_ fragment_ = new MainIndex_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
