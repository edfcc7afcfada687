package com.cyrolio.myStyleDiary.fragment;

import com.cyrolio.myStyleDiary.rest.model.Outfit;

/**
 * A callback interface that all activities containing this fragment must
 * implement. This mechanism allows activities to be notified of item
 * selections.
 */
public interface ListCallbacks {
	/**
	 * Callback for when an item has been selected.
	 */
	public void onItemSelected(Long id);
	
	/**
	 * Overload for grid items that are Outfit objects rather than stored rows identified by id.
	 */
	public void onItemSelected(Outfit item);
}
