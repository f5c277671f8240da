/*
 * Defines a Binder callback that carries lists of Location objects and integer status codes
 * between processes. Stub is the receiving side: onTransact unpacks each Parcel and calls the
 * matching abstract method. asInterface gives callers either the local Stub or a Proxy that packs
 * the arguments and calls transact. Both sides must agree on code 1 for locations, code 2 for
 * status, and the descriptor token sent first.
 */
package com.huawei.lbs.batch;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface IHwSdkToServiceBatchCallback
  extends IInterface
{
  public abstract void onBatchLocations(List<Location> locationsResultDataList)
    throws RemoteException;
  
  public abstract void onBatchStatus(int status)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements IHwSdkToServiceBatchCallback
  {
    public Stub()
    {
      attachInterface(this, "com.huawei.lbs.batch.IHwSdkToServiceBatchCallback");
    }
    
    /**
     * Returns null for a null binder. When queryLocalInterface finds the object in this process,
     * it returns that object itself, so no Parcel is used.
     */
    public static IHwSdkToServiceBatchCallback asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.huawei.lbs.batch.IHwSdkToServiceBatchCallback");
      if ((localInterface != null) && ((localInterface instanceof IHwSdkToServiceBatchCallback))) {
        return (IHwSdkToServiceBatchCallback)localInterface;
      }
      return new Proxy(binder);
    }
    
    @Override
    public IBinder asBinder()
    {
      return this;
    }
    
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // Any code other than 1, 2 or 1598968902 goes to Binder's default handling, and 1598968902
      // only writes back the descriptor string.
      if (code != 1)
      {
        if (code != 2)
        {
          if (code != 1598968902)
          {
            return super.onTransact(code, data, reply, flags);
          }
          reply.writeString("com.huawei.lbs.batch.IHwSdkToServiceBatchCallback");
          return true;
        }
        // enforceInterface rejects a Parcel whose leading token names a different descriptor.
        data.enforceInterface("com.huawei.lbs.batch.IHwSdkToServiceBatchCallback");
        onBatchStatus(data.readInt());
        reply.writeNoException();
        return true;
      }
      data.enforceInterface("com.huawei.lbs.batch.IHwSdkToServiceBatchCallback");
      ArrayList locations = data.createTypedArrayList(Location.CREATOR);
      onBatchLocations(locations);
      reply.writeNoException();
      // Writing the list back lets changes made by the implementation reach the caller, whose
      // Proxy reads them into its own list.
      reply.writeTypedList(locations);
      return true;
    }
    
    static final class Proxy
      implements IHwSdkToServiceBatchCallback
    {
      private IBinder remote;
      
      Proxy(IBinder binder)
      {
        this.remote = binder;
      }
      
      @Override
      public final IBinder asBinder()
      {
        return this.remote;
      }
      
      @Override
      public final void onBatchLocations(List<Location> locations)
        throws RemoteException
      {
        // Pooled Parcels are recycled in the finally block, even when transact or readException
        // throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.huawei.lbs.batch.IHwSdkToServiceBatchCallback");
          data.writeTypedList(locations);
          this.remote.transact(1, data, reply, 0);
          reply.readException();
          // The list passed in must be mutable, because readTypedList refills it from the reply.
          reply.readTypedList(locations, Location.CREATOR);
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public final void onBatchStatus(int status)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.huawei.lbs.batch.IHwSdkToServiceBatchCallback");
          data.writeInt(status);
          this.remote.transact(2, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
