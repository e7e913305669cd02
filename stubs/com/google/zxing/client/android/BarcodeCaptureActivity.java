// STAND-IN (not zxing's stock CaptureActivity): plain stand-in for the app's
// BarcodeCaptureActivity. There is no camera: the camera frame is an image file.
//
// Setting (system property, read at every decode):
//   barcode.frame   path of the image file (PNG, JPEG...) that plays the camera frame.
//
// onCreate shows a plain view and decodes the frame with com.google.zxing:core
// (BitmapFactory.decodeByteArray + getPixels -> RGBLuminanceSource -> HybridBinarizer -> MultiFormatReader);
// when a barcode is found, onBarcodeScanned(text) is posted to the main Looper (UI thread).
// restartPreviewAfterDelay(ms) decodes the frame again after the delay (Handler.postDelayed).
// A missing setting, an unreadable file or a frame without a barcode scans nothing.
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class BarcodeCaptureActivity extends Activity
{
  public static final String FRAME_PROPERTY = "barcode.frame";

  private final Handler m_oHandler = new Handler(Looper.getMainLooper());

  private final Runnable m_oScan = new Runnable()
  {
    @Override
    public void run()
    {
      if (isFinishing() || isDestroyed())
        return;
      final String text = decodeFrame();
      if (text != null)
        m_oHandler.post(new Runnable()
        {
          @Override
          public void run()
          {
            if (!isFinishing() && !isDestroyed())
              onBarcodeScanned(text);
          }
        });
    }
  };

  public BarcodeCaptureActivity()
  {
    super();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    TextView v = new TextView(this);
    v.setGravity(Gravity.CENTER);
    v.setBackgroundColor(0xff000000);
    v.setTextColor(0xffffffff);
    v.setText("Camera");
    setContentView(v);
    m_oScan.run();
  }

  /** Called on the UI thread with the text of the barcode found in the frame. */
  protected void onBarcodeScanned(String text)
  {
  }

  /** Decodes the frame again after delayMillis. */
  public void restartPreviewAfterDelay(long delayMillis)
  {
    m_oHandler.removeCallbacks(m_oScan);
    m_oHandler.postDelayed(m_oScan, delayMillis);
  }

  @Override
  protected void onDestroy()
  {
    m_oHandler.removeCallbacks(m_oScan);
    super.onDestroy();
  }

  /** The barcode text in the frame named by "barcode.frame", or null. */
  private static String decodeFrame()
  {
    String path = System.getProperty(FRAME_PROPERTY);
    if (path == null || path.isEmpty())
    {
      Log.w("BarcodeCapture", "no camera frame: system property " + FRAME_PROPERTY + " is not set");
      return null;
    }
    // Read the bytes first: BitmapFactory.decodeFile needs java.io opened to Robolectric.
    Bitmap bmp;
    try
    {
      byte[] data = Files.readAllBytes(Paths.get(path));
      bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
    }
    catch (Exception e)
    {
      bmp = null;
    }
    if (bmp == null)
    {
      Log.w("BarcodeCapture", "camera frame not readable: " + path);
      return null;
    }
    int w = bmp.getWidth(), h = bmp.getHeight();
    int[] pixels = new int[w * h];
    bmp.getPixels(pixels, 0, w, 0, 0, w, h);
    bmp.recycle();
    Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
    hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    try
    {
      Result r = new MultiFormatReader().decode(
        new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints);
      return r.getText();
    }
    catch (Exception e)
    {
      Log.i("BarcodeCapture", "no barcode in " + path + ": " + e);
      return null;
    }
  }
}
