/*
 * Saves a set of selected item strings along with view state. writeToParcel appends the count and
 * then the strings after the superclass data, and the parcel constructor reads them back in that
 * same order into a fresh HashSet.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import app.state.SavedStateCreator;

import java.util.Collections;
import java.util.HashSet;

public final class SelectedItemsState extends SavedStateBase {
    public static final Parcelable.Creator<SelectedItemsState> CREATOR = new SavedStateCreator(3);
    public HashSet selectedItems;

    public SelectedItemsState(Parcel parcel) {
        super(parcel, 0);
        this.selectedItems = new HashSet();
        // The count is read first to size the array, because readStringArray needs an array of
        // exactly the written length; this order must mirror writeToParcel.
        int readInt = parcel.readInt();
        String[] strArr = new String[readInt];
        parcel.readStringArray(strArr);
        Collections.addAll(this.selectedItems, strArr);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(this.selectedItems.size());
        HashSet hashSet = this.selectedItems;
        parcel.writeStringArray((String[]) hashSet.toArray(new String[hashSet.size()]));
    }

    /**
     * This constructor leaves selectedItems null, so it must be assigned before writeToParcel
     * calls size() on it.
     */
    public SelectedItemsState(AbsSavedState absSavedState) {
        super(absSavedState);
    }

}
