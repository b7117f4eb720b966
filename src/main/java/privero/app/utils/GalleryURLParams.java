/*
 * Mutable holder for the URL, URI, folder name and gallery name strings of one gallery, plus a
 * populated flag and a creation label and origin that default to "UNDEFINED". toString prints each
 * field on its own line and quotes the string values.
 */
package privero.app.utils;

public class GalleryURLParams {
    public String str_URL;
    public String str_URI;
    public String str_URIFolderName;
    public String str_GalleryName;
    public String str_GalleryUniqueURLPartOrg;
    public String str_GalleryUniqueURLPart;
    public String str_FolderName;
    /**
     * Starts false; no code here ever sets it to true.
     */
    public boolean populated = false;
    public String str_LabelOnCreation = "UNDEFINED";
    public String str_Origin = "UNDEFINED";

    public String toString() {
        return "GalleryURLParams {" + "\n" + "  populated = " + populated + "," + "\n" + "  str_LabelOnCreation = " + "'" + str_LabelOnCreation + "'" + "," + "\n" + "  str_Origin = " + "'" + str_Origin + "'" + "," + "\n" + "  str_FolderName = " + "'" + str_FolderName + "'" + "," + "\n" + "  str_URIFolderName = " + "'" + str_URIFolderName + "'" + "," + "\n" + "  str_GalleryName = " + "'" + str_GalleryName + "'" + "," + "\n" + "  str_GalleryUniqueURLPart = " + "'" + str_GalleryUniqueURLPart + "'" + "," + "\n" + "  str_GalleryUniqueURLPartOrg = " + "'" + str_GalleryUniqueURLPartOrg + "'" + "," + "\n" + "  str_URL = " + "'" + str_URL + "'" + "," + "\n" + "  str_URI = " + "'" + str_URI + "'" + "\n" + "}";
    }
}
