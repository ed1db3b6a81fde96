/*
 * Lets the navigation drawer report the position of the selected item.
 */
package fragments;

public interface NavigationDrawerCallbacks {
    public void onNavigationDrawerItemSelected(int position);
}
