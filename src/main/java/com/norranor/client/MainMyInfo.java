/*
 * Opens the user's detail page. afterview tints the status bar, reads the saved userid, shows a
 * progress dialog and starts HttpInfo off the UI thread. HttpInfo posts My/info. It passes the
 * outcome to returnSuccess, which fills the text fields and picture from the data object, or to
 * returnError, which toasts the message; both dismiss the dialog.
 */
package com.norranor.client;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norranor.client.plug.StatusBar.StatusBar;
import com.norranor.client.pub.MyToast;
import com.norranor.client.pub.ProgressDialog;
import com.norranor.client.pub.PubFunction;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.squareup.picasso.Picasso;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 个人信息: the user's own details from the server (My/info).
 */
@EActivity(R.layout.main_my_info)
public class MainMyInfo extends Activity {
	@ViewById
	LinearLayout page_return;
	@ViewById
	ImageView i_1;
	@ViewById
	TextView realname;
	@ViewById
	TextView mobile;
	@ViewById
	TextView email;
	@ViewById
	TextView class_id;
	@ViewById
	TextView sign;

	private ProgressDialog progressDialog;
	/**
	 * Read in afterview with no check for empty, so a logged-out user's empty id is sent as it is.
	 */
	private String uid = "";

	@AfterViews
	void afterview() {
		new StatusBar(this);
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(0);
		uid = getSharedPreferences("userInfo", MODE_PRIVATE).getString("userid", "");
		progressDialog = new ProgressDialog(this);
		HttpInfo();
		progressDialog.show();
	}

	@Click
	void page_return() {
		finish();
	}

	@UiThread
	void returnSuccess(String message, String data) {
		progressDialog.dismiss();
		try {
			JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
			// The fields are set in order, and each getString throws on a missing key. Without
			// "email", for example, realname and mobile are filled, and the catch leaves email,
			// class_id, sign and the picture unset.
			realname.setText(jsonObject.getString("realname"));
			mobile.setText(jsonObject.getString("mobile"));
			email.setText(jsonObject.getString("email"));
			class_id.setText(jsonObject.getString("class_id"));
			sign.setText(jsonObject.getString("sign"));
			// The picture loads only when imgurl is not empty; otherwise i_1 keeps its layout
			// image.
			if (!jsonObject.getString("imgurl").equals("")) {
				Picasso.with(this).load(jsonObject.getString("imgurl")).into(i_1);
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	@UiThread
	void returnError(String message) {
		progressDialog.dismiss();
		MyToast.showTheToast(this, message);
	}

	@Background
	void HttpInfo() {
		try {
			JSONObject reply = PubFunction.post("My/info", uid);
			if (reply == null) {
				returnError("服务器错误：HttpInfo");
			} else if (reply.getString("status").equals("1") && reply.has("data")) {
				// data is read with getString, which turns a nested object into the JSON text that
				// returnSuccess parses.
				returnSuccess(reply.getString("msg"), reply.getString("data"));
			} else {
				returnError(reply.getString("msg"));
			}
		} catch (Exception e) {
			returnError("json解析错误：HttpInfo");
		}
	}
}
