/*
 * Holds a payment card's identifiers (id, brand, expiry, last digits, payment token, profile id),
 * an entered number, security code, expiry month and year, a billing address and two flags. Static
 * helpers check a number's length and Luhn checksum, check a security code, and classify the first
 * two digits as Visa, Mastercard or Amex. getCardImage uses the brand string when isSavedCC is
 * true and those digits otherwise. writeToParcel and the Parcel constructor share one field order.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.veltavo.gherbo.R;

import java.io.Serializable;
import java.util.Locale;

public class CreditCard implements Parcelable, Serializable {

    /**
     * Fixed serialization id; changing it makes previously serialized cards fail to deserialize.
     */
    private static final long serialVersionUID = 0L;

    private long id;
    private String brand;
    private String expiry;
    private String lastDigits;
    private String paymentToken;
    private String profileId;

    private Country billingCountry;
    private State billingProvince;
    private String billingStreet;
    private String billingStreet2;
    private String billingCity;
    private String billingPostalCode;
    /**
     * Read by getCardImage for unsaved cards and by getHiddenDigits, both of which need it
     * non-null.
     */
    private String number;
    private String securityCode;
    private String expiryMonth;
    private String expiryYear;
    private boolean shouldSave;
    /**
     * Chooses the getCardImage branch: true matches the brand string, and false reads the number's
     * prefix.
     */
    private boolean isSavedCC;


    public CreditCard() {
    }

    // Luhn checksum validation
    private static boolean isValidLuhn(String number) {
        // Walks from the last digit leftwards. The last digit and every second one before it are
        // added unchanged into odd. The others are doubled, and digit * 2 % 10 + digit / 5 gives
        // the digit sum of the doubled value: 2d for 0 to 4, and 2d - 9 for 5 to 9. For "59", 9
        // adds 9, then 5 gives 0 + 1 = 1, for a total of 10, so it passes.
        int idx = number.length() - 1;
        boolean doDouble = true;
        int odd = 0;
        int even = 0;
        while (idx >= 0) {
            // Every character must be a decimal digit; anything else makes parseInt throw
            // NumberFormatException instead of returning false.
            int digit = Integer.parseInt(number.substring(idx, idx + 1));
            if (doDouble) {
                odd += digit;
            } else {
                even += digit * 2 % 10 + digit / 5;
            }
            doDouble = !doDouble;
            idx--;
        }

        // An empty string sums to 0 and passes here, but isValidCardNumber rejects it by length
        // first.
        return (odd + even) % 10 == 0;
    }

    public static boolean isValidCardNumber(String cardNumber) {
        // Only hyphens and spaces are removed; other separators or letters reach isValidLuhn and
        // throw there, and a null argument throws here.
        cardNumber = cardNumber.replace("-", "").replace(" ", "");
        if (cardNumber.length() < 13 || cardNumber.length() > 16) return false;
        return isValidLuhn(cardNumber);
    }

    public static boolean isValidSecurityCode(String code) {
        // Needs 3 or 4 characters, all ASCII digits: "123" and "1234" pass, while "12" and "12a"
        // fail.
        return code.length() >= 3 && code.length() <= 4 && code.matches("^[0-9]+$");
    }

    /**
     * begin is the first two digits read as a number, so 40 to 49 covers every number starting
     * with 4.
     */
    public static boolean isVisa(int begin) {
        return begin >= 40 && begin <= 49;
    }

    public static boolean isMastercard(int begin) {
        return begin >= 50 && begin <= 59;
    }

    public static boolean isAmex(int begin) {
        return begin == 34 || begin == 37;
    }

    public String getBillingCity() {
        return billingCity;
    }

    public Country getBillingCountry() {
        return billingCountry;
    }

    public String getBillingPostalCode() {
        return billingPostalCode;
    }

    public State getBillingProvince() {
        return billingProvince;
    }

    public String getBillingStreet() {
        return billingStreet;
    }

    public String getBillingStreet2() {
        return billingStreet2;
    }

    public String getBrand() {
        return brand;
    }

    public int getCardImage() {
        if (isSavedCC) {
            // The brand must be exactly "mastercard", "visa" or "amex". Any other value falls out
            // of the switch to the generic icon, and a null brand makes the String switch throw
            // NullPointerException.
            switch (getBrand()) {
                case "mastercard":
                    return R.drawable.icon_cc_mastercard;
                case "visa":
                    return R.drawable.icon_cc_visa;
                case "amex":
                    return R.drawable.icon_cc_amex;
            }
        } else {
            // The number must start with two digits: fewer than two characters makes substring
            // throw, and a null number becomes the text "null", which parseInt rejects. A number
            // starting 37 gives begin 37, which only isAmex accepts.
            int begin = Integer.parseInt(String.valueOf(getNumber()).substring(0, 2));
            if (isVisa(begin)) {
                return R.drawable.icon_cc_visa;
            }
            if (isMastercard(begin)) {
                return R.drawable.icon_cc_mastercard;
            }
            if (isAmex(begin)) {
                return R.drawable.icon_cc_amex;
            }
        }
        // Reached for unlisted brands and for prefixes outside the three ranges, such as 60.
        return R.drawable.icon_cc_generic;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getExpiryMonth() {
        return expiryMonth;
    }

    public String getExpiryYear() {
        return expiryYear;
    }

    public String getHiddenDigits() {
        // Numbers under 10 characters come back unmasked. Longer ones keep only their last four
        // characters behind a fixed mask, so a 16-digit number ending 1234 becomes "**** **** ****
        // 1234" whatever its length. Spaces in the stored number count toward both the length and
        // the last four.
        if (getNumber().length() < 10) {
            return getNumber();
        } else {
            String string = getNumber().substring(getNumber().length() - 4);
            return String.format(Locale.US, "**** **** **** %s", string);
        }
    }

    public long getId() {
        return id;
    }

    public String getLastDigits() {
        return lastDigits;
    }

    public String getNumber() {
        return number;
    }

    public String getPaymentToken() {
        return paymentToken;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public boolean isSavedCC() {
        return isSavedCC;
    }

    public boolean isShouldSave() {
        return shouldSave;
    }

    public void setBillingCity(String billingCity) {
        this.billingCity = billingCity;
    }

    public void setBillingCountry(Country billingCountry) {
        this.billingCountry = billingCountry;
    }

    public void setBillingPostalCode(String billingPostalCode) {
        this.billingPostalCode = billingPostalCode;
    }

    public void setBillingProvince(State billingProvince) {
        this.billingProvince = billingProvince;
    }

    public void setBillingStreet(String billingStreet) {
        this.billingStreet = billingStreet;
    }

    public void setBillingStreet2(String billingStreet2) {
        this.billingStreet2 = billingStreet2;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public void setExpiryMonth(String expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public void setExpiryYear(String expiryYear) {
        this.expiryYear = expiryYear;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLastDigits(String lastDigits) {
        this.lastDigits = lastDigits;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPaymentToken(String paymentToken) {
        this.paymentToken = paymentToken;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setSavedCC(boolean savedCC) {
        isSavedCC = savedCC;
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    public void setShouldSave(boolean shouldSave) {
        this.shouldSave = shouldSave;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format that CreditCard(Parcel) mirrors. isSavedCC sits between
        // securityCode and expiryMonth, and both flags go as ints, 1 or 0.
        dest.writeLong(this.id);
        dest.writeString(this.brand);
        dest.writeString(this.expiry);
        dest.writeString(this.lastDigits);
        dest.writeString(this.paymentToken);
        dest.writeString(this.profileId);
        dest.writeParcelable(this.billingCountry, flags);
        dest.writeParcelable(this.billingProvince, flags);
        dest.writeString(this.billingStreet);
        dest.writeString(this.billingStreet2);
        dest.writeString(this.billingCity);
        dest.writeString(this.billingPostalCode);
        dest.writeString(this.number);
        dest.writeString(this.securityCode);
        dest.writeInt(this.isSavedCC ? 1 : 0);
        dest.writeString(this.expiryMonth);
        dest.writeString(this.expiryYear);
        dest.writeInt(this.shouldSave ? 1 : 0);
    }

    /**
     * Fills only the identifiers and the flag, so number stays null. getHiddenDigits, and
     * getCardImage when isSavedCC is false, throw until setNumber is called.
     */
    public CreditCard(long id, String brand, String expiry, String lastDigits, String paymentToken,
                      String profileId, boolean isSavedCC) {
        this.id = id;
        this.brand = brand;
        this.expiry = expiry;
        this.lastDigits = lastDigits;
        this.paymentToken = paymentToken;
        this.profileId = profileId;
        this.isSavedCC = isSavedCC;
    }

    public CreditCard(Parcel in) {
        this.id = in.readLong();
        this.brand = in.readString();
        this.expiry = in.readString();
        this.lastDigits = in.readString();
        this.paymentToken = in.readString();
        this.profileId = in.readString();
        this.billingCountry = in.readParcelable(Country.class.getClassLoader());
        this.billingProvince = in.readParcelable(State.class.getClassLoader());
        this.billingStreet = in.readString();
        this.billingStreet2 = in.readString();
        this.billingCity = in.readString();
        this.billingPostalCode = in.readString();
        this.number = in.readString();
        this.securityCode = in.readString();
        this.isSavedCC = in.readInt() != 0;
        this.expiryMonth = in.readString();
        this.expiryYear = in.readString();
        this.shouldSave = in.readInt() != 0;
    }

    /**
     * Android's Parcelable contract looks up this field to rebuild cards and arrays from a Parcel.
     */
    public static final Parcelable.Creator<CreditCard> CREATOR = new Parcelable
            .Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel source) {
            return new CreditCard(source);
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };
}
