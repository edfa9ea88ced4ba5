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
    final BtSmartService service;

    BtSmartGattCallback(BtSmartService service)
    {
        super();
        this.service = service;
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        // The handler is looked up by the service UUID and characteristic UUID together. When none
        // is registered, the change is dropped without a message.
        Handler handler = service.h.b(characteristic.getService().getUuid(), characteristic.getUuid());
        if (handler != null)
        {
            Bundle bundle = new Bundle();
            // This shares what code 3 with the read reply but carries no CLIENTREQUESTID.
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
        // state it is ignored and c() is not called.
        if (service.b_3.a == b.READ_CHARACTERISTIC)
        {
            // With no reply handler nothing is sent, but the log and c() below still run, whether
            // the read succeeded or not.
            if (service.b_3.e != null)
            {
                if (status == 0)
                {
                    Bundle bundle = new Bundle();
                    Message msg = Message.obtain(service.b_3.e, 3);
                    bundle.putByteArray("CVALUE", characteristic.getValue());
                    bundle.putParcelable("SERVUUID", new ParcelUuid(characteristic.getService().getUuid()));
                    bundle.putParcelable("CHARUUID", new ParcelUuid(characteristic.getUuid()));
                    bundle.putInt("CLIENTREQUESTID", service.b_3.f);
                    msg.setData(bundle);
                    msg.sendToTarget();
                } else
                {
                    BtSmartService.logMessage(service, new StringBuilder("onCharacteristicRead failed, request = ").append(service.b_3.a).append(", status = ").append(status).toString());
                    BtSmartService.c(service.b_3.e, service.b_3.f);
                }

            }
            Log.e("BtSmartService", "processNextRequest 4");
            service.c();
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        if (service.b_3.a == b.WRITE_CHARACTERISTIC)
        {
            if (service.b_3.e != null)
            {
                if (status == 0)
                {
                    Bundle bundle = new Bundle();
                    // A write reply uses what code 11. The read reply uses 3 and the descriptor
                    // read uses 10.
                    Message msg = Message.obtain(service.b_3.e, 11);
                    bundle.putByteArray("CVALUE", characteristic.getValue());
                    bundle.putParcelable("SERVUUID", new ParcelUuid(characteristic.getService().getUuid()));
                    bundle.putParcelable("CHARUUID", new ParcelUuid(characteristic.getUuid()));
                    bundle.putInt("CLIENTREQUESTID", service.b_3.f);
                    msg.setData(bundle);
                    msg.sendToTarget();
                } else
                {
                    BtSmartService.logMessage(service, new StringBuilder("onCharacteristicWrite failed, request = ").append(service.b_3.a).append(", status = ").append(status).toString());
                    BtSmartService.c(service.b_3.e, service.b_3.f);
                }

            }
            Log.e("BtSmartService", "processNextRequest 5");
            service.c();
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int state, int newState)
    {
        // The second parameter holds the GATT status despite its name. That is why it is logged as
        // "status".
        Log.i("BtSmartService", new StringBuilder("onConnectionStateChange newState = ").append(newState).append(" \uff0cstatus = ").append(state).toString());
        // Discovery starts only when g exists. A connect with g null falls through and does
        // nothing.
        if ((newState == BluetoothProfile.STATE_CONNECTED) && (service.g != null))
        {
            service.g.discoverServices();
            return;
        }
        if (newState == BluetoothProfile.STATE_DISCONNECTED)
        {
            // On any disconnect, clean or failed, g is closed before e(service) runs.
            if (service.g != null)
            {
                Log.e("BtSmartService", "onConnectionStateChange mGattClient.close();");
                service.g.close();
                BtSmartService.e(service);
            }
            // Only a non-zero status reports 4. A clean disconnect reports nothing.
            if (state != 0)
                BtSmartService.a(service.d_3, 4);
        }
    }

    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        if ((b.CHARACTERISTIC_NOTIFICATION == service.b_3.a) || (b.CHARACTERISTIC_INDICATION == service.b_3.a))
        {
            // set when notification/indication was enabled; the next request is then not started here
            boolean success = false;
            // GATT_READ_NOT_PERMITTED is not handled as an error here, so the enable step below
            // can still run.
            if ((status != 0) && (status != BluetoothGatt.GATT_READ_NOT_PERMITTED))
            {
                BtSmartService.logMessage(service, new StringBuilder("onDescriptorRead failed, request = ").append(service.b_3.a).append(", status = ").append(status).toString());
                BtSmartService.c(service.b_3.e, service.b_3.f);
                service.h.a(characteristic.getService().getUuid(), characteristic.getUuid());
            }
            // Both the service UUID and the characteristic UUID must equal those of service.i.
            else if (characteristic.getService().getUuid().compareTo(service.i.getService().getUuid()) == 0
                    && characteristic.getUuid().compareTo(service.i.getUuid()) == 0)
            {
                service.h.a(characteristic.getService().getUuid(), characteristic.getUuid(), service.b_3.e);
                // && binds tighter than ||, so each request kind is checked only against its own
                // enable call.
                if ((b.CHARACTERISTIC_NOTIFICATION == service.b_3.a) && (!BtSmartService.a(service, characteristic))
                        || (b.CHARACTERISTIC_INDICATION == service.b_3.a) && (!BtSmartService.b(service, characteristic)))
                {
                    BtSmartService.logMessage(service, new StringBuilder("Failed to enable notification or indication! request = ").append(service.b_3.a).toString());
                    BtSmartService.c(service.b_3.e, service.b_3.f);
                    service.h.a(characteristic.getService().getUuid(), characteristic.getUuid());
                } else
                {
                    success = true;
                }
            }
            if (!success)
            {
                Log.e("BtSmartService", "processNextRequest 1");
                service.c();
            }
        }
        else if (b.READ_DESCRIPTOR == service.b_3.a)
        {
            // The reply goes to service.b_3.e without a null check, unlike the read and write
            // callbacks.
            if (status == 0)
            {
                Message msg = Message.obtain(service.b_3.e, 10);
                Bundle bundle = new Bundle();
                bundle.putByteArray("CVALUE", descriptor.getValue());
                bundle.putParcelable("SERVUUID", new ParcelUuid(characteristic.getService().getUuid()));
                bundle.putParcelable("CHARUUID", new ParcelUuid(characteristic.getUuid()));
                bundle.putParcelable("DESCUUID", new ParcelUuid(descriptor.getUuid()));
                bundle.putInt("CLIENTREQUESTID", service.b_3.f);
                msg.setData(bundle);
                msg.sendToTarget();
            } else
            {
                BtSmartService.logMessage(service, new StringBuilder("onDescriptorRead failed, request = ").append(service.b_3.a).append(", status = ").append(status).toString());
                BtSmartService.c(service.b_3.e, service.b_3.f);
            }
            Log.e("BtSmartService", "processNextRequest 2");
            service.c();
        }
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        // Failure handling applies only to notification and indication requests. The log and c()
        // run for every request type and status.
        if (((service.b_3.a == b.CHARACTERISTIC_NOTIFICATION) || (service.b_3.a == b.CHARACTERISTIC_INDICATION)) && (status != 0))
        {
            BtSmartService.logMessage(service, new StringBuilder("onDescriptorWrite failed, request = ").append(service.b_3.a).append(", status = ").append(status).toString());
            BtSmartService.c(service.b_3.e, service.b_3.f);
            service.h.a(characteristic.getService().getUuid(), characteristic.getUuid());
        }
        Log.e("BtSmartService", "processNextRequest 3");
        service.c();
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status)
    {
        Log.i("BtSmartService", new StringBuilder("onServicesDiscovered status = ").append(status).toString());
        // Only status 0 reports 2. A failed discovery reports nothing.
        if (status == 0)
            BtSmartService.a(service.d_3, 2);
    }
}
