/*
 * Handles sign-in: it restores remembered credentials, jumps to the main screen when a logged-in
 * flag is already stored, and on button press posts the username and password to the login service
 * on a background task. The task shows a blocking progress dialog, treats a response without an
 * error key as success, and then stores session fields from the response in the tracktor
 * preferences. When a different user signs in than the one stored, cached preferences, TinyDB data
 * and global lists are cleared first. A failed login only shows a toast.
 */
package com.wellezo.trctr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    Button login;
    EditText user, pass;
    TextView userLabel, passLabel;
    CheckNetworkConnection cnc;
    SharedPreferences pref;
    /**
     * One editor reused for every write in this activity, including those made by the login task.
     */
    SharedPreferences.Editor edt;
    CheckBox rbCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        pref = getSharedPreferences("tracktor", 0);
        edt = pref.edit();
        getSupportActionBar().hide();

        login = (Button) findViewById(R.id.btnLogin);
        user = (EditText) findViewById(R.id.edtUser);
        pass = (EditText) findViewById(R.id.edtPass);
        userLabel = (TextView) findViewById(R.id.txtUser);
        passLabel = (TextView) findViewById(R.id.txtPass);
        rbCheck = (CheckBox) findViewById(R.id.rbRemember);

        user.setTypeface(Typeface.SANS_SERIF);
        pass.setTypeface(Typeface.SANS_SERIF);
        userLabel.setTypeface(Typeface.SANS_SERIF);
        passLabel.setTypeface(Typeface.SANS_SERIF);
        rbCheck.setTypeface(Typeface.SANS_SERIF);

        login.setOnClickListener(this);

        if (pref.getBoolean("isChecked", false)) {
            rbCheck.setChecked(true);
            // The labels act as placeholders, so they are hidden when the fields are prefilled
            // from preferences.
            userLabel.setVisibility(View.GONE);
            passLabel.setVisibility(View.GONE);
            user.setText(pref.getString("user", "").toString());
            pass.setText(pref.getString("pass", "").toString());
        } else {
            rbCheck.setChecked(false);
        }

        // finish does not end onCreate, so the text listeners below are still attached before the
        // activity closes.
        if (pref.getBoolean("isLoggedin", false)) {
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }

        user.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Typing the first character: count is 0 here so the label shows, then
                // afterTextChanged sees length 1 and hides it; the net effect is a label only on
                // an empty field.
                if (count == 0)
                    userLabel.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0)
                    userLabel.setVisibility(View.GONE);
                else
                    userLabel.setVisibility(View.VISIBLE);
            }
        });

        pass.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (count == 0)
                    passLabel.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0)
                    passLabel.setVisibility(View.GONE);
                else
                    passLabel.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view == login) {
            if (cnc.isConnectionAvailable(getApplicationContext())) {
                // The connection is checked before the fields, so offline users see the network
                // toast even with blank fields.
                if (user.length() > 0 && pass.length() > 0) {
                    new login().execute();
                } else
                    Toast.makeText(getApplicationContext(), "Username or Password should not be empty!", Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(getApplicationContext(), "It seems Internet connection causing problem!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs one login request; each click creates a new instance, since an AsyncTask can execute
     * only once.
     */
    public class login extends AsyncTask<Void, Void, Void> {

        Dialog_Progress dp = new Dialog_Progress(LoginActivity.this);
        WebServiceUrl url = new WebServiceUrl();
        JSONObject json;
        /**
         * Stays failure unless a response arrives and lacks an error key.
         */
        String status = "failure", message;
        List<NameValuePair> nameValuePairs = null;
        JSONParser jsonParser = new JSONParser();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dp.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            nameValuePairs = new ArrayList<>();

            JSONObject param = new JSONObject();
            try {
                param.put("user", user.getText().toString());
                param.put("password", pass.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            nameValuePairs.add(new BasicNameValuePair("svc", "core/login"));
            // The credentials travel as one JSON object string under params, next to the service
            // name under svc.
            nameValuePairs.add(new BasicNameValuePair("params", "" + param));
            json = jsonParser.makeHttpRequest(url.login, "POST", nameValuePairs);

            try {
                // If the response is null, the call throws and the catch leaves status at failure.
                if (!json.has("error")) {
                    status = "success";
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dp.dismiss();
            if (status.equalsIgnoreCase("success")) {
                // A different account logged in: drop everything cached for the previous one
                if (pref.contains("user") && !pref.getString("user", "").toString().equalsIgnoreCase(user.getText().toString())) {
                    // Clearing goes through separate editors committed before edt writes the new
                    // session, so the values stored below survive the wipe. On a first login no
                    // user is stored and nothing is cleared.
                    pref.edit().clear().commit();
                    getSharedPreferences("tracktor_setup", 0).edit().clear().commit();
                    getSharedPreferences("tracktor_unit", 0).edit().clear().commit();
                    TinyDB tinyDB = new TinyDB(LoginActivity.this);
                    tinyDB.clear();
                    global.getInstance().alarm_flag.clear();
                    global.getInstance().objects.clear();
                    global.getInstance().inGeo_index.clear();
                    global.getInstance().inGeo_update.clear();
                    global.getInstance().markers.clear();
                    global.getInstance().markers_index.clear();
                    global.getInstance().inGeo_initial.clear();
                }
                if (rbCheck.isChecked()) {
                    edt.putBoolean("isChecked", true);
                    edt.commit();
                } else {
                    edt.putBoolean("isChecked", false);
                    edt.commit();
                }
                try {
                    // getString throws JSONException when a key is absent, which jumps to the
                    // empty catch and skips the commit at the end of this block; the activity
                    // still moves on to the main screen.
                    edt.putBoolean("isLoggedin", true);
                    edt.putString("user", user.getText().toString());
                    // The password is kept only when remember is ticked; otherwise any stored one
                    // is removed.
                    if (rbCheck.isChecked())
                        edt.putString("pass", pass.getText().toString());
                    else
                        edt.remove("pass");
                    edt.putString("uid", json.getString("uid"));
                    edt.putString("eid", json.getString("eid"));
                    edt.putString("ssid", json.getString("ssid"));
                    edt.putString("pi", json.getString("pi"));
                    edt.putString("tm", json.getString("tm"));
                    edt.commit();
                } catch (Exception e) {

                }
                // objects is emptied on every successful login, not only when the user changes.
                global.getInstance().objects.clear();
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                // Any non-success outcome, including a request that produced no usable response,
                // shows this message.
                Toast.makeText(getApplicationContext(), "Unauthorized Credentials!", Toast.LENGTH_LONG).show();
            }
        }
    }
}
