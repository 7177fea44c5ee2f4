/*
 * Lists an event's shop items, auctions and promotions, in a RecyclerView with header rows, and
 * opens a details screen when an item is tapped. onResume starts LoadShopItemsTask with the event
 * id and filter type from the arguments. Its result goes to showItems, which filters by type and
 * builds the flat items list of headers and rows that PromotionAdapter draws. loadTask prevents
 * overlapping loads and is cleared when the task ends or the view is destroyed.
 */
package com.veltavo.android.promotions;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.holders.PromotionViewHolder;
import com.veltavo.android.model.Promotion;
import com.veltavo.android.model.Refreshable;
import com.veltavo.android.model.ShopItem;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.gherbo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The store: auctions and promotions of one event (argument "event_id"; 0, the store tab, is the
 * shop that belongs to no event), under a header per kind and category; argument "filter_type" 1
 * keeps only the promotions, 2 only the auctions. A tap opens the item.
 */
public class StoreFragment extends Fragment implements Refreshable {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyView;
    private LoadShopItemsTask loadTask;
    /**
     * Flat list behind the adapter: each header row carries the first item of its group, and the
     * group's item rows follow it.
     */
    private final List<PromotionListItem> items = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_store, container, false);
        progressBar = v.findViewById(R.id.progress_bar);
        emptyView = v.findViewById(R.id.no_results_view);
        recyclerView = v.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new PromotionAdapter());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on each resume: bids and stock change while the user is away.
        if (loadTask == null) {
            // With no arguments, the defaults are event 0 and filter 0, and filter 0 keeps every
            // item.
            Bundle args = getArguments() != null ? getArguments() : new Bundle();
            loadTask = new LoadShopItemsTask(args.getLong("event_id", 0), args.getInt("filter_type", 0));
            loadTask.execute();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelled so its onPostExecute never touches views that are gone; cleared so the next
        // onResume starts a fresh load.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void refresh() {
        // Does not reload; it only records the screen view.
        Analytics.tracker.trackScreen("Store");
    }

    /**
     * Auctions come first (the feed lists them first) under one header; each change of promotion
     * category starts a new header.
     */
    private void showItems(List<ShopItem> shopItems, int filterType) {
        // Rebuilt from scratch on every load.
        items.clear();
        String category = null;
        boolean auctionHeader = false;
        for (ShopItem item : shopItems) {
            // Filter 1 drops anything that is not a promotion and 2 anything that is not an
            // auction; any other value keeps everything.
            if ((filterType == 1 && !item.isPromotion()) || (filterType == 2 && !item.isAuction())) {
                continue;
            }
            // Only the first auction gets a header. For example, auction A, auction B, then
            // promotion P in "Food" gives header(A), A, B, header(P), P.
            if (item.isAuction() && !auctionHeader) {
                items.add(new PromotionListItem(item, true));
                auctionHeader = true;
            } else if (item.isPromotion() && !((Promotion) item).getCategoryFormatted().equals(category)) {
                category = ((Promotion) item).getCategoryFormatted();
                items.add(new PromotionListItem(item, true));
            }
            // Every kept item gets its own row after any header, including items that are neither
            // auction nor promotion.
            items.add(new PromotionListItem(item, false));
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        // The empty view shows when the filter leaves no rows.
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openItem(ShopItem item) {
        Intent intent = new Intent(getActivity(), PromotionDetailsActivity.class);
        intent.putExtra("item_id", item.getId());
        // Type 1 is a promotion and type 2 an auction, as in the push intents.
        intent.putExtra("type", item.isAuction() ? 2 : 1);
        startActivity(intent);
    }

    private class PromotionAdapter extends RecyclerView.Adapter<PromotionViewHolder> {
        @Override
        public int getItemViewType(int position) {
            // Type 1 is a header and 0 an item row; onCreateViewHolder picks the layout from this
            // value.
            return items.get(position).isHeader() ? 1 : 0;
        }

        @Override
        public PromotionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout = viewType == 1 ? R.layout.row_promotion_header : R.layout.row_promotion;
            return new PromotionViewHolder(getContext(), getLayoutInflater().inflate(layout, parent, false));
        }

        @Override
        public void onBindViewHolder(PromotionViewHolder holder, int position) {
            PromotionListItem item = items.get(position);
            holder.bind(item, getContext());
            // Set on every bind because holders are reused for other positions; headers get null,
            // so tapping one does nothing.
            holder.itemView.setOnClickListener(item.isHeader() ? null : v -> openItem(item.getPromotion()));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private class LoadShopItemsTask extends AsyncTask<Void, Void, List<ShopItem>> {
        private final long eventId;
        private final int filterType;
        private MySeatApiException error;

        LoadShopItemsTask(long eventId, int filterType) {
            this.eventId = eventId;
            this.filterType = filterType;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ShopItem> doInBackground(Void... params) {
            try {
                // The event id is sent as given, including 0 for the shop outside any event.
                return MySeatApiClient.getInstanceWithTask(getActivity(), this).getShopItems(eventId, null);
            } catch (MySeatApiException e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<ShopItem> result) {
            // Cleared so the next onResume can load again.
            loadTask = null;
            progressBar.setVisibility(View.GONE);
            // An error is shown first; a null result with no error leaves the previous list on
            // screen.
            if (error != null) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(error.getTitle())
                        .setMessage(error.getMessage())
                        .setPositiveButton("OK", null)
                        .show();
            } else if (result != null) {
                showItems(result, filterType);
            }
        }
    }
}
