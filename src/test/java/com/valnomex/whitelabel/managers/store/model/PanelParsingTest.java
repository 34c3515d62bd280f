package com.valnomex.whitelabel.managers.store.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.FloatAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PanelParsingTest {
    private final Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .registerTypeAdapter(Float.class, new FloatAdapter(true))
            .registerTypeAdapter(Float.TYPE, new FloatAdapter(false))
            .create();

    @Test
    public void numbersGivenAsStringsGiveTheAspectRatio() {
        Panel panel = gson.fromJson("{\"url\":\"http://x/p.jpg\",\"width\":\"200\",\"height\":100}", Panel.class);
        assertEquals("http://x/p.jpg", panel.getUrl());
        assertEquals(0.5f, panel.getAspectRatio(), 0f);
    }

    @Test
    public void aMissingSizeGivesNoRatioAndParcelsAsZero() {
        Panel panel = gson.fromJson("{\"url\":\"u\",\"width\":\"\"}", Panel.class);
        assertEquals(0f, panel.getAspectRatio(), 0f);

        Parcel parcel = Parcel.obtain();
        panel.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Panel copy = Panel.CREATOR.createFromParcel(parcel);
        assertEquals("u", copy.getUrl());
        assertEquals(0f, copy.getWidth(), 0f);
        assertNull(gson.fromJson("{\"width\":\"abc\"}", Panel.class).getUrl());
    }
}
