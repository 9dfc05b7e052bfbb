/*
 * Takes the token passed from ForgotPasswordEnterCode plus a new password typed twice, and submits
 * them. onCreate reads the token extra into a field. The submit click checks that both password
 * fields are filled and equal, then sendResetRequest sends token and newPassword through a
 * ForgotPasswordResetTask named PasswordResetChange. The task keeps dialog 1003 up while running,
 * then reads Success from the first row of the first result table. It shows a success note, the
 * server's Message or a generic failure alert.
 */
package com.lanleto.tms.security;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.controls.TMSActivity;
import com.lanleto.tms.data.AsyncDataSetRequest;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;

import java.util.HashMap;
import java.util.Map;

public class ForgotPasswordEnterNew extends TMSActivity {
    private Global global;
    private EditText passwordEditText;
    private EditText passwordVerifyEditText;

    private Button submitButton;

    private TextView goBackText;

    /**
     * Starts empty but is overwritten from the intent in onCreate; getStringExtra returns null
     * when no token extra was put, so this can be null when the request is built.
     */
    private String token = "";

    private ForgotPasswordResetTask mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the application instance
        global = (Global)getApplication();

        // Let Global know which class we're in
        currentClass = global.setCurrentClass(Login.class);

        setContentView(R.layout.forgot_password_enter_new);

        passwordEditText = findViewById(R.id.password_edit_text);
        passwordVerifyEditText = findViewById(R.id.password_verify_edit_text);

        submitButton = findViewById(R.id.submit_button);

        goBackText = findViewById(R.id.go_back_text);

        goBackText.setOnClickListener(v -> finish());

        Intent intent = getIntent();

        // The token is read once here, and sendResetRequest reuses it for every attempt on this
        // screen.
        if(intent != null) {
            token = intent.getStringExtra("token");
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty before they are compared; whitespace counts as
                // content because nothing is trimmed.
                if(passwordEditText.getText().toString().isEmpty() ||
                   passwordVerifyEditText.getText().toString().isEmpty()) {
                    Toast.makeText(ForgotPasswordEnterNew.this, "Please enter your new password", Toast.LENGTH_LONG).show();
                } else {
                    // The comparison is exact and case-sensitive: "Secret1" against "secret1", or
                    // a trailing space on one side, gives the mismatch toast and nothing is sent.
                    if(!passwordEditText.getText().toString().equals(passwordVerifyEditText.getText().toString())) {
                        Toast.makeText(ForgotPasswordEnterNew.this, "Passwords must match", Toast.LENGTH_LONG).show();
                    } else {
                        sendResetRequest();
                    }
                }
            }
        });
    }

    /**
     * Sends the new password with the reset token to the server.
     */
    private void sendResetRequest() {
        Map<String,String> params = new HashMap<>();
        // The token validated on the previous screen is sent alongside the new password, so this
        // request depends on that earlier step having supplied it.
        params.put("token", token);
        params.put("newPassword", passwordEditText.getText().toString());
        mTask = new ForgotPasswordResetTask();
        mTask.execute(params);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Hide the home button
        getActionBarHelper().setHomeButtonState(false);
    }

    /**
     * Async task used for submitting the new password to the server
     */
    private class ForgotPasswordResetTask extends AsyncDataSetRequest {
        public ForgotPasswordResetTask() {
            super(ForgotPasswordEnterNew.this, "PasswordResetChange");
        }

        @Override
        protected void onPreExecute() {
            // Dialog 1003 is removed in both onCancelled and onPostExecute, so it closes however
            // the task ends.
            ForgotPasswordEnterNew.this.showDialog(1003);
        }

        @Override
        protected void onCancelled() {
            ForgotPasswordEnterNew.this.removeDialog(1003);
        }

        @Override
        protected void onPostExecute(DataSet result) {
            ForgotPasswordEnterNew.this.removeDialog(1003);

            // A null result, or a result with no tables, leaves the user on this screen with no
            // message once the dialog closes.
            if (result != null) {
                try {
                    // Get return data.
                    if (result.getTables().size() == 0) return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }

                // Get the table rows in the results
                DataTable table = result.getTable(0);
                if (table != null) {
                    DataRow row = table.getRow(0);
                    if (row != null) {
                        String success = row.getValue("Success");
                        // Only the exact string "true" counts as success; any other value except
                        // "false", including null, takes the generic failure branch.
                        if(success != null && success.equals("true")) {
                            AlertDialog.Builder builder;

                            builder = new AlertDialog.Builder(ForgotPasswordEnterNew.this);
                            // After success the screen stays open and the OK button only dismisses
                            // the alert, so returning to login is left to the user.
                            builder.setMessage("Password reset was successful. Please return to the login screen to use your new password.").setCancelable(true)
                                    .setPositiveButton("OK", null);

                            AlertDialog alert = builder.create();
                            alert.show();
                        } else if(success != null && success.equals("false")) {
                            AlertDialog.Builder builder;

                            builder = new AlertDialog.Builder(ForgotPasswordEnterNew.this);
                            // On "false" the server's Message text is shown as is, in a dialog the
                            // user can also dismiss with back.
                            builder.setMessage(row.getValue("Message")).setCancelable(true)
                                    .setPositiveButton("OK", null);

                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            AlertDialog.Builder builder;

                            builder = new AlertDialog.Builder(ForgotPasswordEnterNew.this);
                            // The generic failure alert is not cancelable, so it stays until OK is
                            // pressed.
                            builder.setTitle("Alert").setMessage("There was an issue resetting your password. Please try again.")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", null);

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } else {
                        // A missing first row is reported with the same generic failure.
                        AlertDialog.Builder builder;

                        builder = new AlertDialog.Builder(ForgotPasswordEnterNew.this);
                        builder.setTitle("Alert").setMessage("There was an issue resetting your password. Please try again.")
                                .setCancelable(false)
                                .setPositiveButton("OK", null);

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } else {
                    // A missing first table is reported the same way.
                    AlertDialog.Builder builder;

                    builder = new AlertDialog.Builder(ForgotPasswordEnterNew.this);
                    builder.setTitle("Alert").setMessage("There was an issue resetting your password. Please try again.")
                            .setCancelable(false)
                            .setPositiveButton("OK", null);

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }
}
