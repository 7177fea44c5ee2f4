/*
 * Fills a picture card for a merchant with its name, its section list and its logo, using views
 * and helpers inherited from PictureItemHolder.
 */
package com.veltavo.android.holders;

import android.content.Context;
import android.view.View;

import com.veltavo.android.model.Merchant;
import com.veltavo.gherbo.R;

public class MerchantHolder extends PictureItemHolder {
    public MerchantHolder(Context context, View cardView) {
        super(context, cardView);
    }

    public void bind(Merchant merchant) {
        nameView.setText(merchant.getName());
        StringBuilder sectionsBuilder = new StringBuilder();
        // The separator is empty before the first section, so ["A", "B"] becomes "A, B" with no
        // leading comma.
        String coma = "";
        for (String section : merchant.getSections()) {
            sectionsBuilder.append(coma).append(section);
            coma = ", ";
        }
        subtitleView.setText(context.getResources().getString(R.string.merchant_sections)+" "+sectionsBuilder.toString());
        bindPicture(merchant.getLogo(), merchant.getName());
    }
}
