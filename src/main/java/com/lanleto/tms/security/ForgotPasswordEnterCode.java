/*
 * Accepts a password reset code and checks it with the server before a new password can be
 * entered. sendCode sends the code as the token parameter through a
 * ForgotPasswordValidateTokenTask named ValidateToken, with dialog 1003 up while it runs. When the
 * first row of the first result table has Success "true", the code is handed to
 * ForgotPasswordEnterNew. A "false" value shows the server's Message, and any other reply or a
 * missing row or table shows a not-matched alert. The go back link closes this screen.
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

public class ForgotPasswordEnterCode extends TMSActivity {
    private Global global;
    private EditText codeEditText;

    private Button submitButton;

    private TextView goBackText;

    /**
     * Holds the most recently started validation; each submit replaces it with a new task.
     */
    private ForgotPasswordValidateTokenTask mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the application instance
        global = (Global)getApplication();

        // Let Global know which class we're in
        currentClass = global.setCurrentClass(Login.class);

        setContentView(R.layout.forgot_password_enter_code);

        codeEditText = findViewById(R.id.code_edit_text);

        submitButton = findViewById(R.id.submit_button);
        goBackText = findViewById(R.id.go_back_text);

        goBackText.setOnClickListener(v -> finish());

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A code made only of spaces is not empty by this test and is sent for validation.
                if(codeEditText.getText().toString().isEmpty()) {
                    Toast.makeText(ForgotPasswordEnterCode.this, "Please enter your code", Toast.LENGTH_LONG).show();
                } else {
                    sendCode();
                }
            }
        });
    }

    /**
     * Sends the entered reset code to the server for validation.
     */
    private void sendCode() {
        Map<String,String> params = new HashMap<>();
        // The code goes out unmodified under the key token, the same key later used for the intent
        // extra that the next screen reads.
        params.put("token", codeEditText.getText().toString());
        mTask = new ForgotPasswordValidateTokenTask();
        mTask.execute(params);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Hide the home button
        getActionBarHelper().setHomeButtonState(false);
    }

    /**
     * Async task used for validating the reset code with the server
     */
    private class ForgotPasswordValidateTokenTask extends AsyncDataSetRequest {
        public ForgotPasswordValidateTokenTask() {
            super(ForgotPasswordEnterCode.this, "ValidateToken");
        }

        @Override
        protected void onPreExecute() {
            // The dialog id matches the one removed in onCancelled and onPostExecute, so the
            // dialog closes whichever way the task finishes.
            ForgotPasswordEnterCode.this.showDialog(1003);
        }

        @Override
        protected void onCancelled() {
            ForgotPasswordEnterCode.this.removeDialog(1003);
        }

        @Override
        protected void onPostExecute(DataSet result) {
            ForgotPasswordEnterCode.this.removeDialog(1003);

            // A null result, or one with no tables, closes the dialog and shows nothing.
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
                        // Only the exact lowercase "true" advances; "True", null or any other
                        // value counts as a mismatch and gets the alert in the last branch.
                        if(success != null && success.equals("true")) {
                            // The next screen opens on top of this one, which stays in the back
                            // stack, so its go back link returns here to enter a different code.
                            Intent i = new Intent(Intent.ACTION_VIEW).setClass(ForgotPasswordEnterCode.this, ForgotPasswordEnterNew.class);
                            // The code is read from the field again when the reply arrives rather
                            // than reused from the request, so the field must still hold the text
                            // that was validated.
                            i.putExtra("token", codeEditText.getText().toString());
                            startActivity(i);
                        } else if(success != null && success.equals("false")) {
                            AlertDialog.Builder builder;

                            builder = new AlertDialog.Builder(ForgotPasswordEnterCode.this);
                            // A "false" reply shows the server's Message text in a dismissible
                            // dialog.
                            builder.setMessage(row.getValue("Message")).setCancelable(true)
                                    .setPositiveButton("OK", null);

                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            AlertDialog.Builder builder;

                            builder = new AlertDialog.Builder(ForgotPasswordEnterCode.this);
                            // This alert cannot be cancelled with back, so the user must press OK.
                            builder.setTitle("Alert").setMessage("The entered code did not match. Please try again.")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", null);

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } else {
                        // A first table with no first row is also treated as a mismatched code.
                        AlertDialog.Builder builder;

                        builder = new AlertDialog.Builder(ForgotPasswordEnterCode.this);
                        builder.setTitle("Alert").setMessage("The entered code did not match. Please try again.")
                                .setCancelable(false)
                                .setPositiveButton("OK", null);

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } else {
                    // A missing first table gets the same mismatch alert.
                    AlertDialog.Builder builder;

                    builder = new AlertDialog.Builder(ForgotPasswordEnterCode.this);
                    builder.setTitle("Alert").setMessage("The entered code did not match. Please try again.")
                            .setCancelable(false)
                            .setPositiveButton("OK", null);

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }
}
