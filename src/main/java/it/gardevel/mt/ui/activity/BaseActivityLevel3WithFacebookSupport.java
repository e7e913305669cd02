/*
 * Adds Facebook login tracking and two ways of sharing to an activity base class. A
 * UiLifecycleHelper, created in onCreate, receives every lifecycle event and activity result and
 * reports session changes through m_oFacebookStatusCallback. When a session opens, a 'me' request
 * stores the user in Globals.FacebookUser, and when it closes the user is cleared. Photo sharing
 * revolves around m_oPendingPhotoPublishRequest: facebookPhotoShare stores the request and shows a
 * progress dialog, publish permissions are requested if they are missing, and
 * facebookExecutePendingPhotoPublishRequest uploads once they are held; every failure or
 * completion clears the request and hides the dialog. facebookDirectShare instead builds a native
 * share dialog from a data object.
 */
package it.gardevel.mt.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;

import it.gardevel.mt.Globals;
import it.gardevel.mt.core.datamodel.object.DataModelObject;
import it.up.core.i18n.I18n;
import it.up.core.ui.utils.DialogUtils;
import it.up.core.utils.StringUtils;

import java.io.File;
import java.util.List;

public class BaseActivityLevel3WithFacebookSupport extends
  BaseActivityLevel2WithSlaveActivityRelay
{
  /**
   * Stores the loaded user in Globals.FacebookUser, which facebookPhotoShare uses as its logged-in
   * check, then lets the activity react through onFacebookUserInfoReceived; a null user is stored
   * as well, so a failed 'me' request leaves photo sharing refused.
   */
  private class FacebookGraphUserCallback implements Request.GraphUserCallback
  {
    private BaseActivityLevel3WithFacebookSupport m_oActivity;

    public FacebookGraphUserCallback(BaseActivityLevel3WithFacebookSupport oActivity)
    {
      m_oActivity = oActivity;
    }

    @Override
    public void onCompleted(GraphUser user, Response response)
    {
      if (user != null)
        Log.d("Facebook", "FacebookGraphUserCallback.onCompleted("+user.getFirstName()+")");
      else
        Log.d("Facebook", "FacebookGraphUserCallback.onCompleted(null!)");
      Globals.FacebookUser = user;
      m_oActivity.onFacebookUserInfoReceived();
    }
  }

  /**
   * Turns the permission request outcome into a flag: any exception counts as failure and passes
   * on its localized message, otherwise the flag is true with an empty message, so true only means
   * no exception was reported.
   */
  private class FacebookRequestPublishPermissionsCallback implements Session.StatusCallback
  {
    private BaseActivityLevel3WithFacebookSupport m_oActivity;

    public FacebookRequestPublishPermissionsCallback(BaseActivityLevel3WithFacebookSupport oActivity)
    {
      m_oActivity = oActivity;
    }

    @Override
    public void call(Session session, SessionState state, Exception exception)
    {
      if (exception != null)
      {
        m_oActivity.facebookOnPublishPermissionsRequestCompleted(false, exception.getLocalizedMessage());
      }
      else
      {
        m_oActivity.facebookOnPublishPermissionsRequestCompleted(true, "");
      }      
    }
  }

  /**
   * Maps the upload Response to facebookUploadPhotoCompleted: a non-null error gives false with
   * the error message, anything else gives true with an empty message.
   */
  private class FacebookPhotoUploadCallback implements Request.Callback
  {
    private BaseActivityLevel3WithFacebookSupport m_oActivity;

    public FacebookPhotoUploadCallback(BaseActivityLevel3WithFacebookSupport oActivity)
    {
      m_oActivity = oActivity;
    }

    @Override
    public void onCompleted(Response response)
    {
      if (response.getError() != null)
      {
        m_oActivity.facebookUploadPhotoCompleted(false, response.getError().getErrorMessage());
      }
      else
      {
        m_oActivity.facebookUploadPhotoCompleted(true, "");
      }
    }
  }
  
  /**
   * Holds the photo, caption and description while permissions are requested asynchronously, so
   * the upload can be built later from the same values.
   */
  private class PendingPhotoPublishRequest
  {
    public File oPhotoFile;
    public String szTitle;
    public String szDescription;    
  }

  /**
   * Created in onCreate; the lifecycle overrides below forward to it so the SDK session and
   * pending dialog calls follow the activity.
   */
  private UiLifecycleHelper m_oFacebookUiHelper = null;
  /**
   * Non-null only while a photo share is in flight; the permission and upload callbacks check it
   * to decide whether their result still belongs to a request.
   */
  private PendingPhotoPublishRequest m_oPendingPhotoPublishRequest = null;
  private ProgressDialog m_oPendingPhotoPublishRequestProgressDialog = null;
  /**
   * Creates a dialog only when none is showing, so repeated calls never stack a second one; the
   * stored reference is what the hide method dismisses.
   */
  private void facebookShowUploadPhotoProgressDialog()
  {
    if (m_oPendingPhotoPublishRequestProgressDialog == null)
    {
      m_oPendingPhotoPublishRequestProgressDialog = 
        DialogUtils.showProgressDialog(this, 
          I18n.trc("Upload in progress, please wait...", 
            "ActivityWithFacebookSupport"),
          I18n.trc("Share Object on Facebook", 
            "ActivityWithFacebookSupport"));
    }    
  }
  /**
   * Does nothing when no dialog is showing; clearing the field lets the next show call create a
   * fresh dialog.
   */
  private void facebookHideUploadPhotoProgressDialog()
  {
    if (m_oPendingPhotoPublishRequestProgressDialog != null)
    {
      m_oPendingPhotoPublishRequestProgressDialog.dismiss();
      m_oPendingPhotoPublishRequestProgressDialog = null;
    }
  }
  /**
   * True only when an active session exists and its permission list contains "publish_actions"; no
   * session or a null list gives false.
   */
  public boolean facebookHavePublishPermissions()
  {
    Session session = Session.getActiveSession();    
    if (session != null)
    {
      List<String> lPermissions = session.getPermissions();
      if (lPermissions != null)
        return lPermissions.contains("publish_actions");
    }
    return false;
  }
  /**
   * Returns true once the request is handed to the active session, with the outcome arriving later
   * through FacebookRequestPublishPermissionsCallback; without an active session nothing is
   * requested and false is returned.
   */
  public boolean facebookRequestPublishPermissions()
  {
    Session session = Session.getActiveSession();
    if (session != null)
    {
      Session.NewPermissionsRequest oNPR = new Session.NewPermissionsRequest(this, "publish_actions");
      oNPR.setCallback(new FacebookRequestPublishPermissionsCallback(this));
      session.requestNewPublishPermissions(oNPR);
      return true;
    }
    return false;
  }
  /**
   * Continues facebookPhotoShare after the permission prompt: with no pending request only the
   * dialog is hidden, a failure drops the request and shows the error, and success moves on to the
   * upload.
   */
  public void facebookOnPublishPermissionsRequestCompleted(boolean bSuccess,
    String szErrorMessageIfAny)
  {
    if (m_oPendingPhotoPublishRequest == null)
    {
      facebookHideUploadPhotoProgressDialog();
      return;
    }
    if (! bSuccess)
    {
      m_oPendingPhotoPublishRequest = null;
      facebookHideUploadPhotoProgressDialog();
      DialogUtils.showSimpleAlert(this,
        I18n.trc("Failed to request publish permissions", "ActivityWithFacebookSupport")+
        ": "+szErrorMessageIfAny,
        I18n.trc("Share Object on Facebook", "ActivityWithFacebookSupport"));
    }
    else
      facebookExecutePendingPhotoPublishRequest();
  }
  private void facebookExecutePendingPhotoPublishRequest()
  {
    if (m_oPendingPhotoPublishRequest == null)
    {
      facebookHideUploadPhotoProgressDialog();
      return;
    }
    // Permissions are checked again because the request callback reports success whenever no
    // exception occurred; if publish_actions is still missing, the request is dropped and the user
    // is told.
    if (! facebookHavePublishPermissions())
    {
      m_oPendingPhotoPublishRequest = null;
      facebookHideUploadPhotoProgressDialog();
      DialogUtils.showSimpleAlert(this,
        I18n.trc("Sorry, can not publish photos on facebook without adequate permissions",
          "ActivityWithFacebookSupport"),
        I18n.trc("Share Object on Facebook", "ActivityWithFacebookSupport"));
      return;
    }
    // OK, upload!
    Request oRequest;
    // Any exception while building the request is treated like a null request and ends in the same
    // cleanup and alert below.
    try
    {
      oRequest =
        Request.newUploadPhotoRequest(
          Session.getActiveSession(), 
          m_oPendingPhotoPublishRequest.oPhotoFile, 
            new FacebookPhotoUploadCallback(this)
          );
    }
    catch(Exception e)
    {
      e.printStackTrace();
      oRequest = null;
    }
    if (oRequest == null)
    {
      m_oPendingPhotoPublishRequest = null;
      facebookHideUploadPhotoProgressDialog();
      DialogUtils.showSimpleAlert(this,
        I18n.trc("Could not create photo upload request",
          "ActivityWithFacebookSupport"),
        I18n.trc("Share Object on Facebook", "ActivityWithFacebookSupport"));
    }
    else
    {
      // Caption and description are added to the bundle the upload request already carries, so its
      // existing parameters are kept; the progress dialog stays up until
      // facebookUploadPhotoCompleted.
      Bundle oParams = oRequest.getParameters();
      oParams.putString("caption", m_oPendingPhotoPublishRequest.szTitle);
      oParams.putString("description", m_oPendingPhotoPublishRequest.szDescription);
      oRequest.setParameters(oParams);
      // Request was created, we have write permissions to upload it!
      oRequest.executeAsync();
    }
  }  
  /**
   * Last step of the photo flow, called from FacebookPhotoUploadCallback: the dialog is hidden in
   * every case, but the result alert appears only if a request was still pending.
   */
  public void facebookUploadPhotoCompleted(boolean bSuccess, String szErrorMessageIfAny)
  {
    facebookHideUploadPhotoProgressDialog();
    if (m_oPendingPhotoPublishRequest != null)
    {
      m_oPendingPhotoPublishRequest = null;
      if (! bSuccess)
        DialogUtils.showSimpleAlert(this,
          I18n.trc("Photo upload failed", "ActivityWithFacebookSupport")+
          ": "+szErrorMessageIfAny, 
          I18n.trc("Share Object on Facebook", "ActivityWithFacebookSupport"));
      else
        DialogUtils.showSimpleAlert(this, 
          I18n.trc("Photo published succesfully",
            "ActivityWithFacebookSupport"),
          I18n.trc("Share Object on Facebook", "ActivityWithFacebookSupport"));          
    }
  }
  /**
   * Returns true when an upload or a permission request was started, and false when no user is
   * stored or no active session could be asked. For example, a logged-in user without
   * publish_actions and with an active session keeps the dialog up, gets asked for permissions and
   * true is returned, and the upload starts from facebookOnPublishPermissionsRequestCompleted.
   */
  public boolean facebookPhotoShare(File oPhotoFile, String szTitle, 
    String szDescription)
  {
    boolean bRet = false;    
    if (Globals.FacebookUser == null)
    {
      DialogUtils.showSimpleAlert(this,
        I18n.trc("Please login with the Facebook account to share items on " +
          "Facebook.", "ActivityWithFacebookSupport"),
        I18n.trc("Share Object on Facebook", "ActivityWithFacebookSupport"));
    }
    else
    {
      m_oPendingPhotoPublishRequest = new PendingPhotoPublishRequest();
      m_oPendingPhotoPublishRequest.oPhotoFile = oPhotoFile;
      m_oPendingPhotoPublishRequest.szTitle = szTitle;
      m_oPendingPhotoPublishRequest.szDescription = szDescription;
      facebookShowUploadPhotoProgressDialog();
      if (! facebookHavePublishPermissions())
      {
        if (! facebookRequestPublishPermissions())
        {
          facebookHideUploadPhotoProgressDialog();
        }
        else
        {
          // We're now asynchronouly waiting to see if the user grants
          // us the needed permissions
          bRet = true;
        }
      }
      else
      {
        // OK, upload!
        facebookExecutePendingPhotoPublishRequest();
        // True is returned once the upload step has run, even if it then failed with an alert,
        // because facebookExecutePendingPhotoPublishRequest reports no result.
        bRet = true;
      }
    }
    
    return bRet;
  }  
  /**
   * Shares a link to a data object through the native share dialog; when canPresentShareDialog
   * says it cannot be shown, only an alert appears.
   */
  public void facebookDirectShare(DataModelObject o, 
    String szTitle, String szDescription)
  {
    if (! FacebookDialog.canPresentShareDialog(this, 
      FacebookDialog.ShareDialogFeature.SHARE_DIALOG))
    {
      DialogUtils.showSimpleAlert(
        this, 
        I18n.trc("Sorry, to share items on Facebook you need the " +
          "Facebook application to be installed on the device",
          "ActivityWithFacebookSupport"), 
        I18n.trc("Sharing Object on Facebook", "ActivityWithFacebookSupport"));      
    }
    else
    {
      FacebookDialog.ShareDialogBuilder bld =
        new FacebookDialog.ShareDialogBuilder(this);

      // An empty title falls back to the object's title, and the name is set only if something
      // non-empty remains.
      if (StringUtils.isNullOrEmpty(szTitle) && o!=null)
        szTitle = o.title;
      if (! StringUtils.isNullOrEmpty(szTitle))
        bld.setName(szTitle);
      
      // An empty description falls back to the object's short description converted from HTML,
      // then to its full description if that comes out empty.
      if (StringUtils.isNullOrEmpty(szDescription) && o!=null)
      {
        szDescription = StringUtils.convertHTMLToText(o.shortDescription);
        if (StringUtils.isNullOrEmpty(szDescription))
          szDescription = StringUtils.convertHTMLToText(o.description);
      }
      if (! StringUtils.isNullOrEmpty(szDescription))
        bld.setDescription(szDescription);
      
      // The link path is built from the object's type and id, with type "copertina" written as
      // "eventi".
      if (o != null)
      {
        String szType = o.type;
        if (szType.equals("copertina")) szType = "eventi";
        bld.setLink(String.format(
          "http://www.travel-portal.example/index.php/%s/scheda/id/%s", 
          szType, o.id));        
      }
      
      // imageURL may hold several comma-separated URLs and only the first is used, so
      // "a.jpg,b.jpg" gives "a.jpg".
      if (o!=null && !StringUtils.isNullOrEmpty(o.imageURL))
        bld.setPicture(o.imageURL.split(",")[0]);
      bld.setCaption("www.travel-portal.example");
      
      FacebookDialog dlg = bld.build();
      // Registering the pending call lets the helper match the later activity result to it and
      // report through m_oFacebookDialogCallback.
      m_oFacebookUiHelper.trackPendingDialogCall(dlg.present());
    }
  }

  /**
   * The helper must be created and given savedInstanceState before any other override uses it; if
   * a session is already open and no user is cached, the user is fetched here so it is loaded even
   * when the session opened before this activity.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);    
    m_oFacebookUiHelper = new UiLifecycleHelper(this, 
      m_oFacebookStatusCallback);
    m_oFacebookUiHelper.onCreate(savedInstanceState);
    
    Session session = Session.getActiveSession();
    if (session != null && (session.getState().isOpened()))
    {
      Log.d("Facebook", "Facebook session was already open");
      if (Globals.FacebookUser == null)
      {
        Log.d("Facebook", "Requesting 'me'...");
        Request.newMeRequest(session, 
          new FacebookGraphUserCallback(this)).executeAsync();
      }
    }
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();    
    m_oFacebookUiHelper.onDestroy();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    m_oFacebookUiHelper.onPause();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    m_oFacebookUiHelper.onResume();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    m_oFacebookUiHelper.onSaveInstanceState(outState);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
  }

  @Override
  protected void onStop()
  {
    // The upload progress dialog is dismissed when the activity stops, but the upload itself goes
    // on and its completion still shows the result alert.
    facebookHideUploadPhotoProgressDialog();
    super.onStop();    
    m_oFacebookUiHelper.onStop();
  }

  /**
   * Permission prompts and share dialogs return through here, and the helper reports share dialog
   * outcomes through m_oFacebookDialogCallback.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    m_oFacebookUiHelper.onActivityResult(requestCode, resultCode, data,
      m_oFacebookDialogCallback);
  }
  
  /**
   * Called just before Globals.FacebookUser is cleared on session close, so an override can still
   * read the previous user.
   */
  protected void onFacebookUserInfoLost()
  {
    // Can be overriden...
  }
  
  /**
   * Called after the 'me' request finishes, when Globals.FacebookUser is already set, possibly to
   * null.
   */
  protected void onFacebookUserInfoReceived()
  {
    // Can be overriden...
  }
  
  protected void onFacebookDialogPendingCallComplete(FacebookDialog.PendingCall pendingCall, 
    Bundle data)
  {
    Log.d("Facebook", "onFacebookDialogPendingCallComplete("+pendingCall.toString()+")");
  }
  
  protected void onFacebookDialogPendingCallError(FacebookDialog.PendingCall pendingCall, 
    Exception error, Bundle data)
  {
    Log.d("Facebook", "onFacebookDialogPendingCallError("+pendingCall.toString()+","+
      error.getMessage()+")");
  }
  
  /**
   * An opened session fetches the user, a closed one runs the lost hook and then clears the user;
   * other states are only logged.
   */
  protected void onFacebookSessionStateChange(Session session, 
    SessionState state, Exception exception)
  {
    Log.d("Facebook", "onSessionStateChange("+
      state.toString()+","+
      (exception!=null?exception.getMessage():"")+")");
    if (state.isOpened())
    {
      Log.d("Facebook", "Requesting 'me'...");
      Request.newMeRequest(session, 
        new FacebookGraphUserCallback(this)).executeAsync();
    }
    else if (state.isClosed())
    {
      onFacebookUserInfoLost();
      Globals.FacebookUser = null;
    }
  }
  
  /**
   * Initialized as a field so it exists before onCreate hands it to the helper.
   */
  private Session.StatusCallback m_oFacebookStatusCallback =
    new Session.StatusCallback()
    {
      @Override
      public void call(Session session, SessionState state,
        Exception exception)
      {
        onFacebookSessionStateChange(session, state, exception);
      }
    };
  
  /**
   * Passes share dialog results to the overridable hooks above.
   */
  private FacebookDialog.Callback m_oFacebookDialogCallback =
    new FacebookDialog.Callback()
    {
      @Override
      public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data)
      {
        onFacebookDialogPendingCallComplete(pendingCall, data);
      }

      @Override
      public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data)
      {
        onFacebookDialogPendingCallError(pendingCall, error, data);
      }
    };
}
