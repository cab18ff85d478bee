package com.hp.models.cloudservicemodel.Decommission;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A labelled link in a decommission message. It is Parcelable because Message writes its links
 * with writeList and reads them back with this class's loader.
 */
public class Link implements Parcelable {

	public String label;
	public String url;

	// Implement Parcelable
	public static final Parcelable.Creator<Link> CREATOR
	            = new Parcelable.Creator<Link>() {
		@Override
		public Link createFromParcel(Parcel in) {
		    return new Link(in);
		}

		@Override
		public Link[] newArray(int size) {
		    return new Link[size];
		}
	};

	public Link(String label, String url) {
		this.label = label;
		this.url = url;
	}

	public Link(Parcel in) {
		label = in.readString();
		url = in.readString();
	}

	// For Gson
	public Link(){}

	public String getLabel() {
		return label;
	}

	public String getUrl() {
		return url;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Written in the order the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(url);
    }
}
