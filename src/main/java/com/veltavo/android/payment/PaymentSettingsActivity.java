/*
 * Shows the user's saved cards and deletes one on request, keeping at most one AsyncTask in the
 * task field. onCreate sends users without a session to LoginSignupActivity; otherwise run(null)
 * loads the cards. A confirmed delete calls run(card), which deletes on the server and then
 * reloads the whole list, and showCards rebuilds the rows from that result.
 */
package com.veltavo.android.payment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.LoginSignupActivity;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.CreditCard;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.gherbo.R;

import java.util.List;

/**
 * The signed-in user's saved credit cards, each with a button that deletes it after a
 * confirmation.
 */
public class PaymentSettingsActivity extends AppCompatActivity {

    private ViewGroup cardsContainer;
    private TextView emptyView;
    private ProgressBar progressBar;
    /**
     * Non-null while a load or delete is running; run ignores new requests until onPostExecute
     * clears it.
     */
    private AsyncTask<Void, Void, List<CreditCard>> task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cards belong to a user: without a session, the login screen comes instead.
        if (!MySeatApiClient.getInstance(this).isLoggedIn()) {
            Intent intent = new Intent(this, LoginSignupActivity.class);
            // requestCode 1 goes to LoginSignupActivity as an extra, and finish closes this
            // screen, so Back does not return to it.
            intent.putExtra("requestCode", 1);
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.activity_payment_settings);
        setTitle(R.string.main_menu_payment_settings);
        ActionBarStyler.styleTitle(this);
        Analytics.tracker.trackScreen("Payment Settings");

        cardsContainer = findViewById(R.id.cards_container);
        emptyView = findViewById(R.id.no_results_view);
        progressBar = findViewById(R.id.progress_bar);
        run(null);
    }

    /**
     * Loads the cards, or first deletes the given card and then loads what is left.
     */
    private void run(final CreditCard toDelete) {
        // A delete confirmed while another task runs is dropped here, not queued.
        if (task != null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        task = new AsyncTask<Void, Void, List<CreditCard>>() {
            private MySeatApiException error;

            @Override
            protected List<CreditCard> doInBackground(Void... voids) {
                try {
                    MySeatApiClient api = MySeatApiClient.getInstanceWithTask(PaymentSettingsActivity.this, this);
                    if (toDelete != null) {
                        // The delete runs first so that the reload below already leaves the card
                        // out. If it throws, the reload is skipped and the list on screen stays as
                        // it was.
                        api.deleteCreditCard(toDelete);
                    }
                    // The cards are fetched for the user that loadCurrentUser returns.
                    return api.getCreditCards(api.loadCurrentUser(false));
                } catch (MySeatApiException e) {
                    // Kept in a field because doInBackground can return only the list; a null
                    // result with an error set means failure.
                    error = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<CreditCard> cards) {
                task = null;
                progressBar.setVisibility(View.GONE);
                if (error != null) {
                    new AlertDialog.Builder(PaymentSettingsActivity.this)
                            .setTitle(error.getTitle())
                            .setMessage(error.getMessage())
                            .setPositiveButton("OK", null)
                            .show();
                } else if (cards != null) {
                    showCards(cards);
                }
            }
        };
        task.execute();
    }

    private void showCards(List<CreditCard> cards) {
        // Clears the old rows first, since every reload after a delete hands back the full list.
        cardsContainer.removeAllViews();
        for (CreditCard card : cards) {
            View row = getLayoutInflater().inflate(R.layout.row_credit_card, cardsContainer, false);
            ((ImageView) row.findViewById(R.id.card_image)).setImageResource(card.getCardImage());
            ((TextView) row.findViewById(R.id.card_number)).setText(getString(R.string.card_last_digits, card.getLastDigits()));
            ((TextView) row.findViewById(R.id.card_expiry)).setText(card.getExpiry());
            // Each button captures its own card, so the confirmation and the delete act on that
            // row's card.
            row.findViewById(R.id.btn_delete).setOnClickListener(v -> confirmDelete(card));
            cardsContainer.addView(row);
        }
        // An empty list shows the no-results view, for example after the last card is deleted.
        emptyView.setVisibility(cards.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void confirmDelete(CreditCard card) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.confirm_delete_card, card.getLastDigits()))
                .setPositiveButton(R.string.yes, (dialog, which) -> run(card))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the pending request, so its onPostExecute never touches this finished
        // screen.
        if (task != null) {
            task.cancel(true);
        }
    }
}
