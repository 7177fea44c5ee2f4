/*
 * Shows membership prices and subscribe buttons driven by PurchaseManager, and after a membership
 * result may enter the user into a contest. onCreateView binds the views, registers the fragment
 * as the manager's result listener and reads the FINISH_ON_SUBSCRIBE extra. onResume and onResult
 * then redraw the buttons through refreshSubscriptionState. When a result shows the user holding
 * the secondary SKU, MembershipCheckTask asks the server whether the contest is on. It then either
 * sends the user to log in, with request code 1 coming back through onActivityResult into
 * enterContest, or runs the task that posts the contest flag as a user extra. Most paths end in
 * finishIfSubscribed.
 */
package com.veltavo.android.exclusive;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.veltavo.android.LoginSignupActivity;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.billing.PurchaseManager;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

public class ExclusiveInfoFragment extends Fragment
        implements PurchaseManager.ResultListener {
    private static final String TAG = ExclusiveInfoFragment.class.getSimpleName();

    private PurchaseManager membershipManager;
    /**
     * Read once from the host intent in onCreateView, and false when the extra is absent.
     */
    private boolean finishOnSubscribe;
    /**
     * Both task fields are kept so onDestroy can cancel whichever one is still running.
     */
    private MembershipCheckTask membershipTask;
    /**
     * Shared by subscribeTask: onPreExecute shows it and doInBackground's finally dismisses it.
     */
    private ProgressDialog progressDialog;
    private AsyncTask<Void, Void, MySeatApiException> subscribeTask;

    @BindView(R.id.become_member)
    TextView becomeMember;
    @BindView(R.id.youll_get)
    TextView youllGet;
    @BindView(R.id.details)
    TextView details;
    @BindView(R.id.lbl_monthly_savings)
    TextView lblMonthlySavings;
    @BindView(R.id.subscribe_monthly)
    Button subscribeMonthly;
    @BindView(R.id.subscribe_yearly)
    Button subscribeYearly;
    @BindView(R.id.img_exclusive)
    ImageView imgExclusive;
    @BindView(R.id.lbl_special_offer)
    TextView lblSpecialOffer;
    @BindView(R.id.left_rule)
    View leftRule;
    @BindView(R.id.right_rule)
    View rightRule;
    @BindView(R.id.text_container)
    ViewGroup textContainer;
    @BindView(R.id.img_biel)
    ImageView imgBiel;
    @BindView(R.id.lbl_subscriptions_unavailable)
    TextView lblSubscriptionsUnavailable;

    /**
     * Asks the server, off the UI thread, whether the contest is enabled for this app's version
     * code. On the UI thread it then chooses one of four outcomes: show an error, finish, ask for
     * login, or enter the contest.
     */
    private class MembershipCheckTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Carries any exception out of doInBackground, whose Boolean result cannot hold it, for
         * onPostExecute to show.
         */
        MySeatApiException e;

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                long versionCode = GameConfig.getVersionCode(getContext());
                return MySeatApiClient.getInstanceWithTask(getActivity(), this)
                        .isContestEnabled(versionCode);
            } catch (MySeatApiException e) {
                this.e = e;
            }
            // After a failure this returns false, but onPostExecute checks e first, so the error
            // dialog is shown rather than a silent finish.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean enabled) {
            if (e != null) {
                showError(e.getMessage());
                finishIfSubscribed();
                return;
            }

            if (!enabled) {
                finishIfSubscribed();
                return;
            }

            // A logged-out user gets a dialog whose OK starts login. The contest is entered later,
            // when the login result returns through onActivityResult.
            if (!MySeatApiClient.getInstance(getActivity()).isLoggedIn()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.contest)
                        .setMessage(R.string.contest_login)
                        .setCancelable(true)
                        .setPositiveButton("OK", (dialog, i) -> openLoginScreen(dialog, i))
                        .show();
            } else {
                enterContest();
            }
        }

        private void openLoginScreen(DialogInterface dialog, int i) {
            Intent intent = new Intent(getActivity(), LoginSignupActivity.class);
            intent.putExtra("requestCode", 1);
            // Started on the activity rather than the fragment, so
            // ExclusiveInfoActivity.onActivityResult receives the result and forwards it here with
            // the same request code 1.
            getActivity().startActivityForResult(intent, 1);
        }
    }

    /**
     * For a logged-in user, enters the contest by sending a flag in the user's extras. A user who
     * is still logged out, for example after closing the login screen, gets a reminder instead.
     * Its OK opens login again and its neutral cancel button falls back to finishIfSubscribed.
     */
    private void enterContest() {
        if (!MySeatApiClient.getInstance(getActivity()).isLoggedIn()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.contest)
                    .setMessage(R.string.contest_login_reminder)
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.ok), (dialog, i) -> openLogin(dialog, i))
                    .setNeutralButton(R.string.cancel, (dialog, i) -> dismissDialog(dialog, i))
                    .show();
        } else {
            // Show a progress dialog while connecting to the servers
            subscribeTask = new AsyncTask<Void, Void, MySeatApiException>() {
                @Override
                protected void onPreExecute() {
                    // The dialog is cancellable. Cancelling it calls cancel(true) on the task, and
                    // a cancelled AsyncTask then skips onPostExecute.
                    progressDialog = ProgressDialog.show(getActivity(), "",
                            ExclusiveInfoFragment.this.getResources().getString(R.string.contest_entering));
                    progressDialog.setOnCancelListener(dialog -> cancelSubscribeTask(dialog));
                    progressDialog.setCancelable(true);
                }

                private void cancelSubscribeTask(DialogInterface dialog) {
                    if (subscribeTask != null) {
                        subscribeTask.cancel(true);
                    }
                }

                @Override
                protected MySeatApiException doInBackground(Void... params) {
                    try {
                        String extraFlag;
                        // Each of the two version codes selects its own flag name, and the flag is
                        // sent with the value "1".
                        if (GameConfig.getVersionCode(getContext()) == 605L) {
                            extraFlag = "gherbo-yearly-membership";
                        } else if (GameConfig.getVersionCode(getContext()) == 613L) {
                            extraFlag = "milaj-yearly-membership";
                        } else {
                            extraFlag = null;
                        }
                        Map<String, String> extras = new HashMap<>();
                        extras.put(extraFlag, "1");
                        MySeatApiClient.getInstanceWithTask(getActivity(), this).updateUserExtras(extras);
                    } catch (MySeatApiException e) {
                        // The exception is returned rather than thrown, so onPostExecute can show
                        // it on the UI thread.
                        return e;
                    }  finally {
                        // finally dismisses the progress dialog on the success path and the
                        // failure path alike.
                        progressDialog.dismiss();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(MySeatApiException e) {
                    // On failure the error is shown and the activity may close. On success a
                    // confirmation is shown, and only its OK leads to finishIfSubscribed.
                    if (e != null) {
                        showError(e.getMessage());
                        finishIfSubscribed();
                    } else {
                        // Show a dialog for successfully entering a contest
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.contest)
                                .setMessage(R.string.contest_you_are_entered)
                                .setCancelable(true)
                                .setPositiveButton("OK", (dialog, id) -> onEnteredConfirmed(dialog, id))
                                .show();
                    }
                }

                private void onEnteredConfirmed(DialogInterface dialog, int id) {
                    finishIfSubscribed();
                }
            };
            subscribeTask.execute();
        }
    }

    private void openLogin(DialogInterface dialog, int i) {
        Intent intent = new Intent(getActivity(), LoginSignupActivity.class);
        intent.putExtra("requestCode", 1);
        getActivity().startActivityForResult(intent, 1);
    }

    private void dismissDialog(DialogInterface dialog, int i) {
        finishIfSubscribed();
    }

    /**
     * Closes the host activity only when the intent asked for this and the membership status says
     * active. getActivity is checked because a task or dialog may call back after the fragment is
     * detached.
     */
    private void finishIfSubscribed() {
        if (finishOnSubscribe) {
            if (MySeatApiClient.getInstance(getActivity()).getMembershipStatus().first) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * Fills both subscribe buttons, the special-offer label and the savings label from
     * PurchaseManager. When the manager is not ready, both buttons are disabled and all text is
     * left as it was.
     */
    private void updatePricing() {
        boolean ready = membershipManager.isReady();

        subscribeMonthly.setEnabled(ready);
        subscribeYearly.setEnabled(ready);

        if (ready) {
            String monthlyLocalPrice = membershipManager.getPrimaryPrice();

            String yearlyPrice = membershipManager.getSecondaryPrice();

            String monthlyLocalized = membershipManager.getPrimaryDescription();
            String yearlyLocalized = membershipManager.getSecondaryDescription();

            // A promotion is a non-empty price that differs from the description string, which is
            // shown struck through as the regular price. Example: price "4.99" with description
            // "9.99" shows 9.99 struck through next to 4.99, while equal strings give the regular
            // text.
            boolean hasMonthlyPromotion = monthlyLocalPrice != null &&
                    !monthlyLocalPrice.equals("") &&
                    !monthlyLocalPrice.equals(monthlyLocalized);
            boolean hasYearlyPromotion = yearlyPrice != null &&
                    !yearlyPrice.equals("") &&
                    !yearlyPrice.equals(yearlyLocalized);

            if (hasMonthlyPromotion) {
                // fromHtml turns the strike tag into struck-through text. The regular branches
                // need no HTML.
                subscribeMonthly.setText(Html.fromHtml(
                        String.format(getString(R.string.monthly_pricing_promo),
                        "<strike>" + monthlyLocalized + "</strike>",
                        monthlyLocalPrice)));
            } else {
                subscribeMonthly.setText(String.format(getString(R.string.monthly_pricing_regular),
                        monthlyLocalized));
            }

            if (hasYearlyPromotion) {
                subscribeYearly.setText(Html.fromHtml(
                        String.format(getString(R.string.yearly_pricing_promo),
                        "<strike>" + yearlyLocalized + "</strike>",
                        yearlyPrice)));
            } else {
                subscribeYearly.setText(String.format(getString(R.string.yearly_pricing_regular),
                        yearlyLocalized));
            }

            if (!hasMonthlyPromotion && !hasYearlyPromotion) {
                lblSpecialOffer.setVisibility(View.GONE);
            } else {
                // A primary title of "BRL" picks a different lead-in string. The same title is
                // used below as the currency code.
                String specialOfferText = "BRL".equals(membershipManager.getPrimaryTitle())
                        ? getString(R.string.special_offer_flag)
                        : getString(R.string.special_offer);

                // The offer text is built as the lead-in, then the monthly part, then "or" only
                // when both parts exist, then the yearly part. Each plural form follows
                // getPrimaryAmount or getSecondaryAmount.
                if (hasMonthlyPromotion) {
                    specialOfferText += String.format(getString(R.string.special_offer_monthly),
                            monthlyLocalPrice,
                            getResources().getQuantityString(R.plurals.months,
                                    membershipManager.getPrimaryAmount(),
                                    membershipManager.getPrimaryAmount()));
                }
                if (hasYearlyPromotion) {
                    if (hasMonthlyPromotion) {
                        specialOfferText += getString(R.string.capital_or);
                    }
                    specialOfferText += String.format(getString(R.string.special_offer_yearly),
                            yearlyPrice,
                            getResources().getQuantityString(R.plurals.years,
                                    membershipManager.getSecondaryAmount(),
                                    membershipManager.getSecondaryAmount()));
                }
                lblSpecialOffer.setText(specialOfferText);
                lblSpecialOffer.setVisibility(View.VISIBLE);
                lblSpecialOffer.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/futurabt-book-opentype.otf"));
            }

            lblMonthlySavings.setVisibility(View.VISIBLE);
            lblMonthlySavings.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/futurabt-book-opentype.otf"));

            // Display monthly money saved and percent saved (if possible)
            NumberFormat currencyInstance = NumberFormat.getCurrencyInstance();
            // The formatter uses the device locale's currency layout with the primary title as its
            // currency. Parsing only succeeds when the store's price strings are written in that
            // same layout.
            currencyInstance.setMaximumFractionDigits(2);
            currencyInstance.setCurrency(Currency.getInstance(membershipManager.getPrimaryTitle()));
            String savePerMonthText = "";
            String percentSaved = "";
            // Example: yearly 59.99 and monthly 9.99 give 59.99 / 12 = 4.999, formatted as 5.00 in
            // the currency, and 1 - 4.999 / 9.99 = 0.4996, which the percent format shows as 50%.
            // The promoted yearly price is used when there is one, but the monthly figure is
            // always the description.
            try {
                // Get the numeric value of the yearly price
                // and calculate price per month and the savings percent
                Float yearlyPriceValue = hasYearlyPromotion
                        ? currencyInstance.parse(yearlyPrice).floatValue()
                        : currencyInstance.parse(yearlyLocalized).floatValue();
                Float perMonth = yearlyPriceValue / 12;
                savePerMonthText = currencyInstance.format(perMonth);

                // Get the numeric value of the monthly price and calculate the savings percent
                float monthlyPriceValue = currencyInstance.parse(monthlyLocalized).floatValue();
                float monthlySavePercent = 1 - (perMonth / monthlyPriceValue);
                percentSaved = NumberFormat.getPercentInstance().format(monthlySavePercent);
            } catch (ParseException e) {
                // A parse failure leaves any text not yet computed empty. For example, a good
                // yearly price with a bad monthly one keeps the per-month amount and leaves the
                // percent empty.
                e.printStackTrace();
            }

            lblMonthlySavings.setText(String.format(
                    getString(R.string.save_per_month), savePerMonthText, percentSaved));
        }
    }

    private void showError(String detail) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(detail)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), (dialog, id) -> dialog.cancel());
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * updatePricing runs first so that, for an active member, the savings and offer labels it may
     * show are hidden again and the owned SKU's button is relabelled as subscribed and disabled. A
     * SKU matching neither button leaves both buttons as priced.
     */
    private void refreshSubscriptionState() {
        updatePricing();

        Pair<Boolean, String> membershipStatus = MySeatApiClient.getInstance(getActivity()).getMembershipStatus();
        if (membershipStatus.first) {
            lblMonthlySavings.setVisibility(View.GONE);
            lblSpecialOffer.setVisibility(View.GONE);

            if (membershipStatus.second.equals(membershipManager.getPrimarySkuId())) {
                subscribeMonthly.setText(getString(R.string.subscribed));
                subscribeMonthly.setEnabled(false);
            } else if (membershipStatus.second.equals(membershipManager.getSecondarySkuId())) {
                subscribeYearly.setText(getString(R.string.subscribed));
                subscribeYearly.setEnabled(false);
            }
        }
    }

    public void trackScreen() {
        // Track current screen
        Analytics.tracker.trackScreen("Members Info");
    }

    @Override
    public void onResult(boolean success, String message) {
        // The callback is ignored when the fragment is not attached, since everything below uses
        // its views and activity.
        if (!isAdded()) return;

        refreshSubscriptionState();

        Pair<Boolean, String> membershipStatus = MySeatApiClient.getInstance(getActivity()).getMembershipStatus();
        // Only an active membership on the secondary SKU, the one behind the yearly button, starts
        // the contest check. Every other result goes straight to finishIfSubscribed.
        if (membershipStatus.first && membershipStatus.second.equals(membershipManager.getSecondarySkuId())) {
            membershipTask = new MembershipCheckTask();
            membershipTask.execute();
        } else {
            finishIfSubscribed();
        }
    }

    public void refreshState() {
        refreshSubscriptionState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the login screen started from the contest dialogs. enterContest runs
        // whatever the result code is and checks the login state itself.
        if (requestCode == 1) {
            enterContest();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_exclusive_info, container, false);
        ButterKnife.bind(this, v);

        membershipManager = PurchaseManager.getInstance();
        // Registering here is what routes the manager's results into onResult.
        membershipManager.setListener(this);

        if (getActivity() != null) {
            finishOnSubscribe = getActivity().getIntent().getBooleanExtra("FINISH_ON_SUBSCRIBE", false);
        }

        Drawable tintedIcon = DrawableTinter.tint(imgExclusive.getDrawable(),
                androidx.core.content.ContextCompat.getColor(getActivity(), R.color.theme_primary));
        imgExclusive.setImageDrawable(tintedIcon);

        Typeface boldTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/futurabt-bold-opentype.otf");
        Typeface normalTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/futurabt-book-opentype.otf");

        becomeMember.setTypeface(normalTypeface);
        youllGet.setTypeface(boldTypeface);
        details.setTypeface(normalTypeface);
        subscribeMonthly.setTypeface(boldTypeface);
        subscribeYearly.setTypeface(boldTypeface);
        lblSubscriptionsUnavailable.setTypeface(boldTypeface);

        // When isAutoRefresh is true, the unavailable label is hidden. When it is false, both
        // subscribe buttons are hidden and the label stays.
        if (GameConfig.isAutoRefresh(getContext())) {
            lblSubscriptionsUnavailable.setVisibility(View.GONE);
        } else {
            subscribeMonthly.setVisibility(View.GONE);
            subscribeYearly.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A cancelled task skips onPostExecute, so neither task touches this fragment after it is
        // destroyed. The manager is also asked to cancel its verification.
        if (membershipTask != null) {
            membershipTask.cancel(true);
            membershipTask = null;
        }

        if (subscribeTask != null) {
            subscribeTask.cancel(true);
            subscribeTask = null;
        }

        if (membershipManager != null) {
            membershipManager.cancelVerification();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSubscriptionState();
    }

    @OnClick(R.id.subscribe_monthly)
    public void subscribeMonthly() {
        // The activity is handed to the manager to launch the purchase for the primary SKU. The
        // yearly button below does the same for the secondary SKU.
        membershipManager.launchPrimaryPurchase(getActivity());
    }

    @OnClick(R.id.subscribe_yearly)
    public void subscribeYearly() {
        membershipManager.launchSecondaryPurchase(getActivity());
    }
}
