package app.events;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * One runnable for several result dialogs and callbacks. kind fixes what source and payload must
 * hold, and a wrong pairing throws ClassCastException.
 */
public final class TaskRunnable implements Runnable
{
	public final int kind;
	public final Object source;
	public final Object payload;

	public TaskRunnable(Object source, Object payload, int kind)
	{
		this.kind = kind;
		this.source = source;
		this.payload = payload;
	}

	@Override
	public final void run()
	{
		switch(kind)
		{
			case 0:
			{
				SettingsHandler handler = (SettingsHandler) source;
				Context context = handler.settingsState.getContext();

				new AlertDialog.Builder(context)
					.setTitle("Error")
					.setMessage("Failed getting settings:\n" + ((Exception) payload).getMessage())
					.setPositiveButton("OK", null)
					.show();
				break;
			}
			// The payload must be an IOException here, not just any Exception.
			case 1:
			{
				FragmentActivity activity = (FragmentActivity) source;

				new AlertDialog.Builder(activity)
					.setTitle("Error")
					.setMessage("Failed deleting files:\n" + ((IOException) payload).getMessage())
					.setPositiveButton("OK", null)
					.show();
				break;
			}
			// Shows the same message as case 0.
			case 2:
			{
				SettingsHandler handler = (SettingsHandler) source;
				Context context = handler.settingsState.getContext();

				new AlertDialog.Builder(context)
					.setTitle("Error")
					.setMessage("Failed getting settings:\n" + ((Exception) payload).getMessage())
					.setPositiveButton("OK", null)
					.show();
				break;
			}
			case 3:
			{
				// Each map entry is appended to the text through KeyValueAppender.
				var details = new StringBuilder();
				((Map) source).forEach(new KeyValueAppender(details));
				var activity = (FragmentActivity) payload;
				//noinspection DialogTitleCapitalization
				new AlertDialog.Builder(activity)
					.setTitle("Delete Results")
					.setMessage(details.toString())
					.setPositiveButton("OK", null)
					.show();
				break;
			}
			case 4:
			{
				PreferenceHolder preferenceHolder = (PreferenceHolder) source;
				ListPreference dashboardID = (ListPreference) payload;
				String prefKey = dashboardID.Z;
				preferenceHolder.owner.checkShareMode(prefKey);
				break;
			}
			case 5:
			{
				// Same as case 4.
				PreferenceHolder preferenceHolder = (PreferenceHolder) source;
				ListPreference dashboardID = (ListPreference) payload;
				String prefKey = dashboardID.Z;
				preferenceHolder.owner.checkShareMode(prefKey);
				break;
			}
			default:
			{
				// Return the scan result to the calling activity
				var dispatchingListener = (j.n_2) source;
				final var dispatchingHolder = (l2.j_2) dispatchingListener.b;
				final boolean saveImage = dispatchingHolder.d;
				final l2.a_2 scanResultHolder = (l2.a_2) payload;
				var activity2 = dispatchingHolder.a;
				String tempImagePath = null;

				// The preview frame is saved as an image only when saveImage is set.
				if(saveImage)
				{
					var previewFrame = scanResultHolder.b;
					K0.b_2 yuvFrame = previewFrame.a;

					Rect rect = new Rect(0, 0, yuvFrame.b, yuvFrame.c);
					YuvImage yuvImage = new YuvImage(yuvFrame.a, previewFrame.b, yuvFrame.b, yuvFrame.c, null);
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					int jpegQuality = 90;
					byte[] dataToCompress;

					// The whole YUV frame is first encoded as a JPEG at quality 90 so
					// BitmapFactory can decode it.
					yuvImage.compressToJpeg(rect, jpegQuality, outputStream);

					dataToCompress = outputStream.toByteArray();

					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decodes at half width and height, so 1280×720 becomes 640×360.
					options.inSampleSize = 2;

					Bitmap bitmap = BitmapFactory.decodeByteArray(dataToCompress, 0, dataToCompress.length, options);

					int angle = previewFrame.c;
					// An angle of 0 keeps the decoded bitmap as it is.
					if(angle != 0)
					{
						Matrix matrix = new Matrix();
						matrix.postRotate(angle);

						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
					}

					// If the temp file cannot be written, the failure is only logged and the
					// result is returned without an image path.
					try
					{
						File bitmapFile = File.createTempFile("barcodeimage", ".jpg", activity2.getCacheDir());
						FileOutputStream outputStream2 = new FileOutputStream(bitmapFile);
						// The bitmap is encoded again at quality 100 into a new temp file in the
						// cache directory.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream2);
						outputStream2.close();

						tempImagePath = bitmapFile.getAbsolutePath();
					}
					catch(IOException e) {Log.w("j", "Unable to create temporary file and store bitmap! " + e);}
				}

				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

				intent.putExtra("SCAN_RESULT", scanResultHolder.a.a);

				J1.n_2 rawResult = scanResultHolder.a;
				intent.putExtra("SCAN_RESULT_FORMAT", rawResult.d.toString());

				byte[] rawBytes = rawResult.b;
				// Raw bytes are added only when they are present and non-empty.
				if(rawBytes != null && rawBytes.length > 0)
					intent.putExtra("SCAN_RESULT_BYTES", rawBytes);

				Map metadata = rawResult.e;
				// Without metadata, none of the optional extras below are set.
				if(metadata != null)
				{
					if(metadata.containsKey(J1.o_2.UPC_EAN_EXTENSION))
						intent.putExtra("SCAN_RESULT_UPC_EAN_EXTENSION", metadata.get(J1.o_2.UPC_EAN_EXTENSION).toString());

					Number orientation = (Number) metadata.get(J1.o_2.ORIENTATION);
					if(orientation != null)
						intent.putExtra("SCAN_RESULT_ORIENTATION", orientation.intValue());

					String ecLevel = (String) metadata.get(J1.o_2.ERROR_CORRECTION_LEVEL);
					if(ecLevel != null)
						intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", ecLevel);

					Iterable <byte[]> byteSegments = (Iterable <byte[]>) metadata.get(J1.o_2.BYTE_SEGMENTS);
					if(byteSegments != null)
					{
						// Segments are numbered from 0 in iteration order, giving ..._0, ..._1 and
						// so on.
						int i = 0;
						for(byte[] byteSegment: byteSegments)
							intent.putExtra("SCAN_RESULT_BYTE_SEGMENTS_" + i++, byteSegment);
					}
				}

				if(tempImagePath != null)
					intent.putExtra("SCAN_RESULT_IMAGE_PATH", tempImagePath);

				// The result is set before a() is called on the holder.
				activity2.setResult(Activity.RESULT_OK, intent);
				dispatchingHolder.a();
				break;
			}
		}
	}
}
