/*
 * Shows the team's news as a list that pages as the user scrolls. InitialLoadTask fetches the team
 * and the first page; LoadMoreTask then appends the page after the last loaded item whenever
 * scrolling stops near the end. The footer row marks that more pages may exist: it stays while the
 * last page was full and is removed once a short or empty page arrives. newsList and the adapter
 * hold the same items and are grown together. Edits made on other screens come back through
 * activity results, the ResultListener callbacks and, on resume, through updates stored in
 * PrefsStore.
 */
package com.veltavo.android.news;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.holders.NewsViewHolder;
import com.veltavo.android.model.ApiModel;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.News;
import com.veltavo.android.model.Team;
import com.veltavo.android.proxy.FlurrySession;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.timeline.ResultListener;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

import java.util.List;

public class NewsListActivity extends AppCompatActivity implements AbsListView.OnScrollListener, ResultListener
{
    /**
     * Loading row at the end of the list; onScrollStateChanged checks for it before paging.
     */
    private FrameLayout footerView;
    private NewsAdapter adapter;
    private ListView listView;
    private ProgressBar loadingIndicator;
    private Button retryButton;
    /**
     * Items loaded so far; null until the first load. The adapter's getItem reads this list while
     * its count comes from the adapter's own copy, so the two must grow together.
     */
    private List<News> newsList;
    private Team team;
    /**
     * Items asked for per request; a page shorter than this ends paging.
     */
    private final long pageSize = 10;
    /**
     * Null when no page load runs; onScrollStateChanged starts one only then.
     */
    private LoadMoreTask moreLoadTask;
    private InitialLoadTask initialLoadTask;

    /**
     * Hides the retry button and runs the first load again.
     */
    private void onRetryClicked(View view)
    {
        retryButton.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
        initialLoadTask = new InitialLoadTask();
        initialLoadTask.execute();
    }

    @Override
    public void onItemLoaded(ApiModel result) {
        // replace our version of the news with the updated one
        for (int i = 0; i < newsList.size(); i++) {
            if (newsList.get(i).getId() == result.getId()) {
                newsList.set(i, (News)result);
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemUpdated(ApiModel result) { }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Comment comment;

        // For request code 113, the edited comment replaces the first comment with the same id
        // across all loaded news; the labelled break stops both loops after one match.
        if (requestCode == 113 && data != null && data.hasExtra("comment")) {
            comment = data.getParcelableExtra("comment");
            if (comment != null) {
                outerLoop:
                for (News news : newsList) {
                    for (int j = 0; j < news.getCommentCount(); j++) {
                        if (news.getComments().get(j).getId() == comment.getId()) {
                            news.getComments().set(j, comment);
                            break outerLoop;
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_news);
        ActionBarStyler.styleTitle(this);
        Analytics.tracker.trackScreen("News");

        // The footer is added before setAdapter so the ListView wraps the adapter in a way that
        // lets footers be added later; it is then removed until a full page shows there may be
        // more.
        footerView = (FrameLayout) getLayoutInflater().inflate(R.layout.loading_row, null);
        listView = findViewById(R.id.news_list);
        listView.addFooterView(footerView);
        listView.setOnScrollListener(this);
        adapter = new NewsAdapter(this);
        listView.setAdapter(adapter);
        listView.removeFooterView(footerView);

        loadingIndicator = findViewById(R.id.empty);
        retryButton = findViewById(R.id.btn_retry);
        // Index 0 of getCompoundDrawables is the left drawable, which is tinted with the theme
        // colour and set back.
        Drawable icon = retryButton.getCompoundDrawables()[0];
        Drawable tintedIcon = DrawableTinter.tint(icon, getResources().getColor(R.color.theme_primary));
        retryButton.setCompoundDrawablesWithIntrinsicBounds(tintedIcon, null, null, null);
        retryButton.setOnClickListener((View v) -> onRetryClicked(v));

        initialLoadTask = new InitialLoadTask();
        initialLoadTask.execute();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running load, so onCancelled runs in place of onPostExecute and the views of
        // a destroyed activity are not touched.
        if (initialLoadTask != null) {
            initialLoadTask.cancel(true);
        }
        if (moreLoadTask != null) {
            moreLoadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Nothing to merge before the first load has produced a list.
        if (newsList != null) {
            boolean updated = false;
            // check the list of updated items to see if any of our news items were updated
            List<ApiModel> updates = PrefsStore.getUpdatedTimelineModels(this);
            for (ApiModel item : updates) {
                for (int i = 0; i < newsList.size(); i++) {
                    // Matching relies on ApiModel.equals; the stored updates are cleared after
                    // one pass, so each update is applied only once.
                    if (item.equals(newsList.get(i))) {
                        newsList.set(i, (News)item);
                        updated = true;
                        break;
                    }
                }
            }
            PrefsStore.clearUpdatedTimelineModels(this);
            // The list is redrawn only when something was replaced.
            if (updated) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads the next page when scrolling stops with the last visible row within two of the
        // end, only when no page load is running, an initial list exists and the footer shows
        // that more items may exist.
        if (scrollState == SCROLL_STATE_IDLE && moreLoadTask == null && newsList != null
                && listView.getFooterViewsCount() != 0
                && listView.getLastVisiblePosition() >= listView.getCount() - 2) {
            moreLoadTask = new LoadMoreTask();
            moreLoadTask.execute();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurrySession.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurrySession.endSession(this);
    }

    /**
     * Rows are bound by NewsViewHolder instances kept in each row's tag.
     */
    public class NewsAdapter extends ArrayAdapter<News> {
        private LayoutInflater inflater;

        NewsAdapter(Context context) {
            super(context, R.layout.row_timeline_news);

            inflater = LayoutInflater.from(context);
        }

        @Override
        public News getItem(int position) {
            return newsList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NewsViewHolder holder;

            // A new row stores its holder as the tag; a recycled row reuses it, so only setNews
            // runs for each position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_timeline_news, parent, false);

                holder = new NewsViewHolder(getContext(), convertView, inflater, team, true, NewsListActivity.this);
                convertView.setTag(holder);
            } else {
                holder = (NewsViewHolder) convertView.getTag();
            }

            holder.setNews(getItem(position));

            return convertView;
        }
    }

    /**
     * Fetches the team and the first page; error carries an API failure to onPostExecute.
     */
    private class InitialLoadTask extends AsyncTask<Void, Void, List<News>> {
        private Exception error;

        @Override
        protected List<News> doInBackground(Void... params) {
            error = null;
            if (isCancelled()) {
                return null;
            }

            try {
                long teamId = GameConfig.getVersionCode(getApplicationContext());
                team = MySeatApiClient.getInstanceWithTask(NewsListActivity.this, this)
                        .getTeam(teamId);

                // On failure newsList keeps whatever it held before, and that is what is returned.
                newsList = MySeatApiClient.getInstanceWithTask(NewsListActivity.this, this).
                        fetchNews(teamId, pageSize);
            } catch (MySeatApiException e) {
                e.printStackTrace();
                error = e;
            }

            return newsList;
        }

        @Override
        protected void onPreExecute() {
            // Hides the list behind the loading indicator while the first page loads.
            loadingIndicator.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(List<News> result) {
            initialLoadTask = null;
            loadingIndicator.setVisibility(View.GONE);
            // On error only the retry button appears and the list stays hidden.
            if (error != null) {
                retryButton.setVisibility(View.VISIBLE);
                error = null;
                return;
            }

            newsList = result;

            if (result != null) {
                // The adapter's contents are replaced, so a retry does not duplicate rows.
                adapter.clear();
                adapter.addAll(result);

                // With pageSize 10, a first page of 10 items keeps the footer so scrolling can ask
                // for more; a page of 7 removes it and paging stops.
                if (result.size() >= pageSize) {
                    if (listView.getFooterViewsCount() == 0) {
                        listView.addFooterView(footerView);
                    }
                } else {
                    if (listView.getFooterViewsCount() != 0) {
                        listView.removeFooterView(footerView);
                    }
                }
            }

            listView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {
            initialLoadTask = null;
        }
    }

    /**
     * Fetches the page after the last loaded item and appends it; failures are only logged and
     * leave the footer, so a later idle scroll tries again.
     */
    private class LoadMoreTask extends AsyncTask<Void, Void, List<News>> {

        @Override
        protected List<News> doInBackground(Void... params) {
            List<News> result = null;
            try {
                // Pages by the id of the last item loaded; an empty list has no last item, so
                // nothing is fetched.
                int lastItem = newsList.size() - 1;
                if (lastItem < 0) {
                    return null;
                }
                News news = newsList.get(lastItem);
                result = MySeatApiClient.getInstanceWithTask(NewsListActivity.this, this)
                        .fetchNewsPage(team.getId(), pageSize, news.getId());
            } catch (MySeatApiException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<News> newsList) {
            moreLoadTask = null;
            // A null result, from an error or an empty list, changes nothing, so the footer stays
            // and the next idle scroll retries.
            if (newsList == null) {
                return;
            }

            // With pageSize 10, a page of 4 items removes the footer, so onScrollStateChanged
            // stops paging.
            if ((newsList.isEmpty() || newsList.size() < pageSize) && listView.getFooterViewsCount() != 0) {
                listView.removeFooterView(footerView);
            }

            if (!newsList.isEmpty()) {
                // Each item goes into both the adapter and newsList, keeping the count and getItem
                // in step.
                for (News item : newsList) {
                    adapter.add(item);
                    NewsListActivity.this.newsList.add(item);
                }

                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
            // Frees the slot so a later scroll can start a page load again.
            moreLoadTask = null;
        }
    }
}
