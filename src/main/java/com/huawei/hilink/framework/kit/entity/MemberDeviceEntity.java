/*
 * Pairs one member's MemberInfo with that member's device list and gives the pair identity and
 * order by the member alone. equals, compareTo and hashCode look only at memberInfo. They use its
 * name, or accountName when the name is empty, plus userId, and devInfos never takes part. The
 * rules mirror MemberInfo's own equals and compareTo, with extra null guards on memberInfo.
 */
package com.huawei.hilink.framework.kit.entity;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.hilink.framework.kit.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

/**
 * 成员设备实体类
 */
public class MemberDeviceEntity implements Serializable, Comparable {
    @JSONField(name = "devInfos")
    public List<HiLinkDeviceEntity> devInfos;

    @JSONField(name = "memberInfo")
    public MemberInfo memberInfo;

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        // Despite its name this holds this object's own memberInfo; a null here makes the entity
        // unequal to everything but itself, and it is checked before the type test.
        final MemberInfo objMemberInfo = this.memberInfo;
        if (objMemberInfo == null) {
            return false;
        }

        if (obj instanceof MemberDeviceEntity) {
            final MemberDeviceEntity targetEntity = (MemberDeviceEntity) obj;
            final MemberInfo memberInfo = targetEntity.memberInfo;
            if (memberInfo == null) {
                return false;
            }

            // getName turns a null name into an empty string, so TextUtils.isEmpty sends both null
            // and empty names to accountName.
            String objName = (TextUtils.isEmpty(objMemberInfo.getName())) ? objMemberInfo.accountName : objMemberInfo.getName();
            String targetName = (TextUtils.isEmpty(memberInfo.getName())) ? memberInfo.accountName : memberInfo.getName();
            // Example: two members with no name and null accountName are equal only when
            // StringUtils.compare ranks their userIds 0; if only the target lacks a display name,
            // they differ.
            if (TextUtils.isEmpty(targetName)) {
                return (TextUtils.isEmpty(objName) && (StringUtils.compare(objMemberInfo.userId, memberInfo.userId) == 0));
            }

            if (StringUtils.compare(objName, targetName) == 0 && (StringUtils.compare(objMemberInfo.userId, memberInfo.userId) == 0)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int compareTo(Object object) {
        final MemberDeviceEntity otherEntity = (MemberDeviceEntity) object;
        // Each null case here returns -1: a null memberInfo on this side, a null argument, or a
        // null memberInfo on the other side.
        if (this.memberInfo == null) {
            return -1;
        }

        if (otherEntity == null) {
            return -1;
        }

        final MemberInfo otherMemberInfo = otherEntity.memberInfo;
        if (otherMemberInfo == null) {
            return -1;
        }

        final String otherName = (TextUtils.isEmpty(otherMemberInfo.getName())) ? otherMemberInfo.accountName : otherMemberInfo.getName();
        final String thisName = (TextUtils.isEmpty(this.memberInfo.getName())) ? this.memberInfo.accountName : this.memberInfo.getName();
        // Example: this display name Ann against another member with neither name nor accountName
        // gives -1; two nameless members are ordered by userId.
        if (TextUtils.isEmpty(otherName)) {
            if (!TextUtils.isEmpty(thisName)) {
                return -1;
            } else {
                return StringUtils.compare(this.memberInfo.userId, otherMemberInfo.userId);
            }
        }

        if (StringUtils.compare(thisName, otherName) != 0) {
            return StringUtils.compare(thisName, otherName);
        }
        return StringUtils.compare(this.memberInfo.userId, otherMemberInfo.userId);
    }

    @Override
    public int hashCode() {
        // Delegates to MemberInfo.hashCode, which hashes the same display name and userId that
        // equals compares; a null memberInfo yields 0.
        int hashCode = (this.memberInfo == null) ? 0 : this.memberInfo.hashCode();
        return hashCode;
    }

    /**
     * Returns a string representation of the object. In general, the {@code toString} method
     * returns a string that "textually represents" this object. The result should be a concise but
     * informative representation that is easy for a person to read. It is recommended that all
     * subclasses override this method.
     *
     * @return a string representation of the object.
     */
    @Override
    public String toString() {
        // memberInfo prints in Object's default form, since MemberInfo defines no toString; each
        // device in devInfos prints through HiLinkDeviceEntity.toString.
        return "MemberDeviceEntity{"
            + "mMemberInfo='"
            + memberInfo
            + '\''
            + ", mDevInfos='"
            + devInfos
            + '\''
            + '}';
    }
}
