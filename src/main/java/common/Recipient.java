/*
 * Mutable holder for one SMS recipient; RecipientAdapter's listeners write the user's edits
 * straight into its three fields.
 */
package common;

/** One row of the SMS recipients screen: country code with "+", national number, and whether it is selected. */
public final class Recipient {
    public String nationalNumber;
    public String countryCode;
    public boolean selected;

    public Recipient(String nationalNumber, String countryCode, boolean selected) {
        this.nationalNumber = nationalNumber;
        this.countryCode = countryCode;
        this.selected = selected;
    }
}
