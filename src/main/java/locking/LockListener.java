/*
 * Handles the lock switch with a password dialog. The switch is reverted at once and set to the
 * requested state only after OK succeeds, so Cancel or a wrong password leaves it as it was.
 * Locking stores the hash of the new password; unlocking compares the hash of the entry with the
 * stored one.
 */
package locking;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.events.SettingsFragment;
import app.ui.PreferenceClickListener;

/** The lock switch: locking sets a password (kept as MD5 hex in lockPW), unlocking asks for it; locked settings are hidden. */
public final class LockListener implements PreferenceClickListener {
    public final SettingsFragment fragment;
    public final SwitchPreferenceCompat lock;
    public final EditTextPreference lockPW;

    public LockListener(SettingsFragment fragment, SwitchPreferenceCompat lock, EditTextPreference lockPW, int mode, boolean unused) {
        this.fragment = fragment;
        this.lock = lock;
        this.lockPW = lockPW;
    }

    public static String md5(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // %032x pads with leading zeros, so a digest whose top byte is 0 still gives 32 hex
        // digits; signum 1 keeps the number positive.
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Override
    public final void onPreferenceSelected(Preference preference) {
        // The checked value read here is the state the user asked for: true means the user is
        // locking. The next line reverts it until the dialog confirms.
        final boolean locking = lock.isChecked();
        lock.setChecked(!locking);
        final EditText input = new EditText(fragment.getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(fragment.getContext())
                .setTitle(locking ? "Lock settings" : "Unlock settings")
                .setMessage(locking ? "Choose a password" : "Enter the password")
                .setView(input)
                .setPositiveButton("OK", (dialog, which) -> {
                    try {
                        String hash = md5(input.getText().toString());
                        if (locking) {
                            lockPW.setText(hash);
                        } else if (!hash.equalsIgnoreCase(lockPW.getText())) {
                            Toast.makeText(fragment.getContext(), "Wrong password", Toast.LENGTH_LONG).show();
                            return;
                        }
                    } catch (NoSuchAlgorithmException e) {
                        // MD5 is a standard MessageDigest algorithm, so this path is not expected.
                        throw new RuntimeException(e);
                    }
                    // Reached only after a new password or a matching one; locking disables all
                    // settings, unlocking enables them.
                    lock.setChecked(locking);
                    fragment.setAllEnabled(!locking);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
