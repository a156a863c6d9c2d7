/*
 * Tests what happens when an image is picked for the background and how picked images are sized
 * and turned. The activity is run under Robolectric against a small content provider registered as
 * "media.test", which serves JPEGs written into the cache directory. The tests call the activity's
 * result handler and its static image helpers directly, then read back the saved file's bounds
 * without decoding its pixels.
 */
package com.lorvitix.snowfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundImageTest {
	/** Stands in for the media store: pictures in the cache dir, orientation 0, no path for "nopath.jpg", none for "missing". */
	public static class MediaStoreProvider extends ContentProvider {
		private File file(Uri uri) {
			return new File(getContext().getCacheDir(), uri.getLastPathSegment());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor has exactly the requested columns, so a caller's projection decides which
			// values it gets back; an empty cursor stands for a missing picture.
			MatrixCursor cursor = new MatrixCursor(projection);
			File file = file(uri);
			if (file.exists()) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++)
					row[i] = projection[i].equals(MediaStore.Images.ImageColumns.ORIENTATION) ? 0
							: file.getName().equals("nopath.jpg") ? null : file.getPath();
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Throws FileNotFoundException for a missing file, so opening a stream fails the way
			// it would for a real picture that is gone.
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private Useless activity;

	@Before
	public void launch() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media.test");
		activity = Robolectric.buildActivity(Useless.class).setup().get();
	}

	/** Writes a JPEG of the given size where the test media store finds it. */
	private Uri picture(String name, int width, int height) throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), name))) {
			// The pixels are all blank because only the picture's width and height matter to these
			// tests; quality 90 is arbitrary.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return Uri.parse("content://media.test/" + name);
	}

	@Test
	public void pickedImageBecomesTheBackgroundAndCancelDeletesIt() throws IOException {
		Uri landscape = picture("landscape.jpg", 3000, 2000);
		activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(landscape));
		File background = new File(activity.getFilesDir(), "bgimage.png");
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(background.getPath(), bounds);
		assertEquals("image/png", bounds.outMimeType);
		// A 3000x2000 picture is expected to end up as a square 1024x1024 PNG.
		assertEquals(1024, bounds.outWidth);
		assertEquals(1024, bounds.outHeight);
		assertTrue(activity.imageSaved);

		// A cancelled pick, with no intent, is expected to remove the saved background.
		activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
		assertFalse(background.exists());

		// Here the path column is null, so the image can only be read through openFile; the
		// background still has to appear.
		activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picture("nopath.jpg", 300, 200)));
		assertTrue(background.exists());
	}

	@Test
	public void onlyLandscapeIsTurnedAndLargeImagesAreSampledDown() throws IOException {
		// 3000x2000 is expected to come back as 1000x1500: halved to 1500x1000, then turned to
		// portrait.
		Bitmap landscape = Useless.getCorrectlyOrientedImage(activity, picture("landscape.jpg", 3000, 2000));
		assertEquals(1000, landscape.getWidth());
		assertEquals(1500, landscape.getHeight());

		Bitmap portrait = Useless.getCorrectlyOrientedImage(activity, picture("portrait.jpg", 800, 1200));
		assertEquals(800, portrait.getWidth());
		assertEquals(1200, portrait.getHeight());

		// An empty cursor, since no such file exists, is expected to give -1.
		assertEquals(-1, Useless.getOrientation(activity, Uri.parse("content://media.test/missing.jpg")));
	}
}
