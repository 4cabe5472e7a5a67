package tech.teldavo.emily.dp.pd.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;

import tech.teldavo.emily.dp.pd.R;

/**
 * Made by DataBinderMapperImpl for a root tagged layout/fragment_media_list_0. The layout has no
 * variables, so there is nothing to bind beyond the views.
 */
public class FragmentMediaListBindingImpl extends FragmentMediaListBinding {

  public FragmentMediaListBindingImpl(DataBindingComponent component, @NonNull View root) {
    super(component, root, root.findViewById(R.id.fast_thumb_container),
        root.findViewById(R.id.fast_thumb_visual), root.findViewById(R.id.recycler_view));
  }
}
