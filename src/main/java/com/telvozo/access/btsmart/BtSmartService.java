package com.telvozo.access.btsmart;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * Connects one Bluetooth Smart device and runs the requests queued for it one at a time: the GATT
 * allows a single outstanding operation, so each answer in BtSmartGattCallback starts the next
 * request through processNextRequest(). Replies go to the request's handler with the request id
 * under CLIENTREQUESTID; connection states go to the owner's handler.
 */
public final class BtSmartService
{
    /** The Client Characteristic Configuration descriptor, which turns notification and indication on. */
    static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** what of the message that tells a request's handler its request failed. */
    public static final int REQUEST_FAILED = 5;

    /** The current request while the service is idle. */
    private static final Request IDLE = new Request(null, null, null, null, null, 0, null);

    /** The owner's handler: 2 when the services are discovered, 4 when the link is lost with an error. */
    final Handler ownerHandler;
    /** The connected GATT client, null when there is none. */
    BluetoothGatt gattClient;
    /** The request being run; its kind is null while the service is idle. */
    volatile Request currentRequest = IDLE;
    /** The characteristic whose notification or indication is being enabled. */
    BluetoothGattCharacteristic notifyCharacteristic;
    /** Handlers of enabled notifications and indications. */
    final NotificationHandlers notificationHandlers = new NotificationHandlers();

    /**
     * Guarded by this, as is every change of currentRequest.
     */
    private final Queue<Request> queue = new ArrayDeque<>();

    public BtSmartService(Handler handler)
    {
        ownerHandler = handler;
    }

    /** Connects the device; the answers arrive in a new BtSmartGattCallback of this service. */
    public void connect(Context context, BluetoothDevice device)
    {
        gattClient = device.connectGatt(context, false, new BtSmartGattCallback(this));
    }

    /**
     * Queues a request; it runs at once when the service is idle. descriptorUuid is read only for
     * READ_DESCRIPTOR and value is written only for WRITE_CHARACTERISTIC. The reply, a notification
     * included, goes to handler.
     */
    public void queueRequest(RequestType kind, UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid,
                             byte[] value, int requestId, Handler handler)
    {
        synchronized (this)
        {
            // Adding and the idle check share one lock. A request queued while another runs is
            // picked up when that one's answer calls processNextRequest.
            queue.add(new Request(kind, serviceUuid, characteristicUuid, descriptorUuid, value, requestId, handler));
            if (currentRequest.type != null)
            {
                return;
            }
        }
        // Started outside the lock, so the GATT calls do not hold it.
        processNextRequest();
    }

    /** Starts the next queued request; a request that cannot start is reported failed and skipped. */
    void processNextRequest()
    {
        Request request;
        synchronized (this)
        {
            request = queue.poll();
            // Going back to IDLE on an empty queue lets the next queueRequest start at once.
            currentRequest = request != null ? request : IDLE;
        }
        if (request == null)
        {
            return;
        }
        if (!start(request))
        {
            logMessage(this, "Could not start request " + request.type);
            sendRequestFailed(request.handler, request.requestId);
            // One level of recursion for each request in a row that cannot start. The failed
            // request's handler hears REQUEST_FAILED before the next request starts.
            processNextRequest();
        }
    }

    private boolean start(Request request)
    {
        // No client, no such service or no such characteristic all count as a failed start.
        BluetoothGattService gattService = gattClient == null ? null : gattClient.getService(request.serviceUuid);
        BluetoothGattCharacteristic characteristic = gattService == null ? null : gattService.getCharacteristic(request.characteristicUuid);
        if (characteristic == null)
        {
            return false;
        }
        switch (request.type)
        {
            case READ_CHARACTERISTIC:
                return gattClient.readCharacteristic(characteristic);
            case WRITE_CHARACTERISTIC:
                // The value is set on the characteristic object just before the write.
                characteristic.setValue(request.value);
                return gattClient.writeCharacteristic(characteristic);
            case READ_DESCRIPTOR:
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(request.descriptorUuid);
                // A missing descriptor fails the request without touching the GATT.
                return descriptor != null && gattClient.readDescriptor(descriptor);
            // Both CHARACTERISTIC_NOTIFICATION and CHARACTERISTIC_INDICATION land here.
            default:
                // The configuration is read first; onDescriptorRead then enables notification or indication.
                notifyCharacteristic = characteristic;
                BluetoothGattDescriptor configuration = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION);
                return configuration != null && gattClient.readDescriptor(configuration);
        }
    }

    static void logMessage(BtSmartService service, String text)
    {
        Log.d("BtSmartService", text);
    }

    /** Tells handler that the request requestId failed. */
    static void sendRequestFailed(Handler handler, int requestId)
    {
        // A null handler gets nothing, but processNextRequest still moves on.
        if (handler != null)
        {
            Message msg = Message.obtain(handler, REQUEST_FAILED);
            Bundle bundle = new Bundle();
            // The same key under which replies carry the request id.
            bundle.putInt("CLIENTREQUESTID", requestId);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    /** Sends a connection state to handler. */
    static void sendState(Handler handler, int what)
    {
        if (handler != null)
        {
            Message.obtain(handler, what).sendToTarget();
        }
    }

    /** Enables notification of characteristic; its answer is onDescriptorWrite. */
    static boolean enableNotification(BtSmartService service, BluetoothGattCharacteristic characteristic)
    {
        return enable(service, characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /** Enables indication of characteristic; its answer is onDescriptorWrite. */
    static boolean enableIndication(BtSmartService service, BluetoothGattCharacteristic characteristic)
    {
        return enable(service, characteristic, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    private static boolean enable(BtSmartService service, BluetoothGattCharacteristic characteristic, byte[] value)
    {
        BluetoothGattDescriptor configuration = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION);
        // setCharacteristicNotification turns on local delivery of the characteristic's changes,
        // and the descriptor write asks the device to send them. Either failing returns false.
        if (configuration == null || !service.gattClient.setCharacteristicNotification(characteristic, true))
        {
            return false;
        }
        configuration.setValue(value);
        return service.gattClient.writeDescriptor(configuration);
    }

    /** Forgets the closed GATT client and the requests that were meant for it. */
    static void clearConnection(BtSmartService service)
    {
        synchronized (service)
        {
            service.gattClient = null;
            // Dropped requests get no REQUEST_FAILED message.
            service.queue.clear();
            // This takes the same lock as queueRequest, so a concurrent queueRequest sees either
            // the old state or the cleared one.
            service.currentRequest = IDLE;
        }
    }

    /** A queued request. */
    static final class Request
    {
        /** Its kind. */
        final RequestType type;
        final UUID serviceUuid;
        final UUID characteristicUuid;
        final UUID descriptorUuid;
        /**
         * Used only by WRITE_CHARACTERISTIC; the array is kept as given, not copied.
         */
        final byte[] value;
        /** The handler of its reply. */
        final Handler handler;
        /** The client's id of the request, sent back with the reply. */
        final int requestId;

        Request(RequestType kind, UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid, byte[] value, int requestId, Handler handler)
        {
            type = kind;
            this.serviceUuid = serviceUuid;
            this.characteristicUuid = characteristicUuid;
            this.descriptorUuid = descriptorUuid;
            this.value = value;
            this.requestId = requestId;
            this.handler = handler;
        }
    }

    /** Notification handlers by service and characteristic UUID. */
    static final class NotificationHandlers
    {
        /**
         * Synchronized, so put, get and remove from different threads act on one map.
         */
        private final Map<String, Handler> handlers = Collections.synchronizedMap(new HashMap<String, Handler>());

        private static String key(UUID service, UUID characteristic)
        {
            // Two 36-character UUID strings joined by a slash make a 73-character key.
            return service + "/" + characteristic;
        }

        void put(UUID service, UUID characteristic, Handler handler)
        {
            handlers.put(key(service, characteristic), handler);
        }

        Handler get(UUID service, UUID characteristic)
        {
            return handlers.get(key(service, characteristic));
        }

        void remove(UUID service, UUID characteristic)
        {
            handlers.remove(key(service, characteristic));
        }
    }
}
