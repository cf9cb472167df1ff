// The start: plays the Android host under Robolectric. It attaches a stand-in USB instrument and a
// bonded Bluetooth one, launches the launcher activity named in the manifest, delivers the USB
// attach broadcast as the system does when a device is plugged in, and prints what the screen shows.
package ru.taltenor.eksisandroidlab.stubs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.taltenor.eksisandroidlab.DeviceFactory;
import ru.taltenor.eksisandroidlab.R;

/**
 * Runs as a JUnit test: takes the first launcher match for this package, waits until AndroidHost
 * reports dialog text, then prints the title, each adapter row's three text views (or the
 * empty-list text) and any dialog text.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        StandInInstrument usbInstrument = new StandInInstrument(DeviceFactory.IVTM7_R03, "20250417");
        new StandInInstrument(DeviceFactory.IVTM7_M7_1, "20240311").bondClassic();
        usbInstrument.attachUsb(true);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class)).setup().get();

        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbInstrument.mUsbDevice));
        AndroidHost.IdleUntil(() -> AndroidHost.LatestDialogText() != null, 5000);

        System.out.println("== " + activity.getTitle() + " (" + info.activityInfo.name + ")");
        ListView list = activity.findViewById(R.id.lvDevices);
        if (list.getCount() == 0)
        {
            System.out.println(((TextView) activity.findViewById(R.id.tvDevicesListViewEmpty)).getText());
        }
        for (int i = 0; i < list.getCount(); i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.tvCorner)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.tvCenter)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.tvDescription)).getText());
        }
        String dialog = AndroidHost.LatestDialogText();
        if (dialog != null)
        {
            System.out.println("== dialog\n" + dialog);
        }
    }
}
