/*
 * Round-trips a Message with one Link through an Android Parcel under Robolectric and checks that
 * the title and the link's label and URL come back unchanged.
 */
package com.hp.models.cloudservicemodel.Decommission;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MessageParcelTest {

    @Test
    public void messageKeepsItsLinksThroughAParcel() {
        Message message = new Message();
        message.setTitle("title");
        message.getLinks().add(new Link("Support", "https://127.0.0.1/support"));

        Parcel parcel = Parcel.obtain();
        message.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so without rewinding to zero CREATOR
        // would read from the end instead of the start.
        parcel.setDataPosition(0);
        Message read = Message.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("title", read.getTitle());
        assertEquals(1, read.getLinks().size());
        assertEquals("Support", read.getLinks().get(0).getLabel());
        assertEquals("https://127.0.0.1/support", read.getLinks().get(0).getUrl());
    }
}
