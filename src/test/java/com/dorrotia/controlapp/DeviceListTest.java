/*
 * Checks the device list under Robolectric. The first test bonds one device for each earbud
 * family, plus a speaker and a classic-only Aero pair. It compares the adapter's items against the
 * expected map of address to item class, then lays out the list to count and inspect the attached
 * cards. The second test follows each recorded intent into the next step of adding a device and
 * checks that each step finishes when Done is tapped.
 */
package com.dorrotia.controlapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import animation.EarphoneState;
import app.bud.control.BudControlPresenter;
import app.device.ui.Aero2DeviceRecord;
import app.device.ui2.BatteryPanel;
import app.earphone.ui.EarphoneModel;
import app.layout.DeviceStatusPresenter;
import devicelist.BaseItem;

/** The device list: a card for each family's bonded earbuds, and the way to add a new device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    @Test
    public void eachFamilysEarbudsGetTheirCardAndOtherDevicesNone() {
        PhoneHost.start();
        // Each address maps to the item class the adapter should build for that family;
        // assertEquals compares maps by entries, so order is not checked.
        Map<String, Class<?>> cards = new LinkedHashMap<>();
        cards.put(PhoneHost.bond("00:11:22:33:44:01", PhoneHost.AERO, BluetoothDevice.DEVICE_TYPE_LE).getAddress(), BudControlPresenter.class);
        cards.put(PhoneHost.bond("00:11:22:33:44:02", PhoneHost.FORGE, BluetoothDevice.DEVICE_TYPE_CLASSIC).getAddress(), EarphoneModel.class);
        cards.put(PhoneHost.bond("00:11:22:33:44:03", PhoneHost.VOCA, BluetoothDevice.DEVICE_TYPE_CLASSIC).getAddress(), EarphoneState.class);
        cards.put(PhoneHost.bond("00:11:22:33:44:04", PhoneHost.AERO_PRO, BluetoothDevice.DEVICE_TYPE_CLASSIC).getAddress(), Aero2DeviceRecord.class);
        cards.put(PhoneHost.bond("00:11:22:33:44:05", PhoneHost.TREK, BluetoothDevice.DEVICE_TYPE_CLASSIC).getAddress(), DeviceStatusPresenter.class);
        cards.put(PhoneHost.bond("00:11:22:33:44:06", PhoneHost.FORGE_PRO, BluetoothDevice.DEVICE_TYPE_CLASSIC).getAddress(), BatteryPanel.class);
        // A speaker is bonded too and must get no card.
        PhoneHost.bond("00:11:22:33:44:07", "Speaker", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // Aero earbuds that only speak classic Bluetooth are not listed.
        PhoneHost.bond("00:11:22:33:44:08", PhoneHost.AERO, BluetoothDevice.DEVICE_TYPE_CLASSIC);

        SelectBudActivity list = Robolectric.buildActivity(SelectBudActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, Class<?>> listed = new LinkedHashMap<>();
        for (BaseItem item : list.deviceListAdapter.getItems()) {
            listed.put(item.getAddress(), item.getClass());
        }
        assertEquals(cards, listed);
        RecyclerView view = list.findViewById(R.id.deviceListView);
        // Measuring and laying out a 1080 by 1920 area attaches the card views so they can be
        // counted and read.
        view.measure(0, 0);
        view.layout(0, 0, 1080, 1920);
        // Six cards, one per family; the speaker and the classic-only Aero pair add none.
        assertEquals(6, view.getChildCount());
        // The cards' battery percentages are shown from the first attach on; the Aero card fades
        // its texts itself.
        for (int i = 0; i < view.getChildCount(); i++) {
            View card = view.getChildAt(i);
            if (view.getChildViewHolder(card) instanceof app.bud.control.EarphoneViewHolder) {
                continue;
            }
            // Not every card has all three texts, so absent ids are skipped; the holder's class
            // name labels any failure.
            for (int id : new int[] { R.id.leftBatteryTextView, R.id.rightBatteryTextView, R.id.boxBatteryTextView }) {
                View text = card.findViewById(id);
                if (text != null) {
                    // A delta of 0 requires the alpha to be exactly 1.
                    assertEquals(view.getChildViewHolder(card).getClass().getName(), 1f, text.getAlpha(), 0f);
                }
            }
        }
    }

    @Test
    public void addANewDeviceShowsBothStepsAndReturns() {
        PhoneHost.start();
        SelectBudActivity list = Robolectric.buildActivity(SelectBudActivity.class).setup().get();
        list.findViewById(R.id.newDeviceButton).performClick();
        // The new-device button starts step one; its recorded intent is used to build that step.
        Intent first = shadowOf(list).getNextStartedActivity();
        assertEquals(NewDevice1Activity.class.getName(), first.getComponent().getClassName());

        NewDevice1Activity step1 = Robolectric.buildActivity(NewDevice1Activity.class, first).setup().get();
        step1.findViewById(R.id.doneButton).performClick();
        Intent second = shadowOf(step1).getNextStartedActivity();
        assertEquals(NewDevice2Activity.class.getName(), second.getComponent().getClassName());
        // Step one finishes itself when it starts step two.
        assertTrue(step1.isFinishing());

        NewDevice2Activity step2 = Robolectric.buildActivity(NewDevice2Activity.class, second).setup().get();
        step2.findViewById(R.id.doneButton).performClick();
        // Done on step two only finishes it and starts nothing further.
        assertTrue(step2.isFinishing());
    }
}
