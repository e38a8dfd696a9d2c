/*
 * Carries a resolve outcome: a status code, a data string and an optional numeric code, and can
 * pass between Android components as a Parcelable. The two value constructors keep status and
 * numeric code in step, each in one direction: a 200 code forces status OK, and an OK status given
 * without a code sets it to 200. The parcel constructor and writeToParcel must keep the same field
 * order. equals and hashCode cover all three fields.
 */
package com.hp.linkreadersdk.coins.payoff.resolving;

import android.os.Parcel;
import android.os.Parcelable;

import com.hp.linkreadersdk.resolver.ResolveStatus;

public class ResolveResult implements Parcelable {
    private ResolveStatus.StatusCode status;
    private String data;
    private Integer code;

    /**
     * When code is 200 the given status is replaced by OK, whatever it was; any other code keeps
     * the given status unchanged.
     */
    public ResolveResult(ResolveStatus.StatusCode status, String data, Integer code) {
        this.status = status;
        this.data = data;
        this.code = code;

        if(code == 200)   {
            this.status = ResolveStatus.StatusCode.OK;
        }
    }

    /**
     * Only OK yields a code (200); any other status leaves code null, and getCode then returns
     * null.
     */
    public ResolveResult(ResolveStatus.StatusCode status, String data) {
        this.status = status;
        this.data = data;
        this.code = null;

        if(status == ResolveStatus.StatusCode.OK)   {
            this.code = 200;
        }
    }

    /**
     * Reads in the same order writeToParcel writes: status, data, code. The code comes back
     * through readValue, so a null code is preserved.
     */
    public ResolveResult(Parcel in)   {
        status = (ResolveStatus.StatusCode)in.readSerializable();
        data = in.readString();
        code = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public ResolveStatus.StatusCode getStatus() {
        return status;
    }

    public void setStatus(ResolveStatus.StatusCode status) {
        this.status = status;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    // Parcelable implementation
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ResolveResult createFromParcel(Parcel in) {
            // Android finds this creator through the CREATOR field name and uses it to rebuild
            // instances from a parcel via the Parcel constructor.
            return new ResolveResult(in);
        }

        @Override
        public ResolveResult[] newArray(int size) {
            return new ResolveResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The code is written with writeValue so that a null code survives the round trip; this
        // write order must match the read order in the Parcel constructor.
        dest.writeSerializable(status);
        dest.writeString(data);
        dest.writeValue(code);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ResolveResult that = (ResolveResult) o;

        if (data != null ? !data.equals(that.data) : that.data != null) {
            return false;
        }

        if (code != null ? !code.equals(that.code) : that.code != null) {
            return false;
        }

        return status == that.status;

    }

    @Override
    public int hashCode() {
        // Combines data, code and status in that order with a multiplier of 31, where a null field
        // contributes 0. For example, data null, code 200 and status null give 31 * (31 * 0 + 200)
        // + 0 = 6200.
        int result = data != null ? data.hashCode() : 0;
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        return result;
    }

}
