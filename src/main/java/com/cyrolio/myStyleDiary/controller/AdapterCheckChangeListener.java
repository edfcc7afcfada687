/*
 * Callback for a checkbox change on an adapter row, given the row's tag and the new checked state.
 */
package com.cyrolio.myStyleDiary.controller;

public interface AdapterCheckChangeListener {

    void onCheckChanged(Object obj, boolean isChecked);
}
