/*
 * AbsSavedState subclass whose constructors hand either a parcel or an outer state straight to the
 * superclass, with its CREATOR built as SavedStateCreator(4).
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import app.state.SavedStateCreator;

public class SavedStateBase extends AbsSavedState {
    public static final Parcelable.Creator<SavedStateBase> CREATOR = new SavedStateCreator(4);

    public SavedStateBase(Parcel parcel, int i) {
        super(parcel);
    }

    public SavedStateBase(Parcel parcel) {
        super(parcel);
    }

    public SavedStateBase(Parcelable parcelable) {
        super(parcelable);
    }
}
