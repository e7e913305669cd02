/*
 * Encodes and decodes URL components as UTF-8, falling back to the platform-default overloads if
 * UTF-8 is reported unsupported.
 */
package it.up.core.net;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class URLUtils
{
  public static String URLEncode(String szText)
  {
    String szResult;
    
    try
    {
      szResult = URLEncoder.encode(szText, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      // The single-argument form uses the platform default charset.
      szResult = URLEncoder.encode(szText);
    }
    
    return szResult;
  }
  
  public static String URLDecode(String szText)
  {
    String szResult;
    
    try
    {
      szResult = URLDecoder.decode(szText, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      szResult = URLDecoder.decode(szText);
    }
    
    return szResult;
  }
}
