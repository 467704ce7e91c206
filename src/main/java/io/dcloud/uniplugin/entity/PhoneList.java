/*
 * Parses one page of the phone listing: the total count and, per phone, its id, name, pad code,
 * root state and the numeric ids of its plan's and model's phone types. Only these fields cross
 * the parcel when chosen phones are passed between screens.
 */
package io.dcloud.uniplugin.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of the user's cloud phones; count is the total over all pages.
 */
public class PhoneList {

    /**
     * To know whether pages remain, compare this with the running total of loaded phones, not with
     * list.size().
     */
    private int count;
    private List<PhoneInfo> list;

    public int getCount() {
        return count;
    }

    public List<PhoneInfo> getList() {
        return list;
    }

    @Override
    public String toString() {
        return "PhoneList{" +
                "count=" + count +
                ", list=" + list +
                '}';
    }

    /**
     * Parcelable, so a selection can be passed to the upload screens in an Intent. combo and
     * phone_type may be absent (null) and are written with a presence flag.
     */
    public static class PhoneInfo implements Parcelable {
        private String id;
        private String name;
        private String padcode;
        private String root_permission;
        private Combo combo;
        /**
         * Maps the JSON key phone_type onto a field with another name, so the annotation must
         * stay.
         */
        @SerializedName("phone_type")
        private PhoneType phoneType;

        /**
         * Reads fields in exactly the order writeToParcel writes them, and each presence byte
         * decides whether an int follows, so a new field means changing both methods in step. A
         * phone with a combo of type 4 and no phone type writes flag 1, then 4, then flag 0.
         */
        protected PhoneInfo(Parcel in) {
            id = in.readString();
            name = in.readString();
            padcode = in.readString();
            root_permission = in.readString();
            // Only phoneTypeId is carried; Combo has no other field to restore.
            if (in.readByte() != 0) {
                combo = new Combo();
                combo.phoneTypeId = in.readInt();
            }
            if (in.readByte() != 0) {
                phoneType = new PhoneType();
                phoneType.id = in.readInt();
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(name);
            dest.writeString(padcode);
            dest.writeString(root_permission);
            dest.writeByte((byte) (combo != null ? 1 : 0));
            if (combo != null) {
                dest.writeInt(combo.phoneTypeId);
            }
            dest.writeByte((byte) (phoneType != null ? 1 : 0));
            if (phoneType != null) {
                dest.writeInt(phoneType.id);
            }
        }

        @Override
        public int describeContents() {
            // 0, since no file descriptors are written.
            return 0;
        }

        /**
         * The Parcelable framework looks up this public static field by the name CREATOR; renaming
         * it breaks unparcelling.
         */
        public static final Creator<PhoneInfo> CREATOR = new Creator<PhoneInfo>() {
            @Override
            public PhoneInfo createFromParcel(Parcel in) {
                return new PhoneInfo(in);
            }

            @Override
            public PhoneInfo[] newArray(int size) {
                return new PhoneInfo[size];
            }
        };

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPadcode() {
            return padcode;
        }

        /**
         * "ROOT" or "UNROOT", as InterfaceFactory.PERMISSION_ROOT / PERMISSION_UNROOT.
         */
        public String getRoot_permission() {
            return root_permission;
        }

        public Combo getCombo() {
            return combo;
        }

        public PhoneType getPhoneType() {
            return phoneType;
        }

        @Override
        public String toString() {
            return "PhoneInfo{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", padcode='" + padcode + '\'' +
                    ", root_permission='" + root_permission + '\'' +
                    ", combo=" + combo +
                    ", phoneType=" + phoneType +
                    '}';
        }
    }

    /**
     * The phone's plan; phone type 4 is the model that takes 32-bit APKs only.
     */
    public static class Combo {
        /**
         * JSON key phone_type_id; primitive, so a missing key reads as 0.
         */
        @SerializedName("phone_type_id")
        private int phoneTypeId;

        public int getPhoneTypeId() {
            return phoneTypeId;
        }

        @Override
        public String toString() {
            return "Combo{" +
                    "phoneTypeId=" + phoneTypeId +
                    '}';
        }
    }

    /**
     * phoneType is null when the response has no phone_type, which the parcel's presence flag
     * handles.
     */
    public static class PhoneType {
        private int id;

        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            return "PhoneType{" +
                    "id=" + id +
                    '}';
        }
    }
}
