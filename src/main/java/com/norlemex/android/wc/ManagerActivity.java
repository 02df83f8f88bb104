/*
 * Shows the signed-in home menu as a grid built from three parallel arrays, ICONS, NAMES and
 * TARGETS, read at the same position. A tap opens the screen in TARGETS at that position, or signs
 * off when the entry is null. The back key signs off instead of just closing the screen.
 */
package com.norlemex.android.wc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellator.android.swiper.R;

/**
 * The home menu after sign-in: one entry per service, and sign-off. Back signs off too.
 */
public class ManagerActivity extends ItronUIBaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * ICONS, NAMES and TARGETS must keep the same length and order. MenuAdapter counts and labels
	 * from NAMES, while onItemClick indexes TARGETS with the same position. For example, position
	 * 5 is the power icon with the sign-off name and a null target.
	 */
	private static final int[] ICONS = { android.R.drawable.ic_menu_add, android.R.drawable.ic_menu_search,
			android.R.drawable.ic_menu_recent_history, android.R.drawable.ic_menu_upload,
			android.R.drawable.ic_menu_rotate, android.R.drawable.ic_lock_power_off };
	private static final String[] NAMES = { "收款", "余额查询", "交易查询", "资质上传", "更换刷卡器", "退出登录" };
	/** the screen of each entry; null is sign-off */
	private static final Class<?>[] TARGETS = { ReceiptActivity.class, BalanceQueryActivity.class,
			TransactionsQueryActivity.class, QualifyActivity.class, ReplaceKSNActivity.class, null };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manager);
		setTitle(R.string.app_name);
		setActivityPara(true, false, true);

		GridView grid = (GridView) findViewById(R.id.manager_grid);
		grid.setAdapter(new MenuAdapter());
		grid.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position comes from MenuAdapter, so it lies within NAMES.length and therefore within
		// TARGETS.
		Class<?> target = TARGETS[position];
		if (target == null)
			signoff();
		else
			startActivity(new Intent(this, target));
	}

	@Override
	public void onBackPressed() {
		// Replaces the default finish(), so leaving the menu always ends the login.
		signoff();
	}

	private class MenuAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return NAMES.length;
		}

		@Override
		public Object getItem(int position) {
			return NAMES[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views get both icon and text set again below, so none keeps another entry's
			// contents.
			View v = convertView;
			if (v == null)
				v = getLayoutInflater().inflate(R.layout.grid_item, parent, false);
			((ImageView) v.findViewById(R.id.grid_item_icon)).setImageResource(ICONS[position]);
			((TextView) v.findViewById(R.id.grid_item_text)).setText(NAMES[position]);
			return v;
		}
	}
}
