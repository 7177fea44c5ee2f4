/*
 * Holds a shipping address (country and province objects plus name, company, street lines, city,
 * postal code and phone) and carries it by Parcel or Java serialization. getFormattedAddress joins
 * the fields into printable lines and skips an empty company or second street line. The Parcel
 * writer and reader keep the same order, with country and province first as nested Parcelables.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ShippingDetails implements Parcelable, Serializable {
    private static final long serialVersionUID = 0;

    private Country country;
    private State province;
    private String fullName;
    private String company;
    private String street;
    private String street2;
    private String city;
    private String postalCode;
    private String phoneNumber;

    /**
     * Leaves every field null. getFormattedAddress needs company, street2, province and country
     * set before it is called.
     */
    public ShippingDetails() {}
    
    public ShippingDetails(Country country,
                           State province,
                           String fullName,
                           String company,
                           String street,
                           String street2,
                           String city,
                           String postalCode,
                           String phoneNumber) {
        this.country = country;
        this.province = province;
        this.fullName = fullName;
        this.company = company;
        this.street = street;
        this.street2 = street2;
        this.city = city;
        this.postalCode = postalCode;
        this.phoneNumber = phoneNumber;
    }

    public String getCity() {
        return city;
    }

    public String getCompany() {
        return company;
    }

    public Country getCountry() {
        return country;
    }
    
    /**
     * Builds the address line by line: the full name, the company if non-empty, the street, the
     * second street if non-empty, then "city provinceShort postalCode", then a final "USA" line
     * when the country's short name is exactly "US". With an empty company and street2 and a
     * country of "US", the result has four lines; with any other country it has three.
     */
    public String getFormattedAddress() {
        // String concatenation turns a null full name, street, city or postal code into the text
        // "null" rather than throwing.
        String formattedAddress = getFullName() + "\n";
        // Calling equals on a null company throws NullPointerException, so an absent company must
        // be stored as an empty string. The same holds for street2 below.
        if (!getCompany().equals("")) {
            formattedAddress += getCompany() + "\n";
        }
        formattedAddress += getStreet() + "\n";
        
        if (!getStreet2().equals("")) {
            formattedAddress += getStreet2() + "\n";
        }
        
        formattedAddress += getCity() + " ";
        // Calling getShortName on a null province, or on a null country below, throws
        // NullPointerException.
        formattedAddress += getProvince().getShortName() + " ";
        formattedAddress += getPostalCode();
        
        // The comparison is case-sensitive, so "us" or "USA" adds no country line.
        if (getCountry().getShortName().equals("US")) {
            formattedAddress += "\nUSA";
        }
        
        return formattedAddress;
    }

    public String getFullName() {
        return fullName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public State getProvince() {
        return province;
    }

    public String getStreet() {
        return street;
    }

    public String getStreet2() {
        return street2;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setProvince(State province) {
        this.province = province;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.country, flags);
        dest.writeParcelable(this.province, flags);
        dest.writeString(this.fullName);
        dest.writeString(this.company);
        dest.writeString(this.street);
        dest.writeString(this.street2);
        dest.writeString(this.city);
        dest.writeString(this.postalCode);
        dest.writeString(this.phoneNumber);
    }

    public final static Creator<ShippingDetails> CREATOR = new Creator<ShippingDetails>() {
        @Override
        public ShippingDetails createFromParcel(Parcel source) {
            return new ShippingDetails(source);
        }

        @Override
        public ShippingDetails[] newArray(int size) {
            return new ShippingDetails[size];
        }
    };

    public ShippingDetails(Parcel in) {
        // Each nested object is read with its own class's loader so Android can find its CREATOR.
        // The read order matches writeToParcel.
        this.country = in.readParcelable(Country.class.getClassLoader());
        this.province = in.readParcelable(State.class.getClassLoader());
        this.fullName = in.readString();
        this.company = in.readString();
        this.street = in.readString();
        this.street2 = in.readString();
        this.city = in.readString();
        this.postalCode = in.readString();
        this.phoneNumber = in.readString();
    }
}
