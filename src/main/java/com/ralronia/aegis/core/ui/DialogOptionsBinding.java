/*
 * Binds the option-list layout: inflate creates the view tree and bind finds the RecyclerView with
 * id list, failing fast with that resource's name when it is absent. The root element must be a
 * LinearLayout for the binding to be built.
 */
package com.ralronia.aegis.core.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralronia.aegis.R;

/**
 * View binding for the option list layout (ListPickerDialog, DownloadOptionsDialog).
 */
public final class DialogOptionsBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;

  @NonNull public final RecyclerView list;

  private DialogOptionsBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView list) {
    this.rootView = rootView;
    this.list = list;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attachToRoot false, so the returned view is the layout's own root;
    // attaching happens only through addView, and only when it is asked for.
    View root = inflater.inflate(R.layout.vdo_dialog_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogOptionsBinding bind(@NonNull View rootView) {
    int id = R.id.list;
    // Searches the descendants of rootView for the id.
    RecyclerView list = ViewBindings.findChildViewById(rootView, id);
    if (list == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The cast requires the root element of the layout to be a LinearLayout; any other root throws
    // ClassCastException here.
    return new DialogOptionsBinding((LinearLayout) rootView, list);
  }
}
