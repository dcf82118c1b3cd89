/*
 * Single-method callback that receives the int position of a selected drawer item.
 */
package com.brarolix.callbacks;

public interface NavigationDrawerCallbacks {
    public void onNavigationDrawerItemSelected(int position);
}
