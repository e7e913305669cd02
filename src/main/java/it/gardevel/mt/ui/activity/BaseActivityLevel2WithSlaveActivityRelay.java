/*
 * Launches child activities for a result and routes each result to a per-request listener, after
 * optional photo handling. Launch methods record a descriptor (listener plus kind) under the
 * request code and then call startActivityForResult. onActivityResult looks the code up,
 * post-processes camera captures (rotation from EXIF) or picked images (copied into a new PNG),
 * calls the listener and drops the entry. Photo handling shares Globals.LastCapturedPhotoFile: the
 * camera launcher sets it before starting, and result handling replaces or clears it before the
 * listener runs. Request codes must be unique among pending launches, because registering a code
 * again replaces its earlier descriptor.
 */
package it.gardevel.mt.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import it.gardevel.mt.Globals;
import it.up.core.i18n.I18n;
import it.up.core.image.BitmapUtils;
import it.up.core.ui.utils.DialogUtils;
import it.up.core.ui.utils.Display;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

//-----------------------------------------------
//
// BaseActivityLevel2WithSlaveActivityRelay
//
//-----------------------------------------------
public class BaseActivityLevel2WithSlaveActivityRelay extends BaseActivityLevel1WithRunningStateNotifications
{
  //-----------------------------------------------
  //
  // An interface to listen for slave activity terminations
  //
  //-----------------------------------------------
  public interface OnSlaveActivityTerminatedListener 
  {
    /**
     * Called once per registered request after any internal photo handling, with the original
     * request code, the child's result code and its result intent, which may be null.
     */
    void onSlaveActivityTerminated (int iRequestId, int iResult, Intent data);
  }

  //
  // VM Internals
  //
  private HashMap<Integer, SlaveActivityDescriptor> m_oOnSlaveActivityTerminatedDescriptors = new HashMap<>();

  /**
   * The lint suppression concerns the Integer-keyed HashMap used for the descriptor table; nothing
   * else happens at construction.
   */
  @SuppressLint("UseSparseArrays")
  public BaseActivityLevel2WithSlaveActivityRelay ()
  {

  }

  /**
   * Uses the Other kind, so the result reaches the listener with no photo processing.
   */
  public void startActivityWithTerminationListener (Intent oIntent, int iRequestCode, OnSlaveActivityTerminatedListener l)
  {
    startActivityWithTerminationListener (SlaveActivityType.Other, oIntent, iRequestCode, l);
  }

  /**
   * Chooses which processing onActivityResult runs before it calls the listener.
   */
  enum SlaveActivityType
  {
    TakePhoto,
    ImportPhoto,
    Other
  }

  /**
   * One pending launch: the listener to call and the kind of post-processing. It stays in the
   * table from launch until its result is handled.
   */
  private class SlaveActivityDescriptor
  {
    OnSlaveActivityTerminatedListener
      oListener;
    SlaveActivityType
      eType;
  }

  /**
   * The descriptor is stored before the child starts, so it is in the table when the result
   * arrives. A code already present is overwritten, and its earlier listener is never called.
   */
  private void startActivityWithTerminationListener (SlaveActivityType eType, Intent oIntent, int iRequestCode, OnSlaveActivityTerminatedListener l)
  {
    SlaveActivityDescriptor oDescriptor;

    // Build a descriptor
    oDescriptor = new SlaveActivityDescriptor();
    oDescriptor.oListener = l;
    oDescriptor.eType = eType;

    // Add it to the internal table
    m_oOnSlaveActivityTerminatedDescriptors.put 
      (
        iRequestCode,
        oDescriptor
      );

    startActivityForResult (oIntent, iRequestCode);
  }

  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent data)
  {
    SlaveActivityDescriptor
      oDescriptor;

    // super runs first; results whose code has no descriptor here get only that framework
    // handling.
    super.onActivityResult (requestCode, resultCode, data);

    oDescriptor = m_oOnSlaveActivityTerminatedDescriptors.get (requestCode);
    if (oDescriptor != null)
    {
      // Handle some internal activity types before forwarding to the listener
      switch (oDescriptor.eType)
      {
        // A non-OK result clears the global reference, so no caller picks up the empty file
        // created at launch.
        case TakePhoto:
          // Check the file was actually saved, so rotate it if needed
          if (resultCode == RESULT_OK)
            maybeRotateLastCapturedPhotoFile();
            else
            // Just in case it was created but not used...
            Globals.LastCapturedPhotoFile = null;
          break;

        // Needs a content URI in the result intent; a cancelled pick or missing data clears the
        // global file instead.
        case ImportPhoto:
          // Copy the picked image to a new local file
          if (resultCode == RESULT_OK && data != null && data.getData() != null)
          {
            Bitmap bmp;
            InputStream input;
            int iPreferredSize;
            String timeStamp, imageFileName;
            File storageDir;

            // Get the src file descriptor
           	try
           		{
           			// Each failure branch below alerts the user, clears the global file and
           			// returns at once, which skips both the listener call and the removal of the
           			// table entry.
           			input = getContentResolver().openInputStream (data.getData());
              }
           		catch (FileNotFoundException e)
                {
                  DialogUtils.showSimpleAlert (this, I18n.trc ("Sorry, could load the photo file", "PhotoEditView"));
                  Globals.LastCapturedPhotoFile = null;
                  e.printStackTrace();
                  return;
           		}

            // Load the bitmap
            iPreferredSize = BitmapUtils.preferredBitmapSizeForDisplay (Display.instance (this));
            bmp = BitmapUtils.loadWithPreferredSize (input, iPreferredSize, iPreferredSize);
            try {
           		  input.close();
           		}
           		catch (Exception ignored) {
           		}
           	if (bmp == null)
           	  {
           	    DialogUtils.showSimpleAlert (this, I18n.trc ("Sorry, could load the photo file", "PhotoEditView"));
                  Globals.LastCapturedPhotoFile = null;
           	    return;
           	  }

            // Create a new dest file
            timeStamp = new SimpleDateFormat ("yyyyMMdd_HHmmss").format (new Date ());
            imageFileName = "MANTOVA_" + timeStamp + "_";
            storageDir = Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_PICTURES);
            storageDir.mkdirs();
           	try {
                 // The new file becomes the global photo file. The PNG written next (quality 95,
                 // which Android ignores for lossless PNG) is what the listener finds there, and
                 // the bitmap is recycled afterwards.
                 Globals.LastCapturedPhotoFile = File.createTempFile (imageFileName, ".png", storageDir);
            } catch (IOException e) {
              DialogUtils.showSimpleAlert (this, I18n.trc ("Sorry, could not find a location to save the photo file", "PhotoEditView"));
              Globals.LastCapturedPhotoFile = null;
              e.printStackTrace();
              return;
            }

            // Save the bmp to it
            BitmapUtils.save (bmp, Globals.LastCapturedPhotoFile.getAbsolutePath(), Bitmap.CompressFormat.PNG, 95);

            // Release the bitmap
            bmp.recycle();
          }
            else
            // Just in case it was created but not used...
            Globals.LastCapturedPhotoFile = null;
          break;
        // Other needs no processing.
        case Other:
          default:
            break;
      }

      // The listener runs after processing, so Globals.LastCapturedPhotoFile already points at the
      // rotated or imported file. The entry is removed afterwards so the request code can be
      // reused.
      oDescriptor.oListener.onSlaveActivityTerminated (requestCode, resultCode, data);

      m_oOnSlaveActivityTerminatedDescriptors.remove (requestCode);
    }
  }

  /**
   * Fallback used when the photo has no usable EXIF orientation: it scans external images newest
   * first and takes the orientation of the first row whose stored size equals the captured file's
   * length in bytes.
   */
  private int getOrientationForLastCapturedPhotoFile()
  {
    final String[] imageColumns = {MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.SIZE};
    final Cursor imageCursor = getContentResolver().query
                      (
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        imageColumns,
                        null,
                        null,
                        "date_added desc"
                      );

    // Stays -1 when no row matches or the query returns nothing. The return turns that, and any
    // other non-positive value, into 0, meaning no rotation; a matching row with orientation 90
    // yields 90.
    int orientation = -1;
    long fileSize = Globals.LastCapturedPhotoFile.length();
    if (imageCursor != null && imageCursor.getCount() != 0)
    {
      while (imageCursor.moveToNext())
      {
          long size = imageCursor.getLong(1); // 1 is column index for size
          if (size == fileSize)
          {
              orientation = imageCursor.getInt (0); // 0 is  column index for orientation
              break;
          }
      }
    }
    return orientation>0 ? orientation : 0;
  }

  /**
   * Rewrites the captured photo upright when its EXIF orientation calls for it. It builds a
   * transform matrix from the tag, loads the file, applies the matrix, saves the result as a new
   * PNG and points the global file at it. Every early return leaves the global file as the camera
   * wrote it: unreadable EXIF, an upright photo, a failed load and a failed save all end this way.
   */
  private void maybeRotateLastCapturedPhotoFile()
  {
    ExifInterface exif = null;
    try
    {
      exif = new ExifInterface(Globals.LastCapturedPhotoFile.getAbsolutePath());
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    if (exif!=null)
      {
        Matrix m;
        Bitmap orig;
        int rotationAngle, orientation;

        // A missing tag reads as NORMAL and so ends the method without work.
        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        m = new Matrix();
        switch (orientation)
        {
          case ExifInterface.ORIENTATION_ROTATE_90:
            m.setRotate(90);
            break;
          case ExifInterface.ORIENTATION_ROTATE_180:
            m.setRotate(180);
            break;
          case ExifInterface.ORIENTATION_ROTATE_270:
            // A -90 degree rotation is the same turn as 270.
            m.setRotate(-90);
            break;
          case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            m.setScale(-1.0f, 1.0f);
            break;
          case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            // The mirror cases combine a rotation with a horizontal flip. postScale applies the
            // flip after the rotation, so a vertical flip becomes a 180 degree turn followed by a
            // left-right mirror.
            m.setRotate(180);
            m.postScale(-1.0f, 1.0f);
            break;
          case ExifInterface.ORIENTATION_TRANSPOSE:
            m.setRotate(90);
            m.postScale(-1.0f, 1.0f);
            break;
          case ExifInterface.ORIENTATION_TRANSVERSE:
            m.setRotate(-90);
            m.postScale(-1.0f, 1.0f);
            break;

          // When the tag is undefined, a MediaStore orientation may still exist; an angle of 0
          // means there is nothing to rotate.
          case ExifInterface.ORIENTATION_UNDEFINED:
            // Try retrieving rotation information from the MediaStore
            rotationAngle = getOrientationForLastCapturedPhotoFile();
            if (rotationAngle != 0)
              {
                m.setRotate(rotationAngle);
              }
              else
              return;
            break;

          case ExifInterface.ORIENTATION_NORMAL:
          default:
            return;
        }

        // Do the actual rotation
        Bitmap correctBmp = null;
        {
          Display dpy;

          dpy = Display.instance (this);
          // Both size limits are the display helper's pixel value for the fraction 1.0, and the
          // decode is asked to fit within them.
          orig = BitmapUtils.loadWithPreferredSize
            (
              Globals.LastCapturedPhotoFile.getAbsolutePath(),
              dpy.maximumDimensionFractionToPixels (1.0f),
              dpy.maximumDimensionFractionToPixels(1.0f)
            );
        }
        if (orig != null)
          {
            try
              {
                // filter=true smooths the transformed pixels. OutOfMemoryError is an Error, not an
                // Exception, so it needs its own catch. Both catch paths return with the original
                // file left in place, and the original bitmap is recycled only on success.
                correctBmp = Bitmap.createBitmap
                  (
                    orig,
                    0,
                    0,
                    orig.getWidth(),
                    orig.getHeight(),
                    m,
                    true
                  );
              }
              catch (OutOfMemoryError e)
                {
                  e.printStackTrace();
                  return;
                }
              catch (Exception e)
                {
                  e.printStackTrace();
                  return;
                }
            orig.recycle();
          }
          else
          return;

        if (correctBmp!=null)
          {
            Bitmap.CompressFormat eSaveFormat;
            // PNG is lossless, so Android ignores this quality value.
            int iQuality = 95;
            String timeStamp, imageFileName;
            File storageDir;
            File oDestFile;

            eSaveFormat = Bitmap.CompressFormat.PNG;

            // Create a new dest file
            timeStamp = new SimpleDateFormat ("yyyyMMdd_HHmmss").format (new Date ());
            imageFileName = "MANTOVA_" + timeStamp + "_";
            storageDir = Environment.getExternalStoragePublicDirectory
              (
                Environment.DIRECTORY_PICTURES
              );
            storageDir.mkdirs();
            try
              {
                // A new file is created rather than overwriting, so the camera's original stays on
                // disk next to the corrected copy.
                oDestFile = File.createTempFile
                  (
                    imageFileName,  /* prefix */
                    ".png",         /* suffix */
                    storageDir      /* directory */
                  );
              }
              catch (IOException e)
                {
                  e.printStackTrace();
                  return;
                }

            // The global is switched only when the save reports success.
            if (BitmapUtils.save (correctBmp, oDestFile.getAbsolutePath(), eSaveFormat, iQuality))
              { 
                // Switch the temp photo path to the corrected one
                Globals.LastCapturedPhotoFile = oDestFile;
              }
          }
      }
  }

  /**
   * Prepares a camera capture. It checks that some app handles image capture, creates an empty
   * .jpg in the public Pictures directory, stores it in Globals.LastCapturedPhotoFile and passes
   * its file URI as the output target. The global must be set before launch because the TakePhoto
   * result handling reads it.
   */
  public void startTakePhotoActivity (int iRequestCode, OnSlaveActivityTerminatedListener l)
  {
    Intent oIntent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);

    // Ensure that there's a camera activity to handle the intent
    if (oIntent.resolveActivity (getPackageManager()) == null)
      {
        // Without a camera handler no file is created and no request is registered, so the
        // listener is never called.
        DialogUtils.showSimpleAlert (this, I18n.trc ("Sorry, could not find a suitable camera application component to take a picture", "BaseActivityLevel1WithSlaveActivityRelay"));
        return;
      }

    // Create the File where the photo should go
    String timeStamp = new SimpleDateFormat ("yyyyMMdd_HHmmss").format (new Date ());
    String imageFileName = "MANTOVA_" + timeStamp + "_";
    File storageDir = Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_PICTURES);
    storageDir.mkdirs();
    try
      {
        // If creating the file fails, the method returns before launch and the global keeps
        // whatever value it had.
        Globals.LastCapturedPhotoFile = File.createTempFile 
                        (
                          imageFileName,  /* prefix */
                          ".jpg",         /* suffix */
                          storageDir      /* directory */
                        );
      }
      catch (IOException e)
        {
          DialogUtils.showSimpleAlert (this, I18n.trc ("Sorry, could not find a location to save the photo file", "BaseActivityLevel1WithSlaveActivityRelay"));
          e.printStackTrace();
          return;
        }

    // Continue only if the File was successfully created
    oIntent.putExtra (MediaStore.EXTRA_OUTPUT, Uri.fromFile (Globals.LastCapturedPhotoFile));

    startActivityWithTerminationListener (SlaveActivityType.TakePhoto, oIntent, iRequestCode, l);
  }

  /**
   * Opens a chooser over apps that offer image content for ACTION_GET_CONTENT, with
   * EXTRA_LOCAL_ONLY asking for data already on the device. The ImportPhoto branch of
   * onActivityResult copies the picked URI into a local PNG.
   */
  public void startImportPhotoActivity (int iRequestCode, OnSlaveActivityTerminatedListener l)
  {
    Intent fileSelectionIntent = new Intent (Intent.CATEGORY_OPENABLE);
    fileSelectionIntent.setType ("image/*");
    fileSelectionIntent.setAction (Intent.ACTION_GET_CONTENT);
    fileSelectionIntent.putExtra (Intent.EXTRA_LOCAL_ONLY, true);

    startActivityWithTerminationListener
      (
        SlaveActivityType.ImportPhoto,
        Intent.createChooser
          (
            fileSelectionIntent,
            I18n.trc ("Select Picture", "BaseActivityLevel1WithSlaveActivityRelay")
          ),
        iRequestCode,
        l
      );
  }
}
