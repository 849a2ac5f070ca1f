/*
 * A settings dialog for recording a custom progress-media clip, driven by recordGreetingState
 * moving from PreRecord to Recording to Confirming. The record button removes old
 * progress_media_*.spx files from the outbox, disables the OK button and calls handleClick. In
 * PreRecord, handleClick counts down from 3 with fade animations, then starts the
 * VoicemailRecorder and schedules a stop after 10 seconds. In Recording, it stops the recorder,
 * moves the recording into the inbox as progress_media.spx, stores that path in preferences and
 * calls Confirm. Cancel stops any recording in progress and turns custom progress media off on the
 * fragment.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Fragment;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.SettingsFragment;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailRecorder;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AlertDialogMp3RecordCancel extends AlertDialogConfirmCancel
{

    private static final String logTag = AlertDialogMp3RecordCancel.class.getName();
    private static final long NO_ROW_ID = -1;
    final SettingsFragment settingsFragment;
    protected Button buttonRecord;
    private RecordGreetingState recordGreetingState;
    private final VoicemailRecorder voicemailRecorder;

    /**
     * The fragment must be a SettingsFragment, or the cast throws ClassCastException. The click
     * listener reads settingsFragment only when a button is pressed, after this constructor has
     * finished.
     */
    public AlertDialogMp3RecordCancel(Fragment fragment, String title, String message)
    {
        super(fragment.getActivity(), title, message);
        settingsFragment = (SettingsFragment) fragment;
        this.recordGreetingState = RecordGreetingState.PreRecord;
        // Window features must be requested before the dialog's content is installed.
        alertDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        voicemailRecorder = new VoicemailRecorder(NO_ROW_ID, "progress_media.spx");
    }

    @Override
    protected int GetLayout()
    {
        return R.layout.abbey_dialog_cancel_mp3_record;
    }

    /**
     * Stopping first means closing the dialog mid-recording does not leave the recorder running.
     * Custom progress media is turned off in every state.
     */
    @Override
    public void Cancel()
    {
        if (recordGreetingState == RecordGreetingState.Recording)
        {
            recordGreetingState = RecordGreetingState.Confirming;
            voicemailRecorder.Stop();
        }
        settingsFragment.turnOffCustomProgressMedia();
        alertDialog.dismiss();
    }

    @Override
    protected View BuildDialog()
    {
        final AlertDialogMp3RecordCancel cancel;

        cancel = this;
        View view;

        view = super.BuildDialog();
        if (view != null)
        {
            buttonRecord = (Button) view.findViewById(R.id.buttonRecord);

            buttonRecord.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Runs on every press, in any state. listFiles returns null when the folder is
                    // missing or unreadable, and then the loop is skipped. A failed delete is only
                    // logged.
                    File folder = new File(FileSystem.GetUserVoicemailOutboxDir());
                    FilenameFilter filter = new FilenameFilter()
                    {
                        @Override
                        public boolean accept(File dir, String name)
                        {
                            return name.matches("progress_media_.*\\.spx");
                        }
                    };

                    File[] files = folder.listFiles(filter);
                    if (files != null)
                    {
                        for (File file : files)
                        {
                            if (!file.delete())
                            {
                                Session.logMessage(logTag, "Cannot remove " + file);
                            }
                        }
                    }
                    // buttonOk is inherited. Nothing in this class enables it again.
                    buttonOk.setEnabled(false);
                    cancel.handleClick(settingsFragment);
                }

            });
        }
        return view;
    }

    @Override
    public void Confirm()
    {
        // Confirming means a recording was just saved, so the dialog is only closed and the shared
        // isShowing flag is cleared. In any other state the fragment is asked for its custom media
        // before the dialog is dismissed.
        if (recordGreetingState == RecordGreetingState.Confirming)
        {
            if ((weakActivity.get() != null) && (!weakActivity.get().isFinishing()) && (alertDialog != null))
            {
                alertDialog.cancel();
            }
            isShowing = false;
        }
        else
        {
            settingsFragment.GetCustomProgressMedia();
            alertDialog.dismiss();
        }
    }

    /**
     * Recurses through each animation's end callback. With count 3 the button shows 3, 2 and 1,
     * each fading over 1 second, and recording starts at 0, about 3 seconds after the press.
     */
    private void countDown(final Button buttonRecord, final int count)
    {
        if (count == 0)
        {
            final AlertDialogMp3RecordCancel cancel;

            cancel = this;
            recordGreetingState = RecordGreetingState.Recording;
            buttonRecord.setText(AppStrings.Text_Stop_Recording);
            textViewMessage.setText(AppStrings.Text_Recording);
            voicemailRecorder.Execute();

            // Stops recording after 10 seconds, on the UI thread. The state check makes this do
            // nothing if the user has already stopped.
            final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            executor.schedule(new Runnable()
            {
                public void run()
                {
                    settingsFragment.getActivity().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            if (cancel.recordGreetingState == RecordGreetingState.Recording)
                            {
                                cancel.handleClick(settingsFragment);
                            }
                        }
                    });
                }
            }, 10, TimeUnit.SECONDS);
            executor.shutdown();

            // The pulse keeps repeating while the state stays Recording.
            recordPulse(textViewMessage);
        }
        else
        {
            buttonRecord.setText(String.valueOf(count));
            final AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
            animation.setDuration(1000);
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationEnd(Animation anim)
                {
                    countDown(buttonRecord, count - 1);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                    // Do Nothing
                }

                @Override
                public void onAnimationStart(Animation animation)
                {
                    // Do Nothing
                }
            });
            buttonRecord.startAnimation(animation);
        }
    }

    /**
     * Each 1-second fade re-checks the state when it ends. Once recording stops, the next end
     * replaces the message with the please-confirm text, overwriting the saving text handleClick
     * set.
     */
    private void recordPulse(final TextView textViewMessage)
    {
        if (recordGreetingState != RecordGreetingState.Recording)
        {
            textViewMessage.setText(AppStrings.Text_Please_Confirm);
        }
        else
        {
            final AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
            animation.setDuration(1000);
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationEnd(Animation anim)
                {
                    recordPulse(textViewMessage);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                    // Do Nothing
                }

                @Override
                public void onAnimationStart(Animation animation)
                {
                    // Do Nothing
                }
            });
            textViewMessage.startAnimation(animation);
        }
    }

    /**
     * A call in the Confirming state does nothing. The parameter hides the field of the same name.
     */
    public void handleClick(Fragment settingsFragment)
    {
        if (recordGreetingState == RecordGreetingState.PreRecord)
        {
            countDown(buttonRecord, 3);
        }
        else if (recordGreetingState == RecordGreetingState.Recording)
        {
            recordGreetingState = RecordGreetingState.Confirming;
            voicemailRecorder.Stop();
            buttonRecord.setText(AppStrings.Text_Saving);
            textViewMessage.setText(AppStrings.Text_Saving);
            try
            {
                // Waits one second after Stop before touching the file. Both callers here run this
                // on the UI thread, so the screen is blocked for that second. An interrupt is
                // passed on by restoring the thread's interrupt flag.
                Thread.sleep(1000);
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
            }

            File outBoxDir = new File(FileSystem.GetUserVoicemailOutboxDir());
            // mkdirs also returns false when the directory already exists, so the outcome is
            // checked with exists() instead.
            outBoxDir.mkdirs();
            if (!outBoxDir.exists())
            {
                try
                {
                    outBoxDir.createNewFile();
                }
                catch (IOException e)
                {
                }
            }

            File inboxDir = new File(FileSystem.GetUserVoicemailInboxDir());
            inboxDir.mkdirs();
            if (!inboxDir.exists())
            {
                try
                {
                    inboxDir.createNewFile();
                }
                catch (IOException e)
                {
                }
            }

            // The directory string is joined directly to the name, so it must end with a path
            // separator.
            String newFileName = FileSystem.GetUserVoicemailInboxDir() + "progress_media.spx";
            File newFile = new File(newFileName);
            File recordedFile = new File(FileSystem.GetUserVoicemailOutboxDir() + voicemailRecorder.getFileName());
            // Any old clip is deleted first because File.renameTo may fail when the target exists,
            // depending on the platform.
            if (newFile.exists())
            {
                newFile.delete();
            }
            boolean isMoved = recordedFile.renameTo(newFile);
            if (!isMoved)
            {
                Session.logMessage(logTag, "Failed to move " + recordedFile.getAbsolutePath() + " to " + newFile.getAbsolutePath());
            }
            // The path is stored and the setting refreshed even when the move failed and was only
            // logged.
            Preferences.setString(Preference.ChosenCustomProgressMedia, newFileName);
            SettingsFragment.UpdateChosenCustomProgressMedia();
            // The state is now Confirming, so Confirm just closes the dialog.
            Confirm();
        }
    }

}
