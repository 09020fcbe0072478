/*
 * Shows a live room's chat as a list and lets the user post to it, driven by messages from an
 * OpenLongLink socket. On view setup it reads the user and room ids, builds the list adapter,
 * creates its handlers and opens the link. The link's init message triggers a bind request, chat
 * messages become list rows, and slide and viewer-count messages are passed on to handlers held
 * statically by S_LiveInfo and S_LiveInfoLeft. Posting goes through HttpSendMessage, and
 * destroying the fragment sends a disconnect request and stops the link.
 */
package com.norranor.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.norranor.client.long_link.OpenLongLink;
import com.norranor.client.pub.MyToast;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;
import org.json.JSONTokener;

@EFragment(R.layout.s_live_info_right)
public class S_LiveInfoRight extends Fragment {
    @ViewById
    ListView list;
    @ViewById
    LinearLayout subimt;
    @ViewById
    EditText say_edittext;
    /**
     * Rows of the chat list, each map holding t_1, t_2, t_3 and from_client_tou. The adapter keeps
     * this same list object, so adding a map here and then calling notifyDataSetChanged is what
     * makes a new message show up.
     */
    private List<Map<String, String>> listdata = new ArrayList<>();
    private mySimpleAdapter listAdapter;
    private List<TextView> textViews = new ArrayList<>();
    private String uid = "";//用户id
    /**
     * Room id, read from the fragment argument "id" in init and sent with the bind, post and
     * disconnect requests.
     */
    private String roomid = "";

    //长链接
    private OpenLongLink longLink;
    private HttpBandLongLink httpBandLongLink;//绑定长链接请求
    private SharedPreferences sharedPreferences;
    /**
     * All handlers below are built in handler() on the thread that runs afterviews, so their
     * handleMessage bodies run on that thread even when OpenLongLink posts to them from its socket
     * thread.
     */
    private Handler linkIdHandler;
    private Handler sayHandler;
    private Handler pptHandler;
    private Handler countHandler;
    private Handler bandLinkSuccessHandler;
    private Handler errorHandler;
    private Handler submitSuccessHandler;
    private Handler submitErrorHandler;

    @AfterViews
    void afterviews() {
        // Order matters: init sets uid, roomid and the adapter before any message can arrive, and
        // handler() must create the handlers before connect stores them, or connect would be given
        // nulls.
        init();
        handler();
        longLink = new OpenLongLink(getActivity());
        longLink.connect(linkIdHandler, sayHandler, pptHandler, countHandler);
    }

    @Click
    void subimt() {
        // Sends the typed text with the room and user ids; the reply comes back through
        // submitSuccessHandler, which does nothing, or submitErrorHandler, which shows a toast.
        HttpSendMessage httpSendMessage = new HttpSendMessage(roomid, uid, say_edittext.getText().toString(), submitSuccessHandler, submitErrorHandler);
        httpSendMessage.start();
        // The box is cleared as soon as the request thread starts, before any reply arrives.
        say_edittext.setText("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tells the server the user leaves the room, then stops the heartbeat loop in OpenLongLink
        // by setting running to 0 and closes the socket.
        HttpDisLongLink httpDisLongLink = new HttpDisLongLink(uid, roomid);
        httpDisLongLink.start();
        longLink.setRunning(0);
        longLink.closeConnect();
        longLink = null;

    }

    private void handler() {
        /*
        linkIdHandler用于处理初始化长链接，获取数据
         */
        linkIdHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The id comes from the server's init message and is sent with uid and roomid in
                // the bind request; each init, including one after a reconnect, leads to another
                // bind.
                String longLinkId = msg.getData().getString("longLinkId");

                httpBandLongLink = new HttpBandLongLink(longLinkId, uid, roomid, bandLinkSuccessHandler, errorHandler);
                httpBandLongLink.start();
            }
        };
        /*
        sayHandler用于处理接收到的信息
         */
        sayHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String say = msg.getData().getString("say");
                try {

                    JSONTokener jsonParser = new JSONTokener(say);
                    // A missing field or a payload that is not a JSON object throws and is caught
                    // below, so that message is dropped and no row is added.
                    JSONObject json = (JSONObject) jsonParser.nextValue();
                    // Keys t_1 to t_3 match the from array given to the adapter in init;
                    // from_client_tou is the image address Picasso loads in getView.
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("t_1", json.getString("from_client_name"));
                    map.put("t_2", json.getString("content"));
                    map.put("t_3", json.getString("time"));
                    map.put("from_client_tou", json.getString("from_client_tou"));
                    listdata.add(map);
                    listAdapter.notifyDataSetChanged();
                    // From the fifth message on, for example when listdata reaches 5 rows, the
                    // list jumps to the last row and stays anchored to the bottom.
                    if (listdata.size() >= 5) {
                        scrollMyListViewToBottom();
                        list.setStackFromBottom(true);
                    }
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
            }
        };
        /*
        pptHandler用于处理接收到的ppt信息
         */
        pptHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String ppt = msg.getData().getString("ppt");
                try {
                    JSONTokener jsonParser = new JSONTokener(ppt);
                    JSONObject json = (JSONObject) jsonParser.nextValue();
                    // Only img_url is passed on, under the key "ppt", to the static handler in
                    // S_LiveInfo.
                    String url = json.getString("img_url");
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("ppt", url);
                    message.setData(bundle);
                    S_LiveInfo.changePPtHandler.sendMessage(message);
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
            }
        };
        /*
        countHandler用于处理接收到的人数信息
         */
        countHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String num = msg.getData().getString("num");

                // The count string is passed on unchanged to the static handler in S_LiveInfoLeft.
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("num", num);
                message.setData(bundle);
                S_LiveInfoLeft.changeNumHandler.sendMessage(message);
            }
        };
        bandLinkSuccessHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                System.out.println("绑定成功！");
            }
        };
        submitSuccessHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
        errorHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                System.out.println("绑定失败！");
            }
        };
        submitErrorHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The error text is read from the "msg" key of the message data.
                String s = msg.getData().getString("msg");
                MyToast.showTheToast(getActivity(), s);
            }
        };
    }

    private void scrollMyListViewToBottom() {
        // Posting runs the selection later on the list's thread, after the current handler
        // returns, so getCount includes the row just added; with 6 rows it selects position 5.
        list.post(new Runnable() {
            @Override
            public void run() {
                list.setSelection(listAdapter.getCount() - 1);
            }
        });

    }


    private void init() {
        sharedPreferences = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // uid falls back to an empty string when no user id is stored.
        uid = sharedPreferences.getString("userid", "");//用户id
        roomid = getArguments().getString("id");

        // Only the three text keys are mapped here; the image column is filled by the overridden
        // getView.
        listAdapter = new mySimpleAdapter(getActivity(), listdata, R.layout.s_live_info_right_item,
                new String[]{"t_1", "t_2", "t_3"},
                new int[]{R.id.t_1, R.id.t_2, R.id.t_3});
        list.setAdapter(listAdapter);
        list.setDividerHeight(0);
    }

    /**
     * Adapter that builds every row itself, filling three text views and an avatar image from the
     * row map at that position.
     */
    class mySimpleAdapter extends SimpleAdapter {
        private ViewHolder mHolder;
        private LayoutInflater mInflater;
        private List<? extends Map<String, ?>> data;
        private int resource;
        private String[] from;
        private int[] to;
        private Activity context;

        public mySimpleAdapter(Activity context, List<? extends Map<String, ?>> data,
                               int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            this.data = data;
            this.resource = resource;
            this.from = from;
            this.to = to;
            if (context != null) {
                mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh view is inflated for every position and convertView is ignored, so no row
            // view is reused.
            convertView = mInflater.inflate(
                    resource, null);

            TextView t_1 = (TextView) convertView.findViewById(R.id.t_1);
            t_1.setText(data.get(position).get("t_1").toString());
            TextView t_2 = (TextView) convertView.findViewById(R.id.t_2);
            t_2.setText(data.get(position).get("t_2").toString());
            TextView t_3 = (TextView) convertView.findViewById(R.id.t_3);
            t_3.setText(data.get(position).get("t_3").toString());
            ImageView imageView = (ImageView) convertView.findViewById(R.id.im);
            System.out.println(data.get(position).get("from_client_tou").toString());
            // Picasso loads the avatar from from_client_tou into the row's image view without
            // blocking getView.
            Picasso.with(getActivity()).load(data.get(position).get("from_client_tou").toString()).into(imageView);
            return convertView;
        }

        private class ViewHolder {
            TextView mTextView;
        }
    }
}
