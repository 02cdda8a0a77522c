package com.app.earneo.interfaces;

/**
 * Called by a list adapter when the user scrolls to the end and the next page should be loaded.
 */
public interface OnLoadMoreListener {
    /**
     * HistoryActivity answers this by asking for the next history page.
     */
    void onLoadMore();
}
