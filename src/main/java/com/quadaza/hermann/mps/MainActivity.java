/*
 * Home screen: one click listener routes five buttons, each to the screen that matches its id.
 * Each time the activity is created it checks the CALL_PHONE permission and asks for it when it is
 * not granted. The request code comes from MPSParameters, and the activity does not handle the
 * answer itself. As DialRulesTest shows, the dialling screens check the permission again.
 */
package com.quadaza.hermann.mps;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.quadaza.hermann.controller.MPSParameters;

/**
 * L'accueil : un bouton par opérateur et un bouton de recherche. L'autorisation d'appeler, qui
 * sert à activer les forfaits, est demandée dès l'ouverture.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // This activity is the only listener, so each button id needs a case in onClick.
        findViewById(R.id.btn_mtn).setOnClickListener(this);
        findViewById(R.id.btn_orange).setOnClickListener(this);
        findViewById(R.id.btn_camtel).setOnClickListener(this);
        findViewById(R.id.btn_nexttel).setOnClickListener(this);
        findViewById(R.id.btn_search).setOnClickListener(this);

        // The request is made only while the permission is missing. onCreate runs again for a
        // recreated activity, so a refused permission is asked for again then.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},
                    MPSParameters.RequestPermissionCodeTelephone);
        }
    }

    @Override
    public void onClick(View v) {
        // An id with no case falls to default and does nothing.
        switch (v.getId()) {
            case R.id.btn_mtn:
                startActivity(new Intent(this, MTNActivity.class));
                break;
            case R.id.btn_orange:
                startActivity(new Intent(this, OrangeActivity.class));
                break;
            case R.id.btn_camtel:
                startActivity(new Intent(this, CamtelActivity.class));
                break;
            case R.id.btn_nexttel:
                startActivity(new Intent(this, NexttelActivity.class));
                break;
            case R.id.btn_search:
                startActivity(new Intent(this, SearchActivity.class));
                break;
            default:
                break;
        }
    }
}
