/*
 * Starts a password reset by sending an email address and a username to the server. Both fields
 * must be non-empty before sendResetRequest builds a parameter map and runs a ForgotPasswordTask
 * named PasswordChangeRequest. The task shows dialog 1003 while running and on reply reads the
 * Success column of the first row of the first table. It then shows a confirmation, the server's
 * own Message or a generic error. Separate text links close the screen or open
 * ForgotPasswordEnterCode for users who already hold a reset code.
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

public class ForgotPassword extends TMSActivity {
    private Global global;
    private EditText emailEditText;
    private EditText usernameEditText;

    private Button sendEmailButton;

    private TextView goBackText;
    private TextView enterCodeText;

    /**
     * Holds the most recently started request; each send replaces it with a new task.
     */
    private ForgotPasswordTask mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the application instance
        global = (Global)getApplication();

        // Let Global know which class we're in
        currentClass = global.setCurrentClass(Login.class);

        setContentView(R.layout.forgot_password);

        emailEditText = findViewById(R.id.email);
        usernameEditText = findViewById(R.id.username);

        sendEmailButton = findViewById(R.id.send_email_button);
        goBackText = findViewById(R.id.go_back_text);
        enterCodeText = findViewById(R.id.enter_code_text);

        goBackText.setOnClickListener(v -> finish());

        sendEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isEmpty does not trim, so a field holding only spaces passes this check and is
                // sent as is.
                if(emailEditText.getText().toString().isEmpty() || usernameEditText.getText().toString().isEmpty()) {
                    Toast.makeText(ForgotPassword.this, "Please enter an email and username", Toast.LENGTH_LONG).show();
                } else {
                    sendResetRequest();
                }
            }
        });

        enterCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Launch the enter code screen
                Intent i = new Intent(Intent.ACTION_VIEW).setClass(ForgotPassword.this, ForgotPasswordEnterCode.class);
                startActivity(i);
            }
        });
    }

    /**
     * Sends a password reset request to the server.
     */
    private void sendResetRequest() {
        Map<String,String> params = new HashMap<>();
        // The map keys are what reach the PasswordChangeRequest call, so renaming them changes the
        // request that is sent; the values go unchanged from the fields.
        params.put("userEmail", emailEditText.getText().toString());
        params.put("userName", usernameEditText.getText().toString());
        mTask = new ForgotPasswordTask();
        mTask.execute(params);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Hide the home button
        getActionBarHelper().setHomeButtonState(false);
    }

    /**
     * Async task used for submitting the password reset request to the server
     */
    private class ForgotPasswordTask extends AsyncDataSetRequest {
        public ForgotPasswordTask() {
            super(ForgotPassword.this, "PasswordChangeRequest");
        }

        @Override
        protected void onPreExecute() {
            // The same dialog id is removed in both onCancelled and onPostExecute, so the dialog
            // closes whichever way the task ends.
            ForgotPassword.this.showDialog(1003);
        }

        @Override
        protected void onCancelled() {
            ForgotPassword.this.removeDialog(1003);
        }

        @Override
        protected void onPostExecute(DataSet result) {
            // The dialog is removed first so it also closes on the early returns below.
            ForgotPassword.this.removeDialog(1003);

            // A null result leaves the screen as it was, with no message.
            if (result != null) {
                // An empty table list, or an error while reading it, also ends quietly without an
                // alert.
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
                        // The check is an exact, case-sensitive match, so a Success of "True" or
                        // "1" falls to the generic error branch below, as does a null value.
                        if(success != null && success.equals("true")) {
                            AlertDialog.Builder builder;

                            builder = new AlertDialog.Builder(ForgotPassword.this);
                            builder.setMessage("An email has been sent to the email of this account.  Follow the instructions to reset your password.  If you did not see the email, please contact customer support.").setCancelable(true)
                                    .setPositiveButton("OK", null);

                            AlertDialog alert = builder.create();
                            alert.show();
                        } else if(success != null && success.equals("false")) {
                            AlertDialog.Builder builder;

                            builder = new AlertDialog.Builder(ForgotPassword.this);
                            builder.setMessage(row.getValue("Message")).setCancelable(true)
                                    .setPositiveButton("OK", null);

                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            AlertDialog.Builder builder;

                            builder = new AlertDialog.Builder(ForgotPassword.this);
                            // Unlike the two branches above, this error alert is not cancelable,
                            // so only its OK button closes it.
                            builder.setTitle("Alert").setMessage("There was an error processing your request. Please try again.")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", null);

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } else {
                        // A missing first row gets the same generic error as an unrecognised
                        // Success value.
                        AlertDialog.Builder builder;

                        builder = new AlertDialog.Builder(ForgotPassword.this);
                        builder.setTitle("Alert").setMessage("There was an error processing your request. Please try again.")
                                .setCancelable(false)
                                .setPositiveButton("OK", null);

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } else {
                    // A missing first table is reported the same way.
                    AlertDialog.Builder builder;

                    builder = new AlertDialog.Builder(ForgotPassword.this);
                    builder.setTitle("Alert").setMessage("There was an error processing your request. Please try again.")
                            .setCancelable(false)
                            .setPositiveButton("OK", null);

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }
}
