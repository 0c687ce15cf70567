package android.databinding;

import android.view.View;

/**
 * Stand-in for the data binding library's base class (com.android.databinding:library is not
 * served). Only the root view, which the hand-written binding classes hold, is kept.
 */
public abstract class ViewDataBinding {

    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
