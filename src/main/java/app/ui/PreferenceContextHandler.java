/*
 * Adds a long-press copy option to a preference. When the context menu is built, it shows the
 * preference's text as the header plus one item; choosing that item puts the same text on the
 * clipboard and shows a confirmation toast.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.preference.Preference;

public final class PreferenceContextHandler implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
    public final Preference preference;

    public PreferenceContextHandler(Preference preference) {
        this.preference = preference;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        Preference preference = this.preference;
        CharSequence text = preference.f();
        // The menu stays empty unless G_3 is set and the text is non-empty, so in that case this
        // handler is never registered on a menu item.
        if (preference.G_3 && !TextUtils.isEmpty(text)) {
            contextMenu.setHeaderTitle(text);
            contextMenu.add(0, 0, 0, 2131755083).setOnMenuItemClickListener(this);
        }
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        Preference preference = this.preference;
        ClipboardManager clipboard = (ClipboardManager) preference.a.getSystemService("clipboard");
        CharSequence text = preference.f();
        clipboard.setPrimaryClip(ClipData.newPlainText("Preference", text));
        Context context = preference.a;
        // The copied text is passed as the format argument to the string resource, and duration 0
        // equals Toast.LENGTH_SHORT.
        Toast.makeText(context, context.getString(2131755213, new Object[]{text}), 0).show();
        return true;
    }

}
