/*
 * Represents a shop item sold at a promotional price, adding category data, a SKU, regular and
 * promotional prices in cents, and add-ons to the fields inherited from ShopItem. It reports
 * itself as a promotion rather than an auction, builds display strings for its category path and
 * its pricing line, and compares equal to another Promotion by id alone. It can be copied deeply,
 * parceled and Java-serialized; the Parcel constructor reads fields, including three typed lists,
 * in the order writeToParcel writes them.
 */
package com.veltavo.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import com.veltavo.android.util.prefs.GameConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Promotion extends ShopItem implements Parcelable, Serializable {

    /**
     * A fixed stream version, so Java deserialization checks against 0 rather than a computed hash
     * that would change with edits to the class.
     */
    private static final long serialVersionUID = 0L;

    private String category;
    private String subcategory;
    private String sku;
    /**
     * Whole cents; getPricingSubtitle divides by 100 to show dollars.
     */
    private int regularPrice;
    private int promotionalPrice;
    private List<PromotionAddon> addons;
    private String memorabiliaType;

    public Promotion(long id, String name, String sku, String description, String category, String subcategory,
                     List<Picture> pictures, int regularPrice, int promotionalPrice, List<PromotionAddon> addons,
                     List<Fulfillment> fulfillments, String bannerText, String memorabiliaType) {
        this.id = id;
        this.name = name;
        this.sku = sku;
        this.description = description;
        this.category = category;
        this.subcategory = subcategory;
        this.pictures = pictures;
        this.regularPrice = regularPrice;
        this.promotionalPrice = promotionalPrice;
        this.addons = addons;
        this.fulfillments = fulfillments;
        this.bannerText = bannerText;
        this.memorabiliaType = memorabiliaType;
    }

    /**
     * Fixed answers let callers holding a ShopItem tell a promotion from an auction without an
     * instanceof check.
     */
    @Override
    public boolean isPromotion() {
        return true;
    }

    @Override
    public boolean isAuction() {
        return false;
    }

    public List<PromotionAddon> getAddons() {
        return addons;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Maps the two known category keys to capitalized labels, passes any other value through
     * unchanged, and appends the subcategory after a slash when it is not empty. For example
     * memorabilia with subcategory Jerseys gives Memorabilia / Jerseys, and with an empty
     * subcategory just Memorabilia. Both fields must be non-null, because switching on a null
     * string or calling equals on null throws NullPointerException.
     */
    public String getCategoryFormatted() {
        String formattedCategory = null;

        switch (getCategory()) {
            case "merchandise":
                formattedCategory = "Merchandise";
                break;
            case "memorabilia":
                formattedCategory = "Memorabilia";
                break;
            default:
                formattedCategory = getCategory();
        }

        if (!getSubcategory().equals("")) {
            formattedCategory = String.format(Locale.US, "%s / %s", formattedCategory, getSubcategory());
        }

        return formattedCategory;
    }

    public String getMemorabiliaType() {
        return memorabiliaType;
    }

    /**
     * Builds an HTML line from the two cent prices and returns it as styled text. Equal prices
     * show one bold price; otherwise the regular price comes first and the promotional one follows
     * in bold after four non-breaking spaces. The label reads InGame when GameConfig's version
     * code is 528, else Price or NOW. For example 2500 and 1999 give Reg.: $25.00 then NOW:
     * $19.99, and comma grouping turns 123456 into $1,234.56.
     */
    public Spanned getPricingSubtitle(Context context) {
        double regularPrice = getRegularPrice() / 100.0;
        double promotionalPrice = getPromotionalPrice() / 100.0;
        String subtitle;

        if (getRegularPrice() == getPromotionalPrice()) {
            if (GameConfig.getVersionCode(context) == 528L) {
                subtitle = " <b>InGame: <font color='#ffaf00'>$%1$,.2f</font></b>";
            } else {
                subtitle = " <b>Price: <font color='#ffaf00'>$%1$,.2f</font></b>";
            }

            subtitle = String.format(Locale.US, subtitle, regularPrice);
        } else {
            if (GameConfig.getVersionCode(context) == 528L) {
                subtitle = "Reg.: $%1$,.2f &nbsp;&nbsp;&nbsp;&nbsp;<b>InGame: <font color='#ffaf00'>$%2$,.2f</font></b>";
            } else {
                subtitle = "Reg.: $%1$,.2f &nbsp;&nbsp;&nbsp;&nbsp;<b>NOW: <font color='#ffaf00'>$%2$,.2f</font></b>";
            }

            subtitle = String.format(Locale.US, subtitle, regularPrice, promotionalPrice);
        }

        return Html.fromHtml(subtitle);
    }

    public int getPromotionalPrice() {
        return promotionalPrice;
    }

    public int getRegularPrice() {
        return regularPrice;
    }

    public String getSku() {
        return sku;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public void setAddons(List<PromotionAddon> addons) {
        this.addons = addons;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setMemorabiliaType(String memorabiliaType) {
        this.memorabiliaType = memorabiliaType;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setSubcategory(String subcategory) {
        this.subcategory = subcategory;
    }

    /**
     * Any Promotion, subclasses included, with the same id counts as equal whatever its other
     * fields hold; every other object gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;

        if (o instanceof Promotion) {
            Promotion other = (Promotion) o;

            if (other.getId() == this.id) {
                return true;
            }
        }

        if (Promotion.class != o.getClass()) return false;
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.sku);
        dest.writeString(this.description);
        dest.writeString(this.category);
        dest.writeString(this.subcategory);
        // writeTypedList writes a length and then each element, so the reader must call
        // readTypedList with the matching CREATOR at the same position.
        dest.writeTypedList(this.pictures);
        dest.writeInt(this.regularPrice);
        dest.writeInt(this.promotionalPrice);
        dest.writeTypedList(this.addons);
        dest.writeTypedList(this.fulfillments);
        dest.writeString(this.bannerText);
        dest.writeString(this.memorabiliaType);
    }

    public Promotion() {
    }

    /**
     * Deep-copies the three lists by passing every Picture, PromotionAddon and Fulfillment through
     * its own copy constructor into fresh ArrayLists, so edits to the copy's lists never reach the
     * source. A null argument leaves every field at its default, and the source's lists must be
     * non-null or the loops throw.
     */
    public Promotion(Promotion promotion) {
        if (promotion != null) {
            this.id = promotion.id;
            this.name = promotion.name;
            this.sku = promotion.sku;
            this.description = promotion.description;
            this.category = promotion.category;
            this.subcategory = promotion.subcategory;

            List<Picture> pictures = new ArrayList<>();
            for (Picture p : promotion.pictures) pictures.add(new Picture(p));
            this.pictures = pictures;

            this.regularPrice = promotion.regularPrice;
            this.promotionalPrice = promotion.promotionalPrice;

            List<PromotionAddon> addons = new ArrayList<>();
            for (PromotionAddon a : promotion.addons) addons.add(new PromotionAddon(a));
            this.addons = addons;

            List<Fulfillment> fulfillments = new ArrayList<>();
            for (Fulfillment f : promotion.fulfillments) fulfillments.add(new Fulfillment(f));
            this.fulfillments = fulfillments;

            this.bannerText = promotion.bannerText;
            this.memorabiliaType = promotion.memorabiliaType;
        }
    }

    /**
     * Fresh ArrayLists are created before each readTypedList because that call fills an existing
     * list rather than creating one.
     */
    public Promotion(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.sku = in.readString();
        this.description = in.readString();
        this.category = in.readString();
        this.subcategory = in.readString();
        this.pictures = new ArrayList<>();
        in.readTypedList(pictures, Picture.CREATOR);
        this.regularPrice = in.readInt();
        this.promotionalPrice = in.readInt();
        this.addons = new ArrayList<>();
        in.readTypedList(addons, PromotionAddon.CREATOR);
        this.fulfillments = new ArrayList<>();
        in.readTypedList(fulfillments, Fulfillment.CREATOR);
        this.bannerText = in.readString();
        this.memorabiliaType = in.readString();
    }

    public static final Creator<Promotion> CREATOR = new Creator<Promotion>() {
        @Override
        public Promotion createFromParcel(Parcel source) {
            return new Promotion(source);
        }

        @Override
        public Promotion[] newArray(int size) {
            return new Promotion[size];
        }
    };

}
