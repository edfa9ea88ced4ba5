/*
 * Turns GATT callbacks for one BtSmartService into Handler messages and drives that service's
 * one-at-a-time request queue. The read, write and descriptor callbacks act only when
 * service.currentRequest has the matching type. They reply to the request's handler with the
 * value, the UUIDs and the client request id, or send a failure, then call processNextRequest() to
 * start the next queued request. Notifications are routed by service and characteristic UUID
 * through service.notificationHandlers, which onDescriptorRead fills and the failure paths clear.
 * Connection changes start service discovery, close and clear the connection, and report states to
 * the owner handler.
 */
package com.telvozo.access.btsmart;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

final class BtSmartGattCallback extends BluetoothGattCallback
{
    /**
     * Every callback reads and changes the queue state, handler maps and GATT client through this
     * service.
     */
    final BtSmartService service;

    BtSmartGattCallback(BtSmartService service)
    {
        super();
        this.service = service;
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        // Lookup is keyed by both the service UUID and the characteristic UUID, and a change on a
        // characteristic with no registered handler is dropped. This callback neither checks nor
        // advances currentRequest.
        Handler handler = service.notificationHandlers.get(characteristic.getService().getUuid(), characteristic.getUuid());
        if (handler != null)
        {
            Bundle bundle = new Bundle();
            // Message.obtain sets the target, so sendToTarget() delivers to that handler. Read
            // replies use the same code 3, so receivers tell the two apart by the bundle: only
            // read replies carry CLIENTREQUESTID.
            Message msg = Message.obtain(handler, 3);
            bundle.putByteArray("CVALUE", characteristic.getValue());
            bundle.putParcelable("SERVUUID", new ParcelUuid(characteristic.getService().getUuid()));
            bundle.putParcelable("CHARUUID", new ParcelUuid(characteristic.getUuid()));
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        BtSmartService.logMessage(service, "onCharacteristicRead()");
        // The callback acts only while the current request is READ_CHARACTERISTIC. In any other
        // state it is ignored and processNextRequest() is not called.
        if (service.currentRequest.type == RequestType.READ_CHARACTERISTIC)
        {
            // With no reply handler nothing is sent, but the log and processNextRequest() below
            // still run, whether the read succeeded or not.
            if (service.currentRequest.handler != null)
            {
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    Bundle bundle = new Bundle();
                    Message msg = Message.obtain(service.currentRequest.handler, 3);
                    bundle.putByteArray("CVALUE", characteristic.getValue());
                    bundle.putParcelable("SERVUUID", new ParcelUuid(characteristic.getService().getUuid()));
                    bundle.putParcelable("CHARUUID", new ParcelUuid(characteristic.getUuid()));
                    // The id is copied from the current request so the caller can match this reply
                    // to the request it queued.
                    bundle.putInt("CLIENTREQUESTID", service.currentRequest.requestId);
                    msg.setData(bundle);
                    msg.sendToTarget();
                } else
                {
                    BtSmartService.logMessage(service, new StringBuilder("onCharacteristicRead failed, request = ").append(service.currentRequest.type).append(", status = ").append(status).toString());
                    // Failures reuse the same request id, so each read the callback handles gets
                    // one reply, success or failure, when a handler exists.
                    BtSmartService.sendRequestFailed(service.currentRequest.handler, service.currentRequest.requestId);
                }

            }
            Log.e("BtSmartService", "processNextRequest 4");
            // This runs after success, failure or a missing handler alike, so a failed read does
            // not hold up the requests queued after it.
            service.processNextRequest();
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        // This has the same shape as the read callback but replies with code 11. A write callback
        // while another request type is current is ignored, and the queue is not advanced.
        if (service.currentRequest.type == RequestType.WRITE_CHARACTERISTIC)
        {
            if (service.currentRequest.handler != null)
            {
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    Bundle bundle = new Bundle();
                    Message msg = Message.obtain(service.currentRequest.handler, 11);
                    bundle.putByteArray("CVALUE", characteristic.getValue());
                    bundle.putParcelable("SERVUUID", new ParcelUuid(characteristic.getService().getUuid()));
                    bundle.putParcelable("CHARUUID", new ParcelUuid(characteristic.getUuid()));
                    bundle.putInt("CLIENTREQUESTID", service.currentRequest.requestId);
                    msg.setData(bundle);
                    msg.sendToTarget();
                } else
                {
                    BtSmartService.logMessage(service, new StringBuilder("onCharacteristicWrite failed, request = ").append(service.currentRequest.type).append(", status = ").append(status).toString());
                    BtSmartService.sendRequestFailed(service.currentRequest.handler, service.currentRequest.requestId);
                }

            }
            Log.e("BtSmartService", "processNextRequest 5");
            service.processNextRequest();
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        Log.i("BtSmartService", new StringBuilder("onConnectionStateChange newState = ").append(newState).append(" \uff0cstatus = ").append(status).toString());
        // Discovery starts only when gattClient exists. A connect with gattClient null falls
        // through and does nothing.
        if ((newState == BluetoothProfile.STATE_CONNECTED) && (service.gattClient != null))
        {
            // Returning here skips the disconnect branch. The result of the discovery is handled
            // in onServicesDiscovered.
            service.gattClient.discoverServices();
            return;
        }
        if (newState == BluetoothProfile.STATE_DISCONNECTED)
        {
            // On any disconnect, clean or failed, gattClient is closed before
            // clearConnection(service) runs.
            if (service.gattClient != null)
            {
                Log.e("BtSmartService", "onConnectionStateChange mGattClient.close();");
                service.gattClient.close();
                BtSmartService.clearConnection(service);
            }
            // A clean disconnect sends nothing to the owner. Only a non-success status sends state
            // 4, and it is sent even when gattClient was already null.
            if (status != BluetoothGatt.GATT_SUCCESS)
                BtSmartService.sendState(service.ownerHandler, 4);
        }
    }

    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        // Descriptor reads serve two kinds of request: for notification or indication requests the
        // read is a step before enabling, and for READ_DESCRIPTOR it is the requested result.
        if ((RequestType.CHARACTERISTIC_NOTIFICATION == service.currentRequest.type) || (RequestType.CHARACTERISTIC_INDICATION == service.currentRequest.type))
        {
            // set when notification/indication was enabled; the next request is then not started here
            boolean success = false;
            // GATT_READ_NOT_PERMITTED is accepted, so a descriptor that cannot be read still goes
            // on to the enable step. Any other non-success status fails the request and drops the
            // handler for this characteristic.
            if ((status != BluetoothGatt.GATT_SUCCESS) && (status != BluetoothGatt.GATT_READ_NOT_PERMITTED))
            {
                BtSmartService.logMessage(service, new StringBuilder("onDescriptorRead failed, request = ").append(service.currentRequest.type).append(", status = ").append(status).toString());
                BtSmartService.sendRequestFailed(service.currentRequest.handler, service.currentRequest.requestId);
                service.notificationHandlers.remove(characteristic.getService().getUuid(), characteristic.getUuid());
            }
            // Both the service UUID and the characteristic UUID must equal those of
            // service.notifyCharacteristic.
            else if (characteristic.getService().getUuid().compareTo(service.notifyCharacteristic.getService().getUuid()) == 0
                    && characteristic.getUuid().compareTo(service.notifyCharacteristic.getUuid()) == 0)
            {
                // The handler is registered before enabling so it is in place for the first
                // notification, and it is removed again if enabling fails.
                service.notificationHandlers.put(characteristic.getService().getUuid(), characteristic.getUuid(), service.currentRequest.handler);
                // Because && binds tighter than ||, this reads as (notification and enable failed)
                // or (indication and enable failed). A request fails only when the enable call for
                // its own type returns false.
                if ((RequestType.CHARACTERISTIC_NOTIFICATION == service.currentRequest.type) && (!BtSmartService.enableNotification(service, characteristic))
                        || (RequestType.CHARACTERISTIC_INDICATION == service.currentRequest.type) && (!BtSmartService.enableIndication(service, characteristic)))
                {
                    BtSmartService.logMessage(service, new StringBuilder("Failed to enable notification or indication! request = ").append(service.currentRequest.type).toString());
                    BtSmartService.sendRequestFailed(service.currentRequest.handler, service.currentRequest.requestId);
                    service.notificationHandlers.remove(characteristic.getService().getUuid(), characteristic.getUuid());
                } else
                {
                    success = true;
                }
            }
            // If the characteristic does not match notifyCharacteristic, success stays false and
            // the queue advances without any reply. On success the advance is left to
            // onDescriptorWrite, which always calls processNextRequest().
            if (!success)
            {
                Log.e("BtSmartService", "processNextRequest 1");
                service.processNextRequest();
            }
        }
        else if (RequestType.READ_DESCRIPTOR == service.currentRequest.type)
        {
            // The reply goes to service.currentRequest.handler without a null check, unlike the
            // read and write callbacks.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                // Descriptor replies use code 10 and carry DESCUUID as well as the parent service
                // and characteristic UUIDs.
                Message msg = Message.obtain(service.currentRequest.handler, 10);
                Bundle bundle = new Bundle();
                bundle.putByteArray("CVALUE", descriptor.getValue());
                bundle.putParcelable("SERVUUID", new ParcelUuid(characteristic.getService().getUuid()));
                bundle.putParcelable("CHARUUID", new ParcelUuid(characteristic.getUuid()));
                bundle.putParcelable("DESCUUID", new ParcelUuid(descriptor.getUuid()));
                bundle.putInt("CLIENTREQUESTID", service.currentRequest.requestId);
                msg.setData(bundle);
                msg.sendToTarget();
            } else
            {
                BtSmartService.logMessage(service, new StringBuilder("onDescriptorRead failed, request = ").append(service.currentRequest.type).append(", status = ").append(status).toString());
                BtSmartService.sendRequestFailed(service.currentRequest.handler, service.currentRequest.requestId);
            }
            Log.e("BtSmartService", "processNextRequest 2");
            // This runs after success and failure alike.
            service.processNextRequest();
        }
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        // Failure handling applies only to notification and indication requests. The log and
        // processNextRequest() run for every request type and status.
        if (((service.currentRequest.type == RequestType.CHARACTERISTIC_NOTIFICATION) || (service.currentRequest.type == RequestType.CHARACTERISTIC_INDICATION)) && (status != BluetoothGatt.GATT_SUCCESS))
        {
            BtSmartService.logMessage(service, new StringBuilder("onDescriptorWrite failed, request = ").append(service.currentRequest.type).append(", status = ").append(status).toString());
            BtSmartService.sendRequestFailed(service.currentRequest.handler, service.currentRequest.requestId);
            // This undoes the registration made in onDescriptorRead, so later changes on this
            // characteristic are not routed to the failed request's handler.
            service.notificationHandlers.remove(characteristic.getService().getUuid(), characteristic.getUuid());
        }
        Log.e("BtSmartService", "processNextRequest 3");
        // For notification and indication requests, this is where the queue advances after a
        // successful enable.
        service.processNextRequest();
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status)
    {
        Log.i("BtSmartService", new StringBuilder("onServicesDiscovered status = ").append(status).toString());
        // Only success reports state 2 to the owner. A failed discovery sends nothing and leaves
        // the connection open.
        if (status == BluetoothGatt.GATT_SUCCESS)
            BtSmartService.sendState(service.ownerHandler, 2);
    }
}
