/*
 * A generic paged list page built on BaseMiddleView. Subclasses supply the title, hint texts, row
 * views, page size and the load calls, then report results through showList, appendList, showError
 * and onLoadFailed. Opening the page, pull-to-refresh and retry all go through reload, which shows
 * the spinner and calls loadData. Pull-to-load-more passes the last loaded item to handleItem so
 * the subclass can fetch the next page. Login-related error codes lead to showLoginPrompt, which
 * registers for action 1010, and onMessage reloads the list when that action arrives.
 */
package com.alnoVo.DanMuKu.View;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.ActionDispatcher;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.MessageListener;
import com.alnoVo.DanMuKu.model.ChatEvent;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Widget.ExListView.ExListView;

import java.util.ArrayList;
import java.util.List;

public abstract class PagedListView<T> extends BaseMiddleView implements MessageListener, ExListView.PullLoadListener {

    protected abstract String getTitle();

    protected abstract String getLoginHint();

    protected abstract String getNoDataHint();

    protected abstract View getItemView(int position, T data, View convertView, ViewGroup parent);

    protected abstract void onDataItemClick(T data, int position);

    protected abstract void loadData();

    /**
     * This is the number of rows in a full page; a shorter result marks the last page and turns
     * load-more off.
     */
    protected abstract int getOnceLoadCount();

    protected abstract boolean isPullRefreshEnabled();

    protected abstract boolean isPullLoadEnabled();

    protected abstract void onLoggedIn();

    private ExListView listView;
    private PagedListView.ListAdapter2 adapter;
    private boolean refreshed = false;
    private boolean waitingLogin = false;

    @SuppressWarnings({"deprecation", "unchecked"})
    public PagedListView(Context context, Object param) {
        super(context, param);
        // getTitle runs during construction, before the subclass's own field initializers, so it
        // must not depend on them.
        setActionBarTitle(getTitle());
        showLeftButton();
        hideRightButtons();

        // Inflating with attachToRoot false keeps the layout's own params, and addContentView then
        // attaches the view to the content area.
        View contentView = LayoutInflater.from(context).inflate(R.layout.ab, this, false);
        initListView(contentView);
        addContentView(contentView);

     }

    private void initListView(View view){
        listView = (ExListView)view.findViewById(R.id.fj);
        listView.setXListViewListener(this);
        listView.setPullRefreshEnable(isPullRefreshEnabled());
        listView.setPullLoadEnable(isPullLoadEnabled());
        adapter = new ListAdapter2();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The raw position counts header rows, so getItem goes through the parent's
                // adapter, while onDataItemClick gets the data index. With one header, tapping the
                // first data row gives position 1, which is passed on as 0.
                onDataItemClick((T) parent.getAdapter().getItem(position), position - listView.getHeaderViewsCount());
            }
        });
    }

    @Override
    public void onShow() {
        super.onShow();
        // The list reloads from the start each time the page is shown.
        reload();
    }

    private void reload() {
        showLoading();
        loadData();
    }

    protected Object getAdapterItem(int position){
        // The position here indexes the adapter's data directly, with no header offset.
        return adapter.getItem(position);
    }

    protected void setItem(int position, Object o){
        adapter.setItemAt(position, o);
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        // Only a tap on the login link registers the page, so the page is unregistered only in
        // that case.
        if (waitingLogin){
            ActionDispatcher.getInstance().unregister(1010, this);
        }
    }

    @Override
    public void onRefresh() {
        reload();
    }

    @Override
    public void onLoadMore() {
        // getLastItem returns null when the list is empty, so handleItem has to accept null.
        handleItem((T) adapter.getLastItem());
    }

    protected abstract void handleItem(T lastItem);

    @SuppressWarnings("deprecation")
    protected void showList(List list) {
        hideLoading();
        listView.stopRefresh();
        // An empty result leaves the current adapter rows in place and shows the empty view with
        // the no-data hint.
        if (list.isEmpty()) {
            setNoDataText(getNoDataHint());
            showContent();
        } else {
            adapter.replaceItems(list);
            // With a page size of 20, 13 rows turn load-more off, while 20 rows set it back to
            // isPullLoadEnabled().
            if (list.size() < getOnceLoadCount()){
                listView.setPullLoadEnable(false);
            } else {
                listView.setPullLoadEnable(isPullLoadEnabled());
            }
        }
    }

    protected void showError(ChatEvent event) {
        hideLoading();
        listView.stopRefresh();
        // An error changes the screen only while no rows are loaded; with rows on screen, the
        // spinner and refresh indicator just stop. Code -1 shows the error view, 1001 or 1002
        // shows the login prompt, and any other code shows the error text.
        if (adapter.isEmpty()) {
            if (adapter.isEmpty() && event.getCode() == -1) {
                setNoNetText(getResString(R.string.ad));
                showErrorView();
                // refreshed is set only by onRetryClick, so the extra banner appears only when a
                // retry fails.
                if (refreshed){
                    enqueueInfoRes(R.string.ae);
                }
            } else if (event.getCode() == 1001 || event.getCode() == 1002) {
                showLoginPrompt();
            } else {
                showErrorText(getResString(R.string.ad));
            }
        }
    }

    @Override
    public void onRetryClick() {
        hideErrorView();
        showLoading();
        reload();
        refreshed = true;
    }

    @SuppressWarnings("deprecation")
	private void showLoginPrompt() {
        if (adapter.isEmpty()) {
            setNoDataText(getLoginHint());
            String login = getResString(R.string.ek);
            String text = getResString(R.string.ej);

            // In the link, only the first part, the login string, is underlined and colored.
            SpannableString sp = new SpannableString(login + text);
            sp.setSpan(new UnderlineSpan(), 0, login.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.e)), 0, login.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            emptyView.findViewById(R.id.tl).setVisibility(VISIBLE);
            ((TextView)emptyView.findViewById(R.id.tl)).setText(sp);
            emptyView.findViewById(R.id.tl).setOnClickListener(new OnClickListener() {
                @SuppressWarnings("unchecked")
                @Override
                public void onClick(View v) {
                    waitingLogin = true;
                    ActionDispatcher.getInstance().register(1010, PagedListView.this);
                    // The view receives whether a last user name is stored.
                    DanmuViewManager.showView(1801, Boolean.valueOf(!TextUtils.isEmpty(AccountStore.getLastUserName())));
                }
            });
            showContent();
        } else {
            // If rows are already shown, a session dialog is used instead of the inline link.
            DanmuViewManager.showSessionDialog();
        }
    }

    protected void appendList(List list) {
        listView.stopLoadMore();

        adapter.addItems(list);

        // An empty page still counts as short when the page size is positive, so load-more turns
        // off and the im banner is queued as well.
        if( list.size() < getOnceLoadCount() )
            listView.setPullLoadEnable(false);

        if (list.isEmpty()) {
            enqueueInfoRes(R.string.im);
        }
    }

    protected void onLoadFailed(ChatEvent event) {
        listView.stopLoadMore();

        // Code -1 queues a banner and 1001 goes to the login prompt; any other code only stops the
        // load-more indicator.
        if (event.getCode() == -1) {
            enqueueInfo(getResString(R.string.ae));
        } else if (event.getCode() == 1001) {
            showLoginPrompt();
        }
    }

    class ListAdapter2 extends BaseAdapter{
        /**
         * The item list is a raw list holding whatever the subclass passes in, and getView casts
         * each entry to T.
         */
        private List items = new ArrayList();
        public void replaceItems(List list){
            items.clear();
            addItems(list);
        }

        public void addItems(List list){
            items.addAll(list);
            notifyDataSetChanged();
        }

        public void setItemAt(int index, Object o){
            // An index outside the list is ignored, and then no redraw is requested.
            if (index >= 0 && index < items.size()){
                items.set(index, o);
                notifyDataSetChanged();
            }
        }

        public Object getLastItem(){
            return items.size() > 0 ? items.get(items.size() - 1) : null;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the row's position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItemView(position, (T) items.get(position), convertView, parent);
        }
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onMessage(int what, Object... params) {
        // When login completes, onLoggedIn runs, the page unregisters, the empty view and login
        // link are hidden, and the list reloads.
        if (what == 1010){
            onLoggedIn();
            ActionDispatcher.getInstance().unregister(1010, this);
            waitingLogin = false;

            hideEmptyView();
            emptyView.findViewById(R.id.tl).setVisibility(GONE);

            reload();
        }
    }
}
