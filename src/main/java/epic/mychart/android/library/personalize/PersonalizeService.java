/*
 * Applies patient personalization (color, nickname and photo), checking feature availability from
 * Session before each change. Color changes are stored locally only. Nickname changes, and photo
 * changes when preferences editing is available, are first posted as XML to the MyChart 2016
 * service through CustomAsyncTask, and only when the server accepts are they written locally
 * through UiUtil. Each private server helper reads the response's Status tag and hands the outcome
 * to a wrapping listener, which then does the local update and notifies the caller's optional
 * listener. Public methods return the running task when a request is made, or null when they fail
 * early or finish locally.
 */
package epic.mychart.android.library.personalize;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.api.patient.WPAPIPatientManager;
import epic.mychart.android.library.custominterfaces.IServiceStreamWriter;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public final class PersonalizeService
{
    /**
     * Applied to the nickname after trimming, so the limit counts only the characters that remain.
     */
    public static final int NICKNAME_MAX_LENGTH = 20;

    private PersonalizeService() {}

    public static boolean isPreferencesEditEnabled()
    {
        return Session.isFeatureAvailable2016(AuthenticateResponse.Available2016Features.PREFERENCES_EDIT);
    }

    public static boolean isPersonalizeFeatureEnabled()
    {
        // True whenever the redesign features are unavailable; otherwise the PERSONALIZE feature
        // must be enabled for the user's access.
        return Session.isFeatureEnabled("PERSONALIZE", Session.getUserAccess()) || !Session.hasUiRedesignFeaturesAvailable();
    }

    public static boolean canSetPatientColor()
    {
        return true;
    }

    public static boolean canSetPatientNickname()
    {
        // Both the 2016 preferences-edit feature and PERSONALIZE are required, because nicknames
        // are only ever saved through the server.
        return isPreferencesEditEnabled() && Session.isFeatureEnabled("PERSONALIZE", Session.getUserAccess());
    }

    public static boolean canSetPatientPhoto()
    {
        // Because && binds tighter than ||, photos are always allowed when preferences editing is
        // off; otherwise both PHOTOUPLOAD and PERSONALIZE must be enabled.
        return !isPreferencesEditEnabled() ||
                Session.isFeatureEnabled("PHOTOUPLOAD", Session.getUserAccess()) &&
                Session.isFeatureEnabled("PERSONALIZE", Session.getUserAccess());
    }

    /**
     * Purely local and synchronous. The listener, which may be null, learns the result before this
     * method returns.
     */
    public static void setPatientColor(@NonNull final IWPPatient patient, @ColorInt int colorInt, IOnChangeColorListener listener)
    {
        if (!canSetPatientColor())
        {
            if (listener != null)
            {
                listener.onFailed();
            }
            return;
        }

        boolean success = UiUtil.setPatientColor(colorInt, patient.getAccountId());
        if (listener != null)
        {
            if (success)
            {
                listener.onSucceeded();
            }
            else
            {
                listener.onFailed();
            }
        }
    }

    /**
     * A blank or all-whitespace nickname fails immediately, and so does a patient unknown to
     * Session. Either way no request is sent and null is returned.
     */
    public static AsyncTask setPatientNickname(@NonNull final IWPPatient patient, @NonNull String nickname, IOnChangeNicknameListener listener)
    {
        if (!canSetPatientNickname())
        {
            if (listener != null)
            {
                listener.onFailed();
            }

            return null;
        }

        final String truncatedNickname;
        if (StringUtils.isNullOrWhiteSpace(nickname))
        {
            if (listener != null)
            {
                listener.onFailed();
            }

            return null;
        }
        else
        {
            String tmpNickname = nickname.trim();
            if (tmpNickname.length() > NICKNAME_MAX_LENGTH)
            {
                // The second trim covers a cut that ends on a space. For example, "Aunt Mary
                // Elizabeth Jones" cut to 20 characters gives "Aunt Mary Elizabeth " and trims to
                // 19 characters.
                tmpNickname = tmpNickname.substring(0, NICKNAME_MAX_LENGTH).trim();
            }

            truncatedNickname = tmpNickname;
        }

        // The server identifies patients by this session index, which is written into the request
        // body.
        final int patientIndex = Session.getPatientIndex(patient);
        if (patientIndex < 0)
        {
            if (listener != null)
            {
                listener.onFailed();
            }

            return null;
        }

        return setPatientNicknameAtServer(
                patientIndex,
                truncatedNickname,
                new IOnChangeNicknameListener()
                {
                    @Override
                    public void onSucceeded()
                    {
                        // The in-memory patient is updated only after the server accepts, so a
                        // failed request leaves the old nickname in place.
                        if (patient instanceof PatientAccess)
                        {
                            // Keep the patient object's nickname in sync
                            ((PatientAccess)patient).setNickname(truncatedNickname);
                        }

                        // If this local save fails, the caller gets onFailed even though the
                        // server has already stored the new name.
                        boolean success = UiUtil.setPatientNickname(truncatedNickname, patient.getAccountId());
                        if (listener != null)
                        {
                            if (success)
                            {
                                listener.onSucceeded();
                            }
                            else
                            {
                                listener.onFailed();
                            }
                        }
                    }

                    @Override
                    public void onFailed()
                    {
                        if (listener != null)
                        {
                            listener.onFailed();
                        }
                    }
                }
        );
    }

    /**
     * Builds the request body and posts it. If building or posting throws IOException, the
     * listener gets onFailed and the task is still returned to the caller.
     */
    private static AsyncTask setPatientNicknameAtServer(final int patientIndex, @NonNull final String nickname, final IOnChangeNicknameListener listener)
    {
        final CustomAsyncTask task = new CustomAsyncTask<>(
            new IAsyncListener<String>()
            {
                @Override
                public void onTaskCompleted(String result)
                {
                    if (listener == null)
                    {
                        return;
                    }

                    // Only a Status of "0" counts as failure. Any other value, including a missing
                    // tag, is treated as success.
                    String status = XmlUtil.getFirstInstanceOfTag(result, "Status");
                    if ("0".equals(status))
                    {
                        listener.onFailed();
                    }
                    else
                    {
                        listener.onSucceeded();
                    }
                }

                @Override
                public void onTaskFailed(CallInformation information)
                {
                    if (listener != null)
                    {
                        listener.onFailed();
                    }
                }
            }
        );

        // The namespace is set before posting so the request goes to the 2016 service.
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        try
        {
            task.post("preferences/setPatientDisplayName", xmlForSettingNickname(patientIndex, nickname));
        }
        catch (IOException e)
        {
            if (listener != null)
            {
                listener.onFailed();
            }
        }

        return task;
    }

    /**
     * Removing and replacing share this entry point: a null or empty URI means remove the photo,
     * and anything else is uploaded as the new photo.
     */
    public static AsyncTask setPatientPhoto(@NonNull final Context context, @NonNull final IWPPatient patient, final Uri imageUri, IOnChangePhotoListener listener)
    {
        if (!canSetPatientPhoto())
        {
            if (listener != null)
            {
                listener.onFailed();
            }

            return null;
        }

        // The index is found by the position of this patient in the API patient manager's list. A
        // patient not in that list fails before any storage is touched.
        final int patientIndex = WPAPIPatientManager.getPatients().indexOf(patient);
        if (patientIndex < 0)
        {
            if (listener != null)
            {
                listener.onFailed();
            }

            return null;
        }

        // Without preferences editing, photo changes never reach the server. The local result is
        // reported synchronously and null is returned because no task exists.
        if (!isPreferencesEditEnabled())
        {
            boolean success;
            // Uri.EMPTY is compared by reference, so only that shared constant, and not some other
            // empty URI, counts as a removal.
            if (imageUri == null || imageUri == Uri.EMPTY)
            {
                success = UiUtil.removePatientImage(patient.getAccountId(), patientIndex);
                if (success)
                {
                    // The session's cached image is cleared only when the stored image was
                    // removed, so the two stay consistent.
                    Session.removePatientImage(patientIndex);
                }
            }
            else
            {
                success = UiUtil.setPatientImage(imageUri, patient.getAccountId(), patientIndex);
            }

            if (listener != null)
            {
                if (success)
                {
                    listener.onSucceeded();
                }
                else
                {
                    listener.onFailed();
                }
            }

            return null;
        }

        // With preferences editing on, the server is updated first and the local copy changes only
        // in the success callback.
        if (imageUri == null || imageUri == Uri.EMPTY)
        {
            return removePatientPhotoAtServer(patientIndex, new IOnChangePhotoListener()
            {
                @Override
                public void onSucceeded()
                {
                    // Same local removal as the offline branch, but run only after the server
                    // confirms, so a server failure keeps the local photo.
                    boolean success = UiUtil.removePatientImage(patient.getAccountId(), patientIndex);
                    if (success)
                    {
                        Session.removePatientImage(patientIndex);
                    }

                    if (listener != null)
                    {
                        if (success)
                        {
                            listener.onSucceeded();
                        }
                        else
                        {
                            listener.onFailed();
                        }
                    }
                }

                @Override
                public void onFailed()
                {
                    if (listener != null)
                    {
                        listener.onFailed();
                    }
                }
            });
        }
        else
        {
            return changePatientPhotoAtServer(context, patientIndex, imageUri, new IOnChangePhotoListener()
            {
                @Override
                public void onSucceeded()
                {
                    // The local image is saved from the same URI that was uploaded, keeping the
                    // device copy matched to the server's.
                    boolean success = UiUtil.setPatientImage(imageUri, patient.getAccountId(), patientIndex);
                    if (listener != null)
                    {
                        if (success)
                        {
                            listener.onSucceeded();
                        }
                        else
                        {
                            listener.onFailed();
                        }
                    }
                }

                @Override
                public void onFailed()
                {
                    if (listener != null)
                    {
                        listener.onFailed();
                    }
                }
            });
        }
    }

    /**
     * Unlike the other requests, the body is streamed rather than built as a string, because it
     * holds the image data.
     */
    private static AsyncTask changePatientPhotoAtServer(@NonNull final Context context, final int patientIndex, final Uri imageUri, final IOnChangePhotoListener listener)
    {
        final CustomAsyncTask task = new CustomAsyncTask<>(
            new IAsyncListener<String>()
            {
                @Override
                public void onTaskCompleted(String result)
                {
                    if (listener == null)
                    {
                        return;
                    }

                    // Same Status rule as the other requests: "0" fails and everything else
                    // succeeds.
                    String status = XmlUtil.getFirstInstanceOfTag(result, "Status");
                    if ("0".equals(status))
                    {
                        listener.onFailed();
                    }
                    else
                    {
                        listener.onSucceeded();
                    }
                }

                @Override
                public void onTaskFailed(CallInformation information)
                {
                    if (listener != null)
                    {
                        listener.onFailed();
                    }
                }
            }
        );

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        task.postDataStream(
            "preferences/setMyChartPatientPhoto",
            new IServiceStreamWriter()
            {
                @Override
                public void writeToOuputStream(OutputStream stream)
                {
                    try
                    {
                        xmlForSettingPhoto(context, stream, patientIndex, imageUri);
                    }
                    catch (IOException e)
                    {
                        // A failure while writing the body is reported here, from inside the
                        // stream writer; the task is cancelled so no later result is delivered.
                        task.cancel(true);
                        if (listener != null)
                        {
                            listener.onFailed();
                        }
                    }
                }
            },
            -1
        );

        return task;
    }

    private static AsyncTask removePatientPhotoAtServer(final int patientIndex, final IOnChangePhotoListener listener)
    {
        final CustomAsyncTask task = new CustomAsyncTask<>(
            new IAsyncListener<String>()
            {
                @Override
                public void onTaskCompleted(String result)
                {
                    if (listener == null)
                    {
                        return;
                    }

                    // Interprets the removal response with the same Status rule.
                    String status = XmlUtil.getFirstInstanceOfTag(result, "Status");
                    if ("0".equals(status))
                    {
                        listener.onFailed();
                    }
                    else
                    {
                        listener.onSucceeded();
                    }
                }

                @Override
                public void onTaskFailed(CallInformation information)
                {
                    if (listener != null)
                    {
                        listener.onFailed();
                    }
                }
            }
        );

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        try
        {
            // The removal body is small and is built as a string before posting. An IOException
            // reports onFailed and still returns the task.
            task.post("preferences/removeMyChartPatientPhoto", xmlForRemovingPhoto(patientIndex), -1);
        }
        catch (IOException e)
        {
            if (listener != null)
            {
                listener.onFailed();
            }
        }

        return task;
    }

    /**
     * Produces a SetPatientDisplayNameRequest holding PatientIndex and DisplayName. For index 2
     * and the name "Mom", the elements carry "2" and "Mom".
     */
    private static String xmlForSettingNickname(int patientIndex, @NonNull String displayName) throws IOException
    {
        final CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2016_Service);
        serializer.startDocument();
        serializer.startTag("SetPatientDisplayNameRequest");
        {
            serializer.writeTag("PatientIndex", Integer.toString(patientIndex));
            serializer.writeTag("DisplayName", displayName);
        }
        serializer.endTag("SetPatientDisplayNameRequest");
        serializer.endDocument();

        return serializer.toString();
    }

    private static void xmlForSettingPhoto(@NonNull Context context, OutputStream stream, int patientIndex, Uri imageUri) throws IOException
    {
        final CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2016_Service);
        // Output goes straight to the request stream as UTF-8, so the image is never held as one
        // string.
        serializer.setOutput(new OutputStreamWriter(stream, "UTF-8"));
        serializer.startDocument();
        serializer.startTag("SetPatientPhotoRequest");
        {
            serializer.writeTag("PatientIndex", Integer.toString(patientIndex));
            serializer.startTag("Photo");
            {
                serializer.startTag("Data");
                {
                    serializer.writeImageUri(context, imageUri, true);
                }
                serializer.endTag("Data");
                // The file type is always sent as JPG, whatever the source URI's format.
                serializer.writeTag("FileType", "JPG");
            }
            serializer.endTag("Photo");
        }
        serializer.endTag("SetPatientPhotoRequest");
        serializer.endDocument();
    }

    /**
     * Only the patient index is needed to remove a photo.
     */
    private static String xmlForRemovingPhoto(int patientIndex) throws IOException
    {
        final CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2016_Service);
        serializer.startDocument();
        serializer.startTag("RemovePatientPhotoRequest");
        {
            serializer.writeTag("PatientIndex", Integer.toString(patientIndex));
        }
        serializer.endTag("RemovePatientPhotoRequest");
        serializer.endDocument();

        return serializer.toString();
    }

    /**
     * Nickname, photo and color each have their own callback interface with the same two methods.
     * Callers pass null when they don't need the outcome.
     */
    public interface IOnChangeNicknameListener
    {
        void onSucceeded();
        void onFailed();
    }

    public interface IOnChangePhotoListener
    {
        void onSucceeded();
        void onFailed();
    }

    public interface IOnChangeColorListener
    {
        void onSucceeded();
        void onFailed();
    }
}
