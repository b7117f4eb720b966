/*
 * Drives the main screen's photo grid under Robolectric through the item menu shown on a long
 * press, the fullscreen viewer with its thumbnail strip and bottom bar, sign-in results and the
 * recipients screen. Setup writes three photos whose modification times order the grid as a, b, c,
 * and dismisses the licence dialog. menu() lays out the RecyclerView so a cell's view holder
 * exists, long-presses it, and picks an entry by its leading text. The later tests read back the
 * grid order through names(), the adapter's selected and marked flags, the subtitle, started
 * intents, files, and the bottom bar's colours.
 */
package privero.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import app.events.GalleryFragment;
import app.gallery.picture.PhotoInfo;
import app.prefs.AppStorage;

/** The grid's item menu, the fullscreen viewer and the sign-in and recipients results, from the running main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
    private File photos;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        StandIns.start();
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("sdcard").toPath());
        AppStorage.init(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(MainActivityTest.Media.class, "media");
        privero.app.utils.FileUtils.deleteRecursively(photos = AppStorage.getStorageDirectory("Photos", false));
        photos.mkdirs();
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            File f = new File(photos, name);
            java.nio.file.Files.write(f.toPath(), new byte[]{1, 2, 3});
            // Each time is the fixed base minus the first letter's char value in seconds. 'a' is
            // 97, so a.jpg is 97000 ms older than the base, b.jpg 98000 and c.jpg 99000. That
            // makes a the newest, and the grid lists a, b, c.
            f.setLastModified(1_600_000_000_000L - name.charAt(0) * 1000L);
        }
        AppStorage.putStringPref(2131755336, "/");
        MainActivityTest.allowAllFiles(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The licence dialog is awaited and dismissed first, so the dialogs the tests inspect are
        // always the latest ones.
        MainMenuTest.dismissResumeLicenceDialog(activity);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ArrayList<String> names() {
        ArrayList<String> names = new ArrayList<>();
        for (Object p : activity.photoList) names.add(((PhotoInfo) p).name);
        return names;
    }

    /** Long-presses grid cell pos and picks the menu entry that starts with entry. */
    private void menu(int pos, String entry) {
        // The RecyclerView is laid out at 1000×1000 first. Without a layout it has created no view
        // holders, and findViewHolderForAdapterPosition would return null.
        activity.recyclerView.measure(1000, 1000);
        activity.recyclerView.layout(0, 0, 1000, 1000);
        assertTrue(activity.recyclerView.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.imageView).performLongClick());
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        int which = 0;
        while (!dialog.getItems()[which].toString().startsWith(entry)) which++;
        dialog.clickOnItem(which);
        idle();
    }

    @Test
    public void itemMenuSelectsLovesRenamesDeletesSharesAndViews() {
        assertEquals(Arrays.asList("a.jpg", "b.jpg", "c.jpg"), names());
        menu(1, "Select");
        assertTrue(activity.photoAdapter.isSelected(1));
        menu(0, "Love");
        assertTrue(activity.photoAdapter.isMarked(0));
        menu(2, "Rename");
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("d.jpg");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new File(photos, "d.jpg").exists());
        // After a.jpg is deleted, position 0 holds the next photo, so the share below acts on a
        // different file.
        menu(0, "Delete current");
        assertFalse(new File(photos, "a.jpg").exists());
        assertFalse(names().contains("a.jpg"));
        menu(0, "Share current");
        assertEquals("Keep original in PixQR?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Unlike MainMenuTest, which answers "No" with the positive button, the negative button is
        // pressed here. The chooser is started either way.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        menu(1, "View");
        // View opens the fullscreen pager at the long-pressed position, here 1.
        assertEquals(1, activity.galleryFragment.pager.getCurrentItem());
    }

    @Test
    public void itemMenuMapsSelectsFavouritesSharesDeletesSelectedLabelsAndViewsVideo() throws Exception {
        menu(1, "Love");
        menu(2, "Love");
        // Love and then Unlove on position 2 leave only position 1 marked, so Select favorites
        // selects just that one photo. The status text then starts "( 1 ".
        menu(2, "Unlove");
        menu(0, "Select favorites");
        assertTrue(activity.photoAdapter.isSelected(1));
        assertFalse(activity.photoAdapter.isSelected(0) || activity.photoAdapter.isSelected(2));
        assertTrue(activity.statusText1.getText().toString().startsWith("( 1 "));
        // Only positions 0 and 1 get a location, giving the two location entries different content
        // to write.
        for (int i = 0; i < 2; i++) {
            PhotoInfo p = activity.photoAdapter.getItem(i);
            p.hasLocation = true;
            p.latLong[0] = 52.5f;
            p.latLong[1] = 13.4f;
        }
        File kmlFile = new File(AppStorage.getStorageDirectory("Temp", false), "locations.kml");
        menu(0, "View location");
        String kmlText = new String(java.nio.file.Files.readAllBytes(kmlFile.toPath()));
        // The single-photo entry writes only the pressed photo, a.jpg, into the KML file. The
        // selected-photos entry rewrites the same file with only the selected b.jpg.
        assertTrue(kmlText.contains("a.jpg") && !kmlText.contains("b.jpg"));
        assertEquals("application/vnd.google-earth.kml+xml", shadowOf(activity).getNextStartedActivity().getType());
        menu(0, "View 1 locations of selected");
        kmlText = new String(java.nio.file.Files.readAllBytes(kmlFile.toPath()));
        assertTrue(kmlText.contains("b.jpg") && !kmlText.contains("a.jpg"));
        menu(0, "Share 1 selected");
        assertEquals("Keep original in PixQR?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        menu(0, "Assign to label");
        // The label dialog's list is read through its view id and holds 4 entries here.
        assertEquals(4, ((android.widget.ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(2131296463)).getAdapter().getCount());
        menu(0, "Delete 1 selected");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You are about to delete 1 images.\n\nAre you sure?", shadowOf(confirm).getMessage().toString());
        // The confirmation deletes only the selected b.jpg, and a.jpg stays.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(photos, "b.jpg").exists());
        assertTrue(new File(photos, "a.jpg").exists());
        // a video has its own View entry, which opens a video viewer
        java.nio.file.Files.write(new File(photos, "d.mp4").toPath(), new byte[]{1, 2, 3});
        activity.reloadImages(-1);
        idle();
        // Earlier started intents, including the KML viewer, are cleared, so the next one read
        // must come from the video entry.
        shadowOf(activity).clearNextStartedActivities();
        // After the reload, d.mp4's position is looked up by name instead of assumed, because its
        // place depends on its file time.
        menu(names().indexOf("d.mp4"), "View: d.mp4");
        assertEquals("video/*", shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test
    public void viewerPagesWithTitleStripAndBottomBar() {
        AppStorage.showThumbnailStrip = true;
        activity.bottomNav.setSelectedItemId(2131296700);
        idle();
        GalleryFragment fragment = activity.galleryFragment;
        // The subtitle shows the current photo's name and its 1-based position over the count, so
        // page 0 of 3 reads "[1/3]".
        assertEquals("a.jpg [1/3]", activity.getSupportActionBar().getSubtitle().toString());
        fragment.pager.setCurrentItem(2);
        idle();
        assertEquals("c.jpg [3/3]", activity.getSupportActionBar().getSubtitle().toString());
        assertTrue(((PhotoInfo) fragment.items.get(2)).starred);
        assertFalse(((PhotoInfo) fragment.items.get(0)).starred);
        // a strip tap moves the pager
        fragment.thumbnailGrid.measure(1000, 200);
        fragment.thumbnailGrid.layout(0, 0, 1000, 200);
        // The tap goes to a view inside the strip's cell, not the cell itself, and moves the pager
        // to position 1.
        fragment.thumbnailGrid.findViewHolderForAdapterPosition(1).itemView.findViewById(2131296588).performClick();
        assertEquals(1, fragment.pager.getCurrentItem());
        // the bottom bar: select, love, share, filter (loved only) and back, delete (the selected photo)
        activity.bottomNav.setSelectedItemId(2131296697);
        assertTrue(fragment.photoAdapter.isSelected(1));
        activity.bottomNav.setSelectedItemId(2131296699);
        assertTrue(fragment.photoAdapter.isMarked(1));
        activity.bottomNav.setSelectedItemId(2131296698);
        assertEquals("Keep original in PixQR?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // This item filters the viewer to loved photos only, leaving b.jpg. Pressing it again,
        // below, brings all photos back before the delete.
        activity.bottomNav.setSelectedItemId(2131296696);
        idle();
        assertEquals(Arrays.asList("b.jpg"), names());
        activity.bottomNav.setSelectedItemId(2131296696);
        idle();
        activity.bottomNav.setSelectedItemId(2131296695);
        // The positive button confirms the delete of b.jpg, the photo selected through the bottom
        // bar.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(photos, "b.jpg").exists());
    }

    @Test
    public void signInResultsStoreTokensOrShowTheStudio() throws Exception {
        Intent smug = new Intent().putExtra("access_token", "tok").putExtra("access_token_secret", "sec");
        // Result -1 is Activity.RESULT_OK. With no gallery type chosen, the token and secret
        // extras are stored in two string preferences.
        activity.onActivityResult(10001, -1, smug);
        assertEquals("tok", AppStorage.getStringPref(2131755346));
        assertEquals("sec", AppStorage.getStringPref(2131755347));
        AppStorage.putIntPref(2131755258, 1);
        AppStorage.putStringPref(2131755332, "Event A");
        AppStorage.putStringPref(R.string.shootproof_client_id, "client-1");
        AppStorage.putStringPref(R.string.shootproof_redirect_uri, "https://localhost/sp-done");
        // Redirects are not followed, so the authorization request's Location header can be read
        // and its code taken from it.
        String location = new okhttp3.OkHttpClient.Builder().followRedirects(false).build().newCall(new okhttp3.Request.Builder()
                .url("https://auth.shootproof.com/oauth2/authorization/new?response_type=code&client_id=client-1&redirect_uri=https%3A%2F%2Flocalhost%2Fsp-done&scope=sp.event.create")
                .build()).execute().header("Location");
        // The five characters of "code=" are skipped, so everything after them is passed on as the
        // code.
        activity.onActivityResult(10001, -1, new Intent().putExtra("code", location.substring(location.indexOf("code=") + 5)));
        idle();
        // task 5 stores the studio name; the subtitle then shows it after the event name
        assertTrue(activity.loggedIn);
        assertEquals("Event A / Stand-in Studio", activity.getSupportActionBar().getSubtitle().toString());
    }

    /** How far a colour stands out from an opaque background: the channel differences, after its alpha is laid over it. */
    static int difference(int color, int background) {
        int sum = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            // The shifts 0, 8 and 16 cover blue, green and red, and the background's own alpha is
            // never read.
            int c = color >> shift & 0xff, b = background >> shift & 0xff;
            // Each channel is blended by the colour's alpha over the background. For example,
            // white at alpha 128 over black gives (255·128 + 0·127)/255 = 128 per channel, a
            // difference of 384 in all.
            sum += Math.abs((c * (color >>> 24) + b * (255 - (color >>> 24))) / 255 - b);
        }
        return sum;
    }

    /** Lays the screen out at phone size: each visible item of the bottom bar has an icon colour that stands out from the bar's. */
    private void assertBarItemsShow() {
        android.view.View root = activity.getWindow().getDecorView();
        // Both sizes are measured EXACTLY at 1080×1920, so every item is laid out and has a
        // drawable state to read its tint for.
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // The bar colour is read from the MaterialShapeDrawable fill, so the check assumes the
        // background is that drawable type.
        int bar = ((com.google.android.material.shape.MaterialShapeDrawable) activity.bottomNav.getBackground()).getFillColor().getDefaultColor();
        android.view.ViewGroup items = (android.view.ViewGroup) activity.bottomNav.getChildAt(0);
        for (int i = 0; i < items.getChildCount(); i++) {
            android.view.View item = items.getChildAt(i);
            // The tint is taken for each item's current drawable state, so the checked and
            // unchecked items are each compared with the bar. An item counts as showing if it
            // differs by more than 200.
            int icon = activity.bottomNav.getItemIconTintList().getColorForState(item.getDrawableState(), 0);
            assertTrue(i + " of " + activity.bottomNav.getMenu(), item.getVisibility() != android.view.View.VISIBLE || difference(icon, bar) > 200);
        }
    }

    @Test
    public void bottomBarShowsEachItemOfTheGridMenu() {
        assertEquals("Share", activity.bottomNav.getMenu().findItem(R.id.nav_grid_send).getTitle().toString());
        assertBarItemsShow();
    }

    @Test
    public void viewerSitsBelowTheToolbarAboveTheViewersBar() {
        // The fullscreen item swaps the bar's menu for the viewer's, so assertBarItemsShow checks
        // the new set of items.
        activity.bottomNav.findViewById(R.id.nav_grid_fullscreen).performClick();
        idle();
        assertBarItemsShow();
        assertNotNull(activity.bottomNav.getMenu().findItem(R.id.nav_full_select));
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("a.jpg [1/3]", String.valueOf(toolbar.getSubtitle()));
        assertTrue(toolbar.isShown());
        // The viewer container's top must not be above the toolbar's bottom, so the toolbar never
        // covers the photo.
        assertTrue(activity.findViewById(R.id.fullscreenContainer).getTop() >= toolbar.getBottom());
    }

    @Test
    public void recipientsTickedOnTheirScreenAreCountedAndSentTo() {
        AppStorage.putStringPref(R.string.storedMobileNumbers, "+4917012345,+4369912345,+41791234567");
        // With numbers stored, the send button opens the recipients screen for a result.
        activity.sendButton.performClick();
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        privero.app.dlg.MultiSMSActivity sms = Robolectric.buildActivity(privero.app.dlg.MultiSMSActivity.class, open).setup().get();
        android.widget.ListView list = sms.findViewById(R.id.list);
        shadowOf(list).populateItems();
        // Rows 0 and 2 are ticked, so the numbers at those positions are the ones saved.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(2), 2, 2);
        shadowOf(sms).clickMenuItem(R.id.action_done);
        // The result carries no data. The main screen reads the ticked numbers from storage,
        // counts two on the button and keeps them comma-joined in list order.
        shadowOf(activity).receiveResult(open, android.app.Activity.RESULT_OK, null);
        assertEquals("Add Mobile [2]", activity.sendButton.getText().toString());
        assertEquals("+4917012345,+41791234567", AppStorage.getStringPref(2131755281)); // what a send reads
    }
}
