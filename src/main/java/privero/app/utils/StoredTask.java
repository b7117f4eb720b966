/*
 * Mutable record of one task: file lists, recipient and folder strings, status, flags for batch,
 * ongoing and service-started runs, scanned values and gallery URL parameters. The constructor and
 * field initializers make both file lists and URLParams non-null. The other strings start as null
 * unless they are given a default.
 */
package privero.app.utils;

import java.util.ArrayList;

public class StoredTask {
    public boolean bStartedInBatchMode;
    public ArrayList<String> files;
    public String str_Date;
    public String str_EMailRecipient;
    public String str_FolderLocation;
    public String str_FullNumberWithPlus_NOTUSED;
    public String str_LastStatus;
    public String str_Recipient;
    public String str_Prefix;
    public boolean bOngoing;
    public boolean bStartedByService;
    public String str_scanned_sequenceNumber = "";
    public String str_scanned_extraInfo = "";
    public String str_scanned_mobile = "";
    public ArrayList<String> org_files = new ArrayList<String>();
    public String sameGalleryChoice = "UNDEFINED";
    public GalleryURLParams URLParams = new GalleryURLParams();

    public StoredTask() {
        files = new ArrayList<String>();
    }
}
