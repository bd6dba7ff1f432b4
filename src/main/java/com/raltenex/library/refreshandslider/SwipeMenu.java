/*
 * Holds one row's items in the order they were added and drops null items. The constructor is
 * package-private, so only the list creates menus.
 */
package com.raltenex.library.refreshandslider;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one row's swipe menu, filled by a SwipeMenuCreator.
 */
public class SwipeMenu {
	private final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

	SwipeMenu() {
	}

	public void addMenuItem(SwipeMenuItem item) {
		if (item != null) {
			items.add(item);
		}
	}

	List<SwipeMenuItem> getMenuItems() {
		return items;
	}
}
