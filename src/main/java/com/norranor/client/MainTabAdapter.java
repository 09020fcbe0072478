/*
 * Binds t_1..t_3 of each row map to the text views through SimpleAdapter. getView then adds the
 * row's picture with Picasso.
 */
package com.norranor.client;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

/**
 * Rows of the tab screens (main_tab_item): texts t_1..t_3, and the picture "bg_img_url" in i_1
 * when the row has one.
 */
public class MainTabAdapter extends SimpleAdapter {
	private Context context;
	/**
	 * Kept so getView can read each row's bg_img_url. Extra keys such as id stay in the maps for
	 * the screens' click handlers.
	 */
	private List<Map<String, String>> data;

	public MainTabAdapter(Context context, List<Map<String, String>> data) {
		super(context, data, R.layout.main_tab_item, new String[] { "t_1", "t_2", "t_3" },
				new int[] { R.id.t_1, R.id.t_2, R.id.t_3 });
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ImageView imageView = (ImageView) view.findViewById(R.id.i_1);
		String url = data.get(position).get("bg_img_url");
		// A missing or empty url leaves i_1 untouched.
		if (url != null && url.length() > 0) {
			imageView.setVisibility(View.VISIBLE);
			Picasso.with(context).load(url).into(imageView);
		}
		return view;
	}
}
