/*
 * Side-menu panel that shows an ordered list of entries, each a title with an optional icon, plus
 * a login/logout row, and forwards taps to a registered MenuViewCallback. Once inflation finishes,
 * the child views are looked up. Callers then clear and add entries, and call fillViewWithData to
 * build the list adapter from them. The callback is held weakly, so taps are dropped once it has
 * been collected. showLoginKiosque and showLogoutKiosque swap the login row's icon and texts
 * between the two states.
 */
package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarex.los.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;

public class MenuDrawerView extends RelativeLayout {
	
	/**
	 * Weak so the drawer does not keep its listener alive; both click handlers check get() for
	 * null before calling it.
	 */
	private WeakReference<MenuViewCallback> menuViewCallbackWeakReference;
	/**
	 * Title to drawable resource id, where insertion order is the row order. Adding a title twice
	 * keeps its first position and replaces its icon, e.g. A, B, then A again gives rows A, B with
	 * A's new icon.
	 */
	private LinkedHashMap<String, Integer> menuViewEntriesMap;
	private ListView menuListView;
	private MenuListArrayAdapter adapter;
	private RelativeLayout corporateLoginRelativeLayout;
	private ImageView corporateAccessLoginImageView;
	private TextView privateAccessTextView;
	private TextView loginTextView;
	
	public void setMenuViewCallback(MenuViewCallback menuViewCallback) {
		menuViewCallbackWeakReference = new WeakReference<MenuDrawerView.MenuViewCallback>(menuViewCallback);
	}
	
	public MenuDrawerView(Context context) {
		super(context);
	}
	public MenuDrawerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MenuDrawerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children exist only after inflation has finished, so the lookups happen here rather than
		// in the constructors.
		initView();
	}
	
	private void initView() {
		menuListView = (ListView)findViewById(R.id.menu_view_list_view);
		corporateLoginRelativeLayout = (RelativeLayout)findViewById(R.id.corporate_login_relative_layout);
		corporateLoginRelativeLayout.setOnClickListener(this.onCorporateLoginButtonClickListener);
		corporateAccessLoginImageView = (ImageView)corporateLoginRelativeLayout.findViewById(R.id.corporate_access_login_image_view);
		privateAccessTextView = (TextView)corporateLoginRelativeLayout.findViewById(R.id.private_access_text_view);
		loginTextView = (TextView)corporateLoginRelativeLayout.findViewById(R.id.login_text_view);
		// The map is created here, so clear and add calls only work after inflation.
		menuViewEntriesMap = new LinkedHashMap<String, Integer>();
	}
	
	public void clearMenuViewEntriesMap() {
		menuViewEntriesMap.clear();
	}
	
	public void addMenuViewEntry(String entryName, int entryIcon) {
		menuViewEntriesMap.put(entryName, entryIcon);
	}
	
	/**
	 * Call after adding entries: the adapter copies the titles when it is built, so entries added
	 * later need another call.
	 */
	public void fillViewWithData() {
		adapter = new MenuListArrayAdapter();
		menuListView.setAdapter(adapter);
		menuListView.setOnItemClickListener(this.onItemClickListener);		
	}
	
	public void showKiosqueLoginButton() {
		corporateLoginRelativeLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Marks the row in the ListView's choice state; index is the row position, which follows
	 * insertion order.
	 */
	public void setMenuEntrySelectedAtIndex(int index) {
		menuListView.setItemChecked(index, true);
	}
	
	public void showLoginKiosque() {
		corporateAccessLoginImageView.setImageResource(R.drawable.corporate_login_btn_selector);
		privateAccessTextView.setText(R.string.private_access);
		loginTextView.setText(R.string.connect);
	}
	
	public void showLogoutKiosque() {
		corporateAccessLoginImageView.setImageResource(R.drawable.corporate_back_btn_selector);
		privateAccessTextView.setText(R.string.return_home);
		loginTextView.setText(R.string.logout);

	}

	/**
	 * Rows take their titles from the keys array and their icons from the map.
	 */
	private class MenuListArrayAdapter extends BaseAdapter {

		private String[] keys;
		private int selectedIndex;

		public MenuListArrayAdapter() {
			// Snapshot of the titles in insertion order, indexed by list position.
			keys = menuViewEntriesMap.keySet().toArray(new String[menuViewEntriesMap.size()]);
		}

		@Override
		public int getCount() {
			return menuViewEntriesMap.size();
		}

		@Override
		public Object getItem(int position) {
			return menuViewEntriesMap.get(keys[position]);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so clicks are identified by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// A row is inflated only when the list has no recycled view to reuse; a reused
				// view gets its title, icon and visibility reset below.
				view = View.inflate(getContext(), R.layout.menu_drawer_layout_cell, null);
			}
			String entryName = keys[position];
			// getItem returns the boxed resource id, which is turned back into an int through its
			// text form.
			int entryIcon = Integer.parseInt(getItem(position).toString());
			TextView menuTitleTextView = (TextView)view.findViewById(R.id.menu_title_text_view);
			menuTitleTextView.setText(entryName);
			ImageView iconImageView = (ImageView)view.findViewById(R.id.icon_image_view);
			iconImageView.setImageResource(entryIcon);
			// An icon value of -1 marks an entry without an icon; INVISIBLE keeps the icon's
			// space, so the title does not shift.
			if(entryIcon == -1) {
				iconImageView.setVisibility(View.INVISIBLE);
			} else {
				iconImageView.setVisibility(View.VISIBLE);
			}
			return view;
		}
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			view.setSelected(true);
			if(menuViewCallbackWeakReference.get() != null) {
				// Passes the row position, which matches the entry's insertion order.
				menuViewCallbackWeakReference.get().onMenuItemClicked(position);
			}
		}
	};
	
	OnClickListener onCorporateLoginButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if(menuViewCallbackWeakReference.get() != null) {
				menuViewCallbackWeakReference.get().onCorporateLoginButtonClicked();
			}
		}
	};
		
	public interface MenuViewCallback {
		void onMenuItemClicked(int index);
		void onCorporateLoginButtonClicked();
	}
	
}
