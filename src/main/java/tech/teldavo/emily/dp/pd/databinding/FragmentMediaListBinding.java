package tech.teldavo.emily.dp.pd.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Data binding of fragment_media_list: the media list and the fast-scroll thumb with its visual
 * bar. FragmentMediaListBindingImpl looks the views up.
 */
public abstract class FragmentMediaListBinding extends ViewDataBinding {
  @NonNull
  public final View fastThumbContainer;

  @NonNull
  public final View fastThumbVisual;

  @NonNull
  public final RecyclerView recyclerView;

  protected FragmentMediaListBinding(DataBindingComponent component, View root,
      View fastThumbContainer, View fastThumbVisual, RecyclerView recyclerView) {
    super(component, root);
    this.fastThumbContainer = fastThumbContainer;
    this.fastThumbVisual = fastThumbVisual;
    this.recyclerView = recyclerView;
  }
}
