/*
 * Checks the home screen under Robolectric: each of the five buttons must start its own screen,
 * and the CALL_PHONE request must be made at start only while the permission is missing.
 */
package com.quadaza.hermann.mps;

import android.Manifest;
import android.app.Activity;

import com.quadaza.hermann.controller.MPSParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void buttonsStartTheOperatorScreensAndTheSearch() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] buttons = {R.id.btn_mtn, R.id.btn_orange, R.id.btn_camtel, R.id.btn_nexttel, R.id.btn_search};
        // Kept in step with buttons by index.
        Class<?>[] screens = {MTNActivity.class, OrangeActivity.class, CamtelActivity.class,
                NexttelActivity.class, SearchActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // getNextStartedActivity takes each started intent off the queue, so every click is
            // compared with its own intent.
            assertEquals(screens[i].getName(),
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void startAsksForCallPhoneOnlyWhenNotGranted() {
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // The request code must be the MPSParameters constant the activity uses.
        assertEquals(MPSParameters.RequestPermissionCodeTelephone, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);

        // Granting on the application affects activities built afterwards, so the second home
        // never asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh activity has its own shadow, so nothing from the first request carries over.
        assertNull(shadowOf(home).getLastRequestedPermission());
    }
}
