/*
 * Butter Knife binding that looks up four buttons in a MainActivity view tree and sends each click
 * to the matching no-argument handler on the activity. The constructor must run after the layout
 * is set. unbind then detaches the listeners and drops the references, and may run only once.
 */
package orz.kassy.latlonglabviewer.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import orz.kassy.latlonglabviewer.R;

public final class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View viewBtnHalfBurger;

  private View viewBtnHalfBurger0;

  private View viewBtnHalfBurgerRight;

  private View viewBtnHalfBurgerRight0;

  /**
   * Uses the window's decor view as root, so the buttons are found anywhere in the activity's
   * content.
   */
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing, and the description string names the handler
    // in that error message.
    view = Utils.findRequiredView(source, R.id.btnHalfBurger, "method 'onBurgerClick'");
    viewBtnHalfBurger = view;
    // The debouncing listener ignores further clicks until the main thread has handled the
    // previous one, so a quick double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBurgerClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnHalfBurger0, "method 'onBurgerClick0'");
    viewBtnHalfBurger0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBurgerClick0();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnHalfBurgerRight, "method 'onBurgerRightClick'");
    viewBtnHalfBurgerRight = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBurgerRightClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnHalfBurgerRight0, "method 'onBurgerRightClick0'");
    viewBtnHalfBurgerRight0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBurgerRightClick0();
      }
    });
  }

  @Override
  public void unbind() {
    // A second call throws because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    viewBtnHalfBurger.setOnClickListener(null);
    viewBtnHalfBurger = null;
    viewBtnHalfBurger0.setOnClickListener(null);
    viewBtnHalfBurger0 = null;
    viewBtnHalfBurgerRight.setOnClickListener(null);
    viewBtnHalfBurgerRight = null;
    viewBtnHalfBurgerRight0.setOnClickListener(null);
    viewBtnHalfBurgerRight0 = null;
  }
}
