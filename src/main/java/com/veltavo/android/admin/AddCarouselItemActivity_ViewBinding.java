/*
 * Binds the views of an inflated layout to fields of AddCarouselItemActivity and routes widget
 * events to its handler methods, and undoes both in unbind. The constructor looks up each view by
 * id, assigns it into the target and attaches listeners. Views that get a listener are also kept
 * in this object so that unbind can detach those listeners later. unbind clears the target's
 * fields and the listeners, and works once per binding.
 */
package com.veltavo.android.admin;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.kyleduo.switchbutton.SwitchButton;
import com.veltavo.gherbo.R;

public class AddCarouselItemActivity_ViewBinding implements Unbinder {
  /**
   * Held until unbind; null here marks the bindings as already cleared.
   */
  private AddCarouselItemActivity target;

  /**
   * Only views that received a listener are kept, so that unbind can detach them without going
   * through the target's fields.
   */
  private View headlineView;
  /**
   * The watcher instance is kept because removeTextChangedListener needs the same object that was
   * added.
   */
  private TextWatcher headlineWatcher;
  private View subtitleView;
  private TextWatcher subtitleWatcher;
  private View publishedToggleView;
  private View startView;
  private View endView;
  private View itemRowView;
  private View labelRowView;
  private View typeRowView;

  public AddCarouselItemActivity_ViewBinding(AddCarouselItemActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from source; the description string names the
    // field and method so that the error says which binding failed.
    view = Utils.findRequiredView(source, R.id.headline, "field 'headline' and method 'onHeadlineChanged'");
    target.headline = Utils.castView(view, R.id.headline, "field 'headline'", EditText.class);
    headlineView = view;
    // Only onTextChanged forwards, passing the whole current text (p0) on every edit; the
    // before/after callbacks do nothing.
    headlineWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onHeadlineChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
    ((TextView) view).addTextChangedListener(headlineWatcher);
    view = Utils.findRequiredView(source, R.id.subtitle, "field 'subtitle' and method 'onSubtitleChanged'");
    target.subtitle = Utils.castView(view, R.id.subtitle, "field 'subtitle'", EditText.class);
    subtitleView = view;
    subtitleWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onSubtitleChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
    ((TextView) view).addTextChangedListener(subtitleWatcher);
    target.typeSelected = Utils.findRequiredViewAsType(source, R.id.type_selected, "field 'typeSelected'", TextView.class);
    // The listener fires on any change of checked state, including setChecked calls made from
    // code, and passes the new state (p1).
    view = Utils.findRequiredView(source, R.id.is_published_toggle, "field 'publishedSwitchButton' and method 'toggleIsPublished'");
    target.publishedSwitchButton = Utils.castView(view, R.id.is_published_toggle, "field 'publishedSwitchButton'", SwitchButton.class);
    publishedToggleView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.toggleIsPublished(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.start, "field 'start' and method 'dateTimePicker'");
    target.start = Utils.castView(view, R.id.start, "field 'start'", TextView.class);
    startView = view;
    // DebouncingOnClickListener drops further clicks until the current one's reset runs on the
    // main thread, so a quick double tap reaches dateTimePicker once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.dateTimePicker(p0);
      }
    });
    // Start and end share the dateTimePicker handler; it receives the tapped view in p0 and can
    // tell the two apart by it.
    view = Utils.findRequiredView(source, R.id.end, "field 'end' and method 'dateTimePicker'");
    target.end = Utils.castView(view, R.id.end, "field 'end'", TextView.class);
    endView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.dateTimePicker(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.item_row, "field 'itemRow' and method 'onItemRowClick'");
    target.itemRow = view;
    itemRowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onItemRowClick();
      }
    });
    target.itemLabel = Utils.findRequiredViewAsType(source, R.id.item_label, "field 'itemLabel'", TextView.class);
    target.itemSeparator = Utils.findRequiredView(source, R.id.item_separator, "field 'itemSeparator'");
    target.itemSelected = Utils.findRequiredViewAsType(source, R.id.item_selected, "field 'itemSelected'", TextView.class);
    target.actionLabelSelected = Utils.findRequiredViewAsType(source, R.id.action_label_selected, "field 'actionLabelSelected'", TextView.class);
    view = Utils.findRequiredView(source, R.id.action_label_row, "field 'labelRow' and method 'onLabelRowClick'");
    target.labelRow = view;
    labelRowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLabelRowClick();
      }
    });
    target.labelSeparator = Utils.findRequiredView(source, R.id.label_separator, "field 'labelSeparator'");
    target.textSeparator = Utils.findRequiredView(source, R.id.text_separator, "field 'textSeparator'");
    target.textBox = Utils.findRequiredViewAsType(source, R.id.text_box, "field 'textBox'", EditText.class);
    target.textBoxRow = Utils.findRequiredView(source, R.id.text_box_row, "field 'textBoxRow'");
    target.textBoxLabel = Utils.findRequiredViewAsType(source, R.id.text_box_label, "field 'textBoxLabel'", TextView.class);
    target.txtAddReplaceImage = Utils.findRequiredViewAsType(source, R.id.txt_add_replace_image, "field 'txtAddReplaceImage'", TextView.class);
    target.rowAddReplaceImage = Utils.findRequiredViewAsType(source, R.id.row_add_replace_image, "field 'rowAddReplaceImage'", ViewGroup.class);
    target.addReplaceImageSeparator = Utils.findRequiredView(source, R.id.separator_add_replace_image, "field 'addReplaceImageSeparator'");
    // type_row is bound for its click only; no target field is assigned, so unbind has no field to
    // null for it.
    view = Utils.findRequiredView(source, R.id.type_row, "method 'onTypeRowClick'");
    typeRowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTypeRowClick();
      }
    });
  }

  @Override
  public void unbind() {
    // The target is read into a local and the field is nulled first, so a second unbind call
    // throws IllegalStateException.
    AddCarouselItemActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headline = null;
    target.subtitle = null;
    target.typeSelected = null;
    target.publishedSwitchButton = null;
    target.start = null;
    target.end = null;
    target.itemRow = null;
    target.itemLabel = null;
    target.itemSeparator = null;
    target.itemSelected = null;
    target.actionLabelSelected = null;
    target.labelRow = null;
    target.labelSeparator = null;
    target.textSeparator = null;
    target.textBox = null;
    target.textBoxRow = null;
    target.textBoxLabel = null;
    target.txtAddReplaceImage = null;
    target.rowAddReplaceImage = null;
    target.addReplaceImageSeparator = null;

    ((TextView) headlineView).removeTextChangedListener(headlineWatcher);
    headlineWatcher = null;
    headlineView = null;
    ((TextView) subtitleView).removeTextChangedListener(subtitleWatcher);
    subtitleWatcher = null;
    subtitleView = null;
    ((CompoundButton) publishedToggleView).setOnCheckedChangeListener(null);
    publishedToggleView = null;
    startView.setOnClickListener(null);
    startView = null;
    endView.setOnClickListener(null);
    endView = null;
    itemRowView.setOnClickListener(null);
    itemRowView = null;
    labelRowView.setOnClickListener(null);
    labelRowView = null;
    typeRowView.setOnClickListener(null);
    typeRowView = null;
  }
}
