package com.ralronia.aegis.core.ui;

import java.util.List;

/**
 * Asked by the player controls to show a menu.
 */
public interface MenuListener {

  /** Shows the offline videos of this app, beside the media now playing. */
  void showMediaOptions();

  /**
   * Shows a list to pick from.
   *
   * @param type          the list's view type (see ListPickerDialog)
   * @param selectedIndex the index of the entry now selected, as text, or null
   * @param list          the entries
   */
  void showOptionList(int type, String selectedIndex, List list);
}
