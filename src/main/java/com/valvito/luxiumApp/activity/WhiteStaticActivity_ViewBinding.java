/*
 * Connects a WhiteStaticActivity's view fields to the views in its layout, routes their clicks to
 * the activity's handler methods, and later undoes that link. The constructor looks up each
 * required view under a source view and casts it into the target's field. For clickable views it
 * also keeps the view in a private field and attaches a debouncing listener that calls the
 * matching target method. unbind nulls the target's fields and detaches those listeners through
 * the kept views, and works only once. It relies on the constructor having filled every kept
 * field, since it dereferences each one.
 */
package com.valvito.luxiumApp.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valvito.luxiumApp.R;

public class WhiteStaticActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are filled. unbind sets it to null, and that null is also the marker
   * that the bindings were already cleared.
   */
  private WhiteStaticActivity target;

  /**
   * Holds the back image so unbind can remove its listener; every view field below plays the same
   * role for one clickable view.
   */
  private View view2131230891;

  private View view2131231033;

  private View view2131230893;

  private View view2131231040;

  private View view2131230803;

  private View view2131230807;

  private View view2131230808;

  private View view2131230809;

  private View view2131230810;

  private View view2131230811;

  private View view2131230812;

  private View view2131230813;

  private View view2131230814;

  private View view2131230804;

  private View view2131230805;

  private View view2131230806;

  private View view2131230815;

  /**
   * Uses the window's decor view as the search root, so ids are looked up across the whole window;
   * the content view must already be set, or the required lookups cannot find the views.
   */
  @UiThread
  public WhiteStaticActivity_ViewBinding(WhiteStaticActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Declaring target final lets the anonymous listeners below capture it and call its handlers on
   * each click.
   */
  @UiThread
  public WhiteStaticActivity_ViewBinding(final WhiteStaticActivity target, View source) {
    this.target = target;

    // One reused local carries each clickable view from lookup to cast, into its kept field, and
    // then to its listener.
    View view;
    // findRequiredView returns an untyped view so the same object can be kept for unbind. castView
    // then casts it to ImageView, and the description string names the field and method in any
    // error it reports.
    view = Utils.findRequiredView(source, R.id.img_back, "field 'imgViewBack' and method 'onClickBackImageView'");
    target.imgViewBack = Utils.castView(view, R.id.img_back, "field 'imgViewBack'", ImageView.class);
    view2131230891 = view;
    // The debouncing listener passes only clicks that are not swallowed as rapid repeats, so a
    // quick double tap on the arrow reaches onClickBackImageView once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBackImageView();
      }
    });
    // The back text is bound the same way as the back image but to its own handler,
    // onClickBackTextView.
    view = Utils.findRequiredView(source, R.id.txt_back, "field 'txtViewBack' and method 'onClickBackTextView'");
    target.txtViewBack = Utils.castView(view, R.id.txt_back, "field 'txtViewBack'", TextView.class);
    view2131231033 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBackTextView();
      }
    });
    // The title has no click handler, so it is found and typed in one call and no view is kept for
    // unbind.
    target.txtViewTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'txtViewTitle'", TextView.class);
    // The forward image and forward text follow the same pattern as the back pair, each with its
    // own handler.
    view = Utils.findRequiredView(source, R.id.img_forward, "field 'imgViewForward' and method 'onClickForwardImageView'");
    target.imgViewForward = Utils.castView(view, R.id.img_forward, "field 'imgViewForward'", ImageView.class);
    view2131230893 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickForwardImageView();
      }
    });
    view = Utils.findRequiredView(source, R.id.txt_forward, "field 'txtViewForward' and method 'onClickForwardTextView'");
    target.txtViewForward = Utils.castView(view, R.id.txt_forward, "field 'txtViewForward'", TextView.class);
    view2131231040 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickForwardTextView();
      }
    });
    // The twelve color buttons are bound one by one in the same way, each routed to its own
    // numbered handler, so one tap selects one handler.
    view = Utils.findRequiredView(source, R.id.btn_whitestatic_color_1, "field 'whiteStaticColorBtn1' and method 'onClickWhiteStaticColorBtn1'");
    target.whiteStaticColorBtn1 = Utils.castView(view, R.id.btn_whitestatic_color_1, "field 'whiteStaticColorBtn1'", Button.class);
    // Kept-field names do not follow button order, so match a button to its field by this
    // assignment. For example, button 10 is kept in view2131230804 and button 2 in view2131230807.
    view2131230803 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickWhiteStaticColorBtn1();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_whitestatic_color_2, "field 'whiteStaticColorBtn2' and method 'onClickWhiteStaticColorBtn2'");
    target.whiteStaticColorBtn2 = Utils.castView(view, R.id.btn_whitestatic_color_2, "field 'whiteStaticColorBtn2'", Button.class);
    view2131230807 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickWhiteStaticColorBtn2();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_whitestatic_color_3, "field 'whiteStaticColorBtn3' and method 'onClickWhiteStaticColorBtn3'");
    target.whiteStaticColorBtn3 = Utils.castView(view, R.id.btn_whitestatic_color_3, "field 'whiteStaticColorBtn3'", Button.class);
    view2131230808 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickWhiteStaticColorBtn3();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_whitestatic_color_4, "field 'whiteStaticColorBtn4' and method 'onClickWhiteStaticColorBtn4'");
    target.whiteStaticColorBtn4 = Utils.castView(view, R.id.btn_whitestatic_color_4, "field 'whiteStaticColorBtn4'", Button.class);
    view2131230809 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickWhiteStaticColorBtn4();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_whitestatic_color_5, "field 'whiteStaticColorBtn5' and method 'onClickWhiteStaticColorBtn5'");
    target.whiteStaticColorBtn5 = Utils.castView(view, R.id.btn_whitestatic_color_5, "field 'whiteStaticColorBtn5'", Button.class);
    view2131230810 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickWhiteStaticColorBtn5();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_whitestatic_color_6, "field 'whiteStaticColorBtn6' and method 'onClickWhiteStaticColorBtn6'");
    target.whiteStaticColorBtn6 = Utils.castView(view, R.id.btn_whitestatic_color_6, "field 'whiteStaticColorBtn6'", Button.class);
    view2131230811 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickWhiteStaticColorBtn6();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_whitestatic_color_7, "field 'whiteStaticColorBtn7' and method 'onClickWhiteStaticColorBtn7'");
    target.whiteStaticColorBtn7 = Utils.castView(view, R.id.btn_whitestatic_color_7, "field 'whiteStaticColorBtn7'", Button.class);
    view2131230812 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickWhiteStaticColorBtn7();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_whitestatic_color_8, "field 'whiteStaticColorBtn8' and method 'onClickWhiteStaticColorBtn8'");
    target.whiteStaticColorBtn8 = Utils.castView(view, R.id.btn_whitestatic_color_8, "field 'whiteStaticColorBtn8'", Button.class);
    view2131230813 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickWhiteStaticColorBtn8();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_whitestatic_color_9, "field 'whiteStaticColorBtn9' and method 'onClickWhiteStaticColorBtn9'");
    target.whiteStaticColorBtn9 = Utils.castView(view, R.id.btn_whitestatic_color_9, "field 'whiteStaticColorBtn9'", Button.class);
    view2131230814 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickWhiteStaticColorBtn9();
      }
    });
    // Buttons 10 to 12 are kept in fields that sort before button 2's field, which matters when
    // editing the matching lines in unbind.
    view = Utils.findRequiredView(source, R.id.btn_whitestatic_color_10, "field 'whiteStaticColorBtn10' and method 'onClickWhiteStaticColorBtn10'");
    target.whiteStaticColorBtn10 = Utils.castView(view, R.id.btn_whitestatic_color_10, "field 'whiteStaticColorBtn10'", Button.class);
    view2131230804 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickWhiteStaticColorBtn10();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_whitestatic_color_11, "field 'whiteStaticColorBtn11' and method 'onClickWhiteStaticColorBtn11'");
    target.whiteStaticColorBtn11 = Utils.castView(view, R.id.btn_whitestatic_color_11, "field 'whiteStaticColorBtn11'", Button.class);
    view2131230805 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickWhiteStaticColorBtn11();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_whitestatic_color_12, "field 'whiteStaticColorBtn12' and method 'onClickWhiteStaticColorBtn12'");
    target.whiteStaticColorBtn12 = Utils.castView(view, R.id.btn_whitestatic_color_12, "field 'whiteStaticColorBtn12'", Button.class);
    view2131230806 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickWhiteStaticColorBtn12();
      }
    });
    // The brightness seek bar and edit text are bound as fields only. No listener is attached
    // here, and no view is kept for them.
    target.brightnessSeekBar = Utils.findRequiredViewAsType(source, R.id.seekbar_brightness, "field 'brightnessSeekBar'", SeekBar.class);
    target.brightnessEdtTxt = Utils.findRequiredViewAsType(source, R.id.edt_brightness, "field 'brightnessEdtTxt'", EditText.class);
    // The save button is bound last and calls onClickWhiteStaticSaveBtn; its view is kept like the
    // others.
    view = Utils.findRequiredView(source, R.id.btn_whitestatic_save, "field 'whiteStaticColorSaveBtn' and method 'onClickWhiteStaticSaveBtn'");
    target.whiteStaticColorSaveBtn = Utils.castView(view, R.id.btn_whitestatic_save, "field 'whiteStaticColorSaveBtn'", Button.class);
    view2131230815 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickWhiteStaticSaveBtn();
      }
    });
  }

  /**
   * CallSuper means any subclass that overrides unbind must still call this version, or the
   * listeners stay attached.
   */
  @Override
  @CallSuper
  public void unbind() {
    WhiteStaticActivity target = this.target;
    // The null check makes unbind one-shot: the first call clears target, so a second call throws
    // instead of touching fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before any other step, so a later failure inside this method still leaves
    // a retry reporting that the bindings are cleared.
    this.target = null;

    // Nulls every field the constructor filled, including the title, seek bar and edit text, which
    // have no kept view.
    target.imgViewBack = null;
    target.txtViewBack = null;
    target.txtViewTitle = null;
    target.imgViewForward = null;
    target.txtViewForward = null;
    target.whiteStaticColorBtn1 = null;
    target.whiteStaticColorBtn2 = null;
    target.whiteStaticColorBtn3 = null;
    target.whiteStaticColorBtn4 = null;
    target.whiteStaticColorBtn5 = null;
    target.whiteStaticColorBtn6 = null;
    target.whiteStaticColorBtn7 = null;
    target.whiteStaticColorBtn8 = null;
    target.whiteStaticColorBtn9 = null;
    target.whiteStaticColorBtn10 = null;
    target.whiteStaticColorBtn11 = null;
    target.whiteStaticColorBtn12 = null;
    target.brightnessSeekBar = null;
    target.brightnessEdtTxt = null;
    target.whiteStaticColorSaveBtn = null;

    // Listeners are removed through the kept views rather than through target's fields, which are
    // already null at this point. Each kept view is then dropped so the binding holds no view.
    view2131230891.setOnClickListener(null);
    view2131230891 = null;
    view2131231033.setOnClickListener(null);
    view2131231033 = null;
    view2131230893.setOnClickListener(null);
    view2131230893 = null;
    view2131231040.setOnClickListener(null);
    view2131231040 = null;
    view2131230803.setOnClickListener(null);
    view2131230803 = null;
    view2131230807.setOnClickListener(null);
    view2131230807 = null;
    view2131230808.setOnClickListener(null);
    view2131230808 = null;
    view2131230809.setOnClickListener(null);
    view2131230809 = null;
    view2131230810.setOnClickListener(null);
    view2131230810 = null;
    view2131230811.setOnClickListener(null);
    view2131230811 = null;
    view2131230812.setOnClickListener(null);
    view2131230812 = null;
    view2131230813.setOnClickListener(null);
    view2131230813 = null;
    view2131230814.setOnClickListener(null);
    view2131230814 = null;
    view2131230804.setOnClickListener(null);
    view2131230804 = null;
    view2131230805.setOnClickListener(null);
    view2131230805 = null;
    view2131230806.setOnClickListener(null);
    view2131230806 = null;
    // The save button is handled last. After this the binding references neither views nor the
    // activity.
    view2131230815.setOnClickListener(null);
    view2131230815 = null;
  }
}
