/*
 * Immutable holder of five string resource ids for one dialog: the cancel and OK labels, the
 * title, the edit field hint and a separate hint for the error state. Values are exposed both as
 * public final fields and through getters.
 */
package com.norvivex.flex.features.logout;

import androidx.annotation.StringRes;

/**
 * Контейнер, содержащий id разных текстовых ресурсов, которые используются в диалоге
 */
public class DialogTextResources {
  @StringRes
  public final int cancelButtonText;
  @StringRes
  public final int okButtonText;
  @StringRes
  public final int titleText;
  @StringRes
  public final int editFieldHint;
  @StringRes
  public final int editFieldHintWhenError;

  /**
   * All five parameters are plain ints, so passing them in the wrong order still compiles and
   * shows the wrong strings. Keep the order cancel, ok, title, hint, error hint.
   */
  public DialogTextResources(@StringRes int cancelButtonText,
      @StringRes int okButtonText,
      @StringRes int titleText,
      @StringRes int editFieldHint,
      @StringRes int editFieldHintWhenError) {
    this.cancelButtonText = cancelButtonText;
    this.okButtonText = okButtonText;
    this.titleText = titleText;
    this.editFieldHint = editFieldHint;
    this.editFieldHintWhenError = editFieldHintWhenError;
  }

  public int getCancelButtonText() {
    return cancelButtonText;
  }

  public int getOkButtonText() {
    return okButtonText;
  }

  public int getTitleText() {
    return titleText;
  }

  public int getEditFieldHint() {
    return editFieldHint;
  }

  public int getEditFieldHintWhenError() {
    return editFieldHintWhenError;
  }
}
