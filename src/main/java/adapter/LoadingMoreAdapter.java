/*
 * Base for lists that show the loaded items followed by one extra footer row. The footer shows a
 * loading view while more items may come. It shows a "no more" hint once setNoMoreItems(true) is
 * called or the footer's position reaches a positive totalCount. Subclasses build item rows in
 * getItemView and may set totalCount. View types 1 (item) and 0 (footer) keep the two kinds apart
 * when rows are recycled.
 */
package adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellarel.manager.R;

import java.util.List;

/**
 * Adaptador (Adapter) con un pie de carga al final de la lista
 *
 */

public abstract class LoadingMoreAdapter extends BaseAdapter {

    /**
     * When true, the footer shows the end message instead of the loading view.
     */
    private boolean noMoreItems = false;

    protected List items;

    /**
     * Expected total number of items. At -1, or any value up to 0, the count check is off.
     */
    protected int totalCount = -1;

    protected Activity activity;

    public LoadingMoreAdapter(Activity activity, List items) {
        this.activity = activity;
        this.items = items;
    }

    public View getFooterView(int position, View convertView, ViewGroup parent){
        // The footer sits at position items.size(). With totalCount 20 and 20 items loaded the
        // message shows; with 15 loaded the loading view stays.
        if(noMoreItems || (position >= totalCount && totalCount>0)){
            TextView msgtv = new TextView(activity);
            msgtv.setHint(activity.getString(R.string.nomasactividades));
            msgtv.setGravity(Gravity.CENTER);
            return msgtv;
        }

        View progressView = convertView;

        // The message above is a bare TextView, so it is not reused as the loading view.
        if (convertView == null || convertView instanceof TextView) {
            LayoutInflater inflater = activity.getLayoutInflater();
            progressView = inflater.inflate(R.layout.loading_layout,parent, false);
        }

        return progressView;
    }

    public void setNoMoreItems(boolean noMoreItems) {
        this.noMoreItems = noMoreItems;
    }

    public abstract View getItemView(int position, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        // One more than the item count, for the footer.
        return items.size()+1;
    }

    @Override
    public Object getItem(int position) {
        // The footer row has no item, and its id is -1.
        return getItemViewType(position) == 1?items.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        return getItemViewType(position) == 1?position:-1;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the last item is the footer.
        return  position>=items.size()?0:1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(getItemViewType(position) == 0){
            return getFooterView(position, convertView, parent);
        }else{
            return getItemView(position, convertView, parent);
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only item rows are enabled; the footer cannot be clicked.
        return getItemViewType(position) == 1;
    }

}
