package dialog;

import android.app.Dialog;
import android.content.Context;

import androidx.lifecycle.j_2;

import dialog.b_2;

import m1.d_2;

public abstract class LifecycleDialog extends Dialog implements j_2, b_2, d_2 {

    /**
     * Subclasses hand on their context to the Dialog constructor.
     */
    protected LifecycleDialog(Context context) {
        super(context);
    }
}
