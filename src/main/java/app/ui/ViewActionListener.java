/*
 * Routes a view click to one of several actions chosen by the type given at construction, casting
 * the stored object to match. The actions are: clear a country search field, forward to a
 * Preference, collapse a toolbar's expanded action view, handle a country picker click, dispatch
 * dialog button messages, finish an action mode, or perform a navigation menu item. Type 6 and any
 * other unlisted type take the navigation path, which also casts the clicked view itself to
 * NavItemView.
 */
package app.ui;

import android.os.Message;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;

import com.hbb20.CountryCodePicker;

import app.actionmode.ActionModeController;
import app.country.CountryDialogHolder;
import app.dialog.DialogController;
import app.listener.ExpandedMenuPresenter;
import app.menu.MenuEntry;
import app.navigation.NavItemView;
import app.navigation.NavMenuView;

public final class ViewActionListener implements View.OnClickListener {
    public final Object object;
    public final int type;

    public ViewActionListener(int type, Object object) {
        this.type = type;
        this.object = object;
    }

    @Override
    public final void onClick(View view) {
        Object object = this.object;
        switch (this.type) {
            case 4: {
                ((CountryDialogHolder) object).searchField.setText("");
            }
            return;
            case 0: {
                ((Preference) object).u(view);
            }
            return;
            case 3: {
                Toolbar toolbar = (Toolbar) object;
                ExpandedMenuPresenter presenter = toolbar.Q;
                // The null checks cover a toolbar with no presenter and a presenter with no
                // expanded item; either way nothing is collapsed.
                MenuEntry menuEntry = presenter == null ? null : presenter.currentItem;
                if (menuEntry != null) {
                    menuEntry.collapseActionView();
                }
            }
            return;
            case 5: {
                int ignored = CountryCodePicker.J0;
                CountryCodePicker countryCodePicker = (CountryCodePicker) object;
                // Nothing happens unless m0 is set; P decides whether f receives the selected
                // country code or null.
                if (countryCodePicker.m0) {
                    if (countryCodePicker.P) {
                        countryCodePicker.f(countryCodePicker.getSelectedCountryNameCode());
                    } else {
                        countryCodePicker.f(null);
                    }
                }
            }
            return;
            case 1: {
                Message message = null;
                DialogController controller = (DialogController) object;
                // Send the message bound to the clicked button, then dismiss
                if (view != controller.positiveButton || controller.positiveMessage == null) {
                    if (view != controller.negativeButton || controller.negativeMessage == null) {
                        if (view == controller.neutralButton && controller.neutralMessage != null) {
                            message = Message.obtain(controller.neutralMessage);
                        }
                    } else {
                        message = Message.obtain(controller.negativeMessage);
                    }
                } else {
                    message = Message.obtain(controller.positiveMessage);
                }
                if (message != null) {
                    message.sendToTarget();
                }
                // Message 1 carrying the dialog interface goes to the controller's handler after
                // the button message, and it is sent on every click, even when no button message
                // was sent.
                controller.handler.obtainMessage(1, controller.dialogInterface).sendToTarget();
            }
            return;
            case 2: {
                ((ActionModeController) object).finish();
            }
            return;
            case 6:
            default: {
                NavItemView itemView = (NavItemView) view;
                NavMenuView menuView = (NavMenuView) object;
                MenuEntry itemData = itemView.getItemData();
                // The item is marked checked only when performItemAction, called with flag 0,
                // returns false.
                if (!menuView.menu.performItemAction(itemData, menuView.presenter, 0)) {
                    itemData.setChecked(true);
                }
            }
            return;
        }
    }
}
