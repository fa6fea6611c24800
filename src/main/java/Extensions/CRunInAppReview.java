/*
 * Lets the app ask for a Play Store rating, either through the in-app review flow or by opening
 * the store page, and reports the outcome through the conditions and the last-error expressions.
 * On creation it picks the real or the fake review manager from bit 0 of the stored options and
 * immediately requests a ReviewInfo, which ShowAppRate later passes to launchReviewFlow. While the
 * review flow or the store page is open, the 0x400 bit of hdr2Options is cleared and remembered in
 * appEndOn, and continueRunObject or destroyRunObject sets it back. Results arrive on task
 * listeners that write Error and szError and then raise an event.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;

import Services.CBinaryFile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;

public class CRunInAppReview extends CRunExtension
{
	//	--------------------------------------------------
	//	CONSTANTS Conditions
	//	--------------------------------------------------
	public static final int CNDREVIEWOK = 0;
	public static final int CNDREVIEWFAILED = 1;
	public static final int CNDERROR = 2;
	/**
	 * Count of condition codes returned by getNumberOfConditions, so it must stay one past the
	 * highest condition code.
	 */
	public static final int CND_LAST = 3;
	//	--------------------------------------------------
	//	CONSTANTS Actions
	//	--------------------------------------------------
	public static final int ACTSHOWRATEAPP = 0;
	public static final int ACTSHOWRATEDIALOG = 1;
	public static final int ACTREDIRECTTOPLAYSTORE = 2;
	//	--------------------------------------------------
	//	CONSTANTS Expressions
	//	--------------------------------------------------
	public static final int EXPLASTERRORCODE = 0;
	public static final int EXPLASTERRORSTRING = 1;

	private static final int FAKEREVIEW = 1;
	private ReviewManager reviewManager;
	/**
	 * Filled by the request made in init; it stays null until that request succeeds and is set
	 * back to null when it fails.
	 */
	private ReviewInfo reviewInfo;
	/**
	 * Last error code read by expression 0: 0 after a successful review, -1 from the failure
	 * listener, 1001 or 1003 from the local checks, otherwise the code taken from the task's
	 * exception.
	 */
	private int Error;
	private String szError = "";
	/**
	 * True selects the Play review manager and activityEvent delivery; false selects
	 * FakeReviewManager and pushEvent delivery.
	 */
	private boolean mode = true;
	/**
	 * Set once the review flow or the store page has been started, so continueRunObject knows to
	 * restore the 0x400 bit on the next resume.
	 */
	private boolean action = false;
	private Activity activity;
	/**
	 * Shared result object: every expression call overwrites and returns this same instance.
	 */
	public CValue expRet = new CValue(0);
	/**
	 * Records that SuspendAutoEnd cleared the bit, so RestoreAutoEnd only sets it back when this
	 * object was the one that cleared it.
	 */
	private boolean appEndOn = false;

    private void RestoreAutoEnd()
{
    if (appEndOn)
    {
        appEndOn = false;
        MMFRuntime.inst.app.hdr2Options |= 0x400;
    }
}

private void SuspendAutoEnd()
{
    // Does nothing if the bit is already suspended, the app is not loaded or the bit is not set,
    // so repeated calls never lose the saved state.
    if (!appEndOn && MMFRuntime.inst.app != null && (MMFRuntime.inst.app.hdr2Options & 0x400) != 0)
    {
        appEndOn = true;
        MMFRuntime.inst.app.hdr2Options &= ~0x400;
    }
}

//----------------------------------------------------------------
	//
	// Sur la creation de l'objet
	@Override
	public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version)
	{
		// Two shorts are skipped before the options int; only bit 0 is used, e.g. options 0 gives
		// mode true (Play manager) and options 1 gives the fake manager.
		file.readShort();
		file.readShort();
		mode = (file.readInt() & 0x01) == 0;
		Error = 0;
		szError = "";
		activity = MMFRuntime.inst;
		if (mode) {
			reviewManager = ReviewManagerFactory.create(activity);
		} else {
			reviewManager = new FakeReviewManager(activity);
		}

		if (reviewManager != null) {
			init();
		}
		return false;
	}

	//----------------------------------------------------------------
	//
	// Destruction de l'objet (facultatif)
	//
	@Override
	public void destroyRunObject(boolean bFast)
{
    reviewManager = null;
    // The auto-end bit is given back here when the object goes before the app resumes.
    RestoreAutoEnd();
}

	//----------------------------------------------------------------
	//
	// REVISE L'objet (facultatif)
	//
	@Override
	public int handleRunObject()
{
    return 2;
}

	@Override
	public void pauseRunObject()
{
}

// Sur reprise de l'exécution
@Override
public void continueRunObject()
{
    // Only a resume that follows a launch restores the bit; any other pause and resume leaves it
    // alone.
    if (action)
    {
        action = false;
        RestoreAutoEnd();
    }
}

	@Override
	public int getNumberOfConditions()
	{
		return CND_LAST;
	}

	//	Conditions
	//	--------------------------------------------------
	@Override
	public boolean condition(int num, CCndExtension cnd)
	{
		switch (num) {
			case CNDREVIEWOK:
				return cndReviewOK(cnd);
			case CNDREVIEWFAILED:
				return cndReviewFailed(cnd);
			case CNDERROR:
				return cndError(cnd);
		}
		// Unknown condition numbers evaluate as true.
		return true;
	}

	//	Actions
	//	--------------------------------------------------
	@Override
	public void action(int num, CActExtension act)
	{
		switch (num) {
			case ACTSHOWRATEAPP:
				actShowRateApp(act);
				break;
			case ACTSHOWRATEDIALOG:
				actShowRateDialog(act);
				break;
			case ACTREDIRECTTOPLAYSTORE:
				actRedirectToPlayStore(act);
				break;
		}
	}

	//	Expressions
	//	--------------------------------------------------
	@Override
	public CValue expression(int num)
	{
		switch (num) {
			case EXPLASTERRORCODE:
				return expLastErrorCode();
			case EXPLASTERRORSTRING:
				return expLastErrorString();
		}
		// Unknown expression numbers return null.
		return null;
	}

	//	Condition functions
	//	--------------------------------------------------
	private boolean cndReviewOK(CCndExtension cnd)
	{
		// The event conditions test nothing themselves; which one fires is set by the event number
		// passed to pushEvent or activityEvent.
		return true;
	}

	private boolean cndReviewFailed(CCndExtension cnd)
	{
		return true;
	}

	private boolean cndError(CCndExtension cnd)
	{
		return true;
	}

	//	Action functions
	//	--------------------------------------------------
	private void actShowRateApp(CActExtension act)
	{
		ShowAppRate();
	}

	private void actShowRateDialog(CActExtension act)
	{
		// Parameters 0 to 4 give the title, the message and the three button labels, in that
		// order.
		String Title = act.getParamExpString(rh, 0);
		String Message = act.getParamExpString(rh, 1);
		String Later = act.getParamExpString(rh, 2);
		String Never = act.getParamExpString(rh, 3);
		String Cancel = act.getParamExpString(rh, 4);

		AlertDialog.Builder adBld = new AlertDialog.Builder(activity);
		adBld.setTitle(Title);
		adBld.setMessage(Message);
		// Only the positive button leads anywhere: it opens the store page, while the negative and
		// neutral buttons just cancel the dialog.
		adBld.setPositiveButton(Later, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				RedirectToPlayStore();
			}
		});
		adBld.setNegativeButton(Never, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		adBld.setNeutralButton(Cancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});

		AlertDialog adDialog = adBld.create();
		// Cleared before showing because the dialog itself does not leave the app;
		// RedirectToPlayStore sets it again if the positive button is pressed.
		action = false;
		adDialog.show();
	}

	private void actRedirectToPlayStore(CActExtension act)
	{
		RedirectToPlayStore();
	}

	//	Expression functions
	//	--------------------------------------------------
	private CValue expLastErrorCode()
	{
		expRet.forceInt(Error);
		return expRet;
	}

	private CValue expLastErrorString()
	{
		expRet.forceString(szError);
		return expRet;
	}

	//	Custom functions
	//	--------------------------------------------------
	private void init()
	{
		action = false;
		// The request is asynchronous, so a ShowAppRate call made before it completes passes a
		// null reviewInfo to launchReviewFlow.
		Task<ReviewInfo> request = reviewManager.requestReviewFlow();
		request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
			@Override
			public void onComplete(Task<ReviewInfo> task) {
				if (task.isSuccessful()) {
					reviewInfo = task.getResult();
				} else {
					// On failure reviewInfo stays null, a null message is stored as "", and CNDERROR
					// is pushed.
					reviewInfo = null;
					// The task's exception is wrapped to read an error code and a message from it;
					// CNDERROR then tells the app the flow is not available.
					RuntimeExecutionException failure = new RuntimeExecutionException(task.getException());
					Error = failure.getErrorCode();
					szError = failure.getMessage();
					szError = (szError != null) ? szError : "";
					ho.pushEvent(CNDERROR, 0);
				}
			}
		});
	}

	private void ShowAppRate()
	{
		// Error 1001 covers a missing manager, e.g. after destroyRunObject has cleared it.
		if (reviewManager == null) {
			Error = 1001;
			szError = "Review Manager null";
			ho.pushEvent(CNDERROR, 0);
			return;
		}
		// Below Android 5.0 the call returns with no event and no change to Error.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		try{
			// The flag and the suspension come before the launch so that the resume after the
			// review UI restores the bit.
			action = true;
			SuspendAutoEnd();
			Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
			flow.addOnSuccessListener(new OnSuccessListener<Void>() {
				@Override
				public void onSuccess(Void unused) {
					Error = 0;
					szError = "";
					// The real manager reports through activityEvent, the fake one through
					// pushEvent.
					if (mode)
						ho.activityEvent(CNDREVIEWOK, 0);
					else
						ho.pushEvent(CNDREVIEWOK, 0);
				}
			});
			flow.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					// Failures seen by this listener get code -1 and the exception's message, or
					// "" when it has none.
					Error = -1;
					szError = e.getMessage();
					szError = (szError != null) ? szError : "";
					if (mode)
						ho.activityEvent(CNDREVIEWFAILED, 0);
					else
						ho.pushEvent(CNDREVIEWFAILED, 0);
				}
			});
			flow.addOnCompleteListener(new OnCompleteListener<Void>() {
				@Override
				public void onComplete(Task<Void> task) {
					// This listener also sees failed tasks, so a failure raises CNDREVIEWFAILED
					// above and CNDERROR here, with Error replaced by the wrapped code.
					if (!task.isSuccessful()) {
						RuntimeExecutionException failure = new RuntimeExecutionException(task.getException());
						Error = failure.getErrorCode();
						szError = failure.getMessage();
						szError = (szError != null) ? szError : "";
						if (mode)
							ho.activityEvent(CNDERROR, 0);
						else
							ho.pushEvent(CNDERROR, 0);
					}
				}
			});
		}
		catch (NullPointerException e)
		{
			// A NullPointerException during the launch is reported as error 1003, and the bit is
			// restored right away instead of waiting for continueRunObject.
			RestoreAutoEnd();
			Error = 1003;
			szError = "User must update Google Play application";
			ho.pushEvent(CNDERROR, 0);
		}
	}

	private void RedirectToPlayStore() {
		action = true;
		SuspendAutoEnd();
		// The store page is addressed by this app's own package name.
		String appID = MMFRuntime.inst.getPackageName();
		// The market: scheme is tried first; if no activity handles it, the https store page is
		// opened instead.
		try {
			SuspendAutoEnd();
			MMFRuntime.inst.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appID)));
		} catch (ActivityNotFoundException anfe) {
			MMFRuntime.inst.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appID)));
		}
	}
}
