/*
 * Serves one RecyclerView in one of two modes. In thumbnail mode, Glide loads each image with a
 * darkening overlay and click and long-press listeners. In picture mode, each image is decoded on
 * the binding thread, rotated to match its EXIF orientation, cached as JPEG in the Temp directory
 * and shown in a zoomable view. onCreateViewHolder inflates the matching layout and sets up the
 * holder fields that onBindViewHolder then fills.
 */
package app.gallery.picture;

import androidx.core.view.ViewCompat;
import com.bumptech.glide.Glide;

import app.events.BackgroundTask;
import app.events.GalleryFragment;
import app.events.ItemClickListener;
import app.events.MainLongClickListener;
import app.gallery.picture.views.PictureClickListener;
import app.gallery.picture.views.PictureViewHolder;
import app.prefs.AppStorage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import privero.app.MainActivity;
import privero.app.utils.AppLog;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

/**
 * Adapter with two modes chosen by the constructor: 0 shows thumbnails from an ArrayList, 1 shows
 * full pictures from a List. The untyped fields hold different objects per mode, so every cast
 * must match viewType.
 */
public final class PictureAdapter extends RecyclerView.Adapter {
   /**
    * Set once by the constructor and never changed; getItemViewType is not overridden, so this
    * field, not the type argument, picks each branch.
    */
   public final int viewType;
   /**
    * Mode 0 keeps the PhotoInfo list here; mode 1 keeps the MainActivity.
    */
   public final Object items;
   /**
    * Mode 0 keeps the Context that Glide uses; mode 1 keeps the placeholder Bitmap, which is null
    * until a holder is created or the first bind that needs it.
    */
   public Object placeholder;
   /**
    * Mode 0 keeps the GalleryFragment; mode 1 keeps the PhotoInfo list.
    */
   public final Object pictures;


   public PictureAdapter(ArrayList items, Context context, GalleryFragment fragment) {
      super();
      this.viewType = 0;
      this.items = items;
      this.placeholder = context;
      this.pictures = fragment;
   }

   public PictureAdapter(List pictures, MainActivity activity) {
      super();
      this.viewType = 1;
      this.pictures = pictures;
      this.items = activity;
      // ALLOW lets the list restore its scroll state as soon as it is laid out.
      this.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.ALLOW);
   }

   @Override
   public final int getItemCount() {
      switch(this.viewType) {
      case 0:
         // Mode 0 counts the thumbnail list, and every other mode counts the picture list.
         return ((ArrayList)this.items).size();
      default:
         return ((List)this.pictures).size();
      }
   }

   @Override
   public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      switch(this.viewType) {
      case 0: {
         ThumbViewHolder holder = (ThumbViewHolder)viewHolder;
         PhotoInfo info = (PhotoInfo)((ArrayList)this.items).get(position);
         // Starred items get a transparent overlay; others get black at alpha 0x8c, that is 140 of
         // 255, about 55% dark.
         holder.overlay.setBackgroundColor(Color.parseColor(info.starred.booleanValue() ? "#00000000" : "#8c000000"));
         // The signature combines path plus size with the date taken, so Glide reloads a thumbnail
         // whose file size or date changed; for example, photo.jpg of 5000 bytes gets the key
         // photo.jpg_5000.
         com.bumptech.glide.RequestBuilder request = ((com.bumptech.glide.RequestBuilder)Glide.with((Context)this.placeholder)
               .load(info.path).signature(new MediaStoreSignature(info.path + "_" + info.size, info.dateTaken.getTime(), 0)))
               .apply(new RequestOptions().centerCrop());
         ImageView thumbnail = holder.thumb;
         request.into(thumbnail);
         thumbnail.setOnClickListener(new ItemClickListener(this, info, position));
         // The target is this adapter, not MainActivity, so MainLongClickListener returns false
         // and the press is not consumed.
         thumbnail.setOnLongClickListener(new MainLongClickListener(this, position));
         return;
      }
      default: {
         PictureViewHolder holder = (PictureViewHolder)viewHolder;
         PhotoInfo info = (PhotoInfo)((List)this.pictures).get(position);
         SubsamplingScaleImageView image = holder.image;
         String transitionName = info.path + "_picture";
         ViewCompat.setTransitionName(image, transitionName);
         // For example, IMG_1.jpg of 2048 bytes last modified at 1000 ms maps to
         // cache_1000_2048_IMG_1.jpg inside Temp.
         File source = new File(info.path);
         File tempDir = new File(AppStorage.getStorageDirectory("Temp", false).getPath());
         // Modification time and length are part of the name, so an edited source yields a new
         // name and its old cache file is never read.
         File cacheFile = new File(tempDir, "cache_" + source.lastModified() + "_" + source.length() + "_" + source.getName());
         // On API 32 and lower, these suffixes show the placeholder bitmap instead of being
         // decoded.
         if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2 && (info.path.toLowerCase().endsWith(".cr2_off_CR2_GOOD_TO_SHOW") || info.path.toLowerCase().endsWith(".cr3") || info.path.toLowerCase().endsWith(".mp4"))) {
            // In mode 1 the placeholder field holds a Bitmap, decoded here only if
            // onCreateViewHolder has not already set it.
            if((Bitmap)this.placeholder == null) {
               // Once set, the field keeps the bitmap, so later binds of these types reuse it.
               this.placeholder = BitmapFactory.decodeResource(image.getResources(), 2131230806);
            }

            if(image != null) {
               image.setImage(ImageSource.bitmap((Bitmap)this.placeholder));
            }
         } else {
            Bitmap bitmap;
            // A cache file already holds the rotated image, so EXIF is not applied again.
            if(cacheFile.exists()) {
               // A cache hit skips EXIF reading, rotation and compression.
               bitmap = BitmapFactory.decodeFile(cacheFile.getPath());
            } else {
               // With no options, the file is decoded at full resolution on the binding thread.
               bitmap = BitmapFactory.decodeFile(info.path);
               // Only when normal decoding fails for an .mp4 is the bitmap produced on a worker
               // thread.
               if(bitmap == null && info.path.toLowerCase().endsWith(".mp4")) {
                  // The path and context are copied into locals for the worker.
                  String path = info.path;
                  Context context = image.getContext();
                  // The one-element array lets the worker return its bitmap to this thread.
                  Bitmap[] result = new Bitmap[1];
                  // Produce the bitmap on a worker thread and wait for it
                  Thread worker = new Thread(new BackgroundTask(5, result, context, path));
                  worker.start();

                  try {
                     // Binding blocks until the worker ends; if interrupted, result stays null and
                     // no image is set.
                     worker.join();
                  } catch (InterruptedException e) {
                     // An interrupt is only printed, and binding goes on with a null result.
                     e.printStackTrace();
                  }

                  // Stays null if the worker produced no frame.
                  bitmap = result[0];
               }

               // A null bitmap skips rotation and caching, and no cache file is written.
               if(bitmap != null) {
                  // Apply the EXIF orientation and store the result in the cache file
                  try {
                     // Only the 90, 180 and 270 degree orientations rotate; any other value is cached
                     // unrotated.
                     int orientation = new ExifInterface(info.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                     AppLog.logDebug("EXIF", "Path: " + info.path);
                     AppLog.logDebug("EXIF", "Orientation: " + orientation);
                     AppLog.logDebug("EXIF", "Bitmap (w): " + bitmap.getWidth());
                     AppLog.logDebug("EXIF", "Bitmap (h): " + bitmap.getHeight());
                     // A new Matrix is the identity, so only the chosen postRotate changes it.
                     Matrix matrix = new Matrix();
                     // Breaking out of this labelled block skips the rotation and goes straight to
                     // caching.
                     rotation: {
                        if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                           matrix.postRotate(90.0F);
                        } else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                           matrix.postRotate(180.0F);
                        } else {
                           if(orientation != ExifInterface.ORIENTATION_ROTATE_270) {
                              break rotation;
                           }

                           matrix.postRotate(270.0F);
                        }

                        // For 90 or 270 degrees width and height swap, e.g. 4000x3000 becomes
                        // 3000x4000.
                        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        // The unrotated bitmap is no longer referenced once the rotated copy
                        // exists.
                        bitmap.recycle();
                        // From here on, the rotated copy is both cached and shown.
                        bitmap = rotated;
                        AppLog.logDebug("EXIF", "Bitmap rotated (w): " + rotated.getWidth());
                        AppLog.logDebug("EXIF", "Bitmap rotated (h): " + rotated.getHeight());
                     }

                     // The stream replaces any file already at the cache path.
                     FileOutputStream stream = new FileOutputStream(cacheFile.getPath());
                     // Cached as JPEG at quality 70. A failure here is logged and drops the cache
                     // file; the decoded bitmap is still shown below.
                     bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                     stream.close();
                  } catch (Exception e) {
                     AppLog.logError("EXIF", "Error while rotating", e);
                     // Deleting keeps a partly written file from being decoded as a cache hit on a
                     // later bind.
                     cacheFile.delete();
                  }
               }
            }

            // With no bitmap, setImage is not called, so the view keeps whatever it showed before.
            if(bitmap != null) {
               image.setImage(ImageSource.bitmap(bitmap));
            }

         }

         // The badge shows only for items flagged unstarredDefault; others hide it with GONE, so
         // it takes no space.
         boolean showBadge = info.unstarredDefault;
         ImageView badge = holder.badge;
         if(showBadge) {
            badge.setVisibility(View.VISIBLE);
         } else {
            badge.setVisibility(View.GONE);
         }

         // Each bind installs a new click listener that holds this adapter.
         image.setOnClickListener(new PictureClickListener(this));
         return;
      }
      }
   }

   @Override
   public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
      switch(this.viewType) {
      case 0: {
         // With attachToRoot false, the RecyclerView itself attaches the inflated row.
         View view = LayoutInflater.from(parent.getContext()).inflate(2131492958, parent, false);
         ThumbViewHolder holder = new ThumbViewHolder(view);
         holder.thumb = view.findViewById(2131296588);
         holder.overlay = view.findViewById(2131296425);
         return holder;
      }
      default: {
         View view = LayoutInflater.from(parent.getContext()).inflate(2131493005, parent, false);
         // Each new view holder decodes the placeholder again and replaces the shared field.
         this.placeholder = BitmapFactory.decodeResource(parent.getContext().getResources(), 2131230806);
         PictureViewHolder holder = new PictureViewHolder(view);
         // The holder's image view and badge are looked up once here, and every later bind reuses
         // them.
         holder.image = view.findViewById(2131296590);
         holder.badge = view.findViewById(2131296817);
         return holder;
      }
      }
   }
}
