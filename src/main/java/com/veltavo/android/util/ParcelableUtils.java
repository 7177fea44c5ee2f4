/*
 * Copies any list of a Parcelable subtype into a new ArrayList<Parcelable>, leaving the source
 * list unchanged.
 */
package com.veltavo.android.util;

import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ParcelableUtils {
    public static ArrayList<Parcelable> toParcelableList(List<? extends Parcelable> list) {

        ArrayList<Parcelable> parcelList = new ArrayList<>();
        parcelList.addAll(list);

        return parcelList;
    }
}
