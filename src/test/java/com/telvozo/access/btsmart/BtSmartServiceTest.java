/*
 * Tests BtSmartService against Robolectric's shadow Bluetooth. The constructor builds a lock
 * service with a command and a state characteristic, connects the service to a fake device, and
 * takes the GATT object and the callback the service registered, so a test plays the lock by
 * calling that callback itself. Messages from the service arrive through main-looper handlers in
 * three lists: owner for link events, replies for request answers and notifications for value
 * changes. Some tests set currentRequest or notifyCharacteristic directly to reach a state
 * mid-request.
 */
package com.telvozo.access.btsmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A door lock's GATT server, played by Robolectric's Bluetooth, and the callback as it calls it. */
@RunWith(RobolectricTestRunner.class)
public class BtSmartServiceTest {
    /**
     * Short UUIDs on the Bluetooth base UUID; NAME is 0x2901, the standard characteristic user
     * description descriptor.
     */
    private static final UUID LOCK = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID COMMAND = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID STATE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID NAME = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");

    /**
     * Receives what the service sends to the handler it was built with.
     */
    private final List<Message> owner = new ArrayList<>();
    private final List<Message> replies = new ArrayList<>();
    private final List<Message> notifications = new ArrayList<>();
    /**
     * Initialisers run in declaration order before the constructor body, so command and state are
     * ready to be given descriptors there.
     */
    private final BluetoothGattCharacteristic command = characteristic(COMMAND);
    private final BluetoothGattCharacteristic state = characteristic(STATE);
    /**
     * owner is declared above, so its list exists when this handler is made.
     */
    private final BtSmartService service = new BtSmartService(handler(owner));
    private final BluetoothDevice device;
    private final BluetoothGatt gatt;
    private final BluetoothGattCallback callback;

    public BtSmartServiceTest() {
        Application app = RuntimeEnvironment.getApplication();
        // BLUETOOTH_CONNECT is the runtime permission GATT connections need from Android 12 on, so
        // it is granted before connect.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothGattDescriptor name = new BluetoothGattDescriptor(NAME, BluetoothGattDescriptor.PERMISSION_READ);
        // These bytes are what the READ_DESCRIPTOR request expects back as CVALUE.
        name.setValue("门锁".getBytes());
        command.addDescriptor(name);
        BluetoothGattService lock = new BluetoothGattService(LOCK, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        lock.addCharacteristic(command);
        lock.addCharacteristic(state);

        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");
        service.connect(app, device);
        // The service's connect opened one GATT on this device; its callback stands in for the
        // lock's answers.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        callback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).addDiscoverableService(lock);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid) {
        // Every characteristic built here can be read, written, notified and indicated, so a
        // request's outcome is set by the test and not by these properties.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattDescriptor configuration = new BluetoothGattDescriptor(BtSmartService.CLIENT_CHARACTERISTIC_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        // The configuration descriptor starts disabled, so enabling a notification shows up as
        // ENABLE_NOTIFICATION_VALUE written to it.
        configuration.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        characteristic.addDescriptor(configuration);
        return characteristic;
    }

    private static Handler handler(final List<Message> into) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message once handleMessage returns, so a copy is stored
                // instead of msg itself.
                into.add(Message.obtain(msg));
            }
        };
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect() {
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The service reports the link through its handler, which runs only when the main looper
        // does.
        idle();
    }

    private static void assertReply(int what, int requestId, Message reply) {
        assertEquals(what, reply.what);
        assertEquals(requestId, reply.getData().getInt("CLIENTREQUESTID"));
    }

    @Test
    public void connectsThenAnswersEachQueuedRequestInTurn() {
        connect();
        // A successful connection reaches the owner as what 2.
        assertEquals(2, owner.get(0).what);

        // The lock has no state to give yet: the read waits, and the write queued behind it too.
        service.queueRequest(RequestType.READ_CHARACTERISTIC, LOCK, STATE, null, null, 1, handler(replies));
        service.queueRequest(RequestType.WRITE_CHARACTERISTIC, LOCK, COMMAND, null, new byte[] {0x0f}, 2, handler(replies));
        idle();
        // Requests run one at a time: until the read is answered nothing comes back, not even for
        // the write.
        assertTrue(replies.isEmpty());
        state.setValue(new byte[] {1});
        // Playing the lock's read answer lets the queue move on to the write and then to the
        // descriptor read queued after it.
        callback.onCharacteristicRead(gatt, state, BluetoothGatt.GATT_SUCCESS);
        service.queueRequest(RequestType.READ_DESCRIPTOR, LOCK, COMMAND, NAME, null, 3, handler(replies));
        idle();

        // Replies come in queue order: the read with what 3 and its value, the write with what 11,
        // the descriptor read with what 10 plus its UUID and bytes.
        assertReply(3, 1, replies.get(0));
        assertArrayEquals(new byte[] {1}, replies.get(0).getData().getByteArray("CVALUE"));
        assertReply(11, 2, replies.get(1));
        assertArrayEquals(new byte[] {0x0f}, shadowOf(gatt).getLatestWrittenBytes());
        assertReply(10, 3, replies.get(2));
        assertEquals(new ParcelUuid(NAME), replies.get(2).getData().getParcelable("DESCUUID"));
        assertArrayEquals("门锁".getBytes(), replies.get(2).getData().getByteArray("CVALUE"));
    }

    @Test
    public void failedRequestsReportTheirIdAndTheNextOneRuns() {
        connect();
        service.queueRequest(RequestType.READ_CHARACTERISTIC, LOCK, COMMAND, null, null, 4, handler(replies));
        service.queueRequest(RequestType.READ_DESCRIPTOR, LOCK, COMMAND, NAME, null, 5, handler(replies));
        // The read answered with a failure reports REQUEST_FAILED for id 4, and the descriptor
        // read behind it still runs.
        callback.onCharacteristicRead(gatt, command, BluetoothGatt.GATT_READ_NOT_PERMITTED);
        // A characteristic the lock service lacks fails at once as id 6.
        service.queueRequest(RequestType.WRITE_CHARACTERISTIC, LOCK, UUID.randomUUID(), null, new byte[] {1}, 6, handler(replies));
        // A write the lock took but failed to carry out.
        service.currentRequest = new BtSmartService.Request(RequestType.WRITE_CHARACTERISTIC, LOCK, COMMAND, null, new byte[] {2}, 7, handler(replies));
        callback.onCharacteristicWrite(gatt, command, BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
        idle();
        assertReply(BtSmartService.REQUEST_FAILED, 4, replies.get(0));
        assertReply(10, 5, replies.get(1));
        assertReply(BtSmartService.REQUEST_FAILED, 6, replies.get(2));
        assertReply(BtSmartService.REQUEST_FAILED, 7, replies.get(3));

        // A notification whose configuration read failed is reported once and not enabled.
        shadowOf(gatt).allowCharacteristicNotification(command);
        service.currentRequest = new BtSmartService.Request(RequestType.CHARACTERISTIC_NOTIFICATION, LOCK, COMMAND, null, null, 8, handler(replies));
        service.notifyCharacteristic = command;
        callback.onDescriptorRead(gatt, command.getDescriptor(BtSmartService.CLIENT_CHARACTERISTIC_CONFIGURATION), 133);
        idle();
        // Status 133 on the configuration read gives one reply for id 8, and no handler is kept
        // for the characteristic.
        assertEquals(5, replies.size());
        assertReply(BtSmartService.REQUEST_FAILED, 8, replies.get(4));
        assertNull(service.notificationHandlers.get(LOCK, COMMAND));
    }

    @Test
    public void enabledNotificationsAndIndicationsReachTheirHandler() {
        connect();
        // Only command is allowed notifications, so the indication request on state fails as id 9
        // while command's configuration gets the enable value.
        shadowOf(gatt).allowCharacteristicNotification(command);
        service.queueRequest(RequestType.CHARACTERISTIC_NOTIFICATION, LOCK, COMMAND, null, null, 8, handler(notifications));
        service.queueRequest(RequestType.CHARACTERISTIC_INDICATION, LOCK, STATE, null, null, 9, handler(replies));
        idle();
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        assertReply(BtSmartService.REQUEST_FAILED, 9, replies.get(0));

        command.setValue(new byte[] {0x55});
        callback.onCharacteristicChanged(gatt, command);
        state.setValue(new byte[] {0x66});
        callback.onCharacteristicChanged(gatt, state);
        idle();
        // A change on command reaches the notifications handler as what 3 with its bytes; the
        // change on state, whose request failed, reaches nobody, so replies stays at one.
        assertEquals(1, notifications.size());
        assertEquals(3, notifications.get(0).what);
        assertArrayEquals(new byte[] {0x55}, notifications.get(0).getData().getByteArray("CVALUE"));
        assertEquals(1, replies.size());
    }

    @Test
    public void aLostLinkReportsFourAndAClosedOneNothing() {
        connect();
        // A link lost with status 133 reports what 4 to the owner and closes the GATT.
        shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals(4, owner.get(1).what);
        assertTrue(shadowOf(gatt).isClosed());

        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        // A disconnect with GATT_SUCCESS sends the owner nothing more.
        assertEquals(2, owner.size());
    }
}
