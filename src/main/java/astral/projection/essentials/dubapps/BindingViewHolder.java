package astral.projection.essentials.dubapps;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/** A list row holding the binding of its views. */
public class BindingViewHolder extends RecyclerView.ViewHolder {

    public final ViewDataBinding binding;

    public BindingViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
