/*
 * Activity that shows the activity_main layout. Its socket, Gson, token and id fields are
 * declared, but onCreate only sets the content view.
 */
package com.norranor.client.long_link;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.norranor.client.R;
import com.norranor.client.long_link.bean.UserToken;
import com.google.gson.Gson;

import org.java_websocket.client.WebSocketClient;

public class MainActivity extends Activity {
    String TAG = "MainActivity";

    private String client_id;


    private static String address = "http://api.example:5858";

    WebSocketClient mWebSocketClient;



    private EditText et_content;
    private TextView mMTv_rec;

    private Gson mGson ;
    private UserToken mUserToken;



    private String uid="1000000";
    private String url;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing beyond the layout is set up at creation, so every field other than the preset
        // strings stays null.
        setContentView(R.layout.activity_main);

    }

}
