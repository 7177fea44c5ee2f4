/*
 * Binds one row of a mixed promotions and auctions list, either a section header or an item row.
 * The constructor looks up the row's views once, and bind fills them for each position from a
 * PromotionListItem, choosing text by whether the item is a header, a Promotion or an Auction.
 * Auction rows get their price line from formatBidText, which builds an HTML string with a bid
 * amount and a countdown. Each item row loads its first picture through Picasso or falls back to a
 * placeholder.
 */
package com.veltavo.android.holders;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veltavo.android.model.Auction;
import com.veltavo.android.model.Image;
import com.veltavo.android.model.Picture;
import com.veltavo.android.model.Promotion;
import com.veltavo.android.model.ShopItem;
import com.veltavo.android.promotions.PromotionListItem;
import com.veltavo.android.util.DateUtils;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PromotionViewHolder extends RecyclerView.ViewHolder {
    private Context context;

    private ImageView pictureView;
    private TextView nameView;
    private TextView priceView;
    private TextView shopHeaderView;
    /**
     * A row layout without img_members_only makes findViewById return null, which is why bind
     * checks this field before each use.
     */
    private ImageView membersOnlyIcon;

    public PromotionViewHolder(Context c, View row) {
        super(row);
        context = c;
        pictureView = (ImageView) row.findViewById(R.id.promo_picture);
        nameView = (TextView) row.findViewById(R.id.promo_name);
        priceView = (TextView) row.findViewById(R.id.promo_price);
        shopHeaderView = (TextView) row.findViewById(R.id.shop_header);
        membersOnlyIcon = (ImageView) row.findViewById(R.id.img_members_only);
    }

    /**
     * Amounts are in cents and divided by 100, so a current bid of 123456 with at least one bid
     * renders "High Bid: $1,234.56"; with zero bids the start bid is shown instead. The tags and
     * &nbsp; entities become styled text through Html.fromHtml.
     */
    private void formatBidText(Auction auction, TextView label) {
        Calendar dateDiff;
        String label1;
        if (auction.getNumBids() > 0) {
            label1 = String.format(Locale.US, "High Bid: $%1$,.2f", (double)auction.getCurrentBid()/100.0);
        } else {
            label1 = String.format(Locale.US, "Start Bid: $%1$,.2f", (double)auction.getStartBid()/100.0);
        }
        label1 += " &nbsp;&nbsp;<b>";

        if (!auction.isStarted()) {
            label1 += "Starts In: ";
            dateDiff = Calendar.getInstance();
            dateDiff.setTime(auction.getStartTime());
            // The auction's getDateDiff value is added as milliseconds to the start time before
            // the countdown is formatted.
            dateDiff.add(Calendar.MILLISECOND, (int)auction.getDateDiff());
            label1 += DateUtils.formatCountdown(dateDiff.getTime());
        } else {
            label1 += "Time Left: ";
            if (auction.isEnded()) {
                label1 += " <font color=#cc0000>ENDED</font>";
            } else {
                dateDiff = Calendar.getInstance();
                dateDiff.setTime(auction.getEndTime());
                dateDiff.add(Calendar.MILLISECOND, (int)auction.getDateDiff());
                Date now = new Date();
                // diff is whole seconds until the shifted end time, so 1800 (thirty minutes left)
                // takes the red branch, and anything from 3600 up takes the green one.
                long diff = (dateDiff.getTimeInMillis() - now.getTime()) / 1000; // seconds

                if (diff < (60 * 60)) {
                    label1 += " <font color=#cc0000>" + DateUtils.formatCountdown(dateDiff.getTime()) + "</font>"; // less than 1 hour, show in red
                } else {
                    label1 += " <font color=#00cc00>" + DateUtils.formatCountdown(dateDiff.getTime()) + "</font>";
                }
            }
        }
        label1 += "</b>";
        label.setText(Html.fromHtml(label1));
    }

    public void bind(PromotionListItem promo, Context context) {
        if (promo.isHeader()) {
            if (promo.getPromotion().isAuction()) {
                shopHeaderView.setText("Auctions");
            } else {
                // Non-auction headers are cast to Promotion, so such a header must hold a
                // Promotion.
                shopHeaderView.setText(((Promotion)promo.getPromotion()).getCategoryFormatted());
            }
        } else {
            // An item that is neither a promotion nor an auction keeps its old name and price text
            // and gets only the placeholder image.
            ShopItem pro = promo.getPromotion();
            Picture picture = null;
            ImageView image = pictureView;

            if (pro.isPromotion()) {
                Promotion promotion = (Promotion)pro;
                nameView.setText(promotion.getName());
                priceView.setText(promotion.getPricingSubtitle(context));
                if (promotion.getPictures().size() > 0)
                    picture = promotion.getPictures().get(0);

                // Visibility is set on both paths because the holder is reused for rows of either
                // kind.
                if (membersOnlyIcon != null)
                    membersOnlyIcon.setVisibility(View.GONE);
            } else if (pro.isAuction()) {
                Auction auction = (Auction)pro;
                nameView.setText(auction.getName());
                if (auction.getPictures().size() > 0)
                    picture = auction.getPictures().get(0);
                formatBidText(auction, priceView);
                if (membersOnlyIcon != null) {
                    if (auction.isMembersOnly())
                        membersOnlyIcon.setVisibility(View.VISIBLE);
                    else
                        membersOnlyIcon.setVisibility(View.GONE);
                }
            }

            if (picture != null) {
                // The size comes from the constructor's context, while getPricingSubtitle above
                // uses the one passed to bind; the same value is used for width and height.
                int promoPictureSize = (int) this.context.getResources().getDimension(R.dimen.promo_picture_size_list);
                Image pic = picture.getBestImage(promoPictureSize, promoPictureSize);
                Picasso.get().load(pic.getSourceURL()).into(image);
            } else {
                // Loading the placeholder replaces whatever image a reused row showed for its
                // previous item.
                Picasso.get().load(R.drawable.placeholder).into(image);
            }
        }
    }
}
