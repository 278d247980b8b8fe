/*
 * The game's purchase request: the game builds it with setters and hands it to
 * LoginManager.startPay. It is Parcelable, so it can travel inside an Intent or Bundle.
 * writeToParcel and the Parcel constructor handle the same seven fields in the same order: string,
 * int, then five strings. Any new field must be added at the same position in both methods, or
 * every later field is read into the wrong slot.
 */
package com.ralsavel.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PayInfo implements Parcelable {
    private String waresname;
    /**
     * price is a whole number; the example game passes 6 for its item.
     */
    private int price;
    private String zoneName;
    private String roleName;
    private String notifyUrl;
    private String cpprivateinfo;
    private String cpTradeNo;

    public PayInfo() {
    }

    protected PayInfo(Parcel in) {
        // The reads must mirror writeToParcel exactly, because a Parcel has no field names, only
        // its order.
        waresname = in.readString();
        price = in.readInt();
        zoneName = in.readString();
        roleName = in.readString();
        notifyUrl = in.readString();
        cpprivateinfo = in.readString();
        cpTradeNo = in.readString();
    }

    /**
     * Android looks up this static CREATOR to rebuild a PayInfo from a Parcel; newArray is used
     * when arrays of PayInfo are unparcelled.
     */
    public static final Creator<PayInfo> CREATOR = new Creator<PayInfo>() {
        @Override
        public PayInfo createFromParcel(Parcel in) {
            return new PayInfo(in);
        }

        @Override
        public PayInfo[] newArray(int size) {
            return new PayInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because none of the fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(waresname);
        dest.writeInt(price);
        dest.writeString(zoneName);
        dest.writeString(roleName);
        dest.writeString(notifyUrl);
        dest.writeString(cpprivateinfo);
        dest.writeString(cpTradeNo);
    }

    public String getWaresname() {
        return waresname;
    }

    public void setWaresname(String waresname) {
        this.waresname = waresname;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getCpprivateinfo() {
        return cpprivateinfo;
    }

    public void setCpprivateinfo(String cpprivateinfo) {
        this.cpprivateinfo = cpprivateinfo;
    }

    public String getCpTradeNo() {
        return cpTradeNo;
    }

    public void setCpTradeNo(String cpTradeNo) {
        this.cpTradeNo = cpTradeNo;
    }
}
