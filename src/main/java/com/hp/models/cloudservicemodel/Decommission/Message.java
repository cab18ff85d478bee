/*
 * Carries one message's title, callout, text, caption and list of links, and can be flattened into
 * an Android Parcel and rebuilt from one. writeToParcel and readFromParcel must handle the fields
 * in the same order, because a Parcel stores values by position, not by name.
 */
package com.hp.models.cloudservicemodel.Decommission;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Message implements Parcelable {
	
	public String title;
	public String callout;
	public String text;
	public String caption;
	public List<Link> links = new ArrayList<Link>();
	
	// Getter

	public String getCallout() {
		return callout;
	}

	public String getCaption() {
		return caption;
	}
	

	public List<Link> getLinks() {
		return links;
	}	

	public String getText() {
		return text;
	}

	public String getTitle() {
		return title;
	}

	// Implement Parcelable
	public static final Parcelable.Creator<Message> CREATOR
	            = new Parcelable.Creator<Message>() {
		// Rebuilds a Message through the Parcel constructor, which reads the fields back in the
		// order they were written.
		@Override
		public Message createFromParcel(Parcel in) {
		    return new Message(in);
		}
		
		@Override
		public Message[] newArray(int size) {
		    return new Message[size];
		}
	};

	public Message(Parcel in) {
	        readFromParcel(in);
	}
	
	public Message(){}
	
    @Override
    public int describeContents() {
        return 0;
    }
    
    public void readFromParcel(Parcel in) {
        title=in.readString();
        callout=in.readString();
        text=in.readString();
        caption=in.readString();
        // readList appends to the existing list. On a new instance it fills the fresh empty list,
        // but calling it again on the same object adds the links a second time.
        in.readList(links, Link.class.getClassLoader());
    }
    
    public void setCallout(String callout) {
        this.callout = callout;
    }
    
    public void setCaption(String caption) {
        this.caption = caption;
    }
    
    public void setLinks(List<Link> links) {
        this.links = links;
    }
    
    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(callout);
        dest.writeString(text);
        dest.writeString(caption);
        dest.writeList(links);
    }

}
