/*
 * Binds the dialog_privacy_tips layout: a RelativeLayout root with the same ids as the permission
 * tips layout minus the permission icon, so it has six required children. inflate creates the view
 * detached, adds it to the parent only when attachToParent is true, and hands it to bind. bind
 * either returns a binding that holds all six views or throws, naming the first id that was not
 * found.
 */
package com.brilaza.vpmall.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brilaza.vpmall.R;

public final class DialogPrivacyTipsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView button;

  @NonNull
  public final LinearLayout llPermissionTip;

  @NonNull
  public final TextView tvClose;

  @NonNull
  public final TextView tvDialogTip;

  @NonNull
  public final TextView tvPermissionTipFirst;

  @NonNull
  public final TextView tvPermissionTitle;

  private DialogPrivacyTipsBinding(@NonNull RelativeLayout rootView, @NonNull TextView button,
      @NonNull LinearLayout llPermissionTip, @NonNull TextView tvClose,
      @NonNull TextView tvDialogTip, @NonNull TextView tvPermissionTipFirst,
      @NonNull TextView tvPermissionTitle) {
    this.rootView = rootView;
    this.button = button;
    this.llPermissionTip = llPermissionTip;
    this.tvClose = tvClose;
    this.tvDialogTip = tvDialogTip;
    this.tvPermissionTipFirst = tvPermissionTipFirst;
    this.tvPermissionTitle = tvPermissionTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPrivacyTipsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPrivacyTipsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_privacy_tips, parent, false);
    // A non-null parent is needed when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPrivacyTipsBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order, and id is overwritten before each one, so a break leaves the
    // failing id for the message below. With button and ll_permission_tip present but tv_close
    // missing, the error names tv_close and the later views are never searched.
    missingId: {
      id = R.id.button;
      TextView button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.ll_permission_tip;
      LinearLayout llPermissionTip = ViewBindings.findChildViewById(rootView, id);
      if (llPermissionTip == null) {
        break missingId;
      }

      id = R.id.tv_close;
      TextView tvClose = ViewBindings.findChildViewById(rootView, id);
      if (tvClose == null) {
        break missingId;
      }

      id = R.id.tv_dialog_tip;
      TextView tvDialogTip = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogTip == null) {
        break missingId;
      }

      id = R.id.tv_permission_tip_first;
      TextView tvPermissionTipFirst = ViewBindings.findChildViewById(rootView, id);
      if (tvPermissionTipFirst == null) {
        break missingId;
      }

      id = R.id.tv_permission_title;
      TextView tvPermissionTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPermissionTitle == null) {
        break missingId;
      }

      // Reached only after all six checks pass, so every field of the new binding is non-null. The
      // root cast requires a RelativeLayout.
      return new DialogPrivacyTipsBinding((RelativeLayout) rootView, button, llPermissionTip,
          tvClose, tvDialogTip, tvPermissionTipFirst, tvPermissionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
