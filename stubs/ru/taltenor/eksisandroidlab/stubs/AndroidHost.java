// Stand-in for the parts of the Android host that Robolectric leaves to the caller: it starts the
// services that the app asked for, and lets the main looper deliver broadcasts and posted work.
package ru.taltenor.eksisandroidlab.stubs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import ru.taltenor.eksisandroidlab.DeviceIntentService;

import static org.robolectric.Shadows.shadowOf;

public class AndroidHost
{
    /**
     * Creates DeviceIntentService for every intent recorded by startService; its worker thread
     * and the exchange threads it starts then run for real.
     */
    public static void RunStartedServices()
    {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            Robolectric.buildService(DeviceIntentService.class, intent).create().startCommand(0, 1);
        }
    }

    public static void Idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds or the time runs out; returns the condition.
     */
    public static boolean IdleUntil(BooleanSupplier condition, long timeoutMs)
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true)
        {
            Idle();
            if (condition.getAsBoolean())
            {
                return true;
            }
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                return false;
            }
        }
    }

    /**
     * The texts of the latest dialog that is showing (title, message, list items), one per line,
     * or null.
     */
    public static String LatestDialogText()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing())
        {
            return null;
        }
        StringBuilder text = new StringBuilder();
        CollectTexts(dialog.getWindow().getDecorView(), text);
        return text.toString().trim();
    }

    private static void CollectTexts(View view, StringBuilder text)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && !(view instanceof Button) && ((TextView) view).getText().length() > 0)
        {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                CollectTexts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
