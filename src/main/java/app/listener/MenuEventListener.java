/*
 * Declares callbacks for a menu panel opening or closing on an entry.
 */
package app.listener;

import menu.MenuEntry;
import menu.MenuModel;

public interface MenuEventListener {

    void onPanelOpened(MenuModel menu, MenuEntry menuitem);
    void onPanelClosed(MenuModel menu, MenuEntry menuitem);
}
