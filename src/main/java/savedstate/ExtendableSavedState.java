/*
 * Saved-state parcelable that carries the superclass state plus a map of named Bundles.
 * writeToParcel writes the count, then a key array, then a Bundle array. The private parcel
 * constructor reads them back in the same order and rebuilds the map. For example, {"a": b1, "b":
 * b2} is written as 2, ["a", "b"], [b1, b2].
 */
package savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

public class ExtendableSavedState extends AbsSavedState {

    /**
     * The loader-taking variant passes its class loader on for restoring the super state; the
     * plain variant passes null.
     */
    public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
        @Override
        public ExtendableSavedState createFromParcel( Parcel parcel,  ClassLoader loader) {
            return new ExtendableSavedState(parcel, loader);
        }

        @Override
        public ExtendableSavedState createFromParcel( Parcel parcel) {
            return new ExtendableSavedState(parcel, null);
        }

        @Override
        public ExtendableSavedState[] newArray(int size) {
            return new ExtendableSavedState[size];
        }
    };

    /**
     * Callers add their named Bundles to this map before the state is saved; it is final, but its
     * contents can change.
     */
    public final SimpleArrayMap<String, Bundle> states;

    public ExtendableSavedState( Parcelable superState) {
        super(superState);
        states = new SimpleArrayMap<>();
    }

    private ExtendableSavedState( Parcel source,  ClassLoader loader) {
        super(source, loader);
        int size = source.readInt();
        // Both arrays are sized from the stored count because readStringArray and readTypedArray
        // fill an existing array whose length must match what was written.
        String[] keys = new String[size];
        source.readStringArray(keys);
        Bundle[] states = new Bundle[size];
        source.readTypedArray(states, Bundle.CREATOR);
        this.states = new SimpleArrayMap<>(size);
        for (int i = 0; i < size; i++) {
            this.states.put(keys[i], states[i]);
        }
    }

    @Override
    public String toString() {
        return "ExtendableSavedState{" + Integer.toHexString(System.identityHashCode(this)) + " states=" + states + "}";
    }

    @Override
    public void writeToParcel( Parcel out, int flags) {
        super.writeToParcel(out, flags);
        int size = states.size();
        out.writeInt(size);
        String[] keys = new String[size];
        Bundle[] states = new Bundle[size];
        int i = 0;
        while (i < size) {
            SimpleArrayMap<String, Bundle> map = this.states;
            keys[i] = map.keyAt(i);
            states[i] = map.valueAt(i);
            i++;
        }
        out.writeStringArray(keys);
        // Keys and Bundles are written as two parallel arrays; index i of one pairs with index i
        // of the other, which the reading constructor relies on.
        out.writeTypedArray(states, 0);
    }
}
