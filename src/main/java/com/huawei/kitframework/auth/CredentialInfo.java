/*
 * Parcelable holding an int error code and a credential string, passed to
 * ICredentialResultCallback.onCredentialResult. Fields are written and read in the order errCode,
 * then credential.
 */
package com.huawei.kitframework.auth;

import android.os.Parcel;
import android.os.Parcelable;

public class CredentialInfo implements Parcelable {
  public static final Creator<CredentialInfo> CREATOR = new Creator<CredentialInfo>() {
    @Override
    public final CredentialInfo[] newArray(int size) {
      return new CredentialInfo[size];
    }

    @Override
    public final CredentialInfo createFromParcel(Parcel in) {
      return new CredentialInfo(in);
    }
  };
  /**
   * Field initializers run before the constructor body, so an instance built without a parcel
   * keeps 5001 and an empty string.
   */
  public int errCode = 5001;
  public String credential = "";

  protected CredentialInfo(Parcel in) {
    if (in == null) {
      return;
    }
    errCode = in.readInt();
    credential = in.readString();
  }

  public CredentialInfo() {
    this(null);
  }

  @Override
  public String toString() {
    return "{ errCode="
        + errCode
        + ", credential="
        + credential
        + "}";
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    if (dest == null) {
      return;
    }
    dest.writeInt(errCode);
    dest.writeString(credential);
  }
}
