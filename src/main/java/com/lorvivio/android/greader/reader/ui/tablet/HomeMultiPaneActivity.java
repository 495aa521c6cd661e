package com.lorvivio.android.greader.reader.ui.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvivio.android.greader.reader.Prefs;
import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.ui.ItemListFragment;
import com.lorvivio.android.greader.reader.ui.phone.HomeActivity;

/**
 * The start on a large screen: the subscriptions with the chosen subscription's items beside
 * them. An opened item takes the subscriptions' place until it is closed.
 */
public class HomeMultiPaneActivity extends HomeActivity {

	/**
	 * Shows the items of ReaderHelper.itemFilter beside the subscriptions, with the list settings
	 * ItemListActivity applies on the phone.
	 */
	public void showItemList() {
		ReaderHelper.itemFilter.unread = Prefs.isViewUnreadOnly(this) && !ReaderHelper.itemFilter.showsReadItems();
		ReaderHelper.showRichArticleList = Prefs.isShowRichArticleList(this);
		ReaderHelper.initSubTitleView(this, ReaderHelper.itemFilter, (TextView) findViewById(R.id.sub_title),
				(ImageView) findViewById(R.id.sub_icon));
		getSupportFragmentManager().beginTransaction().replace(R.id.item_list, new ItemListFragment()).commit();
	}

	/**
	 * An item opens in the item pane, in place of the subscriptions.
	 */
	@Override
	public void openActivityOrFragment(Intent intent) {
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStackImmediate();
		Fragment pane = new ItemMultiPaneFragment();
		pane.setArguments(intentToFragmentArguments(intent));
		fm.beginTransaction().add(R.id.item_pane, pane).addToBackStack(null).commit();
		showItemPane();
	}

	private void showItemPane() {
		findViewById(R.id.sub_list).setVisibility(View.GONE);
		findViewById(R.id.item_pane).setVisibility(View.VISIBLE);
	}

	/**
	 * Called when the item pane closes.
	 */
	public void showSubList() {
		// a rotation destroys the pane with its activity; the new activity shows it again
		if (isChangingConfigurations())
			return;
		findViewById(R.id.sub_list).setVisibility(View.VISIBLE);
		findViewById(R.id.item_pane).setVisibility(View.GONE);
	}

	/**
	 * An item pane restored after a rotation stays in the subscriptions' place.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (itemPane() != null)
			showItemPane();
	}

	private ItemMultiPaneFragment itemPane() {
		return (ItemMultiPaneFragment) getSupportFragmentManager().findFragmentById(R.id.item_pane);
	}

	/**
	 * The volume keys move between items or pages of the item pane, as Prefs says.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		ItemMultiPaneFragment pane = itemPane();
		int action = Prefs.getVolumeKeyAction(this);
		boolean up = keyCode == KeyEvent.KEYCODE_VOLUME_UP;
		if (pane == null || action == 0 || (!up && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN))
			return super.onKeyDown(keyCode, event);
		if (action == 1) {
			if (up)
				pane.previousItem();
			else
				pane.nextItem();
		} else if (up) {
			pane.pageUp();
		} else {
			pane.pageDown();
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && itemPane() != null
				&& Prefs.getVolumeKeyAction(this) > 0)
			return true;
		return super.onKeyUp(keyCode, event);
	}
}
