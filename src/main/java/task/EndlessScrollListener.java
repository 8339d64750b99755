package task;

import android.widget.AbsListView;

/**
 * Calls onScrolled once the last row of the list comes into view, and again only after more rows
 * have been added, so one page is asked for at a time.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    /** Row count at the last call, so the same end of the list does not ask twice. */
    private int lastTotal = 0;

    public abstract void onScrolled(int firstVisibleItem, int visibleItemCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (visibleItemCount > 0 && totalItemCount > lastTotal
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            lastTotal = totalItemCount;
            onScrolled(firstVisibleItem, visibleItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
