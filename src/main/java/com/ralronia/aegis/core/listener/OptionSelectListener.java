package com.ralronia.aegis.core.listener;

/**
 * Receives the item picked in an option list (ListPickerDialog).
 */
public interface OptionSelectListener {

  /**
   * @param item     the picked item
   * @param position its position in the list
   * @param type     the list's view type (1 speeds, 2 chapters, 3 and 6 tracks, 4 and 5 settings)
   */
  void onOptionSelected(Object item, int position, Integer type);
}
