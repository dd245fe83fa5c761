/*
 * Parcelable record of a company name, host and port with the time it was last updated. The value
 * constructor stamps updated with the current time. The parcel constructor reads the fields in
 * exactly the order writeToParcel writes them: a format int, company, host, port and the updated
 * time in milliseconds. CREATOR lets Android rebuild instances and arrays from a parcel.
 */
package com.norvivex.flex.service.tmanager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class NorvivexHost implements Parcelable
{
    public String company;
    public String host;
    public int port;
    public Date updated;

    public NorvivexHost(
            String company,
            String host,
            int port)
    {
        this.company = company;
        this.host = host;
        this.port = port;
        updated = new Date();
    }

    public NorvivexHost(Parcel in)
    {
        // The leading format int must be consumed first so the following reads line up with what
        // writeToParcel wrote.
        int version = in.readInt();
        company = in.readString();
        host = in.readString();
        port = in.readInt();
        updated = new Date();
        // Replaces the new Date's time with the parceled millisecond value.
        updated.setTime(in.readLong());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Write order must match the Parcel constructor exactly; any reordering shifts every later
        // read.
        int version = 0;
        dest.writeInt(version);
        dest.writeString(company);
        dest.writeString(host);
        dest.writeInt(port);
        // updated must be non-null here, or getTime throws while parceling.
        dest.writeLong(updated.getTime());
    }

    public static final Parcelable.Creator<NorvivexHost> CREATOR
            = new Parcelable.Creator<NorvivexHost>()
    {
        @Override
        public NorvivexHost createFromParcel(Parcel in)
        {
            return new NorvivexHost(in);
        }

        @Override
        public NorvivexHost[] newArray(int size)
        {
            return new NorvivexHost[size];
        }
    };

    public String getCompany()
    {
        return company;
    }

    public void setCompany(String company)
    {
        this.company = company;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public Date getUpdated()
    {
        return updated;
    }

    public void setUpdated(Date updated)
    {
        this.updated = updated;
    }

    @Override
    public String toString()
    {
        // Also calls updated.toString(), so updated needs to be non-null when printing.
        return String.format("NorvivexHost(company:%s, host:%s, port:%d, updated:%s)", company, host, port, updated.toString());
    }
}
