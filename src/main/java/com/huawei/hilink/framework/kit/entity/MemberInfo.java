/*
 * Describes one home member bound by fastjson. It defines equality, order and hashing on a display
 * name (name, or accountName when name is empty) plus userId. compareTo, equals and hashCode each
 * derive that display name the same way, so a change to the rule must touch all three. getName
 * supplies the name with null turned into an empty string.
 */
package com.huawei.hilink.framework.kit.entity;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.hilink.framework.kit.utils.StringUtils;

import java.io.Serializable;

public class MemberInfo implements Serializable, Cloneable, Comparable {
    @JSONField(name = "accountName")
    public String accountName;

    @JSONField(name = "homeId")
    public String homeId;

    @JSONField(name = "name")
    public String name;

    @JSONField(name = "role")
    public String role;

    @JSONField(name = "userId")
    public String userId;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow field copy; all fields are Strings, so the copy shares only
        // immutable values, and implementing Cloneable keeps the call from throwing.
        return super.clone();
    }

    @Override
    public int compareTo(Object obj) {
        MemberInfo memberInfo = (MemberInfo) obj;
        if (memberInfo == null) {
            return -1;
        }

        String thisName = (TextUtils.isEmpty(name)) ? accountName : name;
        String otherName = (TextUtils.isEmpty(memberInfo.name)) ? memberInfo.accountName : memberInfo.name;
        // Example: this name Ann against another member with an empty name and null accountName
        // gives -1; when both display names are empty, userId decides.
        if (TextUtils.isEmpty(otherName)) {
            if (!TextUtils.isEmpty(thisName)) {
                return -1;
            }
        } else if (StringUtils.compare(thisName, otherName) != 0) {
            return StringUtils.compare(thisName, otherName);
        }

        return StringUtils.compare(userId, memberInfo.userId);
    }

    @JSONField(name = "name")
    public final String getName() {
        // Returns an empty string for a null name; MemberDeviceEntity relies on this before
        // falling back to accountName.
        String memberName = name;
        return memberName == null ? "" : memberName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (obj instanceof MemberInfo) {
            MemberInfo memberInfo = (MemberInfo) obj;
            String thisName = (TextUtils.isEmpty(name)) ? accountName : name;
            String otherName = (TextUtils.isEmpty(memberInfo.name)) ? memberInfo.accountName : memberInfo.name;
            if (TextUtils.isEmpty(otherName)) {
                return (TextUtils.isEmpty(thisName) && (StringUtils.compare(userId, memberInfo.userId) == 0));
            }

            if (StringUtils.compare(thisName, otherName) == 0 && (StringUtils.compare(userId, memberInfo.userId) == 0)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        String displayName = (TextUtils.isEmpty(name)) ? accountName : name;

        // Example: an empty name with a null accountName gives displayName null and result 31*0
        // plus the userId hash; a null userId adds 0.
        int result = ((displayName != null) ? displayName.hashCode() : 0);
        result = 31 * result + ((userId != null) ? userId.hashCode() : 0);
        return result;
    }
}
