/*
 * Lists what a new home-screen widget can show and hands the tapped choice to the hosting
 * WidgetConfigure activity. The first row stands for all items and has a null url. Tag rows and
 * then subscription rows follow, each carrying its uid in url. The displayed labels come from
 * mChoices in the same order, so one position indexes both.
 */
package unnamed;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.provider.ReaderManager;
import com.lorvivio.android.greader.reader.provider.Subscription;
import com.lorvivio.android.greader.reader.provider.Tag;
import com.lorvivio.android.greader.ui.widget.WidgetConfigure;
import com.lorvivio.android.util.ListItem;

import java.util.ArrayList;

/**
 * What a new widget shows: All, a folder, a label or a subscription. The choice goes to the
 * activity's saveWidget.
 */
public class WidgetConfigureFragment extends ListFragment {

	/**
	 * This order is the adapter's row order. onListItemClick relies on it to map a position back
	 * to its choice.
	 */
	private final ArrayList<ListItem> mChoices = new ArrayList<ListItem>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mChoices.add(new ListItem(getString(R.string.label_all), null));
		// Tags come before subscriptions, in the order getTagList returns them.
		for (Tag tag : Tag.getTagList(getActivity(), true, true, false))
			mChoices.add(new ListItem(tag.label, tag.uid));
		for (Subscription sub : ReaderManager.getSubs(getActivity()))
			mChoices.add(new ListItem(sub.title, sub.uid));
		ArrayList<String> labels = new ArrayList<String>();
		for (ListItem choice : mChoices)
			labels.add(choice.title);
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, labels));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ListItem choice = mChoices.get(position);
		// The widget id is read from the fragment's arguments; if it is absent,
		// INVALID_APPWIDGET_ID is passed on. For the All row both the url and the title passed are
		// null, while any other row passes its uid and label or title.
		int widgetId = getArguments().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		((WidgetConfigure) getActivity()).saveWidget(widgetId, choice.url, choice.url == null ? null : choice.title);
	}
}
