/*
 * Shows the contents of one stadium category: for the gameday category or any gamedayevents deep
 * link it loads game-day events grouped under game headers, otherwise it loads merchants for the
 * category key. onCreate reads the arguments and any deep link; onCreateView calls setupViews,
 * which wires the ticket banner, list and retry button and then starts one of two AsyncTasks
 * through loadItems. Each task fetches on a background thread into shared fields (merchants or
 * gameDayEvents, plus apiError); its onPostExecute then hides the spinner and shows either retry,
 * an empty message or a new adapter. A row click opens StadiumMerchantActivity with the chosen
 * merchant or game event, and onDestroy cancels any running task.
 */
package com.veltavo.android.stadium;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import com.veltavo.android.GenericWebviewActivity;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.holders.EventBinder;
import com.veltavo.android.holders.GameDetailsHolder;
import com.veltavo.android.holders.GameEventHolder;
import com.veltavo.android.holders.MerchantHolder;
import com.veltavo.android.holders.PictureEventHolder;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Game;
import com.veltavo.android.model.GameDayEvents;
import com.veltavo.android.model.GameEvent;
import com.veltavo.android.model.Merchant;
import com.veltavo.android.model.Refreshable;
import com.veltavo.android.model.Team;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.StringUtils;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Fragment listing the items of a stadium category.
 */
public class StadiumItemsFragment extends Fragment implements Refreshable {
    /**
     * Each task field holds only the load in progress; the task clears it when it finishes or is
     * cancelled, and onDestroy cancels whatever is still set.
     */
    private MerchantLoadTask merchantTask;
    private GameDayLoadTask gameDayTask;
    private ListView listView;
    private MerchantAdapter merchantAdapter;
    private EventAdapter eventAdapter;
    private ProgressBar progressBar;
    private TextView noResultsView;
    private Button retryButton;
    /**
     * Kept from onCreateView so the adapters, created later in onPostExecute, can inflate rows.
     */
    private LayoutInflater inflater;
    private long userId;
    /**
     * Row map from the categories screen. Its category value chooses the merchant or game-day path
     * and its title becomes the action bar title; it is null when the argument is absent, as with
     * a deep link.
     */
    private Map<String, Object> category;
    private Event event;
    /**
     * Game from the arguments, or else the game of the event argument; when set, the game-day list
     * scrolls to this game's header.
     */
    private Game game;
    private com.veltavo.android.model.Status userGameStatus;
    private List<Merchant> merchants;
    private List<GameDayEvents> gameDayEvents;
    /**
     * Set on the background thread when a fetch throws, then read and reset in onPostExecute, so
     * one failure shows the retry button once.
     */
    private MySeatApiException apiError;
    private View bannerView;
    private ViewFlipper ticketFlipper;
    private String ticketUrl;
    private boolean greyCup;
    private String deepLinkCategory = ""; //holds deep link for to-day events deep link handling
    /**
     * Empty when there is no deep link or the link has no id query parameter; any other value is
     * parsed as a long in setupViews.
     */
    private String deepLinkId = "";

    /**
     * Handles the user clicking on the buy tickets banner.
     */
    private void openTicketPage(View view) {
        // ticketUrl is chosen in setupViews: the register URL off-season, otherwise the configured
        // group id value.
        Intent intent = new Intent(getContext(), GenericWebviewActivity.class);
        intent.putExtra("URL", ticketUrl);
        startActivity(intent);
    }

    /**
     * Handles the event when the user clicks on a particular merchant item.
     */
    private void onItemClick(AdapterView parent, View view, int position, long id) {
        Intent intent = new Intent(getContext(), StadiumMerchantActivity.class);
        // event is read only when no game argument was given, so this extra is often left out.
        if(event != null) {
            intent.putExtra("event", (Parcelable)event);
        }

        String categoryName = null;
        if(category != null)
            categoryName = category.get("category").toString();

        // Same test as in loadItems, so here the position indexes eventAdapter, and otherwise
        // merchants; the two branches must stay in step.
        if((categoryName != null && categoryName.equals("gameday")) || deepLinkCategory.startsWith("gamedayevents"))  { // for now, gameday deep link populates the same info as specific id
            ListItem item = eventAdapter.getItem(position);
            // Game header rows (type EVENT) open nothing; event rows (type PICTURE_EVENT) take the
            // default case and pass their GameEvent.
            switch(item.getType()) {
                default:
                    intent.putExtra("game_event", item.getGameEvent());
                    break;
                case ListItem.EVENT:
                    // currently just show headers and not do anything more
                    intent = null;
                    break;
            }
        } else {
            // merchants is the list the last MerchantLoadTask returned, and merchantAdapter holds
            // the same items in the same order, so the row position is a valid index.
            intent.putExtra("merchant", (Parcelable)merchants.get(position));
        }
        // intent is null only after a header click, which also skips the shared extras below.
        if(intent != null) {
            intent.putExtra("user_game_status", (Parcelable)userGameStatus);
            if(game != null) {
                intent.putExtra("game", (Parcelable)game);
            }

            startActivity(intent);
        }
    }

    /**
     * Handles the event when the user clicks on retry when there's an error loading.
     */
    private void onRetryClick(View view) {
        // Hide retry and show the spinner before reloading; onPostExecute hides the spinner again
        // and shows retry only if the load fails again.
        retryButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        loadItems();
    }

    private void loadItems() {
        String categoryName = null;
        if(category != null)
            categoryName = category.get("category").toString();
        if((categoryName != null && categoryName.equals("gameday")) || deepLinkCategory.startsWith("gamedayevents")) { //any gameday events deep link (gamedayevents or gamedayevents?id=) should show generic gameday list
            // The game may be null; the task then picks the scroll position by date rather than by
            // id.
            gameDayTask = new GameDayLoadTask(game);
            gameDayTask.execute();
        } else {
            merchantTask = new MerchantLoadTask();
            // categoryName is null when there is no category argument, and it is passed on as is
            // to getMerchants.
            merchantTask.execute(categoryName);
        }
    }

    /**
     * Sets up various view aspects in the fragment.
     */
    private void setupViews(View view) {
        //for deeplink to to-day page, go directly to to-day item page.    do not go to category first, need to skip back a level
        if(deepLinkCategory.startsWith("gamedayevents") && !deepLinkId.equals("")) {
            Intent intent = new Intent(getContext(), StadiumMerchantActivity.class);
            // Long.parseLong throws NumberFormatException for a non-numeric id. The host activity
            // is finished so that back skips this list, and the early return leaves the list,
            // spinner and retry button unset and starts no load.
            intent.putExtra("game_event_id", Long.parseLong(deepLinkId));
            startActivity(intent);
            getActivity().finish();

            return;
        }

        ActionBar actionBar = getActivity().getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            if(category != null)
                actionBar.setTitle(category.get("title").toString());
        }

        ticketFlipper = (ViewFlipper)view.findViewById(R.id.button_tickets_schedule);
        // Off-season shows flipper child 2 and links the banner to registration; otherwise it
        // shows child 1 and uses the group id value. The banner view that gets the click follows
        // the same choice.
        if(PrefsStore.isOffSeason()) {
            ticketFlipper.setDisplayedChild(2);
            ticketUrl = GameConfig.getRegisterUrl(getContext());

            bannerView = view.findViewById(R.id.tm_banner_season);
        } else {
            ticketFlipper.setDisplayedChild(1);

            ticketUrl = GameConfig.getGroupId(getContext());

            bannerView = view.findViewById(R.id.tm_banner_now);
        }

        // For the grey cup the flipper is hidden, but the chosen banner still gets its click
        // listener below.
        if (greyCup) {
            ticketFlipper.setVisibility(View.GONE);
        }

        bannerView.setOnClickListener((v) -> openTicketPage(v));

        // Stored as userId and later passed to getTeamEvents and GameDetailsHolder.
        userId = GameConfig.getSeatVersion(getContext());

        // The spinner is found under the id empty; it and noResultsView are switched on and off
        // only by the task callbacks.
        progressBar = view.findViewById(R.id.empty);
        noResultsView = view.findViewById(R.id.no_results);

        listView = (ListView)view.findViewById(android.R.id.list);
        listView.setOnItemClickListener((parent, v, position, id) ->
                onItemClick(parent, v, position, id));

        retryButton = (Button)view.findViewById(R.id.btn_retry);
        // Index 0 of getCompoundDrawables is the left drawable. It is tinted with the theme colour
        // and set back on its own, which clears any top, right or bottom drawable.
        Drawable wrappedDrawable = DrawableTinter.tint(retryButton.getCompoundDrawables()[0], getResources().getColor(R.color.theme_primary));
        retryButton.setCompoundDrawablesWithIntrinsicBounds(wrappedDrawable, null, null, null);
        retryButton.setOnClickListener((v) -> onRetryClick(v));

        // The load starts only after every view that the callbacks touch has been found.
        loadItems();
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        if(isVisible) {
            refresh();
        }
    }

    @Override
    public void refresh() {
        Analytics.tracker.trackScreen("Stadium Category Items");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A deep link is split into its path part, with scheme and query removed, and its id query
        // parameter; a missing id becomes an empty string.
        String deepLinkIntent = getArguments().getString("deep_link_data");
        if (deepLinkIntent != null) {
            deepLinkCategory = StringUtils.stripSchemeAndQuery(deepLinkIntent);
            deepLinkId = (String)StringUtils.parseQueryParams(deepLinkIntent).get("id");
            if(deepLinkId==null) {
                deepLinkId="";
            }
        }

        // Unchecked cast of the Serializable argument; a missing category gives null.
        category = (Map<String, Object>)getArguments().getSerializable("category");
        game = (Game)getArguments().getParcelable("game");

        // event is read only when no game argument exists, so event stays null whenever a game is
        // passed.
        if (game == null) {
            // could also receive event from which we can pull game
            event = (Event)getArguments().getParcelable("event");

            // Game
            if (event != null && event.getGame() != null) {
                game = event.getGame();
            }
        }

        userGameStatus = (com.veltavo.android.model.Status)getArguments().getParcelable("user_game_status");
        // Defaults to false when the argument is absent.
        greyCup = getArguments().getBoolean("is_grey_cup", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        View view = inflater.inflate(R.layout.fragment_stadium_items, container, false);
        setupViews(view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no result reaches
        // the views after destruction.
        if(merchantTask != null) {
            merchantTask.cancel(true);
            merchantTask = null;
        }
        if(gameDayTask != null) {
            gameDayTask.cancel(true);
            gameDayTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The up arrow enabled in setupViews acts like back.
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class GameDayLoadTask extends AsyncTask<String, Void, List<GameDayEvents>> {
        /**
         * Captured when the task is created, so the fetch uses the game that was set when loading
         * began.
         */
        private Game game;

        public GameDayLoadTask(Game game) {
            this.game = game;
        }

        @Override
        protected List<GameDayEvents> doInBackground(String... none) {
            // Checked once, before the network call.
            if(isCancelled()) return null;

            // Reset so that a failed fetch returns null rather than an earlier list.
            gameDayEvents = null;
            try {
                // The grey cup path makes a one-group list from the event's game and its events;
                // it reads the game from the event argument, not from game.
                if (greyCup) {
                    gameDayEvents = new ArrayList<>();
                    gameDayEvents.add(new GameDayEvents(
                            event.getGame(), MySeatApiClient.getInstanceWithTask(getContext(), this).getGameEvents(event.getGame())));
                } else {
                    // Otherwise a single call returns the events grouped by game, for the user id
                    // and game.
                    gameDayEvents = MySeatApiClient.getInstanceWithTask(getContext(), this).getTeamEvents(userId, game);
                }

            } catch (MySeatApiException e) {
                e.printStackTrace();
                // The error is stored rather than thrown so that onPostExecute, on the UI thread,
                // can show retry.
                apiError = e;
            }

            return gameDayEvents;
        }

        @Override
        protected void onPostExecute(List<GameDayEvents> gameDayEvents) {
            // The field is cleared before the cancel check, so a finished task is never left
            // referenced.
            gameDayTask = null;
            if(isCancelled()) return;

            progressBar.setVisibility(View.GONE);

            // An error takes precedence over any data, and apiError is reset so a retry starts
            // clean.
            if(apiError != null) {
                retryButton.setVisibility(View.VISIBLE);
                apiError = null;

                return;
            }

            // A null result with no error only hides the spinner; the list and the empty message
            // are left untouched.
            if(gameDayEvents != null) {
                if(gameDayEvents.size() == 0) {
                    noResultsView.setText(R.string.no_stadium_items);
                    noResultsView.setVisibility(View.VISIBLE);
                } else {
                    noResultsView.setVisibility(View.GONE);

                    // A new adapter is made for each load, so a retry replaces the rows rather
                    // than adding to them.
                    eventAdapter = new EventAdapter(getContext(), inflater);
                    listView.setAdapter(eventAdapter);

                    Date nextGameDate = null;
                    Date now = new Date();
                    // With a known game, the list scrolls to that game's header; without one, it
                    // scrolls to the first upcoming game that directly follows a past game.
                    boolean currentGameExists = StadiumItemsFragment.this.game != null;
                    int listPos = 0;
                    for (GameDayEvents eventsList: gameDayEvents) {
                        eventAdapter.add(new ListItem(eventsList.getGame()));
                        if (currentGameExists && eventsList.getGame().getId() == StadiumItemsFragment.this.game.getId())
                            listPos = eventAdapter.getCount() - 1;
                        else if(!currentGameExists) {
                            Date gameDate = eventsList.getGame().getDatetime();
                            // Example with games two weeks ago, last week and next week: when the
                            // next-week game is reached, nextGameDate (last week) is before now
                            // and its own date is after now, so its header becomes listPos. If the
                            // first game is already upcoming, no earlier game exists and listPos
                            // stays 0.
                            if (null != nextGameDate && nextGameDate.before(now))
                                if(gameDate.after(now))
                                    listPos = eventAdapter.getCount() - 1;
                            nextGameDate = gameDate;
                        }

                        // Event rows follow their game header, so header positions count both
                        // kinds of row.
                        for(GameEvent event: eventsList.getEvents()) {
                            eventAdapter.add(new ListItem(event));
                        }
                    }
                    //if gamedayevents list has no game wholly after current time, then scroll to bottom
                    if (!currentGameExists && listPos == 0 && eventAdapter.getCount() > 0)
                        listPos = eventAdapter.getCount() - 1;
                    listView.setSelection(listPos);

                    eventAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
            gameDayTask = null;
        }
    }

    private class MerchantLoadTask extends AsyncTask<String, Void, List<Merchant>> {
        @Override
        protected List<Merchant> doInBackground(String... category) {
            String categoryName = category[0];
            if(isCancelled()) return null;

            // A Team is built from the configured version code, and merchants are fetched for that
            // team and the category key.
            long versionCode = GameConfig.getVersionCode(getContext());
            Team team = new Team(versionCode);

            // Reset so that a failed fetch returns null rather than an earlier list.
            merchants = null;
            try {
                merchants = MySeatApiClient.getInstanceWithTask(getContext(), this).getMerchants(team, categoryName);
            } catch(MySeatApiException ex) {
                ex.printStackTrace();
                apiError = ex;
            }

            return merchants;
        }

        @Override
        protected void onPostExecute(List<Merchant> merchants) {
            merchantTask = null;
            if(isCancelled()) return;

            progressBar.setVisibility(View.GONE);

            if(apiError != null) {
                retryButton.setVisibility(View.VISIBLE);
                apiError = null;

                return;
            }

            if(merchants != null) {
                if(merchants.size() == 0) {
                    noResultsView.setText(R.string.no_stadium_items);
                    noResultsView.setVisibility(View.VISIBLE);
                } else {
                    noResultsView.setVisibility(View.GONE);

                    // A new adapter is made for each load, so a retry replaces the rows rather
                    // than adding to them.
                    merchantAdapter = new MerchantAdapter(getContext(), inflater);
                    listView.setAdapter(merchantAdapter);
                    merchantAdapter.addAll(merchants);
                    merchantAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
            merchantTask = null;
        }
    }

    class MerchantAdapter extends ArrayAdapter<Merchant> {
        private LayoutInflater inflater;

        public MerchantAdapter(Context c, LayoutInflater inflater) {
            super(c, 0);

            this.inflater = inflater;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            MerchantHolder holder;

            // A recycled row reuses the holder stored in its tag, and bind is called again for the
            // new merchant.
            if(convertView == null) {
                v = inflater.inflate(R.layout.row_merchant, null);
                holder = new MerchantHolder(getContext(), v);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (MerchantHolder)v.getTag();
            }

            Merchant merchant = getItem(position);
            holder.bind(merchant);

            // Needs a non-null category; for these three keys the row picture is hidden after
            // binding.
            String categoryName = category.get("category").toString();
            if(categoryName.equals("concessions") || categoryName.equals("restrooms") || categoryName.equals("merchandise")) {
                holder.hidePicture();
            }

            return v;
        }
    }

    /**
     * One row of the game-day list: either a Game header or a GameEvent, told apart by type.
     */
    public class ListItem {
        public static final int MERCHANT = 0;
        public static final int EVENT = 1;
        public static final int PICTURE_EVENT = 2;

        private int type;

        private Game game;
        private GameEvent gameEvent;

        public GameEvent getGameEvent() {
            return gameEvent;
        }

        public Game getGame() {
            return game;
        }

        public int getType() {
            return type;
        }

        public ListItem(Game game) {
            // Game rows get type 1 (EVENT) and event rows get type 2 (PICTURE_EVENT);
            // getItemViewType returns this value, so each row's layout follows this pairing.
            this.type = 1;
            this.game = game;
            this.gameEvent = null;
        }

        public ListItem(GameEvent gameEvent) {
            this.type = 2;
            this.gameEvent = gameEvent;
            this.game = null;
        }
    }

    private class EventAdapter extends ArrayAdapter<ListItem> {
        private LayoutInflater inflater;

        public EventAdapter(Context c, LayoutInflater inflater) {
            super(c, 0);

            this.inflater = inflater;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getType();
        }

        @Override
        public int getViewTypeCount() {
            // Must be greater than every value getItemViewType returns; types 0 to 2 fit within a
            // count of 3.
            return 3;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;

            EventBinder holder;
            int type = getItemViewType(i);

            if(view == null) {
                holder = null;

                // EVENT rows use the header layout with a GameDetailsHolder that gets the user id;
                // PICTURE_EVENT rows use the grey cup merchant layout with a PictureEventHolder.
                switch(type) {
                    case ListItem.MERCHANT:
                        v = inflater.inflate(R.layout.row_merchant, null);
                        holder = new GameEventHolder(getContext(), v);
                        v.setTag(holder);
                        break;
                    case ListItem.EVENT:
                        v = inflater.inflate(R.layout.row_game_event_header, null);
                        holder = new GameDetailsHolder(v, userId);
                        v.setTag(holder);
                        break;
                    case ListItem.PICTURE_EVENT:
                        v = inflater.inflate(R.layout.row_merchant_grey_cup, null);
                        holder = new PictureEventHolder(getContext(), v);
                        v.setTag(holder);
                        break;
                }
            } else {
                v = view;
                // The list only passes a recycled view to a row of the same view type, so the
                // holder in the tag matches the row.
                holder = (EventBinder)v.getTag();
            }

            // holder is null only when the type matches no case above.
            if(holder != null)
                holder.bind(getItem(i));

            return v;
        }
    }
}
