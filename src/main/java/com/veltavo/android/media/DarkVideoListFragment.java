/*
 * Lists the team's videos page by page in a ListView and keeps them current when the user comes
 * back from a video. refresh starts InitialLoadTask, which loads the team and the first page and
 * replaces the list. Scrolling to the bottom starts LoadMoreTask, which appends the next older
 * page until a short page marks the end. Both tasks share the videos list with VideoAdapter. Each
 * task's field is non-null only while that task runs, so at most one task of each kind is running
 * at a time. onResume and onItemLoaded swap in updated Video models.
 */
package com.veltavo.android.media;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.veltavo.android.BaseFragment;
import com.veltavo.android.holders.VideoTimelineHolder;
import com.veltavo.android.model.ApiModel;
import com.veltavo.android.model.Refreshable;
import com.veltavo.android.model.Team;
import com.veltavo.android.model.Video;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.timeline.ResultListener;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The team's published videos, newest first, one card each; a card opens the video details.
 * The "videos" tab shows it, and VideoListActivity hosts it for the menu and the deep link.
 */
public class DarkVideoListFragment extends BaseFragment implements Refreshable, AbsListView.OnScrollListener, ResultListener {
    /**
     * A page shorter than this is taken as the last one.
     */
    private final long pageSize = 10;
    private ListView listView;
    private ProgressBar loadingIndicator;
    private Button retryButton;
    private VideoAdapter adapter;
    private List<Video> videos = new ArrayList<>();
    /**
     * Set by InitialLoadTask and passed to each row holder; LoadMoreTask reads its id.
     */
    private Team team;
    private InitialLoadTask initialLoadTask;
    private LoadMoreTask moreLoadTask;
    /**
     * Set after every load, so a refresh that returns a full page lets paging resume.
     */
    private boolean hasReachedEnd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_list, container, false);
        listView = view.findViewById(R.id.video_list);
        loadingIndicator = view.findViewById(R.id.empty);
        retryButton = view.findViewById(R.id.btn_retry);
        Drawable tintedIcon = DrawableTinter.tint(retryButton.getCompoundDrawables()[0], getResources().getColor(R.color.theme_primary));
        retryButton.setCompoundDrawablesWithIntrinsicBounds(tintedIcon, null, null, null);
        retryButton.setOnClickListener(v -> refresh());

        adapter = new VideoAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        // Starts the first load for every new view. Videos already in the list stay shown until it
        // returns.
        refresh();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Likes and comments made on the details screen come back through the updated models.
        boolean updated = false;
        for (ApiModel item : PrefsStore.getUpdatedTimelineModels(getActivity())) {
            for (int i = 0; i < videos.size(); i++) {
                // Every matching row is replaced. equals decides what counts as the same video
                // here, while onItemLoaded compares ids.
                if (item instanceof Video && item.equals(videos.get(i))) {
                    videos.set(i, (Video) item);
                    updated = true;
                }
            }
        }
        if (updated) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelled tasks run onCancelled instead of onPostExecute, so they never touch the
        // destroyed views.
        if (initialLoadTask != null) {
            initialLoadTask.cancel(true);
        }
        if (moreLoadTask != null) {
            moreLoadTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void refresh() {
        // Ignored before the view exists and while a first load is running, so repeated taps on
        // retry start only one load.
        if (listView != null && initialLoadTask == null) {
            initialLoadTask = new InitialLoadTask();
            initialLoadTask.execute();
        }
    }

    @Override
    public void onItemLoaded(ApiModel result) {
        for (int i = 0; i < videos.size(); i++) {
            if (videos.get(i).getId() == result.getId()) {
                videos.set(i, (Video) result);
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemUpdated(ApiModel result) { }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads more only when the list stops scrolling with the last visible row among the final
        // two, for example row 8 or 9 of 10. It never loads on an empty list or after the end, and
        // never runs two page loads at once.
        if (scrollState == SCROLL_STATE_IDLE && !hasReachedEnd && !videos.isEmpty() && moreLoadTask == null
                && listView.getLastVisiblePosition() >= listView.getCount() - 2) {
            moreLoadTask = new LoadMoreTask();
            moreLoadTask.execute();
        }
    }

    private class VideoAdapter extends ArrayAdapter<Video> {
        private LayoutInflater inflater;

        VideoAdapter(Context context) {
            super(context, R.layout.row_timeline_video);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public Video getItem(int position) {
            return videos.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VideoTimelineHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_timeline_video, parent, false);
                // The fragment is passed as the ResultListener, the interface whose onItemLoaded
                // replaces a video by id.
                holder = new VideoTimelineHolder(getActivity(), convertView, inflater, team, true, DarkVideoListFragment.this);
                convertView.setTag(holder);
            } else {
                holder = (VideoTimelineHolder) convertView.getTag();
            }
            holder.setVideo(getItem(position));
            return convertView;
        }
    }

    private class InitialLoadTask extends AsyncTask<Void, Void, List<Video>> {
        private MySeatApiException error;

        @Override
        protected void onPreExecute() {
            retryButton.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Video> doInBackground(Void... params) {
            try {
                // The team id comes from GameConfig.getVersionCode. The team and the first
                // pageSize videos are loaded in one background run.
                long teamId = GameConfig.getVersionCode(getActivity());
                MySeatApiClient client = MySeatApiClient.getInstanceWithTask(getActivity(), this);
                team = client.getTeam(teamId);
                return client.getVideos(teamId, null, pageSize, true, true).second;
            } catch (MySeatApiException e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Video> result) {
            initialLoadTask = null;
            loadingIndicator.setVisibility(View.GONE);
            // On failure the old list stays and only the retry button is shown.
            if (error != null || result == null) {
                retryButton.setVisibility(View.VISIBLE);
                return;
            }
            videos.clear();
            videos.addAll(result);
            // Example: 7 videos on a page of 10 set hasReachedEnd, so scrolling loads nothing
            // more. Exactly 10 videos allow another page.
            hasReachedEnd = result.size() < pageSize;
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onCancelled() {
            initialLoadTask = null;
        }
    }

    private class LoadMoreTask extends AsyncTask<Void, Void, List<Video>> {
        @Override
        protected List<Video> doInBackground(Void... params) {
            try {
                // Pages backwards from the oldest video shown.
                long lastId = videos.get(videos.size() - 1).getId();
                return MySeatApiClient.getInstanceWithTask(getActivity(), this)
                        .fetchVideos(team.getId(), null, lastId, pageSize, false, true, null, true).second;
            } catch (MySeatApiException e) {
                // A failed page is dropped without a message. The cleared task field lets the next
                // idle scroll try again.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Video> result) {
            moreLoadTask = null;
            if (result == null) {
                return;
            }
            // An empty page also sets hasReachedEnd, since 0 is less than pageSize.
            hasReachedEnd = result.size() < pageSize;
            videos.addAll(result);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onCancelled() {
            // Cleared here too, so a cancelled task does not block later loads.
            moreLoadTask = null;
        }
    }
}
