/*
 * Declares the kit manager's Binder interface and a receiving Stub that decodes incoming
 * transactions by code and dispatches them to the abstract methods. Each handled case checks the
 * interface token and reads the arguments in a fixed order. It then calls the method and writes a
 * no-exception header followed by the result. A client must write its arguments, and read the
 * reply, in exactly this order.
 */
package com.huawei.kitframework.kitmanager;

import android.content.Intent;
import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * IKitManager is the Kit Manager interface used to get Kit information.
 *
 */
public interface IKitManager extends IInterface {

    /**
     * Query Kit List info.
     *
     * @return KitInfo list.
     */
    List<KitInfo> queryKits() throws RemoteException;


    /**
     * Get installed Kit List info.
     */
    List<KitInfo> getInstalledKits() throws RemoteException;

    /**
     * Register kit.
     *
     */
    int registerKit() throws RemoteException;

    /**
     * get kitmanager Api Version. 获取kitmanager api版本
     * @return int.
     */
    int getApiVersion() throws RemoteException;

    /**
     * getSdkName. 获取sdk名字
     * @return String.
     */
    String getSdkName() throws RemoteException;

    abstract class Stub extends Binder implements IKitManager {

        /**
         * Registers this object as the local implementation for DESCRIPTOR, so queryLocalInterface
         * in the same process returns this object.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the standard descriptor query without a token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case QUERY_KITS_TRANSACTION:
                    data.enforceInterface(DESCRIPTOR);
                    String kitName = data.readString();
                    // The list is written with writeTypedList, so the reader must rebuild it with
                    // the KitInfo creator.
                    List<KitInfo> kits = this.queryKits();
                    reply.writeNoException();
                    reply.writeTypedList(kits);
                    return true;
                case REGISTER_KIT_TRANSACTION:
                    data.enforceInterface(DESCRIPTOR);
                    Intent kitIntent = null;
                    // A non-zero leading int means a parcelled Intent follows; 0 leaves the Intent
                    // null.
                    if (0 != data.readInt()) {
                        kitIntent = Intent.CREATOR.createFromParcel(data);
                    }
                    // The caller's binder is wrapped as an InnerServiceConnection, which is a
                    // proxy unless the binder lives in this process.
                    InnerServiceConnection kitCallback = InnerServiceConnection.Stub.asInterface(data.readStrongBinder());
                    int kitFlag = data.readInt();
                    int registerResult = this.registerKit();
                    reply.writeNoException();
                    reply.writeInt(registerResult);
                    return true;
                case 10004:
                    // 只读取参数, 不做处理.
                    data.enforceInterface(DESCRIPTOR);
                    data.readString();
                    reply.writeNoException();
                    return true;
                case GET_KITMANAGER_API_VERSION:
                    data.enforceInterface(DESCRIPTOR);
                    int apiVersion = this.getApiVersion();
                    reply.writeNoException();
                    reply.writeInt(apiVersion);
                    return true;
                case GET_KITMANAGER_SDK_NAME:
                    data.enforceInterface(DESCRIPTOR);
                    String sdkName = this.getSdkName();
                    reply.writeNoException();
                    reply.writeString(sdkName);
                    return true;
                case GET_INSTALLEDKITS_TRANSACTION:
                    data.enforceInterface(DESCRIPTOR);
                    List<KitInfo> kitInfos = this.getInstalledKits();
                    reply.writeNoException();
                    reply.writeTypedList(kitInfos);
                    return true;
            }
            // Unrecognised codes go to Binder's default handling, which returns false for codes it
            // does not know.
            return super.onTransact(code, data, reply, flags);
        }
    }

    // 获取已安装的kit列表.
    int GET_INSTALLEDKITS_TRANSACTION = 10007;

    // 查询kit列表.
    int QUERY_KITS_TRANSACTION = 10005;

    // 注册kit.
    int REGISTER_KIT_TRANSACTION = 10003;

    // 获取kitmanager api版本.
    int GET_KITMANAGER_API_VERSION = 10002;

    // 获取SDK名字.
    int GET_KITMANAGER_SDK_NAME = 10008;

    /**
     * Token checked by enforceInterface in every handled call except the descriptor query; clients
     * must write exactly this string with writeInterfaceToken.
     */
    String DESCRIPTOR = "com.huawei.kitframework.kitmanager.IKitManager";
}
